package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

public class HttpAuthentication  {

        /**
             * authentication type
             */
    private String mAuthType = null;

        /**
             * The server string received with the 401 return status code.
             */
    protected String mServerString = null;

        /**
             * The Login used for basic, digest authentication.
             */
    protected String mLogin = null;

        /**
             * The password used for basic and digest authentication.
             */
    protected String mPassword = null;

        /**
             * The realm is between the quotes of the WWW-Authenticate header.
             */
    protected String mRealm = null;

    /**
     * The URI attribute
     */
    protected String mUri = null;

    /**
     * The HTTP Method
     */
    protected String mHttpMethod = null;

    /**
     * Constructor
     * @param uri String uri
     * @param login String login
     * @param password String password
     */
    public HttpAuthentication(String uri, String login, String password) {
        Log.v("public HttpAuthentication(uri='", uri, "', login='", login, "', password='", "****", "')");
        mAuthType = "Anonymous";
        mLogin = login;
        mPassword = password;
        mUri = uri;
    }

    /**
     * To retrieve the authentication type
     * @return String The authentication type
     */
    public String getAuthenticationType() {
        return mAuthType;
    }

    /**
     * Sets the rendering base URI
     * @param uri
     */
    public void setUri(String uri) {
        Log.v("public void setRenderingBaseUri(uri='", uri, "')");
        mUri = uri;
    }

    /**
     * Gets the rendering base URI
     * @return uri
     */
    public String getUri() {
        return mUri;
    }

    /**
     * Sets the server string
     * @param serverStr The server string.
     */
    public void setServerString(String serverStr) {
        Log.v("public void setServerString(serverStr='", serverStr, "')");
        mServerString = serverStr;
    }

    /**
     * Returns the server string
     * @return The serveur string
     */
    public String getServerString() {
        return mServerString;
    }

    /**
     * Sets the login
     * @param login The login string.
     */
    public void setLogin(String login) {
        Log.v("public void setLogin(login='", login, "')");
        mLogin = login;
    }

    /**
     * Returns the login
     * @return the authentication login string
     */
    public String getLogin() {
        return mLogin;
    }

    /**
     * Sets the password
     * @param pass The password.
     */
    public void setPassword(String pass) {
        Log.v("public void setPassword(pass='", "****", "')");
        mPassword = pass;
    }

    /**
     * Returns the password
     * @return the authentication password
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * sets the realm
     * @param realm
     */
    public void setRealm(String realm) {
        Log.v("public void setRealm(realm='", realm, "')");
        mRealm = realm;
    }

    /**
     * gets the Realm
     * @return realm The realm of the authentication challenge.
     */
    public String getRealm() {
        return mRealm;
    }

    /**
     * sets the http mehod
     * @param method The http method.
     */
    public void setHttpMethod(String method) {
        Log.v("public void setHttpMethod(method='", method, "')");
        mHttpMethod = method;
    }

    /**
     * gets the Http method
     * @return method The http method
     */
    public String getHttpMethod() {
        return mHttpMethod;
    }

    /**
     * This function checks that the login and passwors are valids values
     * @return boolean True if ok
     */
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
     * This function computes the credentials with the Basic or Digest scheme
     * announced by the server string.
     * @return String the credential string, or null for an unsupported scheme
     */
    public String computeCredentials() throws ComHttpException {
        String credentialsString = null;
        Log.v("public String computeCredentials()");
        if (mLogin == null || mPassword == null || mServerString == null) {
            Log.e("[VM] HttpAuthentication.computeCredentials ", "Invalid login, password or server challenge");
            throw new ComHttpException(ComHttpException.COM_ERROR_OPERATION_FAILED, "Invalid login, password or server challenge");
        } else  if (mServerString.contains("Basic") && !mServerString.contains("Digest")) {
            HttpBasicAuthentication basicAuth = new HttpBasicAuthentication(mUri, mLogin, mPassword);
            basicAuth.setRealm(mRealm);
            credentialsString = basicAuth.computeCredentials();
        } else if (mServerString.contains("Digest")) {
            HttpDigestAuthentication digestAuth = new HttpDigestAuthentication(mUri, mLogin, mPassword);
            digestAuth.setServerString(mServerString);
            digestAuth.setRealm(mRealm);
            digestAuth.setHttpMethod(mHttpMethod);
            credentialsString = digestAuth.computeCredentials();
        }
        return credentialsString;
    }
}
