package com.prisanix.abdelhamid.kichk;

import android.content.res.Resources;
import android.widget.ImageView;

/** Puts a drawable resource into an ImageView, such as a screen's background image. */
final class ImageLoader {
    static void loadImage(ImageView imageView, Resources resources, int drawableRes) {
        imageView.setImageDrawable(resources.getDrawable(drawableRes));
    }
}
