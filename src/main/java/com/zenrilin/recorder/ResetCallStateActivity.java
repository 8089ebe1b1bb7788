/*
 * Dialog window, started from the widget while a call is in progress, with two buttons. One only
 * closes it; the other sends a CALL_IDLE intent carrying idlsrc 2 to RecordReceiver and then
 * closes it. Back presses and taps outside do not close it. When relaunched from the recent apps
 * list, it opens MainActivity instead.
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.android.cts.zenrilin.recorder.R;

public class ResetCallStateActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The system sets FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY on a relaunch from recents, so only
        // a direct start shows the dialog.
        boolean finish = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

        if (finish) {
            MainActivity.start(this);
            finish();

        } else {
            if (Build.VERSION.SDK_INT >= 11) setFinishOnTouchOutside(false);

            requestWindowFeature(Window.FEATURE_LEFT_ICON);
            setContentView(R.layout.layout_reset_call_state_activity);
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));

            // Window size
            int displyWidth = getWindowManager().getDefaultDisplay().getWidth();
            int displyHeight = getWindowManager().getDefaultDisplay().getHeight();

            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Portrait uses 90% of the width; landscape uses 70%, capped at 1.5 times the height.
            // E.g. 1920x1080 gives 1344, under the 1620 cap, and 1080x1920 gives 972.
            if (displyWidth < displyHeight) {
                lp.width = displyWidth * 9 / 10;
            } else {
                lp.width = displyWidth * 7 / 10;
                if (lp.width > displyHeight * 3 / 2) lp.width = displyHeight * 3 / 2;
            }
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(lp);

            View.OnClickListener cancelClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    finish();
                }
            };

            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Dispatch it to receiver
                    Intent intent2 = new Intent();
                    intent2.setAction("com.zenrilin.recorder.CALL_IDLE");
                    intent2.putExtra("idlsrc", 2);
                    // A delay of 0 hands the intent to RecordReceiver straight away.
                    RecordReceiver.dispatchDelayed(intent2, 0);

                    finish();
                }
            };

            Button buttonLeft = null;
            Button buttonRight = null;

            // Which view gets which role depends on the API level, so buttonLeft and buttonRight
            // name roles, not positions.
            if (Build.VERSION.SDK_INT < 11) {
                buttonLeft = (Button) findViewById(R.id.buttonLeft);
                buttonRight = (Button) findViewById(R.id.buttonRight);

            } else {
                // Change right button to left
                buttonRight = (Button) findViewById(R.id.buttonLeft);
                buttonLeft = (Button) findViewById(R.id.buttonRight);
            }

            buttonLeft.setText(getString(R.string.general_yes));
            buttonLeft.setOnClickListener(cancelClickListener);

            buttonRight.setText(getString(R.string.general_no));
            buttonRight.setOnClickListener(clickListener);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the dialog can be closed only with its buttons.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
