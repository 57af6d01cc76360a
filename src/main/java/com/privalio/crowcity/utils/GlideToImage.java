/*
 * Loads an image URL into an ImageView with Glide, choosing a placeholder by type and loading GIF
 * URLs as animations.
 */
package com.privalio.crowcity.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privalio.crowcity.CrowCityApplication;
import com.privalio.crowcity.R;

public class GlideToImage {

    /**
     * 加载图片到ImageView，gif 按动图加载
     **/
    public static void setImage(String resource, ImageView image, int width, int height, boolean isSetSize, int type) {

        int icDefault;
        // Type 0 uses the ad placeholder; every other value uses the failure icon.
        if (type == 0) {
            icDefault = R.mipmap.ic_ad_default;
        } else {
            icDefault = R.mipmap.ic_fail;
        }

        // Only an all-lowercase or all-uppercase "gif" ending counts, so a URL ending in "Gif"
        // loads as a still image.
        if (resource.endsWith("gif") || resource.endsWith("GIF")) {
            // Every branch skips the memory cache and keeps the source data on disk. isSetSize
            // adds override so that the image is loaded at width by height.
            if (isSetSize)
                Glide.with(CrowCityApplication.getInstance()).load(resource).asGif().placeholder(icDefault)
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).override(width, height).into(image);
            else
                Glide.with(CrowCityApplication.getInstance()).load(resource).asGif().placeholder(icDefault)
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image);


        } else {
            if (isSetSize) {
                Glide.with(CrowCityApplication.getInstance()).load(resource).placeholder(icDefault)
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE) // 设置缓存
                        .override(width, height).into(image);
            } else {
                Glide.with(CrowCityApplication.getInstance()).load(resource).placeholder(icDefault)
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image);
            }

        }


    }
}
