/*
 * A ListPreference of languages. Its names, codes and default value come from LanguageManager and
 * are filled at construction, but only when BBApplication already has preferences. The summary
 * always shows the display name of the selected language.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.android.cts.zenrilin.recorder.R;

public class BBListPreferenceLanguage extends ListPreference {

    public BBListPreferenceLanguage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEntries();
    }

    public BBListPreferenceLanguage(Context context) {
        super(context);
        initEntries();
    }

    protected void initEntries() {
        // Without preferences, the entries stay as whatever the XML attributes supplied, and no
        // dialog icon is set.
        if (BBApplication.getPreferences() == null)
            return;

        setEntries(LanguageManager.getLanguageNames());
        setEntryValues(LanguageManager.getLanguageCodes());
        setDefaultValue(LanguageManager.getSavedLanguage());

        setDialogIcon(AppUtils.resolveThemeAttrResourceId(getContext(), R.attr.icon_dialog_normal));
    }

    @Override
    public void setValue(String value) {
        // Below API 19, notifyChanged is called here only when a non-null value differs from the
        // previous one, so the change is reported. Setting the same value again does not notify.
        if (Build.VERSION.SDK_INT >= 19)
            super.setValue(value);
        else {
            String prev = getValue();
            super.setValue(value);
            if (value != null && !value.equals(prev))
                notifyChanged();
        }
        // getEntry gives the display name matching the current value, so the summary shows the
        // language name rather than its code.
        setSummary(getEntry());
    }
}
