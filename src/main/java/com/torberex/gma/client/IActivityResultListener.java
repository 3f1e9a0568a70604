package com.torberex.gma.client;

import android.content.Intent;

/**
 * Gets the result of an activity started through AbstractClientActivity.startActivityForResult,
 * in both forms, one after the other.
 */
public interface IActivityResultListener
{
    void onActivityResult(int resultCode, Intent data);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
