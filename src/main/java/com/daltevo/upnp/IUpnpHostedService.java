/*
 * A hosted service identified by getServiceUri, answering a request for a path with an HttpEntity
 * or throwing HttpErrorException or UpnpException.
 */
package com.daltevo.upnp;

import com.daltevo.httpserver.HttpErrorException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IUpnpHostedService {

	String getServiceUri();
	
	HttpEntity serviceRequest(String path, HttpRequest request, HttpResponse response) throws HttpErrorException, UpnpException;

}
