/*
 * Shows a bitmap fitted to the view, with one-finger panning, pinch zoom, thirds guide lines and
 * an eased return when the finger lifts. setBitmap prepares a scaled copy. imageRect, the copy's
 * on-screen rectangle, is the state shared by setScale, touch panning, onDraw and
 * getCroppedBitmap, and offset records the pan so that zooming keeps it. On release, the gap
 * between the image and view edges and any zoom below 1 start DampedValue smoothers. onDraw then
 * moves the image along their values and invalidates itself each frame while a gap remains.
 */
package com.dorrinor.swapstyle.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.dorrinor.swapstyle.R;
import com.dorrinor.swapstyle.animation.DampedValue;

public class ZoomImageView extends View implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Null until the first touch, so the easing code in onDraw does not run before then.
     */
    private ZoomState state;
    private Bitmap bitmap;
    private Bitmap scaledBitmap;
    private Rect imageRect;
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to scaledBitmap; 1 means the fitted size.
     */
    private float scale;
    /**
     * Pan added on top of the centred position, kept so setScale can re-centre without losing it.
     */
    private Point offset;
    private float lastTouchX;
    private float lastTouchY;
    private Paint linePaint;
    private boolean drawLines;
    private int verticalLine1X;
    private int verticalLine2X;
    private int viewWidth;
    private int horizontalLine1Y;
    private int horizontalLine2Y;
    private int viewHeight;
    private float downX;
    private float downY;
    /**
     * Damping is per millisecond. The pan smoothers ease an edge gap toward 0, and the zoom one
     * works in percent toward 100.
     */
    private DampedValue panXSmoother = new DampedValue(0.05, 0);
    private DampedValue panYSmoother = new DampedValue(0.05, 0);
    private DampedValue zoomSmoother = new DampedValue(0.05, 100);

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        imageRect = new Rect();
        scaleDetector = new ScaleGestureDetector(context, this);
        offset = new Point();
        linePaint = new Paint();
        linePaint.setColor(ContextCompat.getColor(context, R.color.lines));
        linePaint.setStrokeWidth(1f);
        drawLines = true;
    }

    /**
     * Scales the bitmap to cover the view and centres it, letting the longer side overflow. A 2000
     * by 1000 bitmap in a 1000 by 1000 view becomes 2000 by 1000 at x -500.
     */
    private void computeFitRect(Bitmap bitmap, Rect rect) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        Point screenSize = getScreenSize();
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
        float wRatio = (float) bitmapWidth / screenWidth;
        float hRatio = (float) bitmapHeight / screenHeight;
        int scaledWidth = screenWidth, scaledHeight = screenHeight, x = 0, y = 0;

        if (wRatio > hRatio) {
            scaledWidth = (int) (bitmapWidth / hRatio);
        }

        if (hRatio > wRatio) {
            scaledHeight = (int) (bitmapHeight / wRatio);
        }

        if (scaledWidth > screenWidth) {
            x = (screenWidth - scaledWidth) / 2;
        }

        if (scaledHeight > screenHeight) {
            y = (screenHeight - scaledHeight) / 2;
        }

        rect.left = x;
        rect.right = x + scaledWidth;
        rect.top = y;
        rect.bottom = y + scaledHeight;
    }

    /**
     * Stores how much of the view the image leaves uncovered: positive when a gap shows at the
     * left or top, negative at the right or bottom, and 0 when covered. With left 30, x is 30;
     * with left -50 and right 900 in a 1000-wide view, x is -100.
     */
    private void clampOffset(Point result) {
        int x = 0, y = 0;
        Point size = getScreenSize();

        if (imageRect.left > 0) {
            x = imageRect.left;
        } else if (imageRect.right < getWidth()) {
            x = imageRect.right - size.x;
        }

        if (imageRect.top > 0) {
            y = imageRect.top;
        } else if (imageRect.bottom < size.y) {
            y = imageRect.bottom - size.y;
        }

        result.set(x, y);
    }

    private void prepareBitmap() {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        Point screenSize = getScreenSize();
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;

        // A bitmap that fits both ways is shown unscaled and centred; otherwise it is scaled to
        // cover the view.
        if (bitmapWidth <= screenWidth && bitmapHeight <= screenHeight) {
            scaledBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            imageRect.left = (screenWidth - scaledBitmap.getWidth()) / 2;
            imageRect.right = imageRect.left + scaledBitmap.getWidth();
            imageRect.top = (screenHeight - scaledBitmap.getHeight()) / 2;
            imageRect.bottom = imageRect.top + scaledBitmap.getHeight();
        } else {
            computeFitRect(bitmap, imageRect);

            scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageRect.width(), imageRect.height(),
                    true);
        }

        // A new bitmap starts centred at scale 1.
        offset.set(0, 0);
        scale = 1;

        invalidate();
    }

    /**
     * Returns the size of the view, falling back to its layout params for a dimension that is 0.
     *
     * @return the view size
     */
    private Point getScreenSize() {
        int width = getWidth();
        int height = getHeight();

        if (width == 0 || height == 0) {
            ViewGroup.LayoutParams params = getLayoutParams();

            // the view may not have been laid out yet
            if (width == 0) {
                width = params.width;
            }

            if (height == 0) {
                height = params.height;
            }
        }

        // Every call fills and returns the same shared point, so callers must read it before
        // calling again.
        screenSize.set(width, height);

        return screenSize;
    }

    private void setScale(float scale) {
        // Before setBitmap there is nothing to scale.
        if (scaledBitmap == null) {
            return;
        }

        int bitmapWidth = scaledBitmap.getWidth();
        int bitmapHeight = scaledBitmap.getHeight();
        int scaledWidth = (int) (bitmapWidth * scale);
        int scaledHeight = (int) (bitmapHeight * scale);

        Point screenSize = getScreenSize();
        // Centres the scaled size in the view and reapplies the pan. A 1000-wide copy at scale 0.5
        // in a 1000-wide view with no pan spans 250 to 750.
        int x = offset.x + (screenSize.x - scaledWidth) / 2;
        int y = offset.y + (screenSize.y - scaledHeight) / 2;

        imageRect.left = x;
        imageRect.right = x + scaledWidth;
        imageRect.top = y;
        imageRect.bottom = y + scaledHeight;

        this.scale = scale;
    }

    /**
     * Also recycles the bitmap given to setBitmap, so neither it nor getBitmap's result can be
     * drawn afterwards.
     */
    public void recycleBitmaps() {
        if (scaledBitmap != null) {
            scaledBitmap.recycle();
        }

        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Needs setBitmap to have run, since both the bitmap and its scaled copy are read.
     */
    public Bitmap getCroppedBitmap() {
        Rect rect = new Rect();
        Point screenSize = getScreenSize();
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
        // Full-bitmap pixels per screen pixel. A 4000-wide bitmap scaled to 2000 and zoomed by 2
        // gives 1.
        float scale = (float) bitmap.getWidth() / scaledBitmap.getWidth() / this.scale;

        // An image edge left of or above the view marks where the visible area starts; otherwise
        // it starts at the bitmap edge.
        if (-imageRect.left > 0) {
            rect.left = (int) (-imageRect.left * scale);
        } else {
            rect.left = 0;
        }

        // One screen width of full-bitmap pixels, cut at the bitmap's right edge.
        int right = (int) (screenWidth * scale) + rect.left;

        if (right > bitmap.getWidth()) {
            rect.right = bitmap.getWidth();
        } else {
            rect.right = right;
        }

        if (-imageRect.top > 0) {
            rect.top = (int) (-imageRect.top * scale);
        } else {
            rect.top = 0;
        }

        int bottom = (int) (screenHeight * scale) + rect.top;

        if (bottom > bitmap.getHeight()) {
            rect.bottom = bitmap.getHeight();
        } else {
            rect.bottom = bottom;
        }

        Bitmap subset = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        // Resizes the crop to screen pixels, so the result matches what the view shows.
        Bitmap scaledSubset = Bitmap.createScaledBitmap(subset, (int)(rect.width() / scale),
                (int)(rect.height() / scale), true);

        // createBitmap can return the bitmap itself when the crop spans all of it, and
        // createScaledBitmap its source when the size is unchanged, so the subset is only
        // recycled when it is a separate bitmap from both.
        if(subset != scaledSubset && subset != bitmap) {
            subset.recycle();
        }

        return scaledSubset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            // The scaled copy is drawn stretched into imageRect, which carries the zoom and pan.
            canvas.drawBitmap(scaledBitmap, null, imageRect, null);
        }

        if (drawLines) {
            canvas.drawLine(0, horizontalLine1Y, viewWidth, horizontalLine1Y, linePaint);
            canvas.drawLine(0, horizontalLine2Y, viewWidth, horizontalLine2Y, linePaint);
            canvas.drawLine(verticalLine1X, 0, verticalLine1X, viewHeight, linePaint);
            canvas.drawLine(verticalLine2X, 0, verticalLine2X, viewHeight, linePaint);
        }

        if (state == ZoomState.NORMAL) {
            if (scale < 1) {
                // After a release below scale 1, this eases from the released percent to 100; a
                // release at 0.6 starts at 60.
                float zs = (float) (zoomSmoother.getValue() / 100.0);

                // Snaps to 1 once the eased zoom is within 0.05 of it.
                if (Math.abs(1 - zs) < 0.05) {
                    zs = 1;
                }

                setScale(zs);
            }

            clampOffset(clampedOffset);

            // The shift that brings the current gap to the eased one. With a gap of 100 when the
            // smoother reads 60, dx is -40.
            int dx = panXSmoother.getValue() - clampedOffset.x;
            int dy = panYSmoother.getValue() - clampedOffset.y;

            // Once no gap remains the view stops invalidating, which ends the animation.
            if (clampedOffset.x != 0 || clampedOffset.y != 0) {
                imageRect.offset(dx, dy);
                offset.offset(dx, dy);

                invalidate();
            }
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Zoom compounds on each gesture step and has no bound here; only values below 1 are eased
        // back on release.
        setScale(scale * detector.getScaleFactor());

        invalidate();

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Panning stays off until the finger lifts and touches again, so a finger left on screen
        // after a pinch does not move the image.
        state = ZoomState.SCALING;

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Thirds of the view, for example 300 and 600 for a 900-pixel width.
        verticalLine1X = w / 3;
        verticalLine2X = 2 * w / 3;
        viewWidth = w;
        horizontalLine1Y = h / 3;
        horizontalLine2Y = 2 * h / 3;
        viewHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // The detector sees every event first, and panning is skipped while a pinch is in
        // progress.
        scaleDetector.onTouchEvent(event);

        if (scaleDetector.isInProgress()) {
            return true;
        }

        boolean handled = false;
        int action = event.getAction();
        float x = event.getX(), y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = x;
                lastTouchY = y;
                downX = x;
                downY = y;
                state = ZoomState.PANNING;
                handled = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            // On release, the current gap and any zoom below 1 start their smoothers. The event
            // stays unhandled, so View's own handling, such as clicks, still runs.
            case MotionEvent.ACTION_UP:
                state = ZoomState.NORMAL;
                clampOffset(clampedOffset);
                panXSmoother.start(clampedOffset.x, 0);
                panYSmoother.start(clampedOffset.y, 0);

                if (scale < 1) {
                    zoomSmoother.start((int) (scale * 100), 0);
                }

                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastTouchX, dy = y - lastTouchY;

                // the further the finger is from where it went down, the slower the image follows
                dx /= (Math.abs(x - downX) + 200) / 200.0f;
                // At 200 pixels from the touch-down point the divisor is 2, so the image moves
                // half as far as the finger.
                dy /= (Math.abs(y - downY) + 200) / 200.0f;
                lastTouchX = x;
                lastTouchY = y;

                switch (state) {
                    case PANNING:
                        imageRect.offset((int) dx, (int) dy);
                        offset.offset((int) dx, (int) dy);
                        invalidate();
                        handled = true;
                        break;
                }
                break;
        }

        if (!handled) {
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    /**
     * A null bitmap is stored and stops drawing, but prepareBitmap is skipped, so the previous
     * scaled copy stays.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        if (this.bitmap != null) {
            prepareBitmap();
        }
    }

    public void setDrawLines(boolean drawLines) {
        this.drawLines = drawLines;
    }

    /**
     * Scratch points reused by onDraw, touch handling and getScreenSize instead of being allocated
     * each time.
     */
    Point clampedOffset = new Point();
    Point screenSize = new Point();

    private enum ZoomState {
        NORMAL, PANNING, SCALING
    }
}
