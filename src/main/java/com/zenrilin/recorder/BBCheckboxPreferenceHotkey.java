/*
 * A checkbox preference that will not turn on while the RecordService accessibility service is
 * disabled. In that case a click shows a dialog whose OK button opens the system accessibility
 * settings. Unchecking, or checking while the service is enabled, falls through to the normal
 * CheckBoxPreference click.
 */
package com.zenrilin.recorder;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.android.cts.zenrilin.recorder.R;

@TargetApi(21)
public class BBCheckboxPreferenceHotkey extends CheckBoxPreference {

    public BBCheckboxPreferenceHotkey(Context context) {
        super(context);
    }

    public BBCheckboxPreferenceHotkey(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BBCheckboxPreferenceHotkey(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BBCheckboxPreferenceHotkey(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onClick() {
        // Only the off-to-on click is gated. The early return below leaves the stored value
        // unchanged, so the user has to enable the service and then tap again.
        if (!isChecked() && !AppUtils.isAccessibilityServiceEnabled(getContext(), RecordService.class)) {
            DialogInterface.OnClickListener okclick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Any exception from starting the settings screen is swallowed, so a failure
                    // just means OK closes the dialog and nothing else happens.
                    try {
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        getContext().startActivity(myIntent);
                    }
                    catch (Exception e) { }
                }
            };

            String label = getContext().getString(R.string.accessibility_service_label);
            String message = getContext().getString(R.string.accessibility_service_message);
            // Every literal %s in the message resource is replaced as plain text with the service
            // label, rather than formatted through String.format.
            message = message.replace("%s", label);
            AlertDialog.Builder msg = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.app_name)
                    .setIcon(AppUtils.resolveThemeAttrResourceId(getContext(), R.attr.icon_dialog_normal))
                    .setPositiveButton(R.string.general_ok, okclick)
                    .setMessage(message);
            msg.show();
            return;
        }
        super.onClick();
    }
}
