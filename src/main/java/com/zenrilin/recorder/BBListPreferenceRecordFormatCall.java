/*
 * The format list for call recordings. It gives FormatListPreference the saved call format
 * (default 31), the saved call record source (default 1) and a supported mask of 0. Both getters
 * parse the stored string, so a non-numeric stored value throws NumberFormatException.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

public class BBListPreferenceRecordFormatCall extends FormatListPreference {

    public BBListPreferenceRecordFormatCall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BBListPreferenceRecordFormatCall(Context context) {
        super(context);
    }

    @Override
    protected int getDefaultFormat() {
        SharedPreferences prefs = BBApplication.getPreferences();
        String defval = String.valueOf(31);
        return Integer.parseInt(prefs.getString("pref_item_record_format_call", defval));
    }

    @Override
    protected int getRecordMode() {
        SharedPreferences prefs = BBApplication.getPreferences();
        String defval = String.valueOf(1);
        return Integer.parseInt(prefs.getString("pref_item_record_source_call", defval));
    }

    @Override
    protected int getSupportedMask() {
        return 0;
    }
}
