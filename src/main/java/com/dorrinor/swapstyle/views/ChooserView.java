/*
 * Shows styles as a horizontally scrolling row of ChooserItemViews held in one LinearLayout.
 * addItem sizes each tile from this view's layout height and numbers it by insertion order. A
 * click is accepted only while the view is enabled; it reports that number to the listener and
 * then highlights the clicked tile alone.
 */
package com.dorrinor.swapstyle.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.dorrinor.swapstyle.R;
import com.dorrinor.swapstyle.model.StyleModel;

public class ChooserView extends HorizontalScrollView {
    private LinearLayout container;
    /**
     * Number of items added so far, which is the next item's index; nothing lowers it.
     */
    private int itemCount;
    private OnItemSelectedListener itemSelectedListener;

    public ChooserView(Context context) {
        super(context);

        initLayout();
    }

    public ChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initLayout();
    }

    public ChooserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initLayout();
    }

    private void initLayout() {
        container = new LinearLayout(getContext());
        addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        int pad = (int) getResources().getDimension(R.dimen.padding);
        int bot = (int) getResources().getDimension(R.dimen.padding_large);
        // The bottom padding is subtracted again from each tile's height in addItem.
        container.setPadding(pad, 0, pad, bot);
    }

    public void addItem(StyleModel model) {
        ChooserItemView item = new ChooserItemView(getContext(), model);
        // Needs an explicit pixel height in the layout params. For a height of 300 with a bottom
        // padding of 20, a tile is 280 high and 224 wide.
        int height = getLayoutParams().height - container.getPaddingBottom();
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams((int) (height * 0.80), height);

        container.addView(item, params);

        // Captured per item, so each listener reports the position the tile had when it was added.
        final int index = itemCount;
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled()) {
                    if (itemSelectedListener != null) {
                        itemSelectedListener.onItemSelected(index);
                    }

                    // The cast holds because addItem is the only code here that adds children to
                    // the container.
                    for (int i = 0; i < container.getChildCount(); ++i) {
                        ChooserItemView view = (ChooserItemView) container.getChildAt(i);
                        view.setHighlighted(view == v);
                    }
                }
            }
        });

        ++itemCount;
    }

    public void setItemSelectedListener(OnItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    public static interface OnItemSelectedListener {
        public void onItemSelected(int index);
    }

}
