/*
 * Shows a picked or shared image in a square zoomable view so the user can choose a square crop of
 * it, then passes that crop to StyleActivity. The image URI comes either from an ACTION_SEND share
 * of an image or from the extra set by createIntent. Before display, the image is upscaled so its
 * shorter side is at least the square's size. Pressing done runs CropTask, which takes the crop on
 * the UI thread, stores it in StyleActivity.pendingBitmap and writes a PNG copy to the cache. When
 * the button's fade-out ends, StyleActivity starts; onResume restores the button and the view on
 * return.
 */
package com.dorrinor.swapstyle;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dorrinor.swapstyle.animation.ViewFader;
import com.dorrinor.swapstyle.views.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends BaseActivity {

    ZoomImageView imageView;
    View doneButton;

    Bitmap bitmap;
    /**
     * Side of the square crop view in pixels, set in onCreate before loadBitmap reads it.
     */
    int cropSize;


    public static Intent createIntent(Context context, Uri imageUri) {
        Intent intent = new Intent(context, CropActivity.class);
        intent.putExtra("style_fragment_bitmap_uri", imageUri);
        return intent;
    }

    private void startStyleActivity() {
        startActivity(new Intent(this, StyleActivity.class));
    }

    private void loadBitmap(Intent intent) {
        final Bundle bundle = intent.getExtras();

        String action = intent.getAction();
        String type = intent.getType();

        Uri uri;
        // An image shared from another app arrives in EXTRA_STREAM; any other intent is expected
        // to come from createIntent.
        if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else {
            uri = bundle.getParcelable("style_fragment_bitmap_uri");
        }

        try {
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A picture that can't be opened or decoded leaves nothing to crop.
        if (bitmap == null) {
            Toast.makeText(this, R.string.image_not_opened, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // An image smaller than the square on either side is scaled up so its shorter side equals
        // cropSize, keeping its aspect ratio, and the crop never runs past the image.
        if (bitmap.getWidth() < cropSize || bitmap.getHeight() < cropSize) {
            Bitmap smallerBitmap = bitmap;
            if (bitmap.getWidth() < bitmap.getHeight()) {
                // For example, a cropSize of 1080 and an 800x1200 image give 1080*1200/800 = 1620,
                // so the image becomes 1080x1620.
                int newHeight = (cropSize * bitmap.getHeight()) / bitmap.getWidth();
                bitmap = Bitmap.createScaledBitmap(smallerBitmap, cropSize, newHeight, true);
            } else {
                int newWidth = (cropSize * bitmap.getWidth()) / smallerBitmap.getHeight();
                bitmap = Bitmap.createScaledBitmap(smallerBitmap, newWidth, cropSize, true);
            }
            // The scaled copy replaces the original, so the original's pixel memory is freed at
            // once.
            smallerBitmap.recycle();
        }

        imageView.setBitmap(bitmap);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The styles are loaded while the user is still cropping.
        StyleActivity.preloadStyles(getAssets());

        // draw the layout behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.translucent));

        setContentView(R.layout.crop_activity);

        doneButton = findViewById(R.id.btn_done);
        imageView = (ZoomImageView) findViewById(R.id.image_view);

        // the view must be a square containing the cropped part of ZoomImageView
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The square takes the shorter screen side, for example 1080 on a 1080x1920 display, so it
        // fits in either orientation.
        int size = Math.min(metrics.widthPixels, metrics.heightPixels);

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        imageView.setLayoutParams(layoutParams);

        this.cropSize = size;

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new CropTask()).execute();
            }
        });

        // cropSize has to be set above this call, since loadBitmap compares the image against it.
        loadBitmap(getIntent());
    }

    /**
     * onPreExecute runs on the UI thread and reads the crop from the view; doInBackground only
     * compresses that already extracted bitmap to a file.
     */
    private class CropTask extends AsyncTask<Void, Void, Boolean> {

        Bitmap croppedBitmap;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The same cache file name is used for every crop, so each run overwrites the last
            // one.
            File file = new File(getCacheDir(), "cropped.png");
            Boolean result;

            try {
                FileOutputStream stream = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                this.croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disabling the view stops panning and zooming while the screen moves on; onResume
            // enables it again.
            croppedBitmap = imageView.getCroppedBitmap();
            imageView.setEnabled(false);
            // StyleActivity reads the crop from this static field rather than from the intent.
            StyleActivity.pendingBitmap = croppedBitmap;
            ViewFader.fadeOut(doneButton, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    startStyleActivity();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view's bitmaps are freed first, and then the activity's own bitmap if one was
        // loaded.
        imageView.recycleBitmaps();

        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new share sent to an existing instance replaces the image being shown.
        loadBitmap(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Undoes the fade-out and the disabling done by CropTask when the user comes back from
        // StyleActivity.
        doneButton.setAlpha(1);
        imageView.setEnabled(true);
    }
}
