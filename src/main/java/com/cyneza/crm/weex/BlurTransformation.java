/*
 * A Picasso transformation that blurs each loaded bitmap with BlurTool at a fixed radius. It falls
 * back to the unblurred image when the radius is zero or negative or the blur throws.
 */
package com.cyneza.crm.weex;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class BlurTransformation implements Transformation {
    private int mRadius;

    public BlurTransformation(int radius) {
        this.mRadius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if(mRadius <= 0) {
            return source;
        }
        Bitmap blurBitmap = source;
        try {
            blurBitmap = BlurTool.blur(source, mRadius);
        } catch (Exception e) {
            blurBitmap = source;
        }

        //判断一下对原图进行高斯模糊后的结果
        if (blurBitmap != source) {
            //如果处理后的图像和原来的不同，
            //这么做可以避免一些gc，回收bitmap，复用已有资源
            source.recycle();
        }
        return blurBitmap;
    }

    @Override
    public String key() {
        // The key includes the radius, so Picasso caches results blurred at different radii
        // separately.
        return "BlurTransformation(radius=" + mRadius + ")";
    }
}
