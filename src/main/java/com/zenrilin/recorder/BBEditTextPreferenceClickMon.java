/*
 * An EditTextPreference whose click no longer opens the text-edit dialog. The click goes to an
 * optional ClickMonListener instead, and with no listener set a click does nothing.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class BBEditTextPreferenceClickMon extends EditTextPreference {
    public interface ClickMonListener {
        void onPreferenceClick(Preference p);
    }

    private ClickMonListener listener = null;

    public BBEditTextPreferenceClickMon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BBEditTextPreferenceClickMon(Context context) {
        super(context);
    }

    public void setListener(ClickMonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick() {
        // Because super.onClick is never called, the edit dialog never opens from a click; the
        // listener decides what happens.
        if (listener != null)
            listener.onPreferenceClick(this);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
    }
}
