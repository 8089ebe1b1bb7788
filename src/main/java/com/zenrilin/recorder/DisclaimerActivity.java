/*
 * Shows a disclaimer with a scaled image and Agree and Disagree buttons, stores the choice in the
 * application preferences under PREF_KEY_DISCLAIMER, and returns it to the caller. A click returns
 * RESULT_OK with RESULT_AGREE or RESULT_DISAGREE in the RESULT_EXTRA_KEY extra. Back stores
 * RESULT_DISAGREE but returns RESULT_CANCELED with no intent.
 */
package com.zenrilin.recorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.android.cts.zenrilin.recorder.R;

public class DisclaimerActivity extends ActionBarFragmentActivity {

	public static final String RESULT_EXTRA_KEY = "rs";
	public static final int RESULT_AGREE = 1;
	public static final int RESULT_DISAGREE = 2;

    public static final String PREF_KEY_DISCLAIMER = "pref_item_disclaimer";

    /**
     * Pixel caps on the image's displayed size.
     */
    private static final int MAX_IMAGE_WIDTH = 400;
    private static final int MAX_IMAGE_HEIGHT = 400;

	private ChoiceClickListener buttonClickListener = new ChoiceClickListener();
 
    @Override
    protected int getActionBarIcon() {
        return AppUtils.resolveThemeAttrResourceId(this, R.attr.img_action_about);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (BBApplication.isDarkTheme()) {
            this.getWindow().setBackgroundDrawableResource(R.drawable.img_bkground_holo_dark);
        }

		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		this.setContentView(R.layout.layout_disclaimer_activity);

        int resId = AppUtils.resolveThemeAttrResourceId(this, R.attr.img_zenrilin);
        Bitmap image = AppUtils.loadBitmap(resId);
        int screenW = this.getWindowManager().getDefaultDisplay().getWidth();
        int screenH = this.getWindowManager().getDefaultDisplay().getHeight();
        // Example: a 720x1280 screen gives 720 * 45 / 100 = 324, under the cap; 1080x1920 gives
        // 486, which is capped to 400.
        int zenrilinWidth = (screenW < screenH ? screenW : screenH) * 45 / 100;
        if (zenrilinWidth > MAX_IMAGE_WIDTH) {
            zenrilinWidth = MAX_IMAGE_WIDTH;
        }

        // With both caps at 400 the ratio is 1, so the height equals the width, e.g. 324 gives
        // 324.
        int zenrilinHeight = (int)((zenrilinWidth * MAX_IMAGE_HEIGHT) / MAX_IMAGE_WIDTH);
        if (zenrilinHeight > MAX_IMAGE_HEIGHT) {
            zenrilinHeight = MAX_IMAGE_HEIGHT;
        }

        ImageView imageBeast = (ImageView)this.findViewById(R.id.imageZenrilin);
        // ImageView applies the max width and height only when adjustViewBounds is on, and it
        // keeps the bitmap's aspect ratio within them.
        imageBeast.setAdjustViewBounds(true);
        imageBeast.setMaxWidth(zenrilinWidth);
        imageBeast.setMaxHeight(zenrilinHeight);
        imageBeast.setImageBitmap(image);

		Button button;
		button = (Button)findViewById(R.id.buttonAgree);
		button.setOnClickListener(buttonClickListener);
		button = (Button)findViewById(R.id.buttonDisagree);
		button.setOnClickListener(buttonClickListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only Back on key-down is handled here; every other key goes to the base class.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
		        // The preference records a disagreement, but the caller gets RESULT_CANCELED with
		        // no extra to read the choice from.
		        BBApplication.getPreferences().edit().putInt(PREF_KEY_DISCLAIMER, RESULT_DISAGREE).apply();
				this.setResult(Activity.RESULT_CANCELED, null);

		    	finish();
				handled = true;
			}
		}
		return handled ? true : super.onKeyDown(keyCode, event);
	}

	private class ChoiceClickListener implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			// Any view other than Agree counts as a disagreement.
			int choice = (v.getId() == R.id.buttonAgree) ? RESULT_AGREE : RESULT_DISAGREE;
	        BBApplication.getPreferences().edit().putInt(PREF_KEY_DISCLAIMER, choice).apply();

	        Intent intent = new Intent();
			intent.putExtra(RESULT_EXTRA_KEY, choice);
			// Both choices return RESULT_OK, so the caller tells them apart by the extra.
			DisclaimerActivity.this.setResult(Activity.RESULT_OK,  intent);
			finish();
		}
	}
}
