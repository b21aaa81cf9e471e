package com.dorvezo.image;

import android.content.Context;
import android.widget.ImageView;

import com.androidquery.AQuery;

/**
 * Loads an image off the UI thread into a view, at the given width.
 */
public class ImageLoader {

    private AQuery aq;

    public ImageLoader(Context context) {
        aq = new AQuery(context);
    }

    public void DisplayImage(String url, ImageView imageView, int size) {
        aq.id(imageView).image(url, true, true, size, 0);
    }
}
