/*
 * Downloads the image off the UI thread in doInBackground and applies it on the UI thread in
 * onPostExecute. The view's tag holds the latest loader for that view, which is how an outdated
 * result is recognised.
 */
package com.torrovel.cc100.matching;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a member's photo from its address in the background and shows it; a photo that can't be
 * loaded, or whose view was given another photo since, leaves the image as it is.
 */
public class PhotoLoader extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;

    public PhotoLoader(ImageView imageView) {
        this.imageView = imageView;
        // Tagging the view here means a newer loader for the same view replaces this one, so a
        // late result from this one is ignored.
        imageView.setTag(this);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && imageView.getTag() == this) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
