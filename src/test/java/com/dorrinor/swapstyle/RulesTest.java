/*
 * Checks the lower-level behaviour that the screens build on: YUV conversion, the styler's two
 * outputs, how saturation reaches saved files, the fallback when a cached result is missing, crop
 * geometry and upscaling, the chooser's items, and DampedValue easing. It reuses JobsTest's
 * helpers and the same one-second background delay. Most checks use measured pixels and worked
 * numbers rather than only sizes.
 */
package com.dorrinor.swapstyle;

import static com.dorrinor.swapstyle.JobsTest.assertColor;
import static com.dorrinor.swapstyle.JobsTest.picture;
import static com.dorrinor.swapstyle.JobsTest.saved;
import static com.dorrinor.swapstyle.JobsTest.shown;
import static com.dorrinor.swapstyle.JobsTest.slide;
import static com.dorrinor.swapstyle.JobsTest.solid;
import static com.dorrinor.swapstyle.JobsTest.stripe;
import static com.dorrinor.swapstyle.JobsTest.styleScreen;
import static com.dorrinor.swapstyle.JobsTest.tapStyle;
import static com.dorrinor.swapstyle.JobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrinor.swapstyle.animation.DampedValue;
import com.dorrinor.swapstyle.env.ImageUtils;
import com.dorrinor.swapstyle.views.ChooserView;
import com.dorrinor.swapstyle.views.ZoomImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void backgroundWorkTakesASecond() {
        // Background work waits a second here too, so tapStyle and saved behave as they do in
        // JobsTest.
        JobsTest.takeASecond();
    }

    static int luminance(int color) {
        // A weighted sum of the channels, truncated to int. For JobsTest.RED, rgb(200,60,40), it
        // gives 42.6 + 42.9 + 2.88, which truncates to 88.
        return (int) (0.213 * Color.red(color) + 0.715 * Color.green(color) + 0.072 * Color.blue(color));
    }

    static ZoomImageView cropView(Bitmap bitmap) throws Exception {
        // Opens CropActivity on the picture and returns its zoom view after setup.
        return Robolectric.buildActivity(CropActivity.class, CropActivity.createIntent(
                RuntimeEnvironment.getApplication(), picture(bitmap))).setup().get()
                .findViewById(R.id.image_view);
    }

    @Test
    public void yuvRoundTripKeepsThePictureAtEvenAndOddSizes() {
        new TensorFlowStyler(1, 1); // loads the native library, as the app does
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK,
                Color.rgb(120, 200, 30)};
        // The sizes mix even and odd sides, including 1 by 1, so odd edge rows and columns are
        // covered.
        for (int[] size : new int[][]{{4, 4}, {5, 3}, {1, 1}, {7, 6}}) {
            int width = size[0], height = size[1];
            int[] argb = new int[width * height];
            for (int i = 0; i < argb.length; i++) {
                // Each 2×2 block gets one colour: block row times 4 plus block column. With width
                // 4, pixel 5 sits in block row 0 and block column 0, so it is red. Subsampled
                // chroma then loses nothing.
                argb[i] = colors[(i / width / 2 * 4 + i % width / 2) % colors.length];
            }
            byte[] yuv = new byte[ImageUtils.getYuvBufferSize(width, height)];
            int[] back = new int[argb.length];
            ImageUtils.convertARGB8888ToYUV420SP(argb, yuv, width, height);
            // With false, colours come back within 2 of the input.
            ImageUtils.convertYUV420SPToARGB8888(yuv, back, width, height, false);
            for (int i = 0; i < argb.length; i++) {
                assertColor(argb[i], back[i], 2);
            }
            ImageUtils.convertYUV420SPToARGB8888(yuv, back, width, height, true);
            for (int i = 0; i < argb.length; i++) {
                // With true, each pixel becomes the grey of its Y byte; the & 255 reads the byte
                // as unsigned. The first width × height bytes therefore hold Y.
                assertEquals(Color.rgb(yuv[i] & 255, yuv[i] & 255, yuv[i] & 255), back[i]);
            }
        }
    }

    @Test
    public void stylerMixesStyledBrightnessWithOriginalColour() {
        Pair<Bitmap, Bitmap> result = new TensorFlowStyler(8, 8)
                .stylize(solid(16, 12, Color.rgb(90, 90, 90)));
        int styled = result.first.getPixel(7, 7);
        int mixed = result.second.getPixel(7, 7);
        assertEquals(8, result.second.getWidth());
        assertNotEquals(Color.red(styled), Color.blue(styled));
        // The mixed result keeps the original's colour, which here is grey.
        assertColor(Color.rgb(Color.red(mixed), Color.red(mixed), Color.red(mixed)), mixed, 1);
        double styledY = 0.299 * Color.red(styled) + 0.587 * Color.green(styled)
                + 0.114 * Color.blue(styled);
        // Its brightness follows the styled pixel's weighted luma, within 1.5.
        assertEquals(styledY, Color.red(mixed), 1.5);
    }

    @Test
    public void savedPictureTakesTheSaturationEvenAtFullStyle() {
        // before any style there is no second layer: the original is saved, greyed
        StyleActivity activity = styleScreen();
        slide(activity, R.id.seek_saturation, 0);
        File plain = saved(activity);
        Bitmap original = BitmapFactory.decodeFile(plain.getPath());
        assertEquals(320, original.getWidth());
        assertEquals(320, original.getHeight());
        int red = luminance(JobsTest.RED);
        // At saturation 0, the saved 320-square original is grey at the luminance of red, 88,
        // within 3.
        assertColor(Color.rgb(red, red, red), original.getPixel(9, 9), 3);
        // Deleting the file lets saved find exactly one file again.
        assertTrue(plain.delete());

        tapStyle(activity, 0);
        int styled = shown(activity, R.id.image_view_processed).getPixel(9, 9);
        slide(activity, R.id.seek_saturation, 0);
        int grey = luminance(styled);
        assertColor(Color.rgb(grey, grey, grey),
                BitmapFactory.decodeFile(saved(activity).getPath()).getPixel(9, 9), 3);
    }

    @Test
    public void missingCachedResultRunsTheStyleAgain() throws Exception {
        StyleActivity activity = styleScreen();
        tapStyle(activity, 6);
        int styled = shown(activity, R.id.image_view_processed).getPixel(9, 9);
        File first = new File(activity.getCacheDir(), "Monet-1");
        assertTrue(first.delete());
        // The first cached layer is deleted and the second replaced with cyan.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "Monet-2"))) {
            solid(640, 640, Color.CYAN).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tapStyle(activity, 6);
        // The style runs again, giving the same styled pixel.
        assertEquals(styled, shown(activity, R.id.image_view_processed).getPixel(9, 9));
        // The cyan second layer isn't used, and the first layer is written again.
        assertNotEquals(Color.CYAN, shown(activity, R.id.image_view_original).getPixel(9, 9));
        assertTrue(first.exists());
        tapStyle(activity, 7);
        // Another style gives a different result, so the equal pixel above is not a fixed output.
        assertNotEquals(styled, shown(activity, R.id.image_view_processed).getPixel(9, 9));
    }

    @Test
    public void cropMapsTheVisibleSquareBackToTheBitmap() throws Exception {
        // four stripes 320 wide, shown at half size: the square sees the middle two
        Bitmap stripes = solid(1280, 640, Color.RED);
        stripe(stripes, 320, 320, Color.GREEN);
        stripe(stripes, 640, 320, Color.BLUE);
        stripe(stripes, 960, 320, Color.YELLOW);
        ZoomImageView view = cropView(stripes);
        // At half size the picture shows as 640 by 320. The square sees screen columns 160 to 479,
        // which are bitmap columns 320 to 959, and the crop scales them to 320.
        Bitmap crop = view.getCroppedBitmap();
        assertEquals(320, crop.getWidth());
        assertEquals(320, crop.getHeight());
        assertEquals(Color.GREEN, crop.getPixel(150, 5));
        // Crop x 150 is bitmap 620, green; crop x 170 is bitmap 660, blue.
        assertEquals(Color.BLUE, crop.getPixel(170, 5));

        // a drag of 60 to the left moves the picture by 46 on screen, 92 in the bitmap
        touch(view, MotionEvent.ACTION_DOWN, 200, 9);
        touch(view, MotionEvent.ACTION_MOVE, 140, 9);
        touch(view, MotionEvent.ACTION_UP, 140, 9);
        crop = view.getCroppedBitmap();
        assertEquals(Color.GREEN, crop.getPixel(110, 5));
        assertEquals(Color.BLUE, crop.getPixel(120, 5));
        // The visible part now starts at bitmap 412, so x 110 maps to 632 (green), 120 to 652
        // (blue) and 280 to 972 (yellow).
        assertEquals(Color.YELLOW, crop.getPixel(280, 5));

        // a picture that the square shows whole is cropped whole, and stays there to crop again
        ZoomImageView square = cropView(solid(640, 640, Color.RED));
        assertEquals(320, square.getCroppedBitmap().getWidth());
        // Calling getCroppedBitmap twice gives the same 320-wide red square.
        assertEquals(Color.RED, square.getCroppedBitmap().getPixel(5, 5));

        // with no picture yet, a tap and a redraw leave the view empty
        ZoomImageView empty = new ZoomImageView(view.getContext());
        empty.setLayoutParams(new ViewGroup.LayoutParams(320, 320));
        touch(empty, MotionEvent.ACTION_DOWN, 9, 9);
        touch(empty, MotionEvent.ACTION_UP, 9, 9);
        // The test passes if these calls throw nothing.
        empty.draw(new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void smallPicturesAreScaledUpToCoverTheSquare() throws Exception {
        Bitmap wide = cropView(solid(100, 50, Color.RED)).getBitmap();
        assertEquals(640, wide.getWidth());
        // A small picture is scaled up, keeping its aspect, until its short side is 320: 100 by 50
        // becomes 640 by 320.
        assertEquals(320, wide.getHeight());
        Bitmap tall = cropView(solid(50, 100, Color.RED)).getBitmap();
        assertEquals(320, tall.getWidth());
        assertEquals(640, tall.getHeight());
        Bitmap large = cropView(solid(800, 600, Color.RED)).getBitmap();
        assertEquals(800, large.getWidth());
        // A picture whose short side is already above 320 keeps its size.
        assertEquals(600, large.getHeight());
    }

    @Test
    public void chooserReportsItsIndexHighlightsItAndIgnoresTapsWhenDisabled() {
        ChooserView chooser = new ChooserView(RuntimeEnvironment.getApplication());
        chooser.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        List<Integer> selected = new ArrayList<>();
        chooser.setItemSelectedListener(selected::add);
        for (int i = 0; i < 3; i++) {
            chooser.addItem(StyleActivity.styles[i]);
        }
        ViewGroup items = (ViewGroup) chooser.getChildAt(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) items.getChildAt(0).getLayoutParams();
        assertEquals(184, params.height);
        // In a 200-high chooser, each item is laid out 147 wide and 184 high.
        assertEquals(147, params.width);

        int accent = ContextCompat.getColor(chooser.getContext(), R.color.color_accent);
        items.getChildAt(2).performClick();
        chooser.setEnabled(false);
        items.getChildAt(0).performClick();
        // Only the tap made while the chooser was enabled is reported, with its index.
        assertEquals(List.of(2), selected);
        for (int i = 0; i < 3; i++) {
            TextView label = (TextView) ((ViewGroup) items.getChildAt(i)).getChildAt(0);
            // Only the reported item's label takes the accent colour.
            assertEquals(i == 2, label.getCurrentTextColor() == accent);
        }
    }

    @Test
    public void dampedValueEasesToItsTargetFromEitherSide() throws Exception {
        DampedValue value = new DampedValue(0.05, 0);
        // Eases toward 0 from a negative start and from a positive one.
        for (int from : new int[]{-30, 80}) {
            for (int i = 0; i < 20; i++) {
                value.start(from, 0);
                int first = value.getValue();
                // Right after start, the value lies between the start and the target, on the
                // start's side of zero.
                assertTrue(first + " from " + from, first * from >= 0 && Math.abs(first) <= Math.abs(from));
            }
            int last = from;
            for (long end = System.currentTimeMillis() + 400; System.currentTimeMillis() < end; ) {
                int current = value.getValue();
                // Over 400 ms of real time, each reading moves toward zero and never crosses it.
                assertTrue(current * from >= 0 && Math.abs(current) <= Math.abs(last));
                last = current;
                Thread.sleep(5);
            }
            // The value settles exactly at zero, not just close to it.
            assertEquals(0, last);
        }
    }
}
