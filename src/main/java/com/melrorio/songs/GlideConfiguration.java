/*
 * Sets Glide's bitmap decode format for the app when Glide builds itself, leaving its registered
 * components as they are.
 */
package com.melrorio.songs;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that decodes images as ARGB_8888.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel, which keeps an alpha channel and full colour depth.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // Glide's own components serve.
    }
}
