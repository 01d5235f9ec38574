/*
 * Builds a style tile entirely in code. setup creates a label pinned to the bottom and an image
 * view filling the space above it. The constructor then fills in the style's name, drawable and
 * padding. setHighlighted only recolours the label: accent when selected, dark otherwise.
 */
package com.dorrinor.swapstyle.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinor.swapstyle.R;
import com.dorrinor.swapstyle.model.StyleModel;

/**
 * A tile showing the style's drawable above a bold label holding its name.
 */
public class ChooserItemView extends RelativeLayout {
    private ImageView imageView;
    private TextView label;

    public ChooserItemView(Context context, StyleModel model) {
        super(context);

        // Must run first, because it creates the label and image view that the next lines fill.
        setup(context);

        label.setText(model.getName());
        int pad = (int) getResources().getDimension(R.dimen.padding);
        setPadding(pad, pad, pad, pad);
        imageView.setImageDrawable(model.getDrawable(context));
    }

    private void setup(Context context) {
        label = new TextView(context);
        // A generated id lets the image view's ABOVE rule refer to the label.
        label.setId(generateViewId());
        label.setTypeface(Typeface.DEFAULT_BOLD);
        // getDimension already returns pixels, so the size is set in PX to avoid converting it a
        // second time.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.label_size));
        label.setTextColor(ContextCompat.getColor(getContext(), R.color.color_dark));
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(label, params);

        imageView = new ImageView(context);
        imageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_primary));
        // Drawables of any aspect ratio fill the tile, with the overflowing edges cropped, over a
        // primary-colour background.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ABOVE, label.getId());
        addView(imageView, params);
    }

    public void setHighlighted(boolean highlighted) {
        int color = highlighted ? R.color.color_accent : R.color.color_dark;

        label.setTextColor(ContextCompat.getColor(getContext(), color));
    }
}
