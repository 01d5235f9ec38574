/*
 * Shows a cropped photo, runs one of a fixed list of style models on it, and lets the user blend,
 * recolor and then save or share the result as a JPEG. The source comes either from the static
 * pendingBitmap handoff or from a PNG in the cache directory, and a single face check on it picks
 * face-tuned model calls and slider defaults. Background AsyncTasks do the heavy work:
 * AssetInitTask initializes the models, BlurTask builds a blurred backdrop, StyleTask computes or
 * reloads a style's two layers, and SaveTask renders and writes the file. Slider changes only
 * alter view alpha and a color-matrix layer on screen; renderStyledBitmap redoes the same blend in
 * pixels when saving.
 */
package com.dorrinor.swapstyle;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrinor.swapstyle.animation.ViewFader;
import com.dorrinor.swapstyle.model.StyleModel;
import com.dorrinor.swapstyle.views.ChooserView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;

public class StyleActivity extends BaseActivity {
    /**
     * Handoff slot read once by onCreate and then cleared, so a later launch falls back to the
     * cached PNG.
     */
    public static Bitmap pendingBitmap;
    /**
     * Static and shared by every instance of the activity; a chooser index is a position in this
     * array, and AssetInitTask initializes each entry.
     */
    public static final StyleModel[] styles = new StyleModel[]{
            new StyleModel("cs-40", "Cezanne", R.drawable.cezanne_still),
            new StyleModel("ma-220", "Matisse", R.drawable.matisse),
            new StyleModel("scream-30", "The Scream", R.drawable.scream),
            new StyleModel("vg-120", "Van Gogh", R.drawable.vangogh, 50, 75),
            new StyleModel("vgsf-240", "Van Selfie", R.drawable.vangoghself, 50, 75),
            new StyleModel("s-180", "Seurat", R.drawable.seurat),
            new StyleModel("m2c-250", "Monet", R.drawable.monet, 66, "mp-240", 15, 65),
            new StyleModel("ca-200", "Cassatt", R.drawable.cassatt),
            new StyleModel("p-240", "Picasso", R.drawable.picasso, 25, 75),
            new StyleModel("cr-50", "Hokusai", R.drawable.crane),
            new StyleModel("w-65", "Great Wave", R.drawable.wave),
    };

    /**
     * Expected length of one style run in ms, used to fill the progress bar. It starts from the
     * CPU count, is replaced by a stored value in onCreate when one exists, and is smoothed after
     * each run.
     */
    long processingTime;
    /**
     * Tick period in ms for the progress CountDownTimer.
     */
    int frameInterval = 15;
    private ProgressBar progressBar;
    private View progressBg, progressText, overlay, controlsContainer;
    private View imageContainer, styledContainer;
    private View editLayout;
    private TextView editButton;
    private View saveOverlay;
    private TextView feedbackButton;
    private ImageButton saveButton, shareButton;
    private ImageView originalView, processedView, imageView, blurView;
    /**
     * Shared by the live layer filter and renderStyledBitmap, which reads its array so a saved
     * image gets the same saturation as the screen.
     */
    private ColorMatrix colorMatrix = new ColorMatrix();
    private Paint paint = new Paint();
    private SeekBar colorSeek, styleSeek, saturationSeek;
    private ChooserView chooser;
    private SharedPreferences preferences;
    /**
     * originalBitmap is the source of every run; currentBitmap is the first styled layer, or the
     * source before any run; secondBitmap is the model's second layer; blurredBitmap is the
     * backdrop made by BlurTask.
     */
    private Bitmap originalBitmap, currentBitmap,
            blurredBitmap, secondBitmap;
    private StyleModel[] availableStyles;
    /**
     * Names of styles whose results were stored with saveResults, so picking one again loads them
     * instead of running the model.
     */
    private TreeSet<String> processedStyles;
    /**
     * selectedStyle indexes availableStyles; imageSize is the shorter screen side in pixels.
     */
    private int selectedStyle, imageSize;
    private boolean faceDetected;
    /**
     * Non-null while a style run is in progress; the chooser listener starts no new run until
     * onStyleProcessed clears it.
     */
    private StyleTask styleTask;
    private BlurTask blurTask;

    public StyleActivity() {
        super();

        // For example, 4 cores give 19500 ms and 8 cores give 9750 ms.
        processingTime = 78000 / Runtime.getRuntime().availableProcessors();
    }


    /**
     * Runs on a background thread and is called from every onCreate, so the models are initialized
     * again each time the activity is created.
     */
    public static void preloadStyles(AssetManager assets) {
        new AssetInitTask().execute(assets);
    }

    /**
     * The task is kept in a field so StyleTask.onPreExecute can cancel it before a run starts.
     */
    private void startBlur(Bitmap bmp) {
        blurTask = new BlurTask(this);
        blurTask.execute(bmp);
    }

    /**
     * The edit panel takes the chooser's place, so a hidden chooser means edit mode is showing.
     */
    private boolean isControlsHidden() {
        return chooser.getVisibility() != View.VISIBLE;
    }
    private void showControls() {
        chooser.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.GONE);
        editButton.setText(getString(R.string.edit));
    }

    /**
     * Fills the bar on a straight line over the expected time, not from real progress. No handle
     * to the timer is kept, so when a run ends early, onStyleProcessed simply hides the bar.
     */
    private void startProgressTimer() {
        System.out.println("ran in timer " + processingTime);
        new CountDownTimer(processingTime, frameInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The product is formed in long arithmetic before division; with processingTime
                // 20000 and 5000 ms left this gives 75.
                progressBar.setProgress((int) ((processingTime - millisUntilFinished) * 100 / processingTime));
            }

            @Override
            public void onFinish() {
                //do nothing
            }
        }.start();
    }

    /**
     * Event parameters: the selected style's name, and 1 or 0 for whether a face was found.
     */
    private Bundle createEventBundle() {
        Bundle options = new Bundle();
        options.putString("content_type", availableStyles[selectedStyle].getName());
        options.putInt("image_type", faceDetected ? 1 : 0);

        return options;
    }

    /**
     * Called from SaveTask on a background thread, where it reads the slider positions and
     * colorMatrix. It returns either currentBitmap itself or a new bitmap that the caller owns.
     */
    private Bitmap renderStyledBitmap() {
        long start = System.currentTimeMillis();
        int width = currentBitmap.getWidth();
        int height = currentBitmap.getHeight();
        // The array is the 4x5 row-major matrix: indexes 0, 1, 2 and 4 form the red row, 5 to 9
        // the green row and 10 to 14 the blue row, with the offsets at 4, 9 and 14; the alpha row
        // is not used.
        float[] matrix = colorMatrix.getArray();
        Bitmap result;

        // With both sliders at their maximum, the styled layer alone is shown, so the styled
        // bitmap is returned as it is, with no blend and no saturation matrix. saveToFile checks
        // for this same object so that it never recycles the bitmap still on screen. A changed
        // saturation still has to reach the pixels, so it takes the loop below.
        if(styleSeek.getProgress() >= 100 && colorSeek.getProgress() >= 255
                && saturationSeek.getProgress() == 50) {
            result = currentBitmap;
        } else {
            // The original is scaled to the styled size so that getPixel works at the same
            // coordinates in all three bitmaps. secondBitmap is read at those coordinates too and
            // is assumed to have the same size. Before any style has run there is no secondBitmap,
            // and the first layer, still the original, stands in for it.
            result = Bitmap.createScaledBitmap(originalBitmap,
                    currentBitmap.getWidth(), currentBitmap.getHeight(), false);

            // setPixel needs a mutable bitmap, so an immutable result is first copied to a mutable
            // ARGB_8888 one.
            if(!result.isMutable()) {
                result = result.copy(Bitmap.Config.ARGB_8888, true);
            }

            // Each slider is turned into a weight: origAlpha for the plain source, curAlpha for
            // the first styled layer and secondAlpha for the second styled layer. The three
            // weights always add up to 1, so every channel stays within 0..255. For example, style
            // 60 and color 128 give origAlpha 0.4, curAlpha about 0.30 and secondAlpha about 0.30.
            double origAlpha = (100 - styleSeek.getProgress()) / 100.0;
            double colorShare = colorSeek.getProgress() / 255.0;
            double secondAlpha = (1 - colorShare) * (1 - origAlpha);
            double curAlpha = colorShare * (1 - origAlpha);

            // One getPixel and setPixel per pixel, so the time grows with width times height; the
            // log line below reports it.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // get pixel color
                    int a = 255;
                    int p = currentBitmap.getPixel(x, y);
                    int second = secondBitmap == null ? p : secondBitmap.getPixel(x, y);
                    int orig = result.getPixel(x, y);

                    int r = (int) (Color.red(orig) * origAlpha +
                            Color.red(p) * curAlpha +
                            Color.red(second) * secondAlpha);
                    int g = (int) (Color.green(orig) * origAlpha +
                            Color.green(p) * curAlpha +
                            Color.green(second) * secondAlpha);
                    int b = (int) (Color.blue(orig) * origAlpha +
                            Color.blue(p) * curAlpha +
                            Color.blue(second) * secondAlpha);

                    // Applies the saturation matrix to the blended color and clamps each channel
                    // to 0..255. At saturation slider 50 the matrix is identity and the values
                    // pass through unchanged; at 0 all three channels come out as the same gray.
                    int r2 = Math.max(0,
                            Math.min(255, (int)(matrix[0] * r + matrix[1] * g + matrix[2] * b
                                    + matrix[4])));
                    int g2 = Math.max(0,
                            Math.min(255, (int)(matrix[5] * r + matrix[6] * g + matrix[7] * b
                                    + matrix[9])));
                    int b2 = Math.max(0,
                            Math.min(255, (int)(matrix[10] * r + matrix[11] * g + matrix[12] * b
                                    + matrix[14])));

                    // set new color pixel to output bitmap
                    result.setPixel(x, y, Color.argb(a, r2, g2, b2));
                }
            }
        }

        Log.d(StyleActivity.class.getName(), String.format("Bitmap preparation took %d ms",
                System.currentTimeMillis() - start));

        return result;
    }

    /**
     * The share handler sends the save to the public Downloads folder and opens a share chooser
     * when the file is written.
     */
    private void shareImage() {
        SaveTask task = new SaveTask(new ShareHandler());
        task.execute();
    }

    /**
     * With no handler the file goes to the app's folder and the media scanner is told about it.
     */
    private void saveImage() {
        SaveTask task = new SaveTask(null);
        task.execute();
    }

    private boolean hasStoragePermission() {
        // Below Android M the permission is granted at install time, so no runtime check is
        // needed.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            int check = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            return check == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Request code 1 is the one handled in onRequestPermissionsResult; the rationale toast is
     * shown before the system dialog when the system asks for it.
     */
    private void requestStoragePermission() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast message = Toast.makeText(
                    this, "We need permission to write to external memory in order to save your picture!", Toast.LENGTH_LONG);

            message.show();
        }

        requestPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 1);
    }

    /**
     * Uses the same fade as the opening transition set in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Back first leaves edit mode, and only closes the screen when the chooser is already showing.
     */
    @Override
    public void onBackPressed() {
        if(isControlsHidden()) {
            showControls();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts model initialization in the background while the UI is being built.
        preloadStyles(getAssets());

        // Lays content out under the status bar, which is made translucent below.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(
                ContextCompat.getColor(this, R.color.translucent));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        availableStyles = styles;
        processedStyles = new TreeSet<>();

        try {
            // The source is either handed over in memory or decoded from cropped.png in the cache
            // directory.
            if(pendingBitmap == null) {
                File inputFile = new File(getCacheDir(), "cropped.png");
                FileInputStream stream = new FileInputStream(inputFile);
                originalBitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } else {
                originalBitmap = pendingBitmap;
                pendingBitmap = null;
            }

            // Until a style runs, the first layer is the source itself, so the blur, the blend and
            // the first StyleTask all start from it.
            currentBitmap = originalBitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Looks for at most one face in a 256x256 copy; the aspect ratio is not kept. FaceDetector
        // needs an RGB_565 bitmap, hence the copy below.
        FaceDetector detector = new FaceDetector(256, 256, 1);
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        Bitmap temporaryBitmap = Bitmap.createScaledBitmap(originalBitmap, 256, 256, false);

        temporaryBitmap = temporaryBitmap.copy(Bitmap.Config.RGB_565, false);
        detector.findFaces(temporaryBitmap, faces);
        temporaryBitmap.recycle();

        // faces[0] stays null when no face is found, and faceDetected then keeps its default of
        // false; a face also needs a confidence above 0.35.
        if (faces[0] != null) {
            faceDetected = faces[0].confidence() > 0.35;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, a 1080x1920 screen gives 1080, and the image container and blur view are
        // sized to a 1080-pixel square.
        imageSize = Math.min(metrics.widthPixels, metrics.heightPixels);

        setContentView(R.layout.style_activity);

        imageView = (ImageView) findViewById(R.id.image_view);
        imageView.setImageBitmap(originalBitmap);

        processedView = (ImageView) findViewById(R.id.image_view_processed);
        processedView.setImageBitmap(originalBitmap);

        originalView = (ImageView) findViewById(R.id.image_view_original);

        styledContainer = findViewById(R.id.styled_container);

        imageContainer = findViewById(R.id.image_container);
        blurView = (ImageView) findViewById(R.id.image_blur);

        startBlur(originalBitmap);

        {
            ViewGroup.LayoutParams params = imageContainer.getLayoutParams();
            params.height = imageSize;
            params.width = imageSize;
            imageContainer.setLayoutParams(params);
        }

        {
            ViewGroup.LayoutParams params = blurView.getLayoutParams();
            params.height = imageSize;
            params.width = imageSize;
            blurView.setLayoutParams(params);
        }

        chooser = (ChooserView) findViewById(R.id.style_chooser);
        chooser.setItemSelectedListener(new ChooserView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // selectedStyle changes on every selection, but a new run starts only when none is
                // in progress.
                selectedStyle = index;

                logEvent("select_content", createEventBundle());

                if(originalBitmap != null && styleTask == null) {
                    styleTask = new StyleTask();
                    // Each run starts from the source, never from the last result, so styles do
                    // not stack.
                    styleTask.execute(originalBitmap);
                }
            }
        });

        for(StyleModel style : availableStyles) {
            chooser.addItem(style);
        }

        editLayout = findViewById(R.id.layout_edit);
        editButton = (TextView) findViewById(R.id.btn_edit);
        // Switches between the chooser and the edit panel and relabels the button to match.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isControlsHidden()) {
                    showControls();
                } else {
                    chooser.setVisibility(View.GONE);
                    editLayout.setVisibility(View.VISIBLE);
                    editButton.setText(getString(R.string.done));

                    trackContentType("adjust");
                }
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress);
        overlay = findViewById(R.id.overlay);

        colorSeek = (SeekBar) findViewById(R.id.seek_color);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // originalView holds the second styled layer, as set in onStyleProcessed, so
                // progress 255 hides it and 0 shows it fully; renderStyledBitmap weights the
                // layers the same way.
                originalView.setImageAlpha(255 - progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        styleSeek = (SeekBar) findViewById(R.id.seek_style);
        styleSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fades the styled layers over the plain image: 100 shows only the style and 0
                // only the source.
                styledContainer.setAlpha((float) (progress/100.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        saturationSeek = (SeekBar) findViewById(R.id.seek_saturation);
        saturationSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is divided by 50, so 50 gives saturation 1 (unchanged), 0 gives gray
                // and 100 doubles it. A new filter and layer paint are set each time so the change
                // reaches the container's hardware layer.
                colorMatrix.setSaturation((float) (progress / 50.0));
                paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                imageContainer.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        saveButton = (ImageButton) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackContentType("save");

                // Without permission the system dialog is shown instead; a grant from it leads to
                // saveImage in onRequestPermissionsResult, also when the request came from the
                // share button.
                if(hasStoragePermission()) {
                    saveImage();
                } else {
                    requestStoragePermission();
                }
            }
        });

        shareButton = (ImageButton) findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackContentType("share");

                if(hasStoragePermission()) {
                    shareImage();
                } else {
                    requestStoragePermission();
                }
            }
        });

        controlsContainer = findViewById(R.id.controls_container);

        // Starts with identity saturation so the layer shows the colors unchanged until a style
        // sets the slider.
        colorMatrix.setSaturation(1.0f);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        imageContainer.setLayerType(View.LAYER_TYPE_HARDWARE, paint);

        progressText = findViewById(R.id.txt_progress);
        progressBg = findViewById(R.id.progress_bg);

        saveOverlay = findViewById(R.id.save_overlay);
        // Consumes every touch while the overlay is visible, which blocks the screen during a save
        // or share.
        saveOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        feedbackButton = (TextView)findViewById(R.id.btn_feedback);
        feedbackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The OS release and device model are appended after blank lines, below the space
                // left for the user's text.
                String osversion = "OS Version "+Build.VERSION.RELEASE;
                String devicemodel = Build.MANUFACTURER + " " + Build.MODEL;


                String SUPPORT_MESSAGE =
                        "\n\n\n--------------\n"+
                        "Device Info:\n"+
                        osversion+"\n"+
                        devicemodel;

                // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the new-task
                // flag starts the mail app in its own task.
                Intent send = new Intent(Intent.ACTION_SENDTO);
                send.setType("message/rfc822");
                send.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Musaio");
                send.putExtra(Intent.EXTRA_TEXT, SUPPORT_MESSAGE);
                send.setData(Uri.parse("mailto:support@feedback.example"));
                send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(send);

            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored estimate from earlier runs replaces the CPU-based default, and the default is
        // kept when none was stored.
        processingTime = preferences.getLong("processing_time", processingTime);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // If permission is refused, the request is asked for again with the reason, unless it
            // was refused for good and the system would answer at once. There is no break, so
            // control falls into the default branch, which does nothing.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImage();
                } else if (shouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestStoragePermission();
                }
            default:
                //ignore
        }
    }

    /**
     * Static, so it holds no reference to the activity; only the first AssetManager passed in is
     * used.
     */
    private static class AssetInitTask extends AsyncTask<AssetManager, Void, Void> {
        protected Void initStyles(AssetManager... assets) {

            for(StyleModel model : styles) {
                Log.d(StyleActivity.class.getName(), "Initializing " + model.getName());
                model.initialize(assets[0]);
            }

            return null;
        }

        @Override
        protected Void doInBackground(AssetManager... params) {
            return initStyles(params);
        }
    }

    /**
     * Holds the context weakly, so a running blur does not keep a finished activity alive.
     */
    private class BlurTask extends AsyncTask<Bitmap, Void, Bitmap> {
        private WeakReference<Context> contextRef;

        public BlurTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        protected Bitmap blurBitmap(Bitmap... params) {
            Bitmap src = params[0];
            // Blurs a 30% copy, which is cheaper and looks wider once stretched; for example
            // 1000x1000 becomes 300x300.
            Bitmap small = Bitmap.createScaledBitmap(src, (int)(src.getWidth()*0.3f),
                    (int)(src.getHeight()*0.3f), false);
            // A second bitmap of the same size and config serves as the blur's output buffer.
            Bitmap result = Bitmap.createBitmap(small);
            RenderScript rs = RenderScript.create(contextRef.get());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation input = Allocation.createFromBitmap(rs, small);
            Allocation output = Allocation.createFromBitmap(rs, result);

            script.setRadius(15.0f);
            script.setInput(input);
            script.forEach(output);

            output.copyTo(result);

            small.recycle();

            // From Android M all RenderScript contexts are released; on older versions this one
            // context is destroyed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                RenderScript.releaseAllContexts();
            } else {
                rs.destroy();
            }

            return result;
        }

        /**
         * Runs on the UI thread; the bitmap is kept in blurredBitmap so onStyleProcessed can
         * recycle it later.
         */
        protected void showBlurred(Bitmap result) {
            super.onPostExecute(result);

            blurredBitmap = result;
            blurView.setImageBitmap(blurredBitmap);
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return blurBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBlurred(result);
        }
    }

    /**
     * Runs the selected model on the source and shows its two layers. onPreExecute records the
     * previous layers so they can be recycled once the overlay has faded out.
     */
    class StyleTask extends AsyncTask<Bitmap, Void, Pair<Bitmap, Bitmap>> {
        private Bitmap inputBitmap, outputBitmap;
        private long startTime;

        protected Pair<Bitmap, Bitmap> processStyle(Bitmap... params) {
            // selectedStyle is read on the background thread when the run begins.
            StyleModel model = availableStyles[selectedStyle];

            // A style computed before is read back from storage; if that read fails, the code
            // falls through and runs the model again.
            if(processedStyles.contains(model.getName())) {
                try {
                    return model.loadResults(StyleActivity.this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Pair<Bitmap, Bitmap> result;

            if(faceDetected) {
                result = model.styleBitmapPreferred(params[0]);
            } else {
                result = model.styleBitmap(params[0]);
            }

            // If storing fails, the name is not added, so the next selection runs the model again.
            try {
                model.saveResults(StyleActivity.this, result);
                processedStyles.add(model.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        protected void onStyleProcessed(Pair<Bitmap, Bitmap> result) {
            super.onPostExecute(result);

            long elapsed = System.currentTimeMillis() - startTime;
            double alpha = 0.25;
            // Moving average weighting the newest run by 0.25: an estimate of 20000 ms and a run
            // of 12000 ms give 18000 ms. Loading a stored result also counts as a run here.
            processingTime = (long) ((1-alpha) * processingTime + alpha * elapsed);

            preferences.edit().putLong("processing_time", processingTime).apply();

            Bundle logBundle = new Bundle();
            logBundle.putLong("value", elapsed);
            logEvent("processing_time", logBundle);

            processedView.setImageBitmap(result.first);
            originalView.setImageBitmap(result.second);
            originalView.setImageAlpha(0);
            currentBitmap = result.first;
            secondBitmap = result.second;

            int colorPercent, saturation;

            if(faceDetected) {
                colorPercent = availableStyles[selectedStyle].getFaceColorPercent();
                saturation = availableStyles[selectedStyle].getFaceSaturation();
            } else {
                colorPercent = availableStyles[selectedStyle].getColorPercent();
                saturation = availableStyles[selectedStyle].getSaturation();
            }

            // Converts the percent to the 0..255 slider range: 66 gives 168 and 50 gives 127.
            colorSeek.setProgress(colorPercent*255 / 100);
            styleSeek.setProgress(100);
            saturationSeek.setProgress(saturation);
            progressBar.setVisibility(View.GONE);
            ViewFader.fadeIn(controlsContainer);
            ViewFader.fadeOutSilently(progressText);
            ViewFader.fadeOutSilently(progressBg);
            // Once the overlay is gone, the old layers and backdrop are recycled and a new blur of
            // the styled image begins.
            ViewFader.fadeOut(overlay, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    blurView.setImageBitmap(null);

                    // inputBitmap and outputBitmap are the layers from before this run; the source
                    // is kept because every run starts from it.
                    if(inputBitmap != originalBitmap) {
                        inputBitmap.recycle();
                    }

                    if(outputBitmap != null) {
                        outputBitmap.recycle();
                    }

                    if(blurredBitmap != null) {
                        blurredBitmap.recycle();
                    }
                    blurredBitmap = null;

                    startBlur(currentBitmap);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            // Cleared here so the next selection can start a run.
            styleTask = null;
            chooser.setEnabled(true);
        }

        @Override
        protected Pair<Bitmap, Bitmap> doInBackground(Bitmap... params) {
            return processStyle(params);
        }

        @Override
        protected void onPostExecute(Pair<Bitmap, Bitmap> pair) {
            onStyleProcessed(pair);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Stops a pending blur so it cannot replace the backdrop during the run. If no blurred
            // backdrop exists yet, the current image is shown there instead.
            blurTask.cancel(true);

            if(blurredBitmap == null) {
                blurView.setImageBitmap(currentBitmap);
            }

            chooser.setEnabled(false);
            ViewFader.fadeIn(progressText);
            ViewFader.fadeIn(progressBg);
            ViewFader.fadeIn(overlay);
            ViewFader.fadeOutSilently(controlsContainer);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);

            startProgressTimer();

            // Records the layers that the new results will replace.
            inputBitmap = currentBitmap;
            outputBitmap = secondBitmap;
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Renders the blended image on a background thread and writes it as a JPEG. A ShareHandler
     * selects the Downloads folder and a share chooser afterwards; without one, the file goes to
     * the app's folder and a media scan follows.
     */
    private class SaveTask extends AsyncTask<Void, Void, File> {
        private ShareHandler shareHandler;

        public SaveTask(ShareHandler shareHandler) {
            this.shareHandler = shareHandler;
        }

        /**
         * For a plain save, a folder under the external storage root is created when missing. The
         * name carries the time to the second, so two saves in the same second get the same name.
         */
        protected File saveToFile(Void... params) {
            Bitmap toSave = renderStyledBitmap();
            File outputDir;

            if(shareHandler == null) {
                File dcimDir = Environment.getExternalStorageDirectory();

                outputDir = new File(dcimDir, "Musaio");

                if(!outputDir.exists()) {
                    outputDir.mkdir();
                }
            } else {
                outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }

            Date now = new Date();
            String fileName = String.format("musaio-%s.jpg", new SimpleDateFormat("yyyyMMdd-HHmmss").format(now));
            File imageFile = new File(outputDir, fileName);

            try {
                FileOutputStream fos = new FileOutputStream(imageFile);

                // Quality 100 is the highest JPEG setting.
                toSave.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            } catch(IOException e) {
                e.printStackTrace();
                // Nothing was written, so onSaved reports the failure instead of the file.
                imageFile = null;
            }

            if(toSave != currentBitmap) {
                toSave.recycle();
            }

            return imageFile;
        }

        /**
         * Runs on the UI thread and re-enables both buttons. On the share path, ShareHandler hides
         * the overlay after it launches the chooser.
         */
        protected void onSaved(File result) {
            super.onPostExecute(result);
            saveButton.setEnabled(true);
            shareButton.setEnabled(true);

            if(result == null) {
                saveOverlay.setVisibility(View.GONE);
                Toast.makeText(StyleActivity.this, R.string.image_not_saved, Toast.LENGTH_SHORT).show();
            } else if(shareHandler != null) {
                shareHandler.shareFile(result);
            } else {
                saveOverlay.setVisibility(View.GONE);

                logEvent("save", createEventBundle());

                // Asks the media scanner to index the new file so gallery apps can list it.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(result));
                sendBroadcast(scanIntent);

                Toast alert = Toast.makeText(StyleActivity.this, R.string.image_saved, Toast.LENGTH_SHORT);
                alert.show();
            }
        }

        @Override
        protected File doInBackground(Void... params) {
            return saveToFile(params);
        }

        @Override
        protected void onPostExecute(File result) {
            onSaved(result);
        }

        @Override
        protected void onPreExecute() {
            // Both buttons stay disabled until onSaved, so the buttons cannot start a second save
            // in the meantime.
            super.onPreExecute();
            saveButton.setEnabled(false);
            shareButton.setEnabled(false);
            saveOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shares the saved JPEG through the system chooser with a file URI and a fixed caption, then
     * hides the save overlay.
     */
    private class ShareHandler {
        public void shareFile(File file) {
            logEvent("share", createEventBundle());

            Uri uri = Uri.fromFile(file);
            Intent share = new Intent();

            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_TEXT, "created w/ @PhotoStyleApp");
            share.setType("image/jpeg");

            startActivity(Intent.createChooser(share, "Send to"));

            saveOverlay.setVisibility(View.GONE);
        }
    }
}
