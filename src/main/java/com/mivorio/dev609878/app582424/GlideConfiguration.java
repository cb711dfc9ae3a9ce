package com.mivorio.dev609878.app582424;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * 配置自定义的图片加载格式
 *
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 keeps full colour and alpha at 4 bytes per pixel.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;//色彩范围最广
    }
}
