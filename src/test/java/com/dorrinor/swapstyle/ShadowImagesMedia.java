/*
 * Host configuration, not the app's: Robolectric's own shadow hands back a blank bitmap for any
 * URI, so this one does what the framework's getBitmap does: open the URI and decode it.
 */
package com.dorrinor.swapstyle;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        // Try-with-resources closes the stream even when decoding throws. decodeStream returns
        // null for data it cannot decode, and that null is passed back as is.
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
