/*
 * Shows a list of choices passed in through intent extras and returns the chosen one as the
 * activity result. The caller supplies a list of descriptions and, optionally, matching lists of
 * int codes, string codes and icon resources, plus a title. On a tap, the result carries the
 * index, the description, the codes for that index and the two original values echoed back
 * unchanged. With fewer than two descriptions, or with an icon list whose size differs from the
 * description list, the activity finishes without showing anything.
 */
package com.zenrilin.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import java.util.List;

public class ListItemChooseActivity extends BaseListActivity {
	/**
	 * Keys of the extras in the result intent returned by setResult.
	 */
	public static final String RESULT_POSITION = "rpos";
	public static final String RESULT_DESC = "rdesc";
	public static final String RESULT_CODE_INT = "rcodeint";
	public static final String RESULT_CODE_STR = "rcodestr";
	
	public static final String EXTRA_CODE_INTS = "codeint";
	public static final String EXTRA_DESCS = "desc";
	public static final String EXTRA_CODE_STRS = "codestr";
	public static final String EXTRA_ICONS = "ic";
	public static final String EXTRA_TITLE = "ti";
	/**
	 * Opaque values from the caller, copied unchanged into the result so the caller can match the
	 * reply to its request.
	 */
	public static final String EXTRA_ORIGINAL_INT = "oti";
	public static final String EXTRA_ORIGINAL_STR = "ots";

	private ArrayAdapter<String> adapter = null;

	private List<String> descriptions = null;
	private List<Integer> codeInts = null;
	private List<String> codeStrs = null;
	private List<Integer> icons = null;
	private String title = null;
	private int originalInt = 0;
	private String originalStr = null; 
	
	/**
	 * Puts the icon at the same position to the left of each row's text; onCreate ensures the icon
	 * list, when present, is the same size as the descriptions, so the lookup stays in range.
	 */
	private class ListItemAdapter extends ArrayAdapter<String> {
		public ListItemAdapter(Context context,
					int textViewResourceId, 
					List<String> objects) {
			super(context, textViewResourceId, objects);
		}
		@Override
		public View getView(int position,
				View convertView,
				ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// The icon is applied only when the row view is a TextView; otherwise the row is shown
			// as it is.
			if (icons != null && v instanceof TextView) {
				int icon = icons.get(position);
				((TextView) v).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				((TextView) v).setCompoundDrawablePadding(30);
			}
			
			return v;
		}
	}
	
    @Override
    protected void onCreate(Bundle b) { 
        super.onCreate(b);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	descriptions = extras.getStringArrayList(EXTRA_DESCS);
        	codeInts = extras.getIntegerArrayList(EXTRA_CODE_INTS);
        	codeStrs = extras.getStringArrayList(EXTRA_CODE_STRS);
        	icons = extras.getIntegerArrayList(EXTRA_ICONS);
        	title = extras.getString(EXTRA_TITLE);
        	// Defaults to 0 when the caller passed no original int.
        	originalInt = extras.getInt(EXTRA_ORIGINAL_INT, 0);
        	originalStr = extras.getString(EXTRA_ORIGINAL_STR);
        }
        // Window features must be requested before setContentView, so the title check is made here
        // and again after the layout is set.
        if (title != null && title.length() > 0) {
        	requestWindowFeature(Window.FEATURE_LEFT_ICON);
        } else {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.layout_listitem_choose_activity);
        if (title != null && title.length() > 0) {
        	getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 
        						AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
        	setTitle(title);
        }
        // A list with one or zero choices, or an icon count that does not match, ends the activity
        // with no result set. For example, 3 descriptions with 2 icons finishes at once.
        if (descriptions == null || descriptions.size() <= 1 ||
        		(icons != null && icons.size() != descriptions.size())) {
        	finish();
        } else {
    		AdapterView.OnItemClickListener listener = 
    				new AdapterView.OnItemClickListener() {
    					@Override
    					public void onItemClick(AdapterView<?> parent,
								View v, 
								int idx,
								long id) {
    						// A code list is used only when its size equals the description list.
    						// For example, with 3 descriptions and 2 int codes, RESULT_CODE_INT is
    						// 0; a missing string code list gives null.
    						if (idx >= 0 && idx < descriptions.size()) {
		    					String desc = descriptions.get(idx);
		    					int code = (codeInts != null && codeInts.size() == descriptions.size() ?
		    							codeInts.get(idx) :
		    								0);
		    					String codeStr = (codeStrs != null && codeStrs.size() == descriptions.size() ?
		    										codeStrs.get(idx) : 
		    											null);
		    
		    					Intent data = new Intent();
		    					data.putExtra(RESULT_POSITION, idx);
		    					data.putExtra(RESULT_DESC, desc);
		    					data.putExtra(RESULT_CODE_INT, code);
		    					data.putExtra(RESULT_CODE_STR, codeStr);
		    					data.putExtra(EXTRA_ORIGINAL_INT, originalInt);
		    					data.putExtra(EXTRA_ORIGINAL_STR, originalStr);
		    					
		    					setResult(Activity.RESULT_OK, data);
	    					}
	    					// The activity finishes on any tap; an index out of range closes it
	    					// without setting a result.
	    					finish();
    					}
   
    				};
    		ListView lv = getListView();
    		lv.setVerticalScrollBarEnabled(false);
    		lv.setOnItemClickListener(listener);
    		// Typed text does not filter the rows.
    		lv.setTextFilterEnabled(false);
    		adapter = new ListItemAdapter(this, 
    					R.layout.layout_listitem_choose_row, 
    					descriptions);
    		setListAdapter(adapter);
        }
    }
}
