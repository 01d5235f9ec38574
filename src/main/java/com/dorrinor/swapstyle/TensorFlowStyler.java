/*
 * Runs a style-transfer model in the native "tf_style" library on a bitmap. It returns both the
 * raw styled image and a version that keeps the original colours. initialize must be called first:
 * it sets up the native side and stores the tensor names that stylize passes on. stylize crops the
 * input to a square and scales it to the configured size. It runs the model, then turns the
 * returned bytes into an ARGB_8888 bitmap. Both images are converted to YUV420SP. The styled
 * luminance is combined with the original chroma and converted back to ARGB, and the method
 * returns (styled, mixed).
 */
package com.dorrinor.swapstyle;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.support.v4.util.Pair;

import com.dorrinor.swapstyle.env.ImageUtils;

import java.nio.ByteBuffer;

public class TensorFlowStyler {
    static {
        // The native library loads when the class is first used, before any native method can be
        // called.
        System.loadLibrary("tf_style");
    }

    private String inputName;
    private String outputName;

    /**
     * The size argument is a single side length; initialize passes width.
     */
    private native int initializeTensorFlow(int threadCount, AssetManager assetManager, String modelPath, int size);

    private native byte[] processImage(Bitmap bitmap, String inputName, String outputName);

    private final int width;
    private final int height;

    /**
     * The arguments are given as height first, then width.
     */
    public TensorFlowStyler(int height, int width) {
        this.width = width;
        this.height = height;
    }

    private Bitmap cropToSquare(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        int y = 0;
        int x = 0;
        int size;

        // A wide image loses equal strips from the left and right, for example x = 300 for
        // 1600x1000.
        if (width > height) {
            int diff = width - height;

            x = diff / 2;
            size = height;
        } else {
            int diff = height - width;

            // A tall image is cut at a quarter of the excess from the top. For 1000x1600, y = 150,
            // so 150 rows go from the top and 450 from the bottom, keeping more of the upper part.
            y = diff / 4;
            size = width;
        }

        return Bitmap.createBitmap(source, x, y, size, size);
    }

    public Pair<Bitmap, Bitmap> stylize(Bitmap bitmap) {
        // scale down and crop
        Bitmap cropped = cropToSquare(bitmap);
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, this.width, this.height, false);

        // createBitmap may return the source itself when no crop is needed, and createScaledBitmap
        // its source when the size is already right, so only a distinct copy is recycled.
        if (cropped != bitmap && cropped != scaled) {
            cropped.recycle();
        }

        // copyPixelsFromBuffer needs at least width*height*4 bytes here, one ARGB_8888 pixel per
        // four bytes.
        byte[] bytes = processImage(scaled, this.inputName, this.outputName);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        Bitmap styled = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        styled.copyPixelsFromBuffer(buffer);

        // mix the original and styled version
        int size = ImageUtils.getYuvBufferSize(this.width, this.height);
        byte[] yuvBuffer = new byte[size];
        byte[] styledBuffer = new byte[size];
        byte[] mixed = new byte[size];

        // One pixel array is reused for both conversions, since each conversion finishes before
        // the next getPixels overwrites it.
        int[] pixelData = new int[this.width * this.height];

        scaled.getPixels(pixelData, 0, this.width, 0, 0, this.width, this.height);
        ImageUtils.convertARGB8888ToYUV420SP(pixelData, yuvBuffer, this.width, this.height);

        styled.getPixels(pixelData, 0, this.width, 0, 0, this.width, this.height);
        ImageUtils.convertARGB8888ToYUV420SP(pixelData, styledBuffer, this.width, this.height);

        for (int i = 0; i < size; ++i) {
            if (i < size * 2 / 3) {
                // luminance from the styled image
                mixed[i] = styledBuffer[i];
            } else {
                // color from the original
                mixed[i] = yuvBuffer[i];
            }
        }

        int[] mixPixelData = new int[this.width * this.height];
        ImageUtils.convertYUV420SPToARGB8888(mixed, mixPixelData, this.width, this.height, false);
        Bitmap mixedBitmap = Bitmap.createBitmap(mixPixelData, this.width, this.height, Bitmap.Config.ARGB_8888);

        return new Pair<>(styled, mixedBitmap);
    }

    public void initialize(AssetManager assetManager, String modelPath, String inputName, String outputName) {
        // Uses one thread per available processor and passes width as the model's square input
        // size.
        initializeTensorFlow(Runtime.getRuntime().availableProcessors(), assetManager, modelPath, this.width);
        this.inputName = inputName;
        this.outputName = outputName;
    }
}
