/*
 * Edits two lines of indicator text stored in shared preferences, in a dialog-like window 90% as
 * wide as the shorter screen side. onCreate fills both fields from the preferences. After a
 * rotation, onRestoreInstanceState runs after onCreate and puts back the typed text over the
 * stored values. OK saves both lines trimmed, Cancel leaves them, and either closes the window.
 */
package com.zenrilin.recorder;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.cts.zenrilin.recorder.R;

public class IndicatorTextChangeActivity extends BaseFragmentActivity
{
	private Button okButton;
	private Button cancelButton;
	private EditText line1Input;
	private EditText line2Input;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.layout_indicator_text_change_activity);

	    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON
	    		, AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
	    
	    // Set proper sizes.
		int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = (screenWidth < screenHeight ? screenWidth : screenHeight) * 9 / 10;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);

		okButton = (Button)findViewById(R.id.buttonOk);
		cancelButton = (Button)findViewById(R.id.buttonCancel);
		line1Input = (EditText)findViewById(R.id.editLine1);
		line2Input = (EditText)findViewById(R.id.editLine2);
		line1Input.requestFocus();
		
		// clickHandler is a field initializer, so it is already set here although declared at the
		// end of the class.
		okButton.setOnClickListener(clickHandler);
		cancelButton.setOnClickListener(clickHandler);
		
		String item = BBApplication.getPreferences().getString("pref_item_indicator_text_line1", "");
		line1Input.setText(item);
		item = BBApplication.getPreferences().getString("pref_item_indicator_text_line2", "");
		line2Input.setText(item);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		line1Input.setText(savedInstanceState.getString("line1"));
		line2Input.setText(savedInstanceState.getString("line2"));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved trimmed, so leading and trailing spaces typed before a rotation are not restored.
		outState.putString("line1", line1Input.getText().toString().trim());
		outState.putString("line2", line2Input.getText().toString().trim());
	}
	
	private class OkCancelClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// Any other button, that is Cancel, only closes the window.
			if(view.getId() == R.id.buttonOk)
			{
				String line1 = line1Input.getText().toString().trim();
				String line2 = line2Input.getText().toString().trim();

				// An empty line is stored as an empty string, matching the "" default read in
				// onCreate.
				BBApplication.getPreferences().edit().putString("pref_item_indicator_text_line1", line1).apply();
				BBApplication.getPreferences().edit().putString("pref_item_indicator_text_line2", line2).apply();
			}
			
			IndicatorTextChangeActivity.this.finish();
		}
	}
	
	private OkCancelClickListener clickHandler = new OkCancelClickListener();
}
