// Stand-in for the Weibo SDK (com.sina.weibo.sdk): an image shared to Weibo.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
    private Bitmap thumbImage;
    private Bitmap image;

    public void setThumbImage(Bitmap thumbImage) {
        this.thumbImage = thumbImage;
    }

    public void setImageObject(Bitmap image) {
        this.image = image;
    }
}
