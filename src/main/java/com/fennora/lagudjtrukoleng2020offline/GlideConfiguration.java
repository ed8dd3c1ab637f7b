/*
 * A Glide module that asks Glide to decode images in ARGB_8888 where it can, and adds no
 * components of its own.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    /**
     * Sets the builder's decode format to PREFER_ARGB_8888 on every call.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default loaders stay in place.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
