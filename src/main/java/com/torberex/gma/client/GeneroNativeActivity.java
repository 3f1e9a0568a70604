/*
 * Client activity that adds nothing to AbstractClientActivity beyond logging its creation before
 * calling the base onCreate.
 */
package com.torberex.gma.client;

import android.os.Bundle;

import com.torberex.gma.core.android.Log;

public class GeneroNativeActivity extends AbstractClientActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(new Object[]{"protected void onCreate(savedInstanceState='", savedInstanceState, "')"});

        super.onCreate(savedInstanceState);
    }
}
