/*
 * Glide module that makes Glide prefer ARGB_8888 decoding, which keeps full 32-bit colour at the
 * cost of memory, and registers no extra components.
 */
package com.mivorio.dev609878.app582424;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * 配置自定义的图片加载格式
 *
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);//色彩范围最广
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
