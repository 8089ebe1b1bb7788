/*
 * Fills a list preference with the audio formats that the current record mode and supported mask
 * accept, and keeps its summary showing the chosen entry. Subclasses supply the mode, the mask and
 * the default format. initEntries runs from both constructors: it filters a fixed table of names
 * and numeric values through SettingsActivity.resolveRecordFormat, then sets the resolved default.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;

public abstract class FormatListPreference extends ListPreference {

  protected abstract int  getDefaultFormat();

  protected abstract int  getRecordMode();

  public FormatListPreference(Context context) {
    super(context);
    initEntries(getRecordMode());
  }

  public FormatListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    initEntries(getRecordMode());
  }

  protected abstract int  getSupportedMask();

  public void initEntries(final int recordType) {
    final ArrayList<String> listE = new ArrayList<String>();
    final ArrayList<String> listV = new ArrayList<String>();
    listE.add("WAV");
    listE.add("3GP");
    listE.add("MP4");
    listE.add("AMR");
    listE.add("AAC");
    listE.add("MP3");

    listV.add(String.valueOf(0));
    listV.add(String.valueOf(1));
    listV.add(String.valueOf(2));
    listV.add(String.valueOf(3));
    listV.add(String.valueOf(6));
    listV.add(String.valueOf(31));

    // Keep only the formats that resolve to themselves for this mode
    for (int i = listE.size() - 1; i >= 0; i--) {
      int fmt = Integer.valueOf(listV.get(i));
      if (fmt != SettingsActivity.resolveRecordFormat(getSupportedMask(), recordType, fmt)) {
        listE.remove(i);
        listV.remove(i);
      }
    }

    final CharSequence[] entries = new CharSequence[listE.size()];
    final CharSequence[] values = new CharSequence[listE.size()];
    for (int i = 0; i < listE.size(); i++) {
      entries[i] = listE.get(i).toString();
      values[i] = listV.get(i);
    }
    listE.clear();
    listV.clear();
    setEntries(entries);
    setEntryValues(values);

    // The default goes through the same resolver, so a default the mode rejects becomes whatever
    // format resolveRecordFormat maps it to.
    final String def = String.valueOf(SettingsActivity.resolveRecordFormat(getSupportedMask(), recordType, getDefaultFormat()));
    setDefaultValue(def);
    // Persistence is off during this setValue, so the default is displayed without being written
    // over a choice already stored in preferences.
    setPersistent(false);
    setValue(def);
    setPersistent(true);
  }

  @Override
  public void setValue(String value) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
      super.setValue(value);
    } else {
      // Below KitKat, notify manually when the value changed
      String old = getValue();
      super.setValue(value);
      if (value != null && !value.equals(old)) {
        notifyChanged();
      }
    }
    // The summary follows the label of the current value; for example, value "2" shows "MP4" when
    // that format survived filtering.
    setSummary(getEntry());
  }

}
