/*
 * A plain preference whose summary shows whether automatic call recording is on and whether the
 * pro record engine is active, recomputed every time its view is bound. When auto recording is on
 * but the engine is not pro, the summary TextView is found by matching its text and tinted with
 * the theme's BBRedColor.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

public class BBPreferenceEnableAutoRecordCalls extends Preference {

    public BBPreferenceEnableAutoRecordCalls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BBPreferenceEnableAutoRecordCalls(Context context) {
        super(context);
    }

    // Finds the TextView in the hierarchy whose text equals the summary
    private View findSummaryView(View v, CharSequence summary) {
        // The search returns the first match in child order. A null view or a null summary yields
        // null.
        if (v != null) {
            if (summary == null)
                return null;

            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View result = findSummaryView(vg.getChildAt(i), summary);
                    if (result != null)
                        return result;
                }
            }
            else if (v instanceof TextView) {
                TextView current = (TextView)v;
                CharSequence s = current.getText();
                if (summary.equals(s)) {
                    return current;
                }
            }
        }
        return  null;
    }

    @Override
    protected void onBindView(View view) {
        SharedPreferences prefs = BBApplication.getPreferences();
        boolean on = prefs.getBoolean("pref_item_auto_record_calls_enabled", false);
        boolean isRecordEnginePro = RecordService.isRecordEnginePro();
        int summaryId = (on ? (isRecordEnginePro ? R.string.pref_item_auto_record_calls_enabled_pro : R.string.pref_item_auto_record_calls_enabled_free) : R.string.pref_item_auto_record_calls_disabled);
        // The summary is chosen from three cases: off gives the disabled text, on with pro gives
        // the pro text, and on without pro gives the free text. It must be set before
        // super.onBindView so the bound view shows it and the search below can match it.
        setSummary(summaryId);

        super.onBindView(view);

        if (on && !isRecordEnginePro) {
            // The summary view is found by its text rather than by id. If no TextView matches, its
            // colour is left unchanged.
            TextView top = (TextView)findSummaryView(view, getSummary());
            if (top != null) {
                // The resolved attribute data is used directly as the colour value.
                int color = AppUtils.resolveThemeAttrData(view.getContext(), R.attr.BBRedColor);
                top.setTextColor(color);
            }
        }
    }
}
