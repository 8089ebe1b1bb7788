/*
 * A ConstraintLayout that acts as Checkable by forwarding to the first Checkable view found inside
 * it after inflation. If none is found, isChecked returns false and setChecked and toggle do
 * nothing.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import androidx.constraintlayout.widget.ConstraintLayout;

public class BBCheckableConstraintLayout extends ConstraintLayout implements Checkable {

    private Checkable checkedView = null;

    public BBCheckableConstraintLayout(Context context, int checkableId) {
        super(context);
    }

    public BBCheckableConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BBCheckableConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Depth-first search that stops at the first match. Only leaf views are tested, so a ViewGroup
     * that is itself Checkable is searched through but never chosen.
     */
    private void findCheckableChild(View parent) {

        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)parent;
            int count = viewGroup.getChildCount();
            for (int i=0; i<count; ++i) {
                View child = viewGroup.getChildAt(i);
                findCheckableChild(child);
                if (checkedView != null)
                    break;
            }
        }
        else {
            if (parent instanceof Checkable) {
                checkedView = (Checkable)parent;
            }
        }
    }

    public boolean isChecked() {
        return (checkedView != null) ? checkedView.isChecked() : false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the children exist, and then forces the found view to start unchecked
        // whatever the layout set.
        findCheckableChild(this);
        setChecked(false);
    }

    public void setChecked(boolean checked) {
        if (this.checkedView != null)
            this.checkedView.setChecked(checked);
    }

    public void toggle() {
        if (this.checkedView != null)
            this.checkedView.toggle();
    }
}
