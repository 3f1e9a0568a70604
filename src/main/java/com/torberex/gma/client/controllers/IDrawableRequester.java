package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;

import com.torberex.gma.client.cache.DrawableFactory;

/**
 * Receives the drawables that DrawableFactory builds for it.
 */
public interface IDrawableRequester {
    /**
     * @param drawable the drawable, or null to clear a placeholder
     * @param loadedBy where the drawable came from
     */
    void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy);
}
