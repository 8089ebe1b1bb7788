/*
 * A RelativeLayout that acts as a Checkable by passing isChecked, setChecked and toggle on to the
 * first Checkable view found among its descendants once inflation finishes. Until that search has
 * run, or when no descendant is Checkable, the three methods do nothing and isChecked reports
 * false.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class BBCheckableRelativeLayout extends RelativeLayout implements Checkable {

    /**
     * Holds the view found by findCheckable. It stays null when the search finds nothing, and that
     * null is what turns every Checkable method here into a no-op.
     */
    private Checkable checkedChild = null;

    public BBCheckableRelativeLayout(Context context, int checkableId) {
        super(context);
    }

    public BBCheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BBCheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Depth-first search for the first Checkable descendant
    private void findCheckable(View v) {
        // A ViewGroup is always descended into and never taken as the match itself, even when it
        // is also Checkable. Because the layout passes itself in, the search covers only its
        // children.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                findCheckable(vg.getChildAt(i));
                // The break stops the scan as soon as any branch has set checkedChild, so the
                // first match in child order wins and later siblings are never visited.
                if (checkedChild != null)
                    break;
            }
        }
        else if (v instanceof Checkable) {
            checkedChild = (Checkable)v;
        }
    }

    @Override
    public boolean isChecked() {
        if (checkedChild != null)
            return checkedChild.isChecked();
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The search must run before setChecked(false), so that the child just found starts out
        // unchecked after inflation.
        findCheckable(this);
        setChecked(false);
    }

    @Override
    public void setChecked(boolean checked) {
        if (checkedChild != null) {
            checkedChild.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if (checkedChild != null) {
            checkedChild.toggle();
        }
    }
}
