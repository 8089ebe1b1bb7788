/*
 * An EditTextPreference whose click goes to an optional ClickMonSumListener instead of opening the
 * edit dialog, and whose stored text is also shown as its summary.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class BBEditTextPreferenceClickMonSum extends EditTextPreference {
    public interface ClickMonSumListener {
        void onSummaryPreferenceClick(Preference p);
    }

    private ClickMonSumListener listener = null;

    public BBEditTextPreferenceClickMonSum(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BBEditTextPreferenceClickMonSum(Context context) {
        super(context);
    }

    public void setListener(ClickMonSumListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick() {
        if (listener != null)
            listener.onSummaryPreferenceClick(this);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // The summary is copied from the text on each setText, including when the framework sets
        // the initial value, so it always matches the stored text.
        setSummary(text);
    }
}
