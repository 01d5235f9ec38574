/*
 * Pairs a style's display name and drawable with one or two stylers built from .pb graphs in the
 * app's assets, and keeps each run's pair of result bitmaps in the cache directory. initialize
 * hands each styler its asset URL and the input and output tensor names derived from the model
 * name, and does so at most once under the object's lock. styleBitmap always uses the primary
 * styler, while styleBitmapPreferred uses the secondary one when the two-model constructor built
 * it. saveResults and loadResults write and read the same two cache files in the same order, so a
 * loaded pair matches the saved one.
 */
package com.dorrinor.swapstyle.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.util.Pair;
import android.util.Log;

import com.dorrinor.swapstyle.TensorFlowStyler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One style: its drawable, its name, and one or two TensorFlowStyler instances loaded from .pb
 * graphs in assets. The slider presets (colour and saturation, each with and without a face) are
 * only stored here for callers.
 */
public class StyleModel {

    private final String modelName;
    private final String secondaryModelName;
    private final String name;
    private final int drawableRes;
    private final TensorFlowStyler styler;
    private final TensorFlowStyler secondaryStyler;
    private final int colorPercent;
    private final int faceColorPercent;
    private final int saturation;
    private final int faceSaturation;

    /**
     * Set to true before either styler is initialized; every later initialize call only logs.
     */
    private boolean initialized;

    /**
     * Defaults: colour 100 percent and saturation 50, with or without a face, and no secondary
     * model.
     */
    public StyleModel(String modelName, String name, int drawableRes) {
        this.modelName = modelName;
        this.name = name;
        this.drawableRes = drawableRes;
        // Every constructor passes the same 640, 640 arguments to each styler it builds.
        this.styler = new TensorFlowStyler(640, 640);
        this.secondaryStyler = null;
        this.colorPercent = 100;
        this.secondaryModelName = null;
        // Reads the field set just above, so the face colour is 100 as well.
        this.faceColorPercent = colorPercent;
        this.saturation = 50;
        this.faceSaturation = 50;
    }

    /**
     * The presets for a face are the same as those without one.
     */
    public StyleModel(String modelName, String name, int drawableRes, int colorPercent, int saturation) {
        this.modelName = modelName;
        this.name = name;
        this.drawableRes = drawableRes;
        this.styler = new TensorFlowStyler(640, 640);
        this.secondaryStyler = null;
        this.colorPercent = colorPercent;
        this.secondaryModelName = null;
        this.faceColorPercent = colorPercent;
        this.saturation = saturation;
        this.faceSaturation = saturation;
    }

    /**
     * Two-model form. The secondary styler is created here and preferred by styleBitmapPreferred.
     * Saturation without a face is fixed at 50.
     */
    public StyleModel(String modelName, String name, int drawableRes, int colorPercent,
                      String secondaryModelName, int faceColorPercent, int faceSaturation) {
        this.modelName = modelName;
        this.name = name;
        this.secondaryModelName = secondaryModelName;
        this.faceColorPercent = faceColorPercent;
        this.drawableRes = drawableRes;
        this.styler = new TensorFlowStyler(640, 640);
        // Only this constructor creates a secondary styler, so secondaryModelUrl is used only for
        // models built here.
        this.secondaryStyler = new TensorFlowStyler(640, 640);
        this.colorPercent = colorPercent;
        this.saturation = 50;
        this.faceSaturation = faceSaturation;
    }

    /**
     * Results are cached as "<name>-1" and "<name>-2" in the cache directory, and
     * loadResults reads the same names, so each style needs its own name.
     */
    private File firstCacheFile(Context context) {
        return new File(context.getCacheDir(), getName() + "-1");
    }

    private File secondCacheFile(Context context) {
        return new File(context.getCacheDir(), getName() + "-2");
    }

    private String modelUrl() {
        String file = modelName + ".pb";
        return "file:///android_asset/" + file;
    }

    private String secondaryModelUrl() {
        // Called only when the secondary styler exists; the one-model constructors leave this name
        // null.
        String file = secondaryModelName + ".pb";
        return "file:///android_asset/" + file;
    }

    public Drawable getDrawable(Context context) {
        return context.getDrawable(drawableRes);
    }

    public Pair<Bitmap, Bitmap> styleBitmap(Bitmap input) {
        return styler.stylize(input);
    }

    public String getName() {
        return name;
    }

    /**
     * Writes the first bitmap and then the second as PNG, which is lossless, so the quality of 100
     * has no effect. Each save overwrites the files, so only the latest result per style name is
     * kept.
     */
    public void saveResults(Context context, Pair<Bitmap, Bitmap> result) throws IOException {
        FileOutputStream out = new FileOutputStream(firstCacheFile(context));
        result.first.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        out = new FileOutputStream(secondCacheFile(context));
        result.second.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * The lock and the flag together make concurrent callers load the graphs once. The tensor
     * names "<model>/image_in:0" and "<model>/output:0" require each graph's nodes to sit under a
     * scope named after its model.
     */
    public synchronized void initialize(AssetManager assets) {
        if (!initialized) {
            initialized = true;

            String first = modelUrl();
            Log.d(StyleModel.class.getName(), "Initializing " + first);
            this.styler.initialize(assets, first, modelName + "/image_in:0", modelName + "/output:0");

            if (this.secondaryStyler != null) {
                String second = secondaryModelUrl();
                Log.d(StyleModel.class.getName(), "Initializing " + second);
                this.secondaryStyler.initialize(assets, second, secondaryModelName + "/image_in:0",
                        secondaryModelName + "/output:0");
            }
        } else {
            Log.d(StyleModel.class.getName(), "Already initialized");
        }
    }

    public int getColorPercent() {
        return colorPercent;
    }

    /**
     * Throws FileNotFoundException, an IOException, if no save has run for this name. A file that
     * does not decode yields a null bitmap in the pair.
     */
    public Pair<Bitmap, Bitmap> loadResults(Context context) throws IOException {
        Bitmap bitmap1, bitmap2;

        FileInputStream in = new FileInputStream(firstCacheFile(context));
        bitmap1 = BitmapFactory.decodeStream(in);
        in.close();

        in = new FileInputStream(secondCacheFile(context));
        bitmap2 = BitmapFactory.decodeStream(in);
        in.close();

        return new Pair<>(bitmap1, bitmap2);
    }

    /**
     * Two-model styles use the secondary graph here. One-model styles fall back to the primary
     * one, which gives the same result as styleBitmap.
     */
    public Pair<Bitmap, Bitmap> styleBitmapPreferred(Bitmap input) {
        return this.secondaryStyler != null ? this.secondaryStyler.stylize(input) :
                this.styler.stylize(input);
    }

    public int getFaceColorPercent() {
        return faceColorPercent;
    }

    public int getSaturation() {
        return saturation;
    }

    public int getFaceSaturation() {
        return faceSaturation;
    }
}
