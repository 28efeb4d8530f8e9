/*
 * Pairs an HTTP status code with an exception message so request handlers can stop with a specific
 * error. The connection loop catches it and sends getCode() as the status and getMessage() as the
 * reason and error-page text.
 */
package com.daltevo.httpserver;

import org.apache.http.HttpException;

public class HttpErrorException extends HttpException 
{
	private static final long serialVersionUID = 4936443759460899228L;

	public static final int NOT_FOUND_ERROR 			= 404;
	public static final int SERVICE_UNAVAILALBE_ERROR 	= 503;
	public static final int BAD_GATEWAY_ERROR 			= 502;
	public static final int INTERNAL_SERVER_ERROR 		= 500;
	public static final int BAD_REQUEST_ERROR 			= 400;
	public static final int REQUEST_RANGE_NOT_VALID		= 416;
	public static final int PRECONDITION_FAILED_ERROR	= 412;
	public static final int NOT_IMPLEMENTED_ERROR		= 501;
	public static final int METHOD_NOT_ALLOWED_ERROR 	= 405;
	public static final int UNAUTHORIZED_ERROR 			= 401;
	public static final int FORBIDDEN_ERROR 			= 403;

	int code;
	
	/**
	 * The message comes from codeToMessage, so new HttpErrorException(404) carries "Page not
	 * found.".
	 */
	public HttpErrorException(int code)
	{
		super(codeToMessage(code));
		this.code = code;
	}
	
	/**
	 * The given text replaces the default message; the code is stored as given and not checked
	 * against the constants.
	 */
	public HttpErrorException(int code, String s)
	{
		super(s);
		this.code = code;
	}
	
	/**
	 * Only the listed constants map to fixed text; any other code, such as 418, gets "Unknown
	 * error." but still keeps 418 as its code.
	 */
	private static String codeToMessage(int code) 
	{
		String s;
		switch (code)
		{
		case BAD_GATEWAY_ERROR:
			s = "Bad gateway.";
			break;
		case BAD_REQUEST_ERROR:
			s = "Bad request.";
			break;
		case INTERNAL_SERVER_ERROR:
			s = "Internal server error.";
			break;
		case SERVICE_UNAVAILALBE_ERROR:
			s = "Service unavailable.";
			break;
		case NOT_FOUND_ERROR:
			s = "Page not found.";
			break;
		case NOT_IMPLEMENTED_ERROR:
			s = "Not implemented.";
			break;
		case METHOD_NOT_ALLOWED_ERROR:
			s = "Method not allowed.";
			break;
		case PRECONDITION_FAILED_ERROR:
			s = "Precondition failed.";
			break;
		case REQUEST_RANGE_NOT_VALID:
			s = "Request range not valid.";
			break;
		case UNAUTHORIZED_ERROR:
			s = "Not authorized.";
			break;
		case FORBIDDEN_ERROR:
			s = "Permission denied.";
			break;
		default:
			s = "Unknown error.";
		}
		return s;
	}

	public int getCode() 
	{
		return code;
	}
}
