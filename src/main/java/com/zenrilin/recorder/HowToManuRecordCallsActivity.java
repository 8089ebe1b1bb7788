/*
 * Shows an image of the in-call record button, sized to the screen. If the bitmap can't be loaded,
 * whether by exception or a null result, an error dialog appears instead and closes the activity
 * when its button is pressed; setContentView is then never reached.
 */
package com.zenrilin.recorder;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.cts.zenrilin.recorder.R;

public class HowToManuRecordCallsActivity extends ActionBarFragmentActivity
{
	private static final int MAX_WIDTH = 480;
	private static final int MAX_HEIGHT = 800;
	
	private Bitmap recordButtonBitmap = null;
	
	@Override
	protected int getActionBarIcon()
	{
		return AppUtils.resolveThemeAttrResourceId(this, R.attr.img_action_about);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
	    	recordButtonBitmap = AppUtils.loadBitmap(R.drawable.img_record_button_incall);	    	
		}
		catch(Exception e)
		{
		}
		if(recordButtonBitmap == null)
		{
			MessageDialogFragment.MessageDialogButtonListener clickListener = new MessageDialogFragment.MessageDialogButtonListener()
			{
				@Override
				public void onButtonClicked(int buttonId)
				{
					finish();
				}
			};

			new MessageDialogFragment()
			.setTwoButtons(false)
			.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_error))
			.setMessage(this.getString(R.string.msg_memory_error))
			.setButtonListener(clickListener)
			.show(getSupportFragmentManager(), "dlg");
			return;
		}
		
		// A 32-bit window format with dithering is set before the layout that shows the bitmap.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.layout_howto_manurecordcalls_activity);

		int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		// The box is 65% of the shorter screen side, capped at 480, with the height in 480:800
		// proportion, e.g. 720x1280 gives 468 by 780 and 1080x1920 gives 480 by 800.
		int maxWidth = (screenWidth < screenHeight ? screenWidth : screenHeight);
		maxWidth = maxWidth * 65 / 100;
		if(maxWidth > MAX_WIDTH)
			maxWidth = MAX_WIDTH;
		int maxHeight = maxWidth * MAX_HEIGHT / MAX_WIDTH;
		if(maxHeight > MAX_HEIGHT)
			maxHeight = MAX_HEIGHT;

		ImageView imageRecordButtonIncall = (ImageView)findViewById(R.id.imageRecordButtonIncall);
		imageRecordButtonIncall.setAdjustViewBounds(true); 
		imageRecordButtonIncall.setMaxWidth(maxWidth);
		imageRecordButtonIncall.setMaxHeight(maxHeight);
		imageRecordButtonIncall.setImageBitmap(recordButtonBitmap);
	}
	
	@Override
	public void onDestroy()
	{
		// Drops the bitmap reference as the activity goes.
		recordButtonBitmap = null;
		super.onDestroy();
	}
}
