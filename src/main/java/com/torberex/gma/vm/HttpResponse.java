package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/**
 * The <code>HttpResponse</code> class encapsulates response send by
 * an <code>HttpServer</code> received by the client.
 * <table width="100%" border="0"  cellpadding="2" cellspacing="2">
 * <tr><td>&nbsp;</td><td>
 * <u>Content encoding</u>
 * <p>When the <code>HttpResponse</code>  receives a byte stream from
 * an application, it uses the <code>charset</code>  parameter that
 * may exist in the <b>Content-Type</b> header to minimize the number
 * of issues linked to the encoding of the data received. If the
 * application does not set  this <code>charset</code>  parameter
 * the <ISO-8859-1> encoding is used.
 *</td></tr></table>
 */
public class HttpResponse {

    /*
     * Initial size of the buffer used to store the received stream
     */
    private int DEFAULT_BUF_SIZE = 4096;

    /*
     * Initial capacity of the buffer used to store the received stream
     */
    private int mContentBufferCapacity = DEFAULT_BUF_SIZE;

    /*
     * Size of the buffer used to read the received stream
     */
    private int DEFAULT_RD_SIZE = 1024;

    /*
     * http response parsing flag
     */
    private boolean initialized = false;

    /*
     * http response array of bytes
     */
    private byte[] mContentBuffer = null;

    /*
     * http response array length
     */
    private int mContentBufferLen = 0;

    /*
     * encoding type used by this data to convert it as a string
     */
    private String mCharset = null;

    /*
     * maximum http response length in byte
     */
    private int mMaxResponseLength = -1;

    /*
     * charset used when the response doesn't specify one
     */
    private static final String DefaultCharset = "ISO-8859-1";

    /**
     * Creates a <code>HttpResponse</code> from the received stream.
     * @param httpConn the <code>HttpURLConnection</code> connection
     * @param maxRespLength the maximum response length in byte of the HTTP body
     * -1 => no limitation
     */
    public HttpResponse( HttpURLConnection httpConn, int maxRespLength ) {
        Log.v("public HttpResponse(httpConn='", httpConn, "', maxRespLength='", maxRespLength, "')");

        this.mHttpConnection = httpConn;

        this.mMaxResponseLength = maxRespLength;

        // Only the charset is read here. The body is read lazily, on the first getDataResponse or
        // getTextResponse.
        extractCharset();
    }

    private void extractCharset() {
        Log.v("private void extractCharset()");

        String header;

        if( (header=mHttpConnection.getContentType())!=null ) {
            // get rid of BLANK:
            header = header.replace(" ","");

            String[] storedParams = header.split(";");

            for( String param : storedParams ) {
                if( param.regionMatches(true, 0, "charset=", 0, 8) ) {
                    // The split limit of 2 keeps any further '=' in the value.
                    mCharset = param.split("=",2)[1]; // get value part of parameter

                    // test the presence of "..."
                    if (mCharset.startsWith("\"")) {
                        // Quotes are removed by dropping the first and last characters. With
                        // blanks removed, "text/plain; charset=\"UTF-8\"" yields "UTF-8".
                        mCharset = mCharset.substring(1, mCharset.length() - 1);
                        break;
                    }
                    else if (mCharset.startsWith("'")) {
                        mCharset = mCharset.substring(1, mCharset.length() - 1);
                    }

                    break;
                } // if
            } // for
        } // if
    } // extractCharset

    /*
     * copy the inputStream byte to the <code>mContentBuffer</code> array
     */
    private void init() throws ComHttpException {
        Log.v("private void init()");

        // The body can be read only once: any second call to getDataResponse or getTextResponse
        // throws -15560, even if the first read failed, because the flag is set before reading.
        if ( initialized ){
            throw new ComHttpException( ComHttpException.COM_STREAM_ENDED );
        }

        initialized = true;

        try {
            // Open an InputStream to read the server's response.
            BufferedInputStream buffInput = new BufferedInputStream( mHttpConnection.getInputStream() );

            // With a limit, both the read size and the initial buffer equal it. A limit of 0 keeps
            // the defaults, but the check below then rejects the first byte; -1 means no limit.
            if( mMaxResponseLength>0 ) {
                DEFAULT_RD_SIZE = mMaxResponseLength;
                DEFAULT_BUF_SIZE = mMaxResponseLength;
            }

            // Read the server's response and build a Buffer.
            mContentBuffer = new byte[ DEFAULT_BUF_SIZE ];
            mContentBufferCapacity = DEFAULT_BUF_SIZE;

            byte[] rdBuffer = new byte[ DEFAULT_RD_SIZE ];

            try {
                // Read the Stream until its end
                int nbReadByte = buffInput.read( rdBuffer, 0, DEFAULT_RD_SIZE ) ;

                while ( nbReadByte > 0 ) {
                    // If the length of the response is too long an exception is thrown
                    if ((mMaxResponseLength >= 0) && (mContentBufferLen + nbReadByte > mMaxResponseLength)) {
                        throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Maximum response length reached");
                    }

                    // if the response is longer than current buffer capacity, increase buffer capacity
                    if( (mContentBufferLen + nbReadByte)>=mContentBufferCapacity ) {
                        byte[] newBuffer =  new byte[ mContentBufferCapacity*2 ];

                        System.arraycopy( mContentBuffer, 0, newBuffer, 0, mContentBufferLen );
                        mContentBuffer = newBuffer;
                        mContentBufferCapacity *= 2;
                    }

                    System.arraycopy( rdBuffer, 0, mContentBuffer, mContentBufferLen, nbReadByte );

                    mContentBufferLen += nbReadByte;

                    nbReadByte = buffInput.read( rdBuffer, 0, DEFAULT_RD_SIZE ) ;
                }

                buffInput.close();
            } catch( IOException ioe ){
                Log.e("[VM] HttpResponse.init ", ioe.getMessage());
                Log.e("[VM] HttpResponse.init ", stackTraceToString(ioe));
                throw new ComHttpException( ComHttpException.COM_HTTP_RUNTIME_ERROR, ioe.getMessage() );
            }

        } // try
        catch( IOException ioe ){
            Log.i("HttpResponse.init ", "No input Stream to read");
            Log.e("[VM] HttpResponse.init ", ioe.getMessage());
            Log.e("[VM] HttpResponse.init ", stackTraceToString(ioe));
            throw new ComHttpException( ComHttpException.COM_HTTP_RUNTIME_ERROR, ioe.getMessage() );
        } catch (ComHttpException che) {
            throw che;
        } catch( Exception e ){
            Log.e("[VM] HttpResponse.init ", e.getMessage());
            Log.e("[VM] HttpResponse.init ", stackTraceToString(e));
            throw new ComHttpException( ComHttpException.COM_ERROR_INTERNAL );
        } finally {
            // And disconnect to release resources held by the individual Socket
            mHttpConnection.disconnect();
        }

    } // init


    /*
     * display the header of the http stream.
     */
    private void displayHeader() {
        Log.v("private void displayHeader()");

        int count = getHeaderCount();
        for( int i=0; i<count; i++ ) {
            String headerName = mHttpConnection.getHeaderFieldKey(i);
            String headerValue = mHttpConnection.getHeaderField(i);

            Log.e("[VM] HttpResponse ", "header " + i + " = " + headerName + "/" + headerValue);
        }
    }

    /*
     * encapsulate the stack trace from an Exception by using a <code>StringBuilder</code>
     * @return a <code>String</code> of the stackTrace
     */
    private String stackTraceToString( Throwable e ) {
        Log.v("private String stackTraceToString(e='", e, "')");

        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append(element.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    /*
     * underlying http connection
     */
    private HttpURLConnection mHttpConnection;

    /**
     * Accesses the status code information for this
     * <code>HttpResponse</code>.
     * @return an <code>int</code> containing the status code
     * @throws ComHttpException if an exception occurs
     */
    public int getStatusCode() throws ComHttpException {

        try {
            return mHttpConnection.getResponseCode();
        }
        catch (Exception e) {
            Log.e("[VM] HttpResponse.getStatusCode ", e.getMessage());
            Log.e("[VM] HttpResponse.getStatusCode ", stackTraceToString(e));
            throw new ComHttpException( ComHttpException.COM_ERROR_INTERNAL, e.getMessage());
        }
    }

    /**
     * Gets the description for the status code for this
     * <code>HttpServer</code>.
     * @return a <code>String</code> corresponding to the status code
     * description
     * @exception ComHttpException if an exception occurs
     */
    public String getStatusDescription()
            throws ComHttpException {
        try {
            return mHttpConnection.getResponseMessage();
        }
        catch (Exception e) {
            Log.e("[VM] HttpResponse.getStatusDescription ", e.getMessage());
            Log.e("[VM] HttpResponse.getStatusDescription ", stackTraceToString(e));
            throw new ComHttpException( ComHttpException.COM_ERROR_INTERNAL, e.getMessage());
        }

    }

    /**
     * Accesses a specific HTTP header based on its name.
     * @param headerName a <code>String</code> containing the name of
     * the header field requested
     * @return a <code>String</code> containing the field value for
     * that header.
     * @exception ComHttpException if an exception occurs
     */
    public String getHeader( String headerName )
            throws ComHttpException {
        // An empty or null name is rejected instead of being passed to the connection.
        if(headerName == null || headerName.length() == 0) {
            throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
        }
        return mHttpConnection.getHeaderField(headerName);
    }

    /**
     * Returns the number of HTTP headers in this <code>HttpResponse</code>.
     * @return an <code>int</code> corresponding to the number of HTTP headers.
     */
    public int getHeaderCount() {
        return mHttpConnection.getHeaderFields().size();
    }

    /**
     * The returned string is the nth key in the key-value pairs that
     * constitute the HTTP header. "null" is returned if the pos parameter
     * is out of range.
     * @param pos an <code>int</code> corresponding to the position
     * among the available headers
     * @return a <code>String</code> containing the nth key
     */
    public String getHeaderName( int pos )

            throws ComHttpException {

        if ( pos<0 && pos>getHeaderCount() ) {
            throw new ComHttpException(ComHttpException.COM_ERROR_INDEX_OUT_OF_BOUND);
        }
        return mHttpConnection.getHeaderFieldKey(pos);
    }

    /**
     * The returned string is the nth value in the key-value pairs that
     * constitute the HTTP header. "null" is returned if the pos parameter
     * is out of range.
     * @param pos an <code>int</code> corresponding to the position
     * among the available headers
     * @return a <code>String</code> containing the HTTP header value
     */
    public String getHeaderValue( int pos )

            throws ComHttpException {

        if ( pos<0 && pos>getHeaderCount() ) {
            throw new ComHttpException(ComHttpException.COM_ERROR_INDEX_OUT_OF_BOUND);
        }
        return mHttpConnection.getHeaderField(pos);
    }

    /**
     * Returns the content of the response in a binary form.
     * @return an array of <code>byte</code> containing the response content
     * @throws ComHttpException if an exception occurs
     */
    public byte[] getDataResponse() throws ComHttpException {
        init();
        // Returns a copy trimmed to the bytes actually received, never the larger working buffer.
        byte[] rv = new byte[mContentBufferLen];
        System.arraycopy( mContentBuffer, 0, rv, 0, mContentBufferLen );

        return rv;
    }


    /**
     * Returns the content of the response as Text.
     * @return an String containing the response content
     * @throws ComHttpException if an exception occurs
     */
    public String getTextResponse() throws ComHttpException {
        init();
        try {
            // Falls back to ISO-8859-1 when Content-Type carries no charset.
            return new String( mContentBuffer, 0, mContentBufferLen, (mCharset!=null)?mCharset:DefaultCharset ) ;
        } catch( UnsupportedEncodingException uee ){
            Log.e("[VM] HttpResponse.getTextResponse ", uee.getMessage());
            Log.e("[VM] HttpResponse.getTextResponse ", stackTraceToString(uee));
            throw new ComHttpException( ComHttpException.COM_CHARSET_RUNTIME_ERROR, uee.getMessage());
        } catch (Exception e) {
            Log.e("[VM] HttpResponse.getTextResponse ", e.getMessage());
            Log.e("[VM] HttpResponse.getTextResponse ", stackTraceToString(e));
            throw new ComHttpException( ComHttpException.COM_ERROR_INTERNAL, e.getMessage());
        }

    } // getTextResponse

} // class HttpResponse
