/*
 * Shows a dialog that lets the user stop the cloud sync. Its button asks CloudService to stop,
 * disables itself and shows a progress overlay; a background thread then polls
 * CloudService.hasActiveTask every 500 ms and closes the dialog once it reports false.
 */
package com.zenrilin.recorder;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.android.cts.zenrilin.recorder.R;

/**
 * Opened from the content intent of the sync notification that CloudService shows.
 */
public class CloudStopSyncActivity extends BaseDialogActivity {
    private Button stopButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(3);
        this.setContentView(R.layout.layout_cloudstopsync_activity);
        this.getWindow().setFeatureDrawableResource(3, AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
        int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams layout = this.getWindow().getAttributes();
        // Width is nine tenths of the shorter screen side, so a 1080x1920 screen gives 972 pixels
        // in either orientation.
        layout.width = (screenWidth >= screenHeight ? screenHeight : screenWidth) * 9 / 10;
        layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(layout);
        android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CloudService.stopSync();
                CloudStopSyncActivity.this.stopButton.setEnabled(false);
                CloudStopSyncActivity.this.showProgressOverlay();
                Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.setHighPriority();

                        // Polling ends at once if no service exists, since hasActiveTask is then
                        // false; an interrupt only cuts one sleep short.
                        while(CloudService.hasActiveTask()) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {
                            }
                        }

                        CloudStopSyncActivity.this.finish();
                    }
                };
                (new Thread(runner)).start();
            }
        };
        this.stopButton = (Button) this.findViewById(R.id.buttonStop);
        this.stopButton.setOnClickListener(clickListener);
    }
}
