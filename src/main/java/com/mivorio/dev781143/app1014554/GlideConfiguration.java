package com.mivorio.dev781143.app1014554;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefers full 32-bit ARGB_8888 decoding, which uses more memory per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
