/*
 * Exercises every screen of the app under Robolectric: picking or receiving a photo, cropping it
 * to a square, applying a style, adjusting the sliders, saving, sharing and sending feedback. The
 * pictures are built in code as solid or striped bitmaps, written to temporary PNG files and
 * handed to the activities through intents. Before each test, AsyncTask work is rerouted onto the
 * paused main looper with a one-second delay, so a test moves that work forward only by calling
 * idle. The static helpers are also imported by RulesTest, which depends on their behaviour.
 */
package com.dorrinor.swapstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrinor.swapstyle.model.StyleModel;
import com.dorrinor.swapstyle.views.ZoomImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Each job of the app, from the intent that starts its screen, on pictures made here. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Choosing, saving and sharing all check this permission; tests grant it or answer its request
     * through the shadow application.
     */
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The original picture colour in most tests; its channels feed the expected blend in save and
     * the grey value in RulesTest.
     */
    static final int RED = Color.rgb(200, 60, 40);
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so no background task completes until the looper clock is advanced.
     */
    @Before
    public void backgroundWorkTakesASecond() {
        takeASecond();
    }

    /** Background work runs on the main looper a second after it is handed over, as on a device. */
    static void takeASecond() {
        // Each task is posted to the main looper with a one-second delay instead of running at
        // once. Checks made while work is still pending, such as the disabled chooser in
        // applyStyle, rely on this.
        ShadowPausedAsyncTask.overrideExecutor(
                work -> new Handler(Looper.getMainLooper()).postDelayed(work, 1000));
    }

    static void idle() {
        // Three seconds of looper time covers the one-second hand-off, plus anything that work
        // posts in turn within the remaining two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
    }

    static Uri picture(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("picture", ".png");
        // Removed when the JVM exits, so repeated runs leave no files behind.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the pixels read back exactly and
            // tests can compare them with assertEquals.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file URI, which is the form CropActivity.createIntent and the share extra are given
        // here.
        return Uri.fromFile(file);
    }

    static Bitmap solid(int width, int height, int color) {
        // ARGB_8888 keeps each channel at eight bits, so getPixel returns exactly the colour that
        // was erased in.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Paints a full-height stripe of the bitmap in one colour. */
    static void stripe(Bitmap bitmap, int left, int width, int color) {
        // Writes a rectangle starting at column left, with a row stride of width. For example,
        // stripe(b, 320, 320, GREEN) on a 1280-wide bitmap fills columns 320 to 639.
        int[] pixels = new int[width * bitmap.getHeight()];
        Arrays.fill(pixels, color);
        bitmap.setPixels(pixels, 0, width, left, 0, width, bitmap.getHeight());
    }

    static void touch(View view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down time and event time are equal, with no meta state. A single call can simulate any
        // point of a gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    static Bitmap shown(Activity activity, int id) {
        // Assumes the ImageView holds a BitmapDrawable; a different drawable fails with a
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    static StyleActivity styleScreen() {
        // The style screen reads its input from this static field rather than from an intent; the
        // crop test shows CropActivity filling it the same way. 320 by 320 matches the crop output
        // size.
        StyleActivity.pendingBitmap = solid(320, 320, RED);
        StyleActivity activity = Robolectric.buildActivity(StyleActivity.class).setup().get();
        idle();
        return activity;
    }

    static View chooserItem(Activity activity, int index) {
        // The chooser's first child is the row of items, so index counts styles in chooser order:
        // 0 is the first style, and 6 is Monet.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.style_chooser)).getChildAt(0))
                .getChildAt(index);
    }

    static void tapStyle(Activity activity, int index) {
        chooserItem(activity, index).performClick();
        // The tap starts background styling, and idle lets it finish before the caller inspects
        // the layers.
        idle();
    }

    static void slide(Activity activity, int id, int progress) {
        ((SeekBar) activity.findViewById(id)).setProgress(progress);
    }

    static File saved(Activity activity) {
        // Granting first means the click saves at once instead of asking for the permission.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.findViewById(R.id.btn_save).performClick();
        idle();
        File[] files = new File(Environment.getExternalStorageDirectory(), "Musaio").listFiles();
        // Exactly one file is expected, so a caller that saves twice must delete the earlier file
        // in between, as RulesTest does.
        assertEquals(1, files.length);
        return files[0];
    }

    /** Answers the last permission request the way the framework hands the answer back. */
    static void answer(Activity activity, int result) {
        // The extras use the keys that the framework puts on a permission answer.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting before dispatch means a permission check made while handling the answer
            // agrees with the reported result.
            shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        }
        // A result whose who starts with this prefix is routed by Activity to
        // onRequestPermissionsResult, here under request code 1.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1,
                Activity.RESULT_OK, data);
    }

    static void assertColor(int expected, int actual, int tolerance) {
        // On failure, the message shows both colours in hex.
        String message = Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual);
        // Each of red, green and blue may differ by up to tolerance, and alpha is ignored. For
        // example, with tolerance 3, rgb(200,60,40) accepts rgb(202,58,41).
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance);
        assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance);
        assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance);
    }

    @Test
    public void launcherStartsAndEveryStyleIsInitialized() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume; the checks below rely on launching having
        // initialized the style engines.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // each styler keeps its graph's names once the engine has been initialized with them
        for (StyleModel style : StyleActivity.styles) {
            for (String styler : new String[]{"styler", "secondaryStyler"}) {
                // Private fields are read by name, so renaming them in StyleModel or
                // TensorFlowStyler breaks this test.
                TensorFlowStyler engine = ReflectionHelpers.getField(style, styler);
                String model = ReflectionHelpers.getField(style,
                        styler.equals("styler") ? "modelName" : "secondaryModelName");
                // A style may have no engine for a slot. Where one exists, its input name must be
                // the model name followed by "/image_in:0".
                assertTrue(engine == null || (model + "/image_in:0").equals(
                        ReflectionHelpers.getField(engine, "inputName")));
            }
        }
    }

    @Test
    public void choosePhoto() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // With a rationale due, the first tap shows the explanation toast as well as asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.findViewById(R.id.btn_choose).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(STORAGE, asked.requestedPermissions[0]);
        assertEquals("We need access to your photos in order to process them",
                ShadowToast.getTextOfLatestToast());
        answer(activity, PackageManager.PERMISSION_DENIED);
        // A denial while a rationale is still due triggers a fresh request, so the last request
        // object changes.
        assertNotSame(asked, shadow.getLastRequestedPermission());
        // refused for good, it is not asked again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        asked = shadow.getLastRequestedPermission();
        answer(activity, PackageManager.PERMISSION_DENIED);
        // With no rationale due, a denial leads to no further request.
        assertSame(asked, shadow.getLastRequestedPermission());
        // Clearing the queue ensures the activity checked next is the one started by the grant.
        shadow.clearNextStartedActivities();
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // A grant opens the picker straight away, with no further tap.
        assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivityForResult().intent.getAction());

        activity.findViewById(R.id.btn_choose).performClick();
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The chooser wraps a GET_CONTENT request for any image type.
        assertEquals("image/*", pick.getType());
        shadow.clearNextStartedActivities();

        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent());
        // Neither a cancel nor an OK result without data starts anything.
        assertNull(shadow.getNextStartedActivity());
        Uri uri = Uri.parse("file:///picked.png");
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // The picked URI reaches CropActivity under this extra key.
        assertEquals(uri, crop.getParcelableExtra("style_fragment_bitmap_uri"));
    }

    @Test
    public void takePhotoSharedIn() throws Exception {
        // Simulates another app sharing a PNG through ACTION_SEND.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, picture(solid(400, 400, RED)));
        ActivityInfo target = app.getPackageManager().resolveActivity(share, 0).activityInfo;
        assertEquals(CropActivity.class.getName(), target.name);
        // Because CropActivity is single-task, a second share reaches the running screen through
        // onNewIntent instead of creating a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);

        ActivityController<CropActivity> controller =
                Robolectric.buildActivity(CropActivity.class, share).setup();
        ZoomImageView view = controller.get().findViewById(R.id.image_view);
        assertEquals(RED, view.getBitmap().getPixel(200, 200));
        controller.newIntent(new Intent(share)
                .putExtra(Intent.EXTRA_STREAM, picture(solid(500, 400, Color.BLUE))));
        // The view now holds the new 500-wide picture in place of the first, 400-wide one.
        assertEquals(500, view.getBitmap().getWidth());
        assertEquals(Color.BLUE, view.getBitmap().getPixel(200, 200));
    }

    @Test
    public void crop() throws Exception {
        // a picture that can't be read closes the screen with a word instead of a crash
        ActivityController<CropActivity> unread = Robolectric.buildActivity(CropActivity.class,
                CropActivity.createIntent(app, Uri.fromFile(new File("/no/picture.png")))).setup();
        assertTrue(unread.get().isFinishing());
        assertEquals("This picture could not be opened", ShadowToast.getTextOfLatestToast());
        // Destroying the finished screen keeps it from affecting the rest of the test.
        unread.destroy();

        Bitmap striped = solid(640, 320, Color.BLUE);
        // A 640 by 320 picture with its left quarter yellow. It covers the 320 square at full
        // size, centred, so columns 160 to 479 show and the yellow starts just off screen to the
        // left.
        stripe(striped, 0, 160, Color.YELLOW);
        CropActivity activity = Robolectric.buildActivity(CropActivity.class,
                CropActivity.createIntent(app, picture(striped))).setup().get();
        ZoomImageView view = activity.findViewById(R.id.image_view);
        assertEquals(320, view.getLayoutParams().width);
        // On the test screen, the crop square is 320 by 320.
        assertEquals(320, view.getLayoutParams().height);

        // dragged right past its left edge, the picture eases back to cover the square
        touch(view, MotionEvent.ACTION_DOWN, 0, 100);
        // Thirty moves of 20 drag the picture 600 to the right, far more than the 160 it can move
        // before its left edge enters the square.
        for (int x = 20; x <= 600; x += 20) {
            touch(view, MotionEvent.ACTION_MOVE, x, 100);
        }
        Bitmap screen = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // The point two pixels in from the left is transparent, so the picture's left edge has
        // moved inside the square.
        assertEquals(0, screen.getPixel(2, 160));
        touch(view, MotionEvent.ACTION_UP, 600, 100);
        // The easing runs on real time rather than the looper, so the loop sleeps and redraws. It
        // gives up after 100 frames of 16 ms.
        for (int frame = 0; frame < 100 && screen.getPixel(0, 160) != Color.YELLOW; frame++) {
            Thread.sleep(16);
            view.draw(new Canvas(screen));
        }
        assertEquals(Color.YELLOW, screen.getPixel(0, 160));
        // Once settled, the picture's left edge sits at screen x 0, so yellow fills columns 0 to
        // 159 and blue begins at 160.
        assertEquals(Color.BLUE, screen.getPixel(160, 160));

        activity.findViewById(R.id.btn_done).performClick();
        // Done writes the crop in the background, so nothing is started until the looper runs.
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle();
        Bitmap written = BitmapFactory.decodeFile(activity.getCacheDir() + "/cropped.png");
        assertEquals(320, written.getWidth());
        assertEquals(Color.YELLOW, written.getPixel(10, 10));
        // The written file matches the settled screen: yellow at x 10 and blue at x 170.
        assertEquals(Color.BLUE, written.getPixel(170, 10));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StyleActivity.class.getName(), next.getComponent().getClassName());
        // The crop is handed to the style screen through the static field, not the intent.
        assertTrue(StyleActivity.pendingBitmap.sameAs(written));
    }

    @Test
    public void applyStyle() throws Exception {
        StyleActivity activity = styleScreen();
        assertEquals(RED, shown(activity, R.id.image_view).getPixel(5, 5));
        // A 96-wide blurred copy of the input is shown alongside the original.
        assertEquals(96, shown(activity, R.id.image_blur).getWidth());
        View monet = chooserItem(activity, 6);
        assertEquals("Monet", ((TextView) ((ViewGroup) monet).getChildAt(0)).getText());
        // Eleven styles are offered, and the seventh is labelled Monet.
        assertEquals(11, ((ViewGroup) monet.getParent()).getChildCount());

        monet.performClick();
        // The chooser is disabled while a style is being computed and enabled again once it is
        // done.
        assertFalse(activity.findViewById(R.id.style_chooser).isEnabled());
        idle();
        assertTrue(activity.findViewById(R.id.style_chooser).isEnabled());
        assertEquals(0, activity.findViewById(R.id.overlay).getAlpha(), 0);
        Bitmap styled = shown(activity, R.id.image_view_processed);
        Bitmap mixed = shown(activity, R.id.image_view_original);
        // The styled layer is 640 wide, twice the 320 input.
        assertEquals(640, styled.getWidth());
        assertTrue(styled.getPixel(5, 5) != RED && mixed.getPixel(5, 5) != RED);
        // The colour bar starts at 66 percent of 255, which is 168 after integer division.
        assertEquals(66 * 255 / 100, ((SeekBar) activity.findViewById(R.id.seek_color)).getProgress());
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.seek_style)).getProgress());
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seek_saturation)).getProgress());
        assertTrue(BitmapFactory.decodeFile(activity.getCacheDir() + "/Monet-1").sameAs(styled));
        // Both layers are cached in the cache directory, named by style with the suffixes -1 and
        // -2.
        assertTrue(BitmapFactory.decodeFile(activity.getCacheDir() + "/Monet-2").sameAs(mixed));
        long average = PreferenceManager.getDefaultSharedPreferences(activity)
                .getLong("processing_time", 0);
        // The average processing time kept in preferences must be positive and below a bound that
        // shrinks as the processor count grows.
        assertTrue(average > 0 && average < 78000 / Runtime.getRuntime().availableProcessors());

        // the same style again reads its cached results
        try (FileOutputStream out = new FileOutputStream(activity.getCacheDir() + "/Monet-1")) {
            // Overwriting the cached first layer with cyan shows whether the next tap reads the
            // file or computes the style again.
            solid(640, 640, Color.CYAN).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tapStyle(activity, 6);
        assertEquals(Color.CYAN, shown(activity, R.id.image_view_processed).getPixel(5, 5));
    }

    @Test
    public void adjust() {
        StyleActivity activity = styleScreen();
        // A style is applied first, so the sliders have both layers to act on.
        tapStyle(activity, 0);
        TextView edit = activity.findViewById(R.id.btn_edit);
        View chooser = activity.findViewById(R.id.style_chooser);
        View sliders = activity.findViewById(R.id.layout_edit);
        edit.performClick();
        assertEquals(View.GONE, chooser.getVisibility());
        assertEquals(View.VISIBLE, sliders.getVisibility());
        assertEquals("Done", edit.getText().toString());
        edit.performClick();
        assertEquals(View.VISIBLE, chooser.getVisibility());
        assertEquals(View.GONE, sliders.getVisibility());
        edit.performClick();
        // Back while the editor is open closes the editor rather than the screen.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, chooser.getVisibility());
        assertEquals("Edit", edit.getText().toString());
        assertFalse(activity.isFinishing());

        slide(activity, R.id.seek_color, 100);
        // The mixed layer is drawn at 255 minus the colour progress: 100 gives alpha 155. In save,
        // 51 gives 204, which is four fifths.
        assertEquals(155, ((ImageView) activity.findViewById(R.id.image_view_original)).getImageAlpha());
        slide(activity, R.id.seek_style, 40);
        // The style progress out of 100 becomes the styled container's alpha, so 40 gives 0.4.
        assertEquals(0.4f, activity.findViewById(R.id.styled_container).getAlpha(), 0.001f);
        // saturation 0 turns the whole picture grey on screen
        slide(activity, R.id.seek_saturation, 0);
        View screen = activity.getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        // The whole window is drawn, so the check sees what the screen shows, including any colour
        // filter.
        screen.draw(new Canvas(drawn));
        int pixel = drawn.getPixel(100, 100);
        assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
        activity.onBackPressed();
        // Outside the editor, back finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void save() throws Exception {
        StyleActivity activity = styleScreen();
        tapStyle(activity, 0);
        int styled = shown(activity, R.id.image_view_processed).getPixel(9, 9);
        int mixed = shown(activity, R.id.image_view_original).getPixel(9, 9);
        activity.findViewById(R.id.btn_save).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The first save asks for storage access.
        assertEquals(STORAGE, asked.requestedPermissions[0]);
        // refused for good, it is not asked again
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        slide(activity, R.id.seek_color, 51);
        // The sliders change before the grant, so the save that follows uses these values.
        slide(activity, R.id.seek_style, 60);

        // A grant resumes the pending save, and idle completes its background write.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        idle();
        File[] files = new File(Environment.getExternalStorageDirectory(), "Musaio").listFiles();
        // Files are named with an eight-digit and a six-digit number, and saved as JPEG.
        assertTrue(files[0].getName().matches("musaio-\\d{8}-\\d{6}\\.jpg"));
        // 40% original, 60% styled layers: a fifth of it the first, four fifths the second
        int expected = 0;
        // Shifts 0, 8 and 16 select blue, green and red. For the red channel, the expected value
        // is 0.4 × 200 plus 0.12 and 0.48 of the two layers' red. Alpha is left at 0, which
        // assertColor ignores.
        for (int shift = 0; shift <= 16; shift += 8) {
            expected |= (int) (0.4 * (RED >> shift & 255) + 0.12 * (styled >> shift & 255)
                    + 0.48 * (mixed >> shift & 255)) << shift;
        }
        // A tolerance of 3 allows for JPEG loss.
        assertColor(expected, BitmapFactory.decodeFile(files[0].getPath()).getPixel(9, 9), 3);
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The saved file is announced to the media scanner with its file URI.
        assertEquals(Uri.fromFile(files[0]), scan.getData());
        assertEquals(View.GONE, activity.findViewById(R.id.save_overlay).getVisibility());

        // with no folder to write to, the save says so and nothing is scanned
        assertTrue(files[0].delete() && files[0].getParentFile().delete());
        // A plain file takes the folder's name, so the folder can't be created and the write
        // fails.
        assertTrue(files[0].getParentFile().createNewFile());
        activity.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("The image could not be saved", ShadowToast.getTextOfLatestToast());
        // The failed save adds no broadcast, so the count stays at the one from the first save.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(View.GONE, activity.findViewById(R.id.save_overlay).getVisibility());
    }

    @Test
    public void share() {
        StyleActivity activity = styleScreen();
        tapStyle(activity, 2);
        shadowOf(app).grantPermissions(STORAGE);
        // The shared copy is written to the public downloads folder, which must exist first.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        activity.findViewById(R.id.btn_share).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The stream extra is a file URI, so its path is a local file.
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                file.getParentFile());
        // The shared JPEG matches the styled layer within 2 per channel.
        assertColor(shown(activity, R.id.image_view_processed).getPixel(9, 9),
                BitmapFactory.decodeFile(file.getPath()).getPixel(9, 9), 2);
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // The last entry logged under the analytics tag is the share event.
        assertTrue(events.get(events.size() - 1).msg.startsWith("share Bundle"));
    }

    @Test
    public void feedback() {
        StyleActivity activity = styleScreen();
        activity.findViewById(R.id.btn_feedback).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A mailto address makes only mail apps answer the intent.
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Feedback for Musaio", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("OS Version " + Build.VERSION.RELEASE));
        // The body carries the OS release and the device maker and model.
        assertTrue(text.contains(Build.MANUFACTURER + " " + Build.MODEL));
    }

    @Test
    public void usageEvents() {
        StyleActivity activity = styleScreen();
        // Index 3 is the Van Gogh style.
        tapStyle(activity, 3);
        activity.findViewById(R.id.btn_edit).performClick();
        saved(activity);
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Brackets and braces are stripped, so each logged bundle compares as one flat string.
            events.add(item.msg.replaceAll("[\\[\\]{}]", ""));
        }
        assertTrue(events.toString(), events.get(0).startsWith("select_content Bundle"));
        assertTrue(events.get(0).contains("content_type=Van Gogh"));
        assertTrue(events.get(1).matches("processing_time Bundle.*value=\\d+.*"));
        assertEquals("click Bundlecontent_type=adjust", events.get(2));
        assertEquals("click Bundlecontent_type=save", events.get(3));
        // Events come in the order the user acted: choosing the style, its timing, opening the
        // editor, tapping save, and then the save itself.
        assertTrue(events.get(4).startsWith("save Bundle"));
    }
}
