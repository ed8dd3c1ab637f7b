package com.fennora.lagudjtrukoleng2020offline;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * Assigns PREFER_ARGB_8888 to the builder's field g on every call.
     */
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }

}
