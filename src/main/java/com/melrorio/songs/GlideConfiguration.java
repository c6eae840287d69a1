package com.melrorio.songs;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that decodes images as ARGB_8888.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 uses 4 bytes per pixel, so a 1000x1000 image decodes to about 4 MB.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
