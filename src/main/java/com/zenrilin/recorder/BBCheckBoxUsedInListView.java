package com.zenrilin.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box of a list row. It takes neither focus nor clicks, so the row stays clickable and the
 * checkable row layout drives its state from the list's choice mode.
 */
public class BBCheckBoxUsedInListView extends CheckBox {

    public BBCheckBoxUsedInListView(Context context) {
        super(context);
        init();
    }

    public BBCheckBoxUsedInListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BBCheckBoxUsedInListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setFocusable(false);
        setClickable(false);
    }
}
