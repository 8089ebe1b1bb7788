/*
 * Stores the launching intent's action in a field when created and shows the main action-bar icon;
 * onResume only passes on to the base class.
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.os.Bundle;

import com.android.cts.zenrilin.recorder.R;

public class IntentProcessActivity extends ActionBarFragmentActivity
{
	private String action = null;
	
	@Override
	protected int getActionBarIcon()
	{
		return AppUtils.resolveThemeAttrResourceId(this, R.attr.img_action_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent incomingIntent = this.getIntent();
		action = incomingIntent.getAction();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
