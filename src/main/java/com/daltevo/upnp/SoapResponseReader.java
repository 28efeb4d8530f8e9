/*
 * Reads a SOAP response for one prepared action and returns its out arguments as an Object array
 * in argument order, or throws the server's UPnP fault. parse checks for Envelope and skips
 * elements until Body. parseResponse then reads either a Fault, through parseFault, or the
 * action's response element, converting each out value with the argument's FromString or the DIDL
 * parser. Element names are compared by reference with ==. The no-argument constructor leaves no
 * reader, so one of the reset methods must run before parse; readBuffer and sb are reused across
 * calls.
 */
package com.daltevo.upnp;

import com.daltevo.twoplayer.didl.Didl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

public class SoapResponseReader {
  public static class SoapException extends Exception {

    private static final long serialVersionUID = 8390530872932569354L;

    public SoapException() {
      super();
    }

    public SoapException(String detailMessage, Throwable throwable) {
      super(detailMessage, throwable);
    }

    public SoapException(String detailMessage) {
      super(detailMessage);
    }

    public SoapException(Throwable throwable) {
      super(throwable);
    }
  }
  
  /**
   * Collects text values too long to fit in one readBuffer read; cleared before each use.
   */
  StringBuilder sb = new StringBuilder(100);

  private FastXmlReader mReader;
  private PreparedScpdAction mAction;
  private char [] readBuffer = new char[4096];
    
  private final static String SOAP_ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
  private BufferedInputStream mStream;
  
  public SoapResponseReader(InputStream inputStream, PreparedScpdAction action) {
    mAction = action;
    try {
      mReader = new FastXmlReader(new InputStreamReader(new BufferedInputStream(inputStream, 8096), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }    
    mReader.setUseNamespaces(false);
  }

  public SoapResponseReader() {
  }

  public void reset(Reader inputStream, PreparedScpdAction action) {
    mReader = new FastXmlReader(inputStream);
    mAction = action;
  }

  public void reset(InputStream inputStream, PreparedScpdAction action) {
    try {
      mReader = new FastXmlReader(new InputStreamReader(new BufferedInputStream(inputStream, 8096), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }    
    mAction = action;
  }

  private static void throwFormatException() throws SoapException {
    throw new SoapException("Invalid SOAP element.");
  }
  
  public Object[] parse() throws IOException, FastXmlReader.FastXmlException, SoapException, UpnpServerFaultException   {

    Object result = null;
    FastXmlReader.ElementDescription soapEnvelope = mReader.readStartElement();
    // The first element must be Envelope; anything else fails with SoapException.
    if (soapEnvelope.getElementName() != "Envelope")
      throwFormatException();

    while (true) {
      FastXmlReader.ElementDescription elementDescription = mReader.readStartElement();
      if( elementDescription == null ) {
        break;
      }
      // Elements before Body, such as a header, are skipped by reading to their end.
      if (elementDescription.getElementName() == "Body") {  
        result = parseResponse();
        mReader.readEndElement(); // Go from element to EndElement
        break;
      }
      else {
        mReader.readEndElement();
      }
    }
    // Closes Envelope after Body has been handled.
    mReader.readEndElement();
    mReader.skipWhitespace();
    // Null here means no Body element was found.
    if( result == null ) {
      throwFormatException();
    }
    // parseResponse returns a fault as a value; it is thrown here so callers get the typed
    // exception.
    if( result instanceof UpnpServerFaultException ) {
      throw (UpnpServerFaultException)result;
    }
    return (Object[])result;
  }

  private Object parseResponse() throws IOException, FastXmlReader.FastXmlException, SoapException {
    int ix = 0;
    FastXmlReader.ElementDescription elementDescription;
    // One slot per out parameter, filled in argument order by ix.
    Object result [] = new Object[mAction.getNumberOfOutParameters()];
    Object fault = null;
    elementDescription = mReader.readStartElement();
    if( elementDescription != null ) {
      if( elementDescription.getElementName() == "Fault" ) {
       fault = parseFault(elementDescription);
      }
      else if (elementDescription.getElementName().startsWith(mAction.getName())) {
        PreparedScpdArgument [] arguments = mAction.getArguments();
        for( int i = 0; i < arguments.length; ++i ) {
          PreparedScpdArgument argument = arguments[i];
          // In arguments are skipped; out values are taken from successive child elements by
          // position, not by element name.
          if( argument.direction == UpnpScpdActionArgumentDirection.Out ) {
            elementDescription = mReader.readStartElement();
            if( elementDescription == null ) {
               throwFormatException();
            }
            Object var = null;
            Reader stringReader = mReader.getTextReader();
            if( !argument.isDidl ) {
              String value = "";
              int len = stringReader.read(readBuffer, 0, readBuffer.length);
              // A value with no text stays "" and is still passed to FromString.
              if (len != -1) {
                // A read that fills the whole buffer may have more text waiting, so reading
                // continues until -1; a 4096-char read takes this path.
                if (len >= readBuffer.length) {
                  // Too big for buffer, accumulate.
                  sb.setLength(0);
                  sb.append(readBuffer, 0, len);
                  do {
                    len = stringReader.read(readBuffer, 0, readBuffer.length);
                    if( len == -1 ) {
                      value = sb.toString();
                      break;
                    }
                    else {
                      sb.append(readBuffer, 0, len);
                    }
                  }
                  while( true ); 
                }
                else {
                  value = new String(readBuffer, 0, len);
                }
              }
              try {
                var = argument.FromString(value);
              } catch(ParseException e) {
                throwFormatException();
              }
            } 
            else {
              try {
                var =  Didl.parseFast(stringReader);
              } catch(Exception e) {
                throw new SoapException(e);
              }
            }
            mReader.readEndElement();
            result[ix] = var;
            ix++;
          }
        }
      }
      // Closes the action or Fault element; an element matching neither leaves every slot of the
      // result null.
      mReader.readEndElement();
    }
    return fault != null ? fault : result;
  }

  private UpnpServerFaultException parseFault(FastXmlReader.ElementDescription element) throws IOException, FastXmlReader.FastXmlException {
    // Code -99 is kept when no UPnPError detail appears; -98 is used when UPnPError lacks
    // errorCode.
    UpnpServerFaultException myResult = new UpnpServerFaultException(-99, "Unexpected error.");
    while(true) {
      FastXmlReader.ElementDescription faultElement = mReader.readStartElement();
      if( faultElement == null ) {
        break;
      }
      if( faultElement.getElementName() == "detail" ) {
        while(true) {
          FastXmlReader.ElementDescription detailElement = mReader.readStartElement();
          if( detailElement == null ) {
            break;
          }
          if( detailElement.getElementName() == "UPnPError" ) {
            int errorCode = -98;
            String errorDescription = "Unexpected error.";
            while( true ) {
              FastXmlReader.ElementDescription errorElement = mReader.readStartElement();
              if( errorElement == null ) {
                break;
              }
              if( errorElement.getElementName() == "errorCode" ) {
                errorCode = mReader.readTextInt();
              }
              else if( errorElement.getElementName() == "errorDescription") {
                errorDescription = mReader.readTextString();
              }
              mReader.readEndElement();
            }
            // If several UPnPError elements appear, the last one wins.
            myResult = new UpnpServerFaultException( errorCode, errorDescription );
          }
          mReader.readEndElement();
        }
      }
      mReader.readEndElement();
    }
    return myResult;
  }
  
  private static final String WHITESPACE_CHARS = " \r\t\n";
  
  /**
   * Stops at length 1, so "ab \n" becomes "ab" while a single " " stays.
   */
  private void trimTrailingWhitespace(StringBuilder sb) {
    int len = sb.length();
    while (len > 1) {
      char c = sb.charAt(len-1);
      int ix = WHITESPACE_CHARS.indexOf(c);
      if (ix != -1) {
        len--;
      }
      else
        break;
    }
    sb.setLength(len);
  }
}
