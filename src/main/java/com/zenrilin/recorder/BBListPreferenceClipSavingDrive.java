/*
 * A ListPreference for choosing where clips are saved. It builds its choices each time the dialog
 * opens, based on the API level and on whether an external storage path exists, and shows them
 * through a plain single-choice adapter. Stored values are the drive codes 0 to 3 as strings.
 * setValue turns the code back into a summary label, repeating the same storage checks so the
 * label matches the text the dialog showed.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

public class BBListPreferenceClipSavingDrive extends ListPreference {

    private Context context;

    public BBListPreferenceClipSavingDrive(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BBListPreferenceClipSavingDrive(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // These are the codes stored as the preference value. setValue checks against the same
        // numbers 0 and 2 written as literals.
        final int DRIVE_INTERNAL = 0;
        final int DRIVE_PRIVATE = 1;
        final int DRIVE_SAF = 2;
        final int DRIVE_EXTERNAL = 3;

        CharSequence[] items = null;
        CharSequence[] values = null;

        String extPath = AppUtils.getExternalStoragePath();
        int apiLevel = Build.VERSION.SDK_INT;
        // The two flags never overlap: API 29 and lower takes the legacy branch below, and API 30
        // and higher takes the other one.
        boolean supportLegacy = (apiLevel <= 29);
        boolean supportScoped = (apiLevel >= 30);
        boolean hasExternal = ((extPath != null && extPath.length() > 0) ? true : false);
        // SAF needs API 21 or higher. In the legacy branch it only matters when external storage
        // exists. For example, API 28 with an external path offers internal, sandbox and SAF with
        // values 0, 1 and 2, while API 19 with an external path offers only 0 and 1.
        boolean hasSAF = ((supportScoped || hasExternal) && apiLevel >= 21);

        if (supportLegacy) {
            if (hasExternal) {
                int numChoice = (hasSAF ? 3: 2);
                items = new CharSequence[numChoice];
                values = new CharSequence[numChoice];

                items[0] = context.getString(R.string.pref_item_clip_save_drive_internal);
                items[1] = context.getString(R.string.pref_item_clip_save_drive_sandbox);
                values[0] = String.valueOf(DRIVE_INTERNAL);
                values[1] = String.valueOf(DRIVE_PRIVATE);
                if (hasSAF) {
                    items[2] = context.getString(R.string.pref_item_clip_save_drive_saf);
                    values[2] = String.valueOf(DRIVE_SAF);
                }
            }
            else {
                // On legacy levels without external storage, internal storage is the only choice.
                items = new CharSequence[1];
                values = new CharSequence[1];

                items[0] = context.getString(R.string.pref_item_clip_save_drive_internal);
                values[0] = String.valueOf(DRIVE_INTERNAL);
            }
        }
        else {
            // On API 30 and higher, internal (0) is never offered. With external storage, the two
            // sandbox entries are told apart by suffix: "(1)" stores code 3 and "(2)" stores code
            // 1.
            int numChoice = 2;
            if (hasExternal)
                numChoice = 3;
            items = new CharSequence[numChoice];
            values = new CharSequence[numChoice];

            if (hasExternal) {
                items[0] = context.getString(R.string.pref_item_clip_save_drive_sandbox) + " (1)";
                items[1] = context.getString(R.string.pref_item_clip_save_drive_sandbox) + " (2)";
                items[2] = context.getString(R.string.pref_item_clip_save_drive_saf);
                values[0] = String.valueOf(DRIVE_EXTERNAL);
                values[1] = String.valueOf(DRIVE_PRIVATE);
                values[2] = String.valueOf(DRIVE_SAF);
            }
            else {
                items[0] = context.getString(R.string.pref_item_clip_save_drive_sandbox);
                items[1] = context.getString(R.string.pref_item_clip_save_drive_saf);
                values[0] = String.valueOf(DRIVE_PRIVATE);
                values[1] = String.valueOf(DRIVE_SAF);
            }
        }

        // Entries and values are replaced every time the dialog is prepared, so they reflect the
        // storage state at that moment rather than at construction.
        setEntries(items);
        setEntryValues(values);

        SaveDriveAdapter adapter = new SaveDriveAdapter(
                getContext(),
                android.R.layout.select_dialog_singlechoice,
                items);

        builder.setAdapter(adapter, this);
        // The base ListPreference setup requires non-null entries and entry values, which is why
        // both are set above before this call.
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // The value must be a decimal integer string, or parseInt throws. Code 0 and code 2 get
        // their own labels; every other number, including 1 and 3, gets the sandbox label.
        int drive = Integer.parseInt(value);

        String summary = null;
        if (drive == 0)
            summary = context.getString(R.string.pref_item_clip_save_drive_internal);
        else if (drive == 2)
            summary = context.getString(R.string.pref_item_clip_save_drive_saf);
        else {
            String extPath = AppUtils.getExternalStoragePath();
            boolean supportScoped = (Build.VERSION.SDK_INT >= 30);
            boolean hasExternal = ((extPath != null && extPath.length() > 0) ? true : false);
            String suffix = "";
            // The suffix is added only when the dialog would have listed two sandbox entries, that
            // is on API 30 and higher with external storage. Code 3 becomes "(1)" and any other
            // code reaching here becomes "(2)", matching the dialog items.
            if (supportScoped && hasExternal)
                suffix = (drive == 3 ? " (1)" : " (2)");
            summary = context.getString(R.string.pref_item_clip_save_drive_sandbox) +
                    suffix;
        }
        setSummary(summary);
    }

    /**
     * Each row reuses convertView when one is given, or inflates the given layout otherwise, then
     * puts the item's text into android.R.id.text1.
     */
    private static class SaveDriveAdapter extends ArrayAdapter<CharSequence> {
        private Context context;
        private int layoutId;

        public SaveDriveAdapter(Context context, int textViewResourceId, CharSequence[] objects) {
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
            return view;
        }
    };
}
