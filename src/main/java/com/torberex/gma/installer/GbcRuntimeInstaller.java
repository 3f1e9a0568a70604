package com.torberex.gma.installer;

import android.content.Context;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;

/**
 * Installs the UR runtime shipped in the assets ("gbc" folder, first .zip inside) under the
 * private GBC folder that universal rendering loads its index.html from.
 */
public class GbcRuntimeInstaller extends AbstractInstaller {

    private static final String GBC_ZIP_MD5_FLAG = "GBC_ZIP_MD5";

    private static final String GBC_ASSET_NAME = "gbc";

    public GbcRuntimeInstaller(Context context) {
        super(context, GBC_ASSET_NAME, Path.getPrivateGbcPath(context), GBC_ZIP_MD5_FLAG);
        Log.v("public GbcRuntimeInstaller(context='", context, "')");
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
        return "UR runtime";
    }
}
