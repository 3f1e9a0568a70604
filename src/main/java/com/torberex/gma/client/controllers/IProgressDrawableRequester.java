package com.torberex.gma.client.controllers;

/**
 * A drawable requester that is told, on the UI thread, when a slow load starts.
 */
public interface IProgressDrawableRequester extends IDrawableRequester {
    void onLoading();
}
