/*
 * Weex asks this adapter to fill an ImageView from a url. Picasso loads the image and adds a blur
 * step when the strategy asks for a positive radius.
 */
package com.cyneza.crm.weex;

import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

/**
 * Loads the images of Weex pages with Picasso, blurred when the page's strategy asks for it.
 */
public class ImageAdapter implements IWXImgLoaderAdapter {
    @Override
    public void setImage(String url, ImageView view, WXImageQuality quality, WXImageStrategy strategy) {
        // Picasso rejects an empty path, and clearing the view keeps it from showing an earlier
        // image.
        if (TextUtils.isEmpty(url)) {
            view.setImageDrawable(null);
            return;
        }
        RequestCreator request = Picasso.with(view.getContext()).load(url);
        // A null strategy or a radius of 0 loads the image unchanged.
        if (strategy != null && strategy.blurRadius > 0) {
            request = request.transform(new BlurTransformation(strategy.blurRadius));
        }
        request.into(view);
    }
}
