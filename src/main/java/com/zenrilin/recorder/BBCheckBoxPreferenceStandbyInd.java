/*
 * A checkbox preference that asks for confirmation before changing its value when it is currently
 * checked and the app is not exempt from battery optimizations. Yes runs the normal click, which
 * toggles the value; No closes the dialog and leaves the value unchanged. In every other case the
 * click toggles at once. performSuperClick exists so the anonymous dialog listener can reach
 * CheckBoxPreference.onClick.
 */
package com.zenrilin.recorder;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.android.cts.zenrilin.recorder.R;

@TargetApi(21)
public class BBCheckBoxPreferenceStandbyInd extends CheckBoxPreference {
	
	public BBCheckBoxPreferenceStandbyInd(Context context) {
        super(context);
    }
	
	private void performSuperClick() {
        super.onClick();
    }
 
	@Override
	public void onClick() {
        
        // Only unchecking is guarded; turning the option on, or any click while battery
        // optimizations are ignored, skips the dialog.
        if (isChecked() &&
            !AppUtils.isIgnoringBatteryOptimizations()) {

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    performSuperClick();
                }
            };

            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.app_name)
                    .setIcon(AppUtils.resolveThemeAttrResourceId(getContext(), R.attr.icon_dialog_normal))
                    .setPositiveButton(R.string.general_yes, listener)
                    .setNegativeButton(R.string.general_no, null)
                    .setMessage(R.string.msg_standby_indicator_ask)
                    .show();
        }
        else {
            performSuperClick();
        }
	}
	
	public BBCheckBoxPreferenceStandbyInd(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

	public BBCheckBoxPreferenceStandbyInd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

	public BBCheckBoxPreferenceStandbyInd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
