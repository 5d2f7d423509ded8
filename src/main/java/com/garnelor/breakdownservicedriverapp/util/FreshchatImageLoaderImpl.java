/*
 * Adapts the Freshchat SDK's image-loader callbacks to ImageLoadUtils. fetch warms the Glide
 * cache, get blocks until a bitmap is ready, and load draws straight into a view.
 */
package com.garnelor.breakdownservicedriverapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.freshchat.consumer.sdk.FreshchatImageLoader;
import com.freshchat.consumer.sdk.FreshchatImageLoaderRequest;

import java.lang.ref.WeakReference;

public class FreshchatImageLoaderImpl implements FreshchatImageLoader {

    /**
     * Held weakly so this loader does not keep the context alive; fetch and get read it at call
     * time.
     */
    private WeakReference<Context> contextRef;

    public FreshchatImageLoaderImpl(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    public void fetch(FreshchatImageLoaderRequest freshchatImageLoaderRequest) {
        Context context = contextRef.get();
        String url = freshchatImageLoaderRequest.getUri().toString();
        ImageLoadUtils.preloadImage(context, url);
    }

    @Override
    public Bitmap get(FreshchatImageLoaderRequest freshchatImageLoaderRequest) {
        Context context = contextRef.get();
        String url = freshchatImageLoaderRequest.getUri().toString();
        return ImageLoadUtils.loadBitmapSync(context, url);
    }

    @Override
    public void load(FreshchatImageLoaderRequest freshchatImageLoaderRequest, ImageView imageView) {
        String url = freshchatImageLoaderRequest.getUri().toString();
        // Uses the view's own context, so it does not depend on the weak reference.
        ImageLoadUtils.loadImage(imageView, url);
    }
}
