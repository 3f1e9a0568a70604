package com.torberex.gma.vm;

import android.util.Base64;

import com.torberex.gma.core.android.Log;

public class HttpBasicAuthentication extends HttpAuthentication {

    /**
     * Authentication Type
     */
    private String mAuthType = null;

    /**
     * Constructor
     * @param uri String uri
     * @param login String login
     * @param password String password
     */
    public HttpBasicAuthentication(String uri, String login, String password) {
        super(uri, login, password);
        Log.v("public HttpBasicAuthentication(uri='", uri, "', login='", login, "', password='", "****", "')");
        mAuthType = "Basic";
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
        return isValid;
    }

    /**
     * This function computes the login:password in base 64.
     * @return String the base 64 credential string
     */
    @Override
    public String computeCredentials() throws ComHttpException {
        String computedCredentials = "Basic ";
        Log.v("public String computeCredentials()");
        if (mLogin == null || mPassword == null) {
            Log.e("[VM] HttpAuthentication.computeCredentials ", "Invalid login or password");
            throw new ComHttpException(ComHttpException.COM_ERROR_OPERATION_FAILED, "Invalid login or password");
        }
        String credentialsString = mLogin + ":" + mPassword;

        computedCredentials += Base64.encodeToString(credentialsString.getBytes(), Base64.NO_WRAP);
        return computedCredentials;
    }

    @Override
    public String getAuthenticationType() {
        return mAuthType;
    }
}
