package com.torberex.gma.installer;

import android.content.Context;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;

/**
 * Installs the applications shipped in the assets ("apps" folder, first .zip inside) under the
 * private applications folder that the applications browser lists.
 */
public class ApplicationInstaller extends AbstractInstaller {

    private static final String APPS_ZIP_MD5_FLAG = "APPS_ZIP_MD5";

    private static final String APPS_ASSET_NAME = "apps";

    public ApplicationInstaller(Context context) {
        super(context, APPS_ASSET_NAME, Path.getPrivateAppsPath(context), APPS_ZIP_MD5_FLAG);
        Log.v("public ApplicationInstaller(context='", context, "')");
    }

    @Override
    protected Boolean doInBackground(Callback... callbacks)
    {
        Log.v("protected Boolean doInBackground(callbacks='", callbacks, "')");
        setCallbacks(callbacks);
        return installResources(true);
    }

    @Override
    public String getName() {
        return "Applications";
    }
}
