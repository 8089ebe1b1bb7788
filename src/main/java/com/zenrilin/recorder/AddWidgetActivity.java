/*
 * Shows the home-screen record button image, sized to fit the display, and closes itself through
 * an error dialog if that image cannot be loaded. In onCreate the bitmap is loaded first, because
 * the dialog path returns before any layout is set. When loading works, the window is switched to
 * a 32-bit colour format, the layout is inflated, and the image view gets maximum bounds taken
 * from the display size.
 */
package com.zenrilin.recorder;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.cts.zenrilin.recorder.R;

public class AddWidgetActivity extends BaseActivity {

    private static final int MAX_WIDTH = 480;
    private static final int MAX_HEIGHT = 800;
    private Bitmap recordButtonBitmap = null;

    @Override
    protected int getActionBarIcon() {
        return AppUtils.resolveThemeAttrResourceId(this, R.attr.img_action_about);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // Any exception during loading is folded into a null bitmap, so failures and null
            // results both take the dialog path.
            recordButtonBitmap = AppUtils.loadBitmap(R.drawable.img_record_button_homescreen);
        } catch (Exception ex) {
            recordButtonBitmap = null;
        }

        if (recordButtonBitmap == null) {
            MessageDialogFragment.MessageDialogButtonListener buttonListener = new MessageDialogFragment.MessageDialogButtonListener() {
                @Override
                public void onButtonClicked(int whichButton) {
                    // The dialog has one button, and pressing it ends the activity.
                    finish();
                }
            };
            new MessageDialogFragment()
                    .setTwoButtons(false)
                    .setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_error))
                    .setMessage(getString(R.string.msg_memory_error))
                    .setButtonListener(buttonListener)
                    .show(getSupportFragmentManager(), "dlg");
            // Returning here skips setContentView, so only the dialog is shown over an empty
            // window.
            return;
        }

        getWindow().setFormat(PixelFormat.RGBA_8888);
        //noinspection deprecation
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        setContentView(R.layout.layout_add_widget_activity);

        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        // Uses 65% of the shorter display side, capped at 480, with the height kept in the 480:800
        // ratio. For example, 1080x1920 gives 702, which is capped to 480, and height 480*800/480
        // = 800. A 720x1280 display gives 468 and height 780.
        if (width < height)
            width = width * 65 / 100;
        else
            width = height * 65 / 100;
        if (width > MAX_WIDTH)
            width = MAX_WIDTH;
        height = width * MAX_HEIGHT / MAX_WIDTH;
        if (height > MAX_HEIGHT)
            height = MAX_HEIGHT;

        ImageView imageView = findViewById(R.id.imageRecordButtonHomeScreen);
        // Adjusting view bounds lets the max width and height scale the bitmap while keeping its
        // aspect ratio.
        imageView.setAdjustViewBounds(true);
        imageView.setMaxWidth(width);
        imageView.setMaxHeight(height);
        imageView.setImageBitmap(recordButtonBitmap);
    }
}
