package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

public class HttpDigestAuthentication extends HttpAuthentication {

    private String mAuthType = null;
        /**
             * cnonce : a new cnonce is built by the client for each computed credential
             */
    private String mCnonce = null;
        /**
             * noncount : The nc is the number of requests sent immediately after a 401 response
             */
    private int mNoncecount = 0;
        /**
             * Data given by the challenge
             */
    private HashMap<String, String> mChallengeData = null;

    /**
     * Constructor
     * @param uri String uri
     * @param login String login
     * @param password String password
     */
    public HttpDigestAuthentication(String uri, String login, String password) {
        super(uri, login, password);
        Log.v("public HttpDigestAuthentication(uri='", uri, "', login='", login, "', password='", "****", "')");
        mAuthType = "Digest";
        mChallengeData = new HashMap<>();
    }

    @Override
    public String getAuthenticationType() {
        return mAuthType;
    }

    /**
     * This function checks that the inherited members have valid values
     * @return boolean True if everything is ok
     */
    @Override
    public boolean areCredentialsValid() {
        boolean isValid = true;
        Log.v("public boolean areCredentialsValid()");
        if (mLogin == null || mLogin.length() == 0)
            isValid = false;
        else if (mPassword == null || mPassword.length() == 0)
            isValid = false;
        else if (mServerString == null || mServerString.length() == 0) // can't be empty during a challenge
            isValid = false;
        return isValid;
    }

    /**
     * This function creates a random sequence number.
     * This function should be call at the beginning of a request to create
     * the cnonce attribute.
     * @return String the string representing the hexadecimal value to be added
     */
    private String buildCnonce() {
        Log.v("private String buildCnonce()");
        Random rand = new SecureRandom();
        StringBuffer strBuf = new StringBuffer();
        // Append random hex chunks until more than 8 characters are collected
        while (strBuf.length() <= 8)
            strBuf.append(Integer.toHexString(rand.nextInt()));
        return strBuf.toString();
    }

    /**
     * This function builds the nonce counter as defined in digest stuff.
     * It should be incremented at each new request done immediately after an
     * authentication challenge (401).
     * @return nonceCount
     */
    private String buildNonceCount() {
        Log.v("private String buildNonceCount()");
        String nonceCount = Integer.toHexString(mNoncecount);
        while (nonceCount.length() < 8) {
            nonceCount = "0" + nonceCount;
        }
        return nonceCount;
    }

    /**
     * This function splits data from server challenge and puts it in a table
     * @throws ComHttpException when the server string is empty or lacks the realm or nonce
     */
    private void parseServerChallenge() throws ComHttpException {
        Log.v("private void parseServerChallenge()");
        if (mServerString.length() == 0)
            throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Invalid server digest challenge");
        // do the split by replacing the first word (authorisation scheme)
        String serverStringBuffer = mServerString.substring(mServerString.indexOf(' ') + 1).trim();
        String[] arrayServerStringEntry = serverStringBuffer.split(",");
        for(String entry : arrayServerStringEntry) {
            String key,value;
            if (entry.indexOf("=") >= 0) {
                key = entry.substring(0, entry.indexOf("="));
                value = entry.substring(entry.indexOf("=") + 1);
                mChallengeData.put(key.trim(), value.replaceAll("\"", "").trim());
            }
        }
        if (mChallengeData.get("realm") == null)
            throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Invalid server digest challenge");
        // Use the challenge realm when none was set
        if (null == mRealm || mRealm.length() == 0) {
            mRealm = mChallengeData.get("realm");
        }
        if (mChallengeData.get("nonce") == null)
            throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Invalid server digest challenge : nonce missing");
    }

    /**
     * This function computes the hashcode in MD5 given by the string to digest concatened with ":"
     * @param arrayToDigest The string to digest
     * @return String the digested string
     */
    private String computeDigest(String[] arrayToDigest) throws ComHttpException {
        Log.v("private String computeDigest(arrayToDigest='", arrayToDigest, "')");
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            StringBuilder toDigestBuilder = new StringBuilder(arrayToDigest[0]);
            for (int i = 1; i < arrayToDigest.length; i++) {
                toDigestBuilder.append(':').append(arrayToDigest[i]);
            }
            digester.update(toDigestBuilder.toString().getBytes());
            byte[] digestBytes = digester.digest();
            StringBuilder digestBuilder = new StringBuilder();
            for (byte digestByte : digestBytes) {
                digestBuilder.append(String.format("%02x", digestByte & 0xff));
            }
            return digestBuilder.toString();
        } catch (NoSuchAlgorithmException nse) {
            throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR,
                    "Invalid digest algorithm " + nse.getMessage());
        }
    }

    /**
     * This function will compute the response with qop = 'auth'
     * RC = MD5(HA1: nonce_from_server:nonce_count:cnonce:auth:HA2)
     * HA1 = MD5(user:realm:user_password)
     * HA2 = MD5(method_name:digest_uri)
     * the last 'auth' is the qop string
     * @return the response string
     */
    private String computeQopAuthResponse() throws ComHttpException {
        Log.v("private String computeQopAuthResponse()");

        Log.e("[VM] ServerString:", mServerString);
        Log.e(String.format("method=\"%s\"\n" +
                "uri=\"%s\"\n" +
                "realm=\"%s\"\n" +
                "username=\"%s\"\n" +
                "password=\"%s\"\n" +
                "qop=\"auth\"\n" +
                "nc=\"%s\"\n" +
                "cnonce=\"%s\"\n" +
                "nonce=\"%s\"\n",
                mHttpMethod, mUri,
                mRealm, mLogin, "****",
                buildNonceCount(), mCnonce, mChallengeData.get("nonce")));

        String[] arrayA1 = {mLogin, mRealm, mPassword};
        String HA1 = computeDigest(arrayA1);
        Log.e(String.format("A1=%s:%s:%s", mLogin, mRealm, "****"));
        Log.e(String.format("HA1=%s", "****"));

        String[] arrayA2 = { mHttpMethod, mUri };
        String HA2 = computeDigest(arrayA2);
        Log.e(String.format("A2=%s:%s", mHttpMethod, mUri));
        Log.e(String.format("HA2=%s", HA2));

        String[] arrayResponse = {HA1, mChallengeData.get("nonce"), buildNonceCount(), mCnonce,"auth",HA2};
        String rv = computeDigest(arrayResponse);
        Log.e(String.format("RC=%s:%s:%s:%s:%s:%s", "****", mChallengeData.get("nonce"), buildNonceCount(), mCnonce,"auth",HA2));
        Log.e(String.format("compareto=\"%s\"", rv));
        return rv;
    }

    /**
     * The qop 'auth-int' response is not computed.
     * @return an empty string
     */
    private String computeQopAuthIntResponse() {
        Log.v("private String computeQopAuthIntResponse()");
        Log.i("HttpDigestAuthentication.computeQopAuthIntResponse ", " return nothing");
        return "";
    }

    /**
     * This function will compute the response without quality of protection
     * RC = MD5(HA1: nonce_from_server:HA2)
     * HA1 = MD5(user_login:realm:user_password)
     * HA2 = MD5(method_name:digest_uri)
     * @return response
     */
    private String computeResponse() throws ComHttpException {
        Log.v("private String computeResponse()");
        // calling the digest on concatenated string(user,realm password)
        String[] arrayA1 = {mLogin, mRealm, mPassword};
        String HA1 = computeDigest(arrayA1);
        // calling the digest on concatened string(methodName,digest-uri)
        String[] arrayA2 = { mHttpMethod, mUri };
        String HA2 = computeDigest(arrayA2);
        String[] arrayResponse = {HA1, mChallengeData.get("nonce"), HA2};
        return computeDigest(arrayResponse);
    }

    /**
     * This function computes the string that will be used in the Authorization
     * header key.
     * NB : (quality of protection) qop can be either missing or set to "auth" or to "auth-int"
     * @return String the digest header value, or null if the response could not be computed
     */
    @Override
    public String computeCredentials() throws ComHttpException {
        Log.v("public String computeCredentials()");
        if (mLogin == null || mPassword == null || mServerString == null) {
            Log.e("[VM] HttpAuthentication.computeCredentials ", "Invalid login, password or server challenge");
            throw new ComHttpException(ComHttpException.COM_ERROR_OPERATION_FAILED, "Invalid login, password or server challenge");
        }
        parseServerChallenge(); // possible erroned params are tested by this inner function
        String digestAuthenticationString = "Digest ";
        digestAuthenticationString += "username=\"" + mLogin + "\", ";
        digestAuthenticationString += "realm=\"" + mRealm + "\", ";
        digestAuthenticationString += "nonce=\"" + mChallengeData.get("nonce") + "\", ";
        digestAuthenticationString += "uri=\"" + mUri + "\", ";
        // the response which is a digested concaten of some parameters
        String responseDigest;
        String qopOpt = mChallengeData.get("qop");
        try {
            if (qopOpt != null) {
                // we are in quality of protection mode
                mCnonce = buildCnonce();  // compute a new cnonce
                mNoncecount++;  // add a nonce if we are in a quality of protection mode
                String qopstr;
                String[] qopValues = qopOpt.split(", ");
                if (qopValues.length == 1 && qopValues[0].compareTo("auth-int") == 0) {
                    responseDigest = computeQopAuthIntResponse();
                    qopstr = ", qop=auth-int";
                } else {
                    responseDigest = computeQopAuthResponse();
                    qopstr = ", qop=auth";
                }
                digestAuthenticationString += "response=\"" + responseDigest + "\"";
                if (mChallengeData.get("opaque") != null){
                    digestAuthenticationString += ", opaque=\"" + mChallengeData.get("opaque") + "\"";
                }
                digestAuthenticationString += qopstr;  // qopstr contains the quality protection (auth-int/auth)
                digestAuthenticationString += ", nc=" + buildNonceCount();
                digestAuthenticationString += ", cnonce=\"" + mCnonce + "\"";
                if (mChallengeData.get("algorithm") != null){
                    digestAuthenticationString += ", algorithm=\"" + mChallengeData.get("algorithm") + "\"";
                }
            } else {
                responseDigest = computeResponse();
                digestAuthenticationString += "response=\"" + responseDigest + "\"";
            }
        } catch (ComHttpException e) {
            Log.e("[VM] HttpDigestAuthentication.computeCredentials ", "Could not compute challenge response ");
            return null;
        }
        Log.e("[VM] Header:[", digestAuthenticationString, "]");
        return digestAuthenticationString;
    }
}
