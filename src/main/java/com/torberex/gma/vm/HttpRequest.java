/*
 * Runs one HTTP exchange at a time over HttpURLConnection. A request is built from stored settings
 * (method, headers, content type and charset, timeouts, credentials) and sent by one of the
 * do*Request methods; its response is then read once, either blocking through getResponse or by
 * polling getAsyncResponse. The state counter fixes the order of calls: a send moves it to waiting
 * only once the request has gone out, a second send is refused while waiting, and reading a
 * response needs waiting and resets it. processResponse serves both the blocking and the pooled
 * path. It handles 401 challenges and 301/302/303 redirects, and may rewrite the URL and send a
 * GET or HEAD again through doRequest before an HttpResponse wraps the final connection.
 */
package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Implements Callable so getAsyncResponse can submit the request object itself to the shared pool;
 * call then hands back the error that processing produced, or null when the response is ready to
 * be wrapped.
 */
public class HttpRequest implements Callable<ComHttpException> {
    
    /**
     * State value meaning no request is outstanding: any do*Request call may be made, while
     * getResponse and getAsyncResponse refuse with COM_STREAM_NO_REQUEST_SENT.
     */
    private static final int RequestNoWait = 0;
    
    /**
     * State value meaning a request has been sent and its response not yet read: further
     * do*Request calls fail with COM_STREAM_WAIT_FOR_RESPONSE until a response call resets the
     * state.
     */
    private static final int RequestWait = 1;
    
    /**
     * Executor shared by every instance in the process, created lazily on the first asynchronous
     * read and then reused; a cached pool adds threads only as concurrent reads need them.
     */
    private static ExecutorService pool = null;
    
    /**
     * Holds RequestNoWait or RequestWait. The send methods set it to waiting only after the
     * request went out, so a failed send leaves the object ready for another attempt.
     */
    private AtomicInteger state = new AtomicInteger(RequestNoWait);
    
    /**
     * Pending asynchronous read; its presence tells getAsyncResponse whether to submit a new task
     * or to poll. It is cleared when getAsyncResponse collects a result, or by destroying.
     */
    private Future<ComHttpException> future = null;
    
    /**
     * Connection of the last request that was sent; processResponse reads its status and headers,
     * and the returned HttpResponse wraps it. A send repeated after a 401 or a redirect replaces
     * it.
     */
    private HttpURLConnection mHttpConnection = null;
    
    /**
     * Credentials helper, set up by setAuthentication or by processResponse when a 401 names
     * Digest or Basic; each send uses it to build the Authorization header when its credentials
     * are valid.
     */
    private HttpAuthentication mHttpAuth = null;
    
    /**
     * Target URL, already checked by validateURL. A form GET, a redirect or a 401 retry replace
     * it, and the new value stays for later requests on this object.
     */
    private URL mUrl = null;
    
    /**
     * Upper-case method name; the send methods and processResponse compare it case-sensitively,
     * which works because setMethod stores it upper-cased.
     */
    private String mMethod = null;
    
    /**
     * Connect timeout in milliseconds handed to HttpURLConnection, where 0 means waiting without
     * limit.
     */
    private int mConnectTimeout = 0;
    
    /**
     * Read timeout in milliseconds, with the same convention as the connect timeout.
     */
    private int mReadTimeout = 0;
    
    /**
     * Extra request headers by name, each with the values added so far; configureConnection sends
     * them as one comma-joined header per name.
     */
    private HashMap<String, ArrayList<String>> mHeaders = null;
    
    /**
     * Response size limit in bytes passed to HttpResponse; stays -1 unless
     * setMaximumResponseLength is called.
     */
    private int mMaxResponseLength = -1;
    
    /**
     * When true, GET and HEAD follow redirects on the connection and processResponse may send them
     * again after a redirect or a 401.
     */
    private boolean mAutoReply = true;
    
    /**
     * Charset name appended as ';charset=' to the Content-Type; for text bodies it also chooses
     * the encoding of the bytes.
     */
    private String mUserDefinedCharset = null;
    
    /**
     * Content-Type kept apart from mHeaders so each send can decide whether to use it, add a
     * charset to it or put a default in its place.
     */
    private String mUserDefinedContentType = null;
    
    /**
     * Only create constructs instances. The URL is validated first, so an object with a bad URL is
     * never built; the method starts as GET and the header map starts empty.
     */
    protected HttpRequest (String myUrl) throws ComHttpException {
        Log.v("protected HttpRequest(myUrl='", myUrl, "')");
        mUrl = validateURL(myUrl);
        mMethod = "GET";
        mHeaders = new HashMap<String, ArrayList<String>>();
    }

    /**
     * Cancels an asynchronous read that is still pending, interrupting its worker if it is
     * running; the connection is left as it is and the state is not reset.
     */
    public void destroying() {
        Log.v("public void destroying()");
        if (future != null) {
            future.cancel(true);
            future = null;
        }
    }
    
    private URL validateURL(String myUrl) throws ComHttpException {
        Log.v("private URL validateURL(myUrl='", myUrl, "')");
        if (myUrl == null) {
            throw new ComHttpException(ComHttpException.COM_BAD_URI, "The url cannot be null");
        }
        // Url contains %
        String  validatedUrl = myUrl;
        int posPercent = myUrl.indexOf('%');
        // The repair loop runs only when a '%' appears after the first character; otherwise the
        // string goes to URL parsing unchanged.
        if (posPercent > 0) {
            final String urlEncodedPattern = "%[a-fA-F0-9]{2}";
            StringBuilder sbValidatedUrl = new StringBuilder();
            sbValidatedUrl.append(myUrl.substring(0, posPercent));
            int currIndex = posPercent;
            while (posPercent > 0) {
                // Keep valid escapes, encode any other '%' sequence
                if (posPercent != currIndex) {
                    sbValidatedUrl.append(myUrl.substring(currIndex, posPercent));
                    currIndex = posPercent;
                }
                String charToValidate;
                // Takes three characters when at least two follow the '%', else the shorter tail,
                // which can never match the three-character escape pattern and so is always
                // encoded.
                if (posPercent+1 < myUrl.length() && posPercent+2 < myUrl.length()) {
                    charToValidate = myUrl.substring(posPercent, posPercent+3);
                } else {
                    charToValidate = myUrl.substring(posPercent);
                }
                if (charToValidate.matches(urlEncodedPattern)) {
                    sbValidatedUrl.append(charToValidate);
                } else {
                    try {
                        sbValidatedUrl.append(
                                URLEncoder.encode(charToValidate, "UTF-8"));
                    } catch (UnsupportedEncodingException uee) {
                        Log.e("[VM] HttpRequest.validateURL ", uee.getMessage());
                        Log.e("[VM] HttpRequest.validateURL ", stackTraceToString(uee));
                        throw new ComHttpException(ComHttpException.COM_CHARSET_RUNTIME_ERROR,
                                uee.getMessage());
                    }
                }
                // The search restarts at currIndex, just after the whole chunk appended. Text
                // between escapes is copied at the top of the next pass.
                currIndex += charToValidate.length();
                posPercent = myUrl.indexOf('%', currIndex);
            }
            // Copies the text after the last '%' chunk, which the loop does not append itself.
            if (currIndex < myUrl.length()) {
                sbValidatedUrl.append(myUrl.substring(currIndex));
            }
            validatedUrl = sbValidatedUrl.toString();          
        }
        try {
            URL url = new URL(validatedUrl);
            // The scheme check is an exact, case-sensitive comparison on what URL reports.
            if ((url.getProtocol().compareTo("http") != 0) &&
                    (url.getProtocol().compareTo("https") != 0)) {
                throw new ComHttpException(ComHttpException.COM_BAD_URI);
            }
            return url;
        } catch (MalformedURLException mue) {
            Log.e("[VM] HttpRequest.validateURL ", mue.getMessage());
            throw new ComHttpException(ComHttpException.COM_BAD_URI);
        }
    }

    /**
     * Opens a connection of the class matching the scheme; for https the cast fails at once if the
     * handler returns anything else. The GET method and redirect following set here are defaults
     * that configureConnection overwrites.
     */
    private HttpURLConnection createNewConnection (URL myUrl) throws IOException, ProtocolException {
        HttpURLConnection httpConnection;
        if (myUrl.getProtocol().compareTo("https") == 0) {
            httpConnection = (HttpsURLConnection) myUrl.openConnection();
        } else {
            httpConnection = (HttpURLConnection) myUrl.openConnection();
        }
        httpConnection.setRequestMethod("GET");
        httpConnection.setInstanceFollowRedirects(true);
        return httpConnection;
    }
    
    /**
     * Renders only the stack frames of the throwable, one per line; the message and any cause are
     * left out, which is why callers log getMessage separately.
     */
    private String stackTraceToString(Throwable e) {
        Log.v("private String stackTraceToString(e='", e, "')");
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackTrace = e.getStackTrace(); 
        for (StackTraceElement element : stackTrace) {  
            sb.append(element.toString());  
            sb.append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Logs each request property with a running number, its values joined by ' : ', so two Accept
     * values 'a' and 'b' give 'header 1 = Accept/ : a : b'. HttpURLConnection only lets request
     * properties be read before it connects and throws IllegalStateException after that.
     */
    private void displayHeader(HttpURLConnection connection) {
        Log.v("private void displayHeader(connection='", connection, "')");
        Map<String, List<String>> reqProp = connection.getRequestProperties();
        Set<String> reqKeys = reqProp.keySet();
        Iterator<String> itKeys = reqKeys.iterator();
        int countHeader = 1;
        while (itKeys.hasNext()) {
            String value = "";
            String name = itKeys.next(); 
            List<String> values = reqProp.get(name);
            for (int i=0; i < values.size();i++) {
                value += " : " + values.get(i);
            }
            Log.e("[VM] HttpRequest ", "header " + countHeader + " = " + name + "/" + value);
            countHeader++;
        }
    }
    
    /**
     * Logs the negotiated cipher suite and, for each server certificate, its type, hash code and
     * public key algorithm and format. It needs a connected https connection: before that the
     * cipher suite call throws IllegalStateException, and an unverified peer gives
     * SSLPeerUnverifiedException; both are logged and swallowed.
     */
    private void DisplayServerCertificates (HttpURLConnection connection) {
        Log.v("private void DisplayServerCertificates(connection='", connection, "')");
        // HTTPS ?
        if (connection.getURL().getProtocol().compareToIgnoreCase("https") == 0) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            try {
                Log.e("[VM] HttpRequest.DisplayServerCertificates ",
                        "Cipher Suite : " + httpsConnection.getCipherSuite());
                Certificate [] serverCertif = httpsConnection.getServerCertificates();
                for (int i = 0; i < serverCertif.length; i++) {
                    Certificate certif = serverCertif[i];
                    Log.e("[VM] HttpRequest.DisplayServerCertificates ", "Certificate num " + i);
                    Log.e("[VM] HttpRequest.DisplayServerCertificates ",
                            "Certificate type : " + certif.getType());
                    Log.e("[VM] HttpRequest.DisplayServerCertificates ",
                            "Certificate hashCode : " + certif.hashCode());
                    Log.e("[VM] HttpRequest.DisplayServerCertificates ",
                            "Certificate PublicKey algorithm: " + certif.getPublicKey().getAlgorithm());
                    Log.e("[VM] HttpRequest.DisplayServerCertificates ",
                            "Certificate PublicKey format : " + certif.getPublicKey().getFormat());
                }
            } catch (IllegalStateException ise) {
                Log.e("[VM] HttpRequest.DisplayServerCertificate ",
                        "IllegalStateException : the connection may not be initialized, could not display the used certificates");
                Log.e("[VM] HttpRequest.DisplayServerCertificate ", ise.getMessage());
                Log.e("[VM] HttpRequest.DisplayServerCertificate ", stackTraceToString(ise));
            } catch (SSLPeerUnverifiedException spue) {
                Log.e("[VM] HttpRequest.DisplayServerCertificate ",
                        "SSLPeerUnverifiedException : the peer's identity may have not been verified");
                Log.e("[VM] HttpRequest.DisplayServerCertificate ", spue.getMessage());
                Log.e("[VM] HttpRequest.DisplayServerCertificate ", stackTraceToString(spue));
            }
        } else {
            Log.e("[VM] HttpRequest.DisplayServerCertificate ", "Not an HTTPS connection");
            
        }
    }
    
    /**
     * Gives the same log output for the certificates this side presented, where a null array means
     * none were sent. Only IllegalStateException is caught here.
     */
    private void DisplayLocalCertificates(HttpsURLConnection connection) {
        Log.v("private void DisplayLocalCertificates(connection='", connection, "')");
        if (connection.getURL().getProtocol().compareToIgnoreCase("https") == 0) {
            try {
                HttpsURLConnection httpsConnection = connection;
                Log.e("[VM] HttpRequest.DisplayLocalCertificates ",
                        "Cipher Suite : " + httpsConnection.getCipherSuite());
                Certificate [] localCertif = httpsConnection.getLocalCertificates();
                if (localCertif == null) {
                    Log.e("[VM] HttpRequest.DisplayLocalCertificates ", "No local certificate have been used");
                } else {
                    for (int i = 0; i < localCertif.length; i++) {
                        Certificate certif = localCertif[i];
                        Log.e("[VM] HttpRequest.DisplayLocalCertificates ", "Certificate num " + i);
                        Log.e("[VM] HttpRequest.DisplayLocalCertificates ",
                                "Certificate type : " + certif.getType());
                        Log.e("[VM] HttpRequest.DisplayLocalCertificates ",
                                "Certificate hashCode : " + certif.hashCode());
                        Log.e("[VM] HttpRequest.DisplayLocalCertificates ",
                                "Certificate PublicKey algorithm: " + certif.getPublicKey().getAlgorithm());
                        Log.e("[VM] HttpRequest.DisplayLocalCertificates ",
                                "Certificate PublicKey format : " + certif.getPublicKey().getFormat());
                    }
                }
            } catch (IllegalStateException ise) {
                Log.e("[VM] HttpRequest.DisplayLocalCertificate ", 
                "IllegalStateException : the connection may not be initialized, could not display the used certificates");
                Log.e("[VM] HttpRequest.DisplayLocalCertificate ", ise.getMessage());
                Log.e("[VM] HttpRequest.DisplayLocalCertificate ", stackTraceToString(ise));
            }
        } else {
            Log.e("[VM] HttpRequest.DisplayLocalCertificate ", "Not an HTTPS connection");
        }
    }

    /**
     * Factory for request objects. A null URL is rejected before construction; a ComHttpException
     * from validation passes through unchanged and any other exception becomes COM_ERROR_INTERNAL.
     */
    public static HttpRequest create(String strUrl) throws ComHttpException {
        Log.v("public HttpRequest create(strUrl='", strUrl, "')");
        HttpRequest httpReq = null;
        if (strUrl == null) {
            Log.e("[VM] HttpRequest.create ", "URL cannot be null");
            throw new ComHttpException(ComHttpException.COM_BAD_URI);
        }
        try {
            httpReq = new HttpRequest(strUrl);
        } catch (ComHttpException che) {
            throw che;
        } catch (Exception e) {
            Log.e("[VM] HttpRequest.create ", e.getMessage());
            throw new ComHttpException(ComHttpException.COM_ERROR_INTERNAL);
        }
        return httpReq;
    }

    /**
     * Applies the stored settings to a fresh connection. Redirect following is set only for GET
     * and HEAD; POST or PUT enable output and GET enables input. Each header name gets one
     * property with its values joined by commas, so Accept with 'a' and 'b' becomes 'a,b'. Any
     * failure, such as a method the connection rejects, becomes COM_HTTP_RUNTIME_ERROR carrying
     * the original message.
     */
    private HttpURLConnection configureConnection(HttpURLConnection httpConnection) throws ComHttpException {
        try {
            httpConnection.setRequestMethod(mMethod);
            if ((mMethod.compareTo("GET") == 0) || (mMethod.compareTo("HEAD") == 0)) {
                httpConnection.setInstanceFollowRedirects(mAutoReply);
            }
            if ((mMethod.compareToIgnoreCase("POST") == 0) || (mMethod.compareTo("PUT") == 0)) {
                httpConnection.setDoOutput(true);
            } else if (mMethod.compareTo("GET") == 0) {
                httpConnection.setDoInput(true);
            }
            httpConnection.setConnectTimeout(mConnectTimeout);
            httpConnection.setReadTimeout(mReadTimeout);
            Set<String> keySet = mHeaders.keySet();
            Iterator<String> itKey = keySet.iterator();
            while(itKey.hasNext()) {
                StringBuilder valueBuilder = new StringBuilder();
                String key = itKey.next();
                ArrayList<String> valueList = mHeaders.get(key);
                for (int i = 0; i < valueList.size(); i++) {
                    valueBuilder.append(valueList.get(i));
                    if (i+1 < valueList.size()) {
                        valueBuilder.append(',');
                    }
                }
                String value = valueBuilder.toString();
                httpConnection.setRequestProperty(key, value);
            }
        } catch (Exception e) {
            Log.e("[VM] HttpRequest.configureConnection ", e.getMessage());
            Log.e("[VM] HttpRequest.configureConnection ", stackTraceToString(e));
            throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, e.getMessage());
        }
        return httpConnection;
    }
    
    /**
     * Accepts POST, PUT, GET, HEAD and DELETE in any case and stores them upper-cased, so 'post'
     * becomes 'POST'; other names give COM_STREAM_UNSUPPORTED and leave the method as it was. The
     * stored value decides which send method may be used next.
     */
    public void setMethod(String httpMethod) throws ComHttpException {
        Log.v("public void setMethod(httpMethod='", httpMethod, "')");
        if (httpMethod == null) {
            Log.e("[VM] HttpRequest.setMethod ", "Method parameter cannot be null");
            throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
        }
        if ((httpMethod.compareToIgnoreCase("POST") == 0)
                        || (httpMethod.compareToIgnoreCase("PUT") == 0)
                        || (httpMethod.compareToIgnoreCase("GET") == 0)
                        || (httpMethod.compareToIgnoreCase("HEAD") == 0)
                        || (httpMethod.compareToIgnoreCase("DELETE") == 0)) {
            mMethod = httpMethod.toUpperCase(Locale.getDefault());
        } else {
            Log.e("[VM] HttpRequest.setMethod ", httpMethod + " is not supported");
            throw new ComHttpException(ComHttpException.COM_STREAM_UNSUPPORTED);
        }
    }

    /**
     * Stores a header for later sends. Content-Type, matched in any case, replaces the separately
     * kept content type, and Content-Length and Transfert-Encoding are refused. Other names are
     * map keys exactly as given: repeating a name adds a value (sent later as 'v1,v2'), while
     * names that differ only in case stay separate entries.
     */
    public void setHeader(String name, String value) throws ComHttpException {
        Log.v("public void setHeader(name='", name, "', value='", value, "')");
        if (name == null) {
            Log.e("[VM] HttpRequest.setHeader ", "name parameter cannot be null");
            throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
        }
        if (value == null) {
            Log.e("[VM] HttpRequest.setHeader ", "value parameter cannot be null");
            throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
        }
        if (name.compareToIgnoreCase("Content-Type") == 0) {
            mUserDefinedContentType = value;
        } else if (name.compareToIgnoreCase("Content-Length") == 0) {
            Log.e("[VM] HttpRequest.setHeader ", "Content-Length cannot be set");
            throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Content-Length cannot be set");
        } else if (name.compareToIgnoreCase("Transfert-Encoding") == 0) {
            Log.e("[VM] HttpRequest.setHeader ", "Transfert-Encoding cannot be set");
            throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Transfert-Encoding cannot be set");
        } else {
            ArrayList<String> values = mHeaders.get(name);
            if (values != null) {
                values.add(value);
            } else {
                values = new ArrayList<String>();
                values.add(value);
            }
            // Putting the list back matters only for a new list; for an existing one it stores the
            // same object again.
            mHeaders.put(name, values);
        }
    }

    /**
     * Undoes setHeader for one name. Content-Type clears the kept content type, the two refused
     * names are refused again, and any other name drops all its values. The map lookup is
     * case-sensitive, so only the exact name given to setHeader is removed.
     */
    public void removeHeader(String name) throws ComHttpException {
        Log.v("public void removeHeader(name='", name, "')");
        if (name == null) {
            Log.e("[VM] HttpRequest.removeHeader ", "name parameter cannot be null");
            throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
        }
        if (name.compareToIgnoreCase("Content-Type") == 0) {
            mUserDefinedContentType = null;
        } else if (name.compareToIgnoreCase("Content-Length") == 0) {
            Log.e("[VM] HttpRequest.setHeader ", "Content-Length cannot be removed");
            throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Content-Length cannot be removed");
        } else if (name.compareToIgnoreCase("Transfert-Encoding") == 0) {
            Log.e("[VM] HttpRequest.setHeader ", "Transfert-Encoding cannot be removed");
            throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Transfert-Encoding cannot be removed");
        } else  {
            mHeaders.remove(name);
        }
    }

    /**
     * Drops the content type and every stored header; authentication and charset stay as they are.
     */
    public void clearHeaders() {
        Log.v("public void clearHeaders()");
        mUserDefinedContentType = null;
        mHeaders.clear();
    }

    /**
     * A null charset removes the ';charset=' suffix and makes text bodies fall back to ISO-8859-1.
     */
    public void setCharset(String charset) {
        Log.v("public void setCharset(charset='", charset, "')");
        mUserDefinedCharset = charset;
    }

    /**
     * Login and password must be non-empty. The scheme picks the helper class only when none
     * exists yet: Basic, Digest or Anonymous in any case, while null or other names give
     * COM_STREAM_UNSUPPORTED. Once a helper exists, including one made by processResponse after a
     * 401, the scheme is not looked at and only login, password and realm are replaced.
     */
    public void setAuthentication(String login, String password, String scheme, String realm) throws ComHttpException {
        if ((login == null) || (login.length() == 0)) {
            Log.e("[VM] HttpRequest.setAuthentication ", "login cannot be null or empty");
            throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
        }
        if ((password == null) || (password.length() == 0)) {
            Log.e("[VM] HttpRequest.setAuthentication ", "password cannot be null or empty");
            throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
        }
        if (scheme == null) {
            scheme = "";
        }
        if (mHttpAuth == null) {
            // The helper starts with the path of the current URL; each send later replaces it with
            // the path plus query.
            String uri = mUrl.getPath();
            if (scheme.compareToIgnoreCase("Basic") == 0) {
                mHttpAuth = new HttpBasicAuthentication(uri, null, null);
            } else if (scheme.compareToIgnoreCase("Digest") == 0) {
                mHttpAuth = new HttpDigestAuthentication(uri, null, null);
            } else if (scheme.compareToIgnoreCase("Anonymous") == 0) {
                mHttpAuth = new HttpAuthentication(uri, null, null);
            } else {
                Log.e("[VM] HttpRequest.setAuthentication ", "Unsupported scheme");
                throw new ComHttpException(ComHttpException.COM_STREAM_UNSUPPORTED);
            }
        }
        mHttpAuth.setLogin(login);
        mHttpAuth.setPassword(password);
        mHttpAuth.setRealm(realm);
    }

    /**
     * Drops the helper and any Authorization entry stored through setHeader under that exact name;
     * a later 401 can create a new helper.
     */
    public void clearAuthentication() {
        Log.v("public void clearAuthentication()");
        mHeaders.remove("Authorization");
        mHttpAuth = null;
    }

    /**
     * Sets the http.keepAlive system property, which the platform HTTP stack reads for the whole
     * process, not only for this request.
     */
    public void setKeepConnection(boolean keep) {
        Log.v("public void setKeepConnection(keep='", keep, "')");
        System.setProperty("http.keepAlive", (keep ? "true" : "false"));
    }
 
    /**
     * Takes seconds. A negative value means no limit (0 ms), zero becomes 1 ms, and a positive
     * value is multiplied, so 30 gives 30000 ms.
     */
    public void setTimeOut(int time) {
        Log.v("public void setTimeOut(time='", time, "')");
        if (time < 0) {
            mReadTimeout = 0;
        } else if (time == 0) {
            mReadTimeout = 1;
        } else {
            mReadTimeout = time * 1000;
        }
    }

    /**
     * Same conversion as setTimeOut, applied to the connect phase: -1 gives 0 (no limit), 0 gives
     * 1 ms and 5 gives 5000 ms.
     */
    public void setConnectionTimeOut(int time) {
        Log.v("public void setConnectionTimeOut(time='", time, "')");
        if (time < 0) {
            mConnectTimeout = 0;
        } else if (time == 0) {
            mConnectTimeout = 1;
        } else {
            mConnectTimeout = time * 1000;
        }
    }

    /**
     * Takes kilobytes, so 4 gives 4096 bytes; HttpResponse applies the value when a response is
     * later read.
     */
    public void setMaximumResponseLength(int length) {
        Log.v("public void setMaximumResponseLength(length='", length, "')");
        mMaxResponseLength = length * 1024;
    }

    /**
     * Affects GET and HEAD only: redirect following on the connection and the repeated sends done
     * by processResponse.
     */
    public void setAutoReply(boolean autoreply) {
        Log.v("public void setAutoReply(autoreply='", autoreply, "')");
        mAutoReply = autoreply;
    }

    /**
     * Sends a bodiless GET, HEAD or DELETE; other methods give COM_STREAM_UNSUPPORTED. Every
     * header has to be set before connect, since the request line and headers go out then.
     * processResponse also calls this to send again, after resetting the state, because it refuses
     * while a response is awaited.
     */
    public void doRequest() throws ComHttpException {
        Log.v("public void doRequest()");
        if (state.get() == RequestWait) {
            Log.e("[VM] HttpRequest.doRequest ", "cannot fire a new request while waiting for a response");
            throw new ComHttpException(ComHttpException.COM_STREAM_WAIT_FOR_RESPONSE);
        }
        if ((mMethod.compareTo("GET") == 0) || (mMethod.compareTo("HEAD") == 0)
                        || (mMethod.compareTo("DELETE") == 0)) {
            try {
                HttpURLConnection connection = createNewConnection(mUrl);
                connection = configureConnection(connection);
                // The Content-Type is sent only when set, with the charset appended, so 'text/xml'
                // and 'UTF-8' give 'text/xml;charset=UTF-8'.
                if (mUserDefinedContentType != null) {
                    StringBuilder contentTypeBuilder = new StringBuilder(mUserDefinedContentType);
                    if (mUserDefinedCharset != null) {
                        contentTypeBuilder.append(';');
                        contentTypeBuilder.append("charset");
                        contentTypeBuilder.append('=');
                        contentTypeBuilder.append(mUserDefinedCharset);
                    }
                    connection.setRequestProperty("Content-Type", contentTypeBuilder.toString());
                }
                connection.setRequestProperty("Content-Length", "0");
                // The helper needs the exact request target and method before computing the
                // header: path '/a' and query 'x=1' give '/a?x=1', and the query part is added
                // only when present.
                if ((mHttpAuth != null) && (mHttpAuth.areCredentialsValid())) {
                    StringBuilder authURI = new StringBuilder(connection.getURL().getPath());
                    String queryString = connection.getURL().getQuery();
                    if (queryString != null) {
                        authURI.append("?");
                        authURI.append(queryString);
                    }
                    mHttpAuth.setUri(authURI.toString());
                    mHttpAuth.setHttpMethod(mMethod);
                    String challenge = mHttpAuth.computeCredentials();
                    connection.setRequestProperty("Authorization", challenge);
                }
                // Connecting can throw; mHttpConnection and the state change only after it
                // returns, so a failed send keeps the previous state.
                connection.connect();
                // if connection has worked
                mHttpConnection = connection;
                state.set(RequestWait);
            } catch (IOException ioe) {
                Log.e("[VM] HttpRequest.doRequest ", ioe.getMessage());
                Log.e("[VM] HttpRequest.doRequest ", stackTraceToString(ioe));
                throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR,
                        ioe.getMessage());
            } catch (ComHttpException che) {
                throw che;
            } catch (Exception e) {
                Log.e("[VM] HttpRequest.doRequest ", e.getMessage());
                Log.e("[VM] HttpRequest.doRequest ", stackTraceToString(e));
                throw new ComHttpException(ComHttpException.COM_ERROR_INTERNAL);
            }
        } else {
            Log.e("[VM] HttpRequest.doRequest ", "Bad HTTP method");
            throw new ComHttpException(ComHttpException.COM_STREAM_UNSUPPORTED);
        }
    }

    /**
     * Sends a text body with POST or PUT; a null or empty body gives COM_INVALID_PARAMETERS.
     * Redirect following is switched off after configureConnection, so a redirect reaches
     * processResponse, which updates mUrl but does not send a POST or PUT again.
     */
    public void doTextRequest(String reqBody) throws ComHttpException {
        Log.v("public void doTextRequest(reqBody='", reqBody, "')");
        if ((reqBody == null) || (reqBody.length() == 0)) {
            Log.e("[VM] HttpRequest.doTextRequest ", "request body cannot be null or empty");
            throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
        }
        if (state.get() == RequestWait) {
            Log.e("[VM] HttpRequest.doTextRequest ", "cannot fire a new request while waiting for a response");
            throw new ComHttpException(ComHttpException.COM_STREAM_WAIT_FOR_RESPONSE);
        }
        if ((mMethod.compareTo("POST") == 0) || (mMethod.compareTo("PUT") == 0)) {
            try {
                HttpURLConnection connection = createNewConnection(mUrl);
                configureConnection(connection);
                connection.setInstanceFollowRedirects(false);
                StringBuilder contentTypeBuilder;
                if (mUserDefinedContentType != null) {
                    contentTypeBuilder = new StringBuilder(mUserDefinedContentType);
                } else {
                    contentTypeBuilder = new StringBuilder("text/plain");
                }
                byte[] body;
                // The body is encoded in the chosen charset, or ISO-8859-1 without one. An unknown
                // charset name throws UnsupportedEncodingException, an IOException, which is
                // reported as COM_HTTP_RUNTIME_ERROR.
                if (mUserDefinedCharset != null) {
                    contentTypeBuilder.append(';');
                    contentTypeBuilder.append("charset");
                    contentTypeBuilder.append('=');
                    contentTypeBuilder.append(mUserDefinedCharset);
                    body = reqBody.getBytes(mUserDefinedCharset);
                } else {
                    body = reqBody.getBytes("ISO-8859-1");
                }
                connection.setRequestProperty("Content-Type", contentTypeBuilder.toString());
                // The fixed length is the byte count, not the character count: in UTF-8 'é' counts
                // as 2. It has to be set before getOutputStream, like every header, since the
                // request goes out when the stream is opened.
                connection.setFixedLengthStreamingMode(body.length);
                if ((mHttpAuth != null) && (mHttpAuth.areCredentialsValid())) {
                    StringBuilder authURI = new StringBuilder(connection.getURL().getPath());
                    String queryString = connection.getURL().getQuery();
                    if (queryString != null) {
                        authURI.append("?");
                        authURI.append(queryString);
                    }
                    mHttpAuth.setUri(authURI.toString());
                    mHttpAuth.setHttpMethod(mMethod);
                    String challenge = mHttpAuth.computeCredentials();
                    connection.setRequestProperty("Authorization", challenge);
                }
                // Closing in finally releases the stream even when writing fails; the state moves
                // to waiting only after the whole body was written.
                BufferedOutputStream outWriter = new BufferedOutputStream(connection.getOutputStream());
                try {
                    outWriter.write(body, 0, body.length);
                    outWriter.flush();
                } finally {
                    outWriter.close();
                }
                // if connection has worked
                mHttpConnection = connection;
                state.set(RequestWait);
            } catch (IOException ioe) {
                Log.e("[VM] HttpRequest.doTextRequest ", ioe.getMessage());
                Log.e("[VM] HttpRequest.doTextRequest ", stackTraceToString(ioe));
                throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR,
                        ioe.getMessage());
            } catch (ComHttpException che) {
                throw che;
            } catch (Exception e) {
                Log.e("[VM] HttpRequest.doTextRequest ", e.getMessage());
                Log.e("[VM] HttpRequest.doTextRequest ", stackTraceToString(e));
                throw new ComHttpException(ComHttpException.COM_ERROR_INTERNAL);
            }
        } else {
            Log.e("[VM] HttpRequest.doTextRequest ", "bad HTTP method");
            throw new ComHttpException(ComHttpException.COM_STREAM_UNSUPPORTED);
        }
    }

    /**
     * Sends raw bytes with POST or PUT. The array must not be null, since its length is read
     * before any other check, and an empty array gives COM_INVALID_PARAMETERS. The default type is
     * application/octet-stream; a set charset is only appended to the Content-Type and the bytes
     * are sent unchanged.
     */
    public void doDataRequest(byte[] data) throws ComHttpException {
        Log.v("public void doDataRequest(data='", data, "')");
        if (data.length == 0) {
            Log.e("[VM] HttpRequest.doDataRequest ", "data cannot be empty");
            throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
        }
        if (state.get() == RequestWait) {
            Log.e("[VM] HttpRequest.doDataRequest ", "cannot fire a new request while waiting for a response");
            throw new ComHttpException(ComHttpException.COM_STREAM_WAIT_FOR_RESPONSE);
        }
        if ((mMethod.compareTo("POST") == 0) || (mMethod.compareTo("PUT") == 0)) {
            try {
                HttpURLConnection connection = createNewConnection(mUrl);
                configureConnection(connection);
                connection.setInstanceFollowRedirects(false);
                StringBuilder contentTypeBuilder;
                if (mUserDefinedContentType != null) {
                    contentTypeBuilder = new StringBuilder(mUserDefinedContentType);
                } else {
                    contentTypeBuilder = new StringBuilder("application/octet-stream");
                }
                if (mUserDefinedCharset != null) {
                    contentTypeBuilder.append(';');
                    contentTypeBuilder.append("charset");
                    contentTypeBuilder.append('=');
                    contentTypeBuilder.append(mUserDefinedCharset);
                }
                connection.setRequestProperty("Content-Type", contentTypeBuilder.toString());
                // Declares exactly data.length bytes, so the write below has to send the whole
                // array.
                connection.setFixedLengthStreamingMode(data.length);
                if ((mHttpAuth != null) && (mHttpAuth.areCredentialsValid())) {
                    StringBuilder authURI = new StringBuilder(connection.getURL().getPath());
                    String queryString = connection.getURL().getQuery();
                    if (queryString != null) {
                        authURI.append("?");
                        authURI.append(queryString);
                    }
                    mHttpAuth.setUri(authURI.toString());
                    mHttpAuth.setHttpMethod(mMethod);
                    String challenge = mHttpAuth.computeCredentials();
                    connection.setRequestProperty("Authorization", challenge);
                }
                BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                try {
                    out.write(data, 0, data.length);
                    out.flush();
                } finally {
                    out.close();
                }
                // if connection has worked
                mHttpConnection = connection;
                state.set(RequestWait);
            } catch (IOException ioe) {
                Log.e("[VM] HttpRequest.doDataRequest ", ioe.getMessage());
                Log.e("[VM] HttpRequest.doDataRequest ", stackTraceToString(ioe));
                throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR,
                        ioe.getMessage());
            } catch (ComHttpException che) {
                throw che;
            } catch (Exception e) {
                Log.e("[VM] HttpRequest.doDataRequest ", e.getMessage());
                Log.e("[VM] HttpRequest.doDataRequest ", stackTraceToString(e));
                throw new ComHttpException(ComHttpException.COM_ERROR_INTERNAL);
            }
        } else {
            Log.e("[VM] HttpRequest.doDataRequest ", "Bad HTTP method");
            throw new ComHttpException(ComHttpException.COM_STREAM_UNSUPPORTED);
        }
    }

    /**
     * Sends name=value pairs either as a POST body or appended to the URL of a GET; other methods
     * give COM_STREAM_UNSUPPORTED. A GET must have no Content-Type set, and a POST allows only
     * exactly 'application/x-www-form-urlencoded', compared case-sensitively. The utf8 flag
     * selects UTF-8 for encoding, otherwise the platform default charset is used.
     */
    public void doFormEncodedRequest(String query, boolean utf8) throws ComHttpException {
        Log.v("public void doFormEncodedRequest(query='", query, "', utf8='", utf8, "')");
        if ((query == null) || (query.length() == 0)) {
            Log.e("[VM] HttpRequest.doFormEncodedRequest ",
                            "query cannot be null or empty");
            throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
        }
        if (state.get() == RequestWait) {
            Log.e("[VM] HttpRequest.doFormEncodedRequest ",
                            "cannot fire a new request while waiting for a response");
            throw new ComHttpException(ComHttpException.COM_STREAM_WAIT_FOR_RESPONSE);
        }
        if ((mMethod.compareTo("POST") == 0) || (mMethod.compareTo("GET") == 0)) {
            if ((mMethod.compareTo("GET") == 0)) {
                if (mUserDefinedContentType != null) {
                    Log.e("[VM] HttpRequest.doFormEncodedRequest ",
                                    "Content-type not allowed with GET HTTP method");
                    throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR,
                                    "Content-Type not allowed in GET");
                }
            } else if ((mMethod.compareTo("POST") == 0)) {
                if ((mUserDefinedContentType != null)
                                && (mUserDefinedContentType.compareTo("application/x-www-form-urlencoded") != 0)) {
                    Log.e("[VM] HttpRequest.doFormEncodedRequest ",
                                    "Bad MIME in Content-Type");
                    throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR,
                                    "Bad MIME in Content-Type");
                }
            }
            try {
                String urlEncodedQuery = new String();
                // The tokenizer returns '&' and '=' as tokens too. A single delimiter is held back
                // and written just before the next text token, and a doubled one becomes the
                // escape %3d or %26. Tracing 'a=b c&d==e': 'a', then the held '=' before 'b+c',
                // the held '&' before 'd', and '==' gives '%3d', so the result is 'a=b+c&d%3de'. A
                // delimiter at the end is never written, so 'a=' gives 'a'.
                StringTokenizer tokenizer = new StringTokenizer(query, "&=", true);
                String previousToken = new String();
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if (token.equals("=")) {
                        if (previousToken.equals("=")) {
                            urlEncodedQuery += "%3d";
                            previousToken = new String();
                        } else {
                            previousToken = "=";
                        }
                    } else if (token.equals("&")) {
                        if (previousToken.equals("&")) {
                            urlEncodedQuery += "%26";
                            previousToken = new String();
                        } else {
                            previousToken = "&";
                        }
                    } else {
                        if (previousToken.equals("=")) {
                            urlEncodedQuery += "=";
                        }
                        if (previousToken.equals("&")) {
                            urlEncodedQuery += "&";
                        }
                        if (utf8) {
                            // Java accepts 'UTF8' as another name for UTF-8.
                            urlEncodedQuery += URLEncoder.encode(token, "UTF8");
                        } else {
                            urlEncodedQuery += URLEncoder.encode(token, Charset
                                            .defaultCharset().name());
                        }
                        previousToken = token;
                    }
                }
                // Counts the bytes that the write below sends, as both use getBytes with the same
                // default charset.
                final int contentLength = urlEncodedQuery.getBytes().length;

                if (mMethod.compareTo("POST") == 0) {
                    HttpURLConnection connection = createNewConnection(mUrl);
                    configureConnection(connection);
                    connection.setInstanceFollowRedirects(false);
                    if ((mHttpAuth != null) && (mHttpAuth.areCredentialsValid())) {
                        StringBuilder authURI = new StringBuilder(connection.getURL().getPath());
                        String queryString = connection.getURL().getQuery();
                        if (queryString != null) {
                            authURI.append("?");
                            authURI.append(queryString);
                        }
                        mHttpAuth.setUri(authURI.toString());
                        mHttpAuth.setHttpMethod(mMethod);
                        String challenge = mHttpAuth.computeCredentials();
                        connection.setRequestProperty("Authorization", challenge);
                    }
                    // In this branch the Content-Type is always the form type, whatever setHeader
                    // stored, and the length is set as a header instead of through fixed-length
                    // streaming.
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");                
                    connection.setRequestProperty("Content-Length", Integer.toString(contentLength));

                    BufferedOutputStream outWriter = new BufferedOutputStream(connection.getOutputStream());
                    try {
                        outWriter.write(urlEncodedQuery.getBytes(), 0, contentLength);
                        outWriter.flush();
                    } finally {
                        outWriter.close();
                    }
                    mHttpConnection = connection;
                    state.set(RequestWait);
                } else {
                    String currUrl = mUrl.toExternalForm();
                    StringBuilder getUrl = new StringBuilder(currUrl);
                    if (currUrl.indexOf('?') > 0) {
                        getUrl.append("&");
                    } else {
                        getUrl.append("?");
                    }
                    getUrl.append(urlEncodedQuery);
                    // Validating again keeps the %XX escapes produced by URLEncoder as they are.
                    mUrl = validateURL(getUrl.toString());
                    HttpURLConnection connection = createNewConnection(mUrl);
                    connection = configureConnection(connection);
                    if ((mHttpAuth != null) && (mHttpAuth.areCredentialsValid())) {
                        StringBuilder authURI = new StringBuilder(connection.getURL().getPath());
                        String queryString = connection.getURL().getQuery();
                        if (queryString != null) {
                            authURI.append("?");
                            authURI.append(queryString);
                        }
                        mHttpAuth.setUri(authURI.toString());
                        mHttpAuth.setHttpMethod(mMethod);
                        String challenge = mHttpAuth.computeCredentials();
                        connection.setRequestProperty("Authorization", challenge);
                    }
                    connection.setRequestProperty("Content-Length", "0");
                    // As in doRequest, the request goes out here and the state changes only
                    // afterwards.
                    connection.connect();
                    // if connection has worked
                    mHttpConnection = connection;
                    state.set(RequestWait);
                }
            } catch (UnsupportedEncodingException uee) {
                Log.e("[VM] HttpRequest.doFormEncodedRequest ", uee.getMessage());
                Log.e("[VM] HttpRequest.doFormEncodedRequest ", stackTraceToString(uee));
                throw new ComHttpException(ComHttpException.COM_CHARSET_RUNTIME_ERROR,
                                uee.getMessage());
            } catch (IOException ioe) {
                Log.e("[VM] HttpRequest.doFormEncodedRequest ", ioe.getMessage());
                Log.e("[VM] HttpRequest.doFormEncodedRequest ", stackTraceToString(ioe));
                throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR,
                                ioe.getMessage());
            } catch (ComHttpException che) {
                throw che;
            } catch (Exception e) {
                Log.e("[VM] HttpRequest.doFormEncodedRequest ", e.getMessage());
                Log.e("[VM] HttpRequest.doFormEncodedRequest ", stackTraceToString(e));
                throw new ComHttpException(ComHttpException.COM_ERROR_INTERNAL);
            }
        } else {
            Log.e("[VM] HttpRequest.doFormEncodedRequest ", "Bad HTTP method");
            throw new ComHttpException(ComHttpException.COM_STREAM_UNSUPPORTED);
        }

    }
    
    /**
     * Reads the status, which waits for the response, and handles two cases; any other status
     * returns null and the caller wraps the connection as it is. It returns errors instead of
     * throwing, so the same code serves getResponse and the pool thread, and it may replace
     * mHttpConnection through doRequest.
     */
    private ComHttpException processResponse() {
        Log.v("private ComHttpException processResponse()");
        ComHttpException ret = null;
        try {
            // get response code
            int responseCode = mHttpConnection.getResponseCode();
            // On a 401 without a helper, one is created from the WWW-Authenticate scheme (the
            // Digest one also keeps the challenge) with no credentials yet, so the caller can
            // supply them with setAuthentication and send again. With a helper, the challenge is
            // stored, and a GET or HEAD is sent again at once when auto-reply is on and the
            // credentials are valid.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 401 UNAUTHORIZED
                String serverString;            
                serverString = mHttpConnection.getHeaderField("WWW-Authenticate");
                if (mHttpAuth == null) { // Authentication expected
                    if (serverString.contains("Digest ")) {
                        mHttpAuth = new HttpDigestAuthentication(mHttpConnection.getURL().getPath(), null, null);
                        mHttpAuth.setServerString(serverString);
                    } else if (serverString.contains("Basic ")) {
                        mHttpAuth = new HttpBasicAuthentication(mHttpConnection.getURL().getPath(), null, null);
                    }
                    // Disconnect the connection
                    mHttpConnection.disconnect();
                } else { // Try again authentication set up with a different string
                    mHttpAuth.setServerString(serverString);
                    if (((mMethod.compareTo("GET") == 0) || (mMethod.compareTo("HEAD") == 0))
                                    && mAutoReply && mHttpAuth.areCredentialsValid()) {
                        // The state has to be reset before doRequest, which refuses to send while
                        // waiting; doRequest sets it back to waiting after the new send.
                        mUrl = validateURL(mHttpConnection.getURL().toString());
                        mHttpConnection.disconnect();
                        state.set(RequestNoWait);
                        doRequest();
                    }
                }
            } else if (((responseCode == HttpURLConnection.HTTP_MOVED_PERM)
                            || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) || (responseCode == HttpURLConnection.HTTP_SEE_OTHER))) {
                // Redirection: the URL becomes the Location header, made absolute if needed
                String buildUrl = mHttpConnection.getHeaderField("Location");
                URL url = mHttpConnection.getURL();
                if ((buildUrl.indexOf("http://") != 0) && (buildUrl.indexOf("https://") != 0)) {
                    StringBuilder finalUrl = new StringBuilder(url.getProtocol());
                    finalUrl.append("://");
                    finalUrl.append(url.getHost());
                    if (url.getPort() >= 0) {
                        finalUrl.append(':');
                        finalUrl.append(url.getPort());
                    }
                    finalUrl.append(new URL(url, buildUrl).getFile());
                    buildUrl = finalUrl.toString();
                }
                // mUrl is updated for every method, but only GET and HEAD with auto-reply are sent
                // again; in the other cases processResponse returns null.
                mUrl = validateURL(buildUrl);
                mHttpConnection.disconnect();
                if (((mMethod.compareTo("GET") == 0) || (mMethod.compareTo("HEAD") == 0)) && mAutoReply) {
                    state.set(RequestNoWait);
                    doRequest();
                } 
            }
        }  catch (ComHttpException che) {
            ret = che;
        } catch (IOException ioe) {
            Log.e("[VM] HttpRequest.processResponse ", ioe.getMessage());
            Log.e("[VM] HttpRequest.processResponse ", stackTraceToString(ioe));
            ret = new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR,
                            ioe.getMessage());
        } catch (Exception e) {
            Log.e("[VM] HttpRequest.processResponse ", e.getMessage());
            Log.e("[VM] HttpRequest.processResponse ", stackTraceToString(e));
            ret = new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR,
                            e.getMessage());
        }
        return ret;
    }

    /**
     * Runs on a pool thread after getAsyncResponse submits this object. processResponse already
     * returns its errors, so the catch only turns something unexpected into
     * COM_ERROR_OPERATION_FAILED; the value goes to the Future that is read later.
     */
    @Override
    public ComHttpException call() {
        Log.v("public ComHttpException call()");
        ComHttpException ret;
        try {
            Log.d("[VM] HttpRequest.call : Starting COM async thread");
            ret = processResponse();
            Log.d("[VM] HttpRequest.call : Stopped COM async thread");
        } catch (Exception e) {
            Log.e("[VM] HttpRequest.call ", e.getMessage());
            Log.e("[VM] HttpRequest.call ", stackTraceToString(e));
            ret = new ComHttpException(ComHttpException.COM_ERROR_OPERATION_FAILED, e.getMessage());
        }
        return ret;
    }
    
    /**
     * Blocking read of the response to the last send; without a send it gives
     * COM_STREAM_NO_REQUEST_SENT. The state goes back to no-wait whether processing fails or not,
     * so a new request may follow. On success the current connection, which may come from a
     * repeated send, is wrapped with the size limit.
     */
    public HttpResponse getResponse() throws ComHttpException {
        if (state.get() == RequestNoWait) {
            Log.e("[VM] HttpRequest.getAsyncResponse ",
                            "cannot have a response without firing a request");
            throw new ComHttpException(ComHttpException.COM_STREAM_NO_REQUEST_SENT);
        }
        state.set(RequestWait);
        ComHttpException ret = processResponse();
        if (ret != null) {
            state.set(RequestNoWait);
            throw ret;
        } else {
            state.set(RequestNoWait);
        }

        return new HttpResponse(mHttpConnection, mMaxResponseLength);
    }

    /**
     * Non-blocking read meant to be polled. The first call starts processResponse on the shared
     * pool and returns null, and later calls return null until it finishes. Then the pending read
     * is cleared, the state reset, and the call either throws the returned error or returns the
     * wrapped connection. An exception from the Future itself, such as after cancellation by
     * destroying, gives COM_ERROR_OPERATION_FAILED.
     */
    public HttpResponse getAsyncResponse() throws ComHttpException {
        if (state.get() == RequestNoWait) {
            Log.e("[VM] HttpRequest.getAsyncResponse ",
                            "cannot have a response without firing a request");
            throw new ComHttpException(ComHttpException.COM_STREAM_NO_REQUEST_SENT);
        }
        
        if (future == null) {
            try {
                // The shared pool is created on first need and then kept for all later calls from
                // any instance.
                if (pool == null ) {
                    Log.d("[VM] HttpRequest.getAsyncResponse : instantiate Executor");
                    pool = Executors.newCachedThreadPool();
                }
                state.set(RequestWait);
                future = pool.submit(this);
            } catch (Exception e) {
                Log.d("[VM] HttpRequest.getAsyncResponse ", e.getMessage());
                Log.d("[VM] HttpRequest.getAsyncResponse ", stackTraceToString(e));
                throw new ComHttpException(ComHttpException.COM_ERROR_OPERATION_FAILED, e.getMessage());
            }
        } else {
            if (future.isDone()) {
                ComHttpException ret;
                try {
                    ret = future.get();
                } catch (Exception e) {
                    Log.d("[VM] HttpRequest.getAsyncResponse ", e.getMessage());
                    Log.d("[VM] HttpRequest.getAsyncResponse ", stackTraceToString(e));
                    throw new ComHttpException(ComHttpException.COM_ERROR_OPERATION_FAILED, e.getMessage());
                }
                if (ret != null) {
                    future = null;
                    state.set(RequestNoWait);
                    throw ret;
                } else {
                    future = null;
                    state.set(RequestNoWait);
                    return new HttpResponse(mHttpConnection, mMaxResponseLength);
                }
            }
        }
        // Not ready yet
        return null;
    }
}
