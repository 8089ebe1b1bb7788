/*
 * A ListPreference for the call recording source. When its dialog opens, it hides modes that are
 * restricted for the device and then greys out rows for modes restricted under the current fix
 * setting. onPrepareDialogBuilder refreshes the static fixIssueEnabled flag and the static values
 * array that RecordSourceAdapter reads by row position. Those statics are shared by all instances
 * and are set only once a dialog has been prepared. syncWithPreference pulls the stored call
 * source into this preference when the two differ.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

public class BBListPreferenceRecordMode extends ListPreference {

    public BBListPreferenceRecordMode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BBListPreferenceRecordMode(Context context) {
        super(context);
    }

    /**
     * This is static so the static adapter can read it. It is rewritten each time a dialog is
     * prepared.
     */
    private static boolean fixIssueEnabled = false;
    private static boolean firstRun;

    private static class RecordSourceAdapter extends ArrayAdapter<CharSequence> {
        private Context context;
        private int layoutId;

        public RecordSourceAdapter(Context context, int textViewResourceId, CharSequence[] objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.layoutId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(layoutId, null);
            }

            int textViewId = android.R.id.text1;
            TextView text = (TextView)view.findViewById(textViewId);
            String label = getItem(position).toString();
            text.setText(label);

            // values is the outer static array, filled alongside the items, so a row position
            // indexes both. This check is isRecordModeRestricted, not the device check used to
            // hide entries, so a mode that is shown can still be disabled.
            if (SettingsActivity.isRecordModeRestricted(Integer.valueOf((String)values[position]), fixIssueEnabled)) {
                view.setEnabled(false);
                // A disabled row is made clickable so it takes the tap itself and the list does
                // not select it. Enabled rows are not clickable, so their taps reach the list.
                view.setClickable(true);
            }
            else {
                view.setEnabled(true);
                view.setClickable(false);
            }

            return view;
        }
    };

    public void syncWithPreference() {
        SharedPreferences pref = BBApplication.getPreferences();
        String prefKey = "pref_item_record_source_call";
        String defVal = String.valueOf(1);
        // When the key is missing, the default "1" is used.
        String value = pref.getString(prefKey, defVal);

        // setValue runs only when the stored value differs, which avoids a redundant write and
        // change notification.
        if (!getValue().equals(value))
            setValue(value);
    }

    /**
     * Holds the visible mode values from the most recently prepared dialog, in row order.
     */
    static private CharSequence[] values = null;

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The flag is read first so that the hiding rule below and the adapter's rows both use the
        // same flag value.
        fixIssueEnabled = FixRecordIssueActivity.isBbrecserverEnabled();

        Context c = getContext();
        Resources r = c.getResources();

        String[] entries = r.getStringArray(R.array.pref_item_record_source_call_entry);
        // This local array shadows the static field. It must be at least as long as entries and in
        // the same order, because values[i] is read for every entry.
        String[] values = r.getStringArray(R.array.pref_item_record_source_call_value);

        int numEntries = entries.length;
        int numVisible = 0;
        int[] visible = new int[numEntries];

        // Mark which entries are shown: restricted modes are hidden
        for (int i = 0; i < numEntries; i++) {
            // Integer.valueOf throws if a value string is not numeric.
            int value = Integer.valueOf(values[i]);
            if (SettingsActivity.isRecordModeRestrictedForDevice(value, fixIssueEnabled)) {
                visible[i] = 0;
            }
            else {
                visible[i] = 1;
                numVisible++;
            }
        }

        CharSequence[] items = new CharSequence[numVisible];
        CharSequence[] recordModes = new CharSequence[numVisible];

        // Populate arrays based on hide rule
        for (int i = 0, j = 0; i < numEntries; i++) {
            if (visible[i] == 1) {
                items[j] = entries[i];
                recordModes[j] = values[i];

                j++;
            }
        }

        setEntries(items);
        setEntryValues(recordModes);
        // Published to the static field so the adapter can look up each row's mode.
        BBListPreferenceRecordMode.values = recordModes;

        RecordSourceAdapter adapter = new RecordSourceAdapter(getContext(),
                android.R.layout.select_dialog_singlechoice,
                items);
        builder.setAdapter(adapter, this);
        super.onPrepareDialogBuilder(builder);
    }
}
