/*
 * Gates the start of the app on runtime permissions and, if the overlay feature is on, on the
 * overlay permission, and then opens the main screen or just finishes. onCreate refreshes the
 * permission state and either shows an explanation screen with grant and not-now buttons or goes
 * straight to continueLaunch. The grant path runs through the runtime permission request, an
 * optional app-details settings screen and the overlay settings screen. Each of those steps comes
 * back through onRequestPermissionsResult or onActivityResult and moves on to the next one. The
 * launchedFromAction flag, set from the intent action, decides which permission check is used and
 * whether MainActivity is opened at the end.
 */
package com.zenrilin.recorder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;

public class LauncherActivity extends BaseActivity {
	/**
	 * An intent with this action launches the activity only to obtain permissions: onCreate then
	 * requires every permission, and continueLaunch finishes without opening MainActivity.
	 */
	public static final String LAUNCH_ACTION = "ACANP";

	/**
	 * Request codes that tell the three asynchronous results apart in onRequestPermissionsResult
	 * and onActivityResult.
	 */
	private static final int REQUEST_PERMISSIONS = 1;
	private static final int REQUEST_APP_SETTINGS = 2;
	private static final int REQUEST_OVERLAY = 3;
	
	private boolean launchedFromAction = false;
	
	private Button grantButton = null;
	private Button notNowButton = null;

	/**
	 * ActivityCompat.requestPermissions takes an array, so the list is copied into one; the answer
	 * arrives in onRequestPermissionsResult under REQUEST_PERMISSIONS.
	 */
	private void requestAppPermissions(ArrayList<String> reqPermissions) {
        String[] perms = new String[reqPermissions.size()];
        for(int i = 0; i < reqPermissions.size(); i++) {
            perms[i] = reqPermissions.get(i);
        }
        
        ActivityCompat.requestPermissions(this, perms, 
        			REQUEST_PERMISSIONS);
	}
	
	private void checkOverlayPermission() {
		// The overlay settings screen is skipped when the permission is already held or the
		// overlay feature is switched off in settings.
		if (AppUtils.hasOverlayPermission() || !SettingsActivity.isOverlayEnabled()) {
			continueLaunch();
			return;
		}
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
		try {
			// The launch continues in onActivityResult under REQUEST_OVERLAY; if no activity can
			// handle the intent, the launch goes on at once without the overlay permission.
			startActivityForResult(intent, REQUEST_OVERLAY);	
		} catch (Exception ex) {
			continueLaunch();
		}
	}
	
	private void continueLaunch() {
		// The activity finishes at the end unless the install-error dialog is showing; the
		// dialog's buttons and its cancel handler call finish themselves.
		boolean returnNow = true;
		if (AppUtils.hasAllRequiredPermissions(true)) {
			// For a permissions-only launch nothing is opened and the activity just finishes.
			if (!launchedFromAction) {
				if (RecordService.isInstallationValid()) {
					MainActivity.launch(this);
				} else {
					DialogInterface.OnClickListener listener = 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Only the positive button opens the troubleshooting page;
									// either button then closes the activity.
									if (which == DialogInterface.BUTTON_POSITIVE) {
										String baseUrl = 
												AppUtils.getLocaleString().startsWith("zh") ?
														"https://www.recorder-support.example/android/call_recorder_troubleshooting_cn.html" :
														"https://www.recorder-support.example/android/call_recorder_troubleshooting.html"; 
										AppUtils.openUrlInBrowser(LauncherActivity.this, baseUrl + "#id008");
									}
									LauncherActivity.this.finish();
								}							
							};
							
					
					new AlertDialog.Builder(this)
			        .setTitle(R.string.app_name)
			        .setIcon(AppUtils.resolveThemeAttrResourceId(this, 
			        		R.attr.icon_dialog_error))
			        .setMessage(R.string.msg_install_error)
			        .setOnCancelListener(new DialogInterface.OnCancelListener() {
			        	@Override
			        	public void onCancel(DialogInterface dialog) {
			        		LauncherActivity.this.finish();
			        	}
			        })
			        .setPositiveButton(R.string.general_ok, 
			        		listener)
			        .setNegativeButton(R.string.general_cancel, 
			        		listener)
			        .show();
					returnNow = false;
				}
			}
		} else {
			// Required permissions are still missing, so the user gets a toast and the activity
			// finishes without opening anything.
			Toast.makeText(this, 
					R.string.launcher_perm_error, 
					Toast.LENGTH_LONG)
				.show();
		}
		
		if (returnNow) {
			finish();
		}
	}
	
	@Override
	protected int getActionBarIcon() {
		return AppUtils.resolveThemeAttrResourceId(this, 
				R.attr.img_action_main);
	}

	@Override
	public void onActivityResult(int requestCode, 
            						int resultCode,
            						Intent data) {
	    super.onActivityResult(requestCode,
	    		resultCode,
	    		data);

	    // The result code is ignored because the user may have changed permissions in settings
	    // either way; the state is reloaded and the launch chain picks up where it left off.
	    if (requestCode == REQUEST_APP_SETTINGS) {
	    	AppUtils.loadPermissionState(true);
	    	checkOverlayPermission();
	    } else if (requestCode == REQUEST_OVERLAY) {
	    	AppUtils.loadPermissionState(true);
	    	continueLaunch();
	    }
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		if (getIntent() != null && 
				getIntent().getAction() != null && 
				getIntent().getAction().equals(LAUNCH_ACTION)) {
			launchedFromAction = true;
		}
		// The state is refreshed before the check below, which needs every permission for an
		// action launch but only the required ones for a normal launch.
		AppUtils.loadPermissionState(true);

		// Show the permission explanation screen only when something still has to be granted
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
				!(launchedFromAction && AppUtils.hasAllPermissions()) &&
				!(!launchedFromAction && AppUtils.hasAllRequiredPermissions(true))) {
			View.OnClickListener notNowListener = 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							continueLaunch();
						}
					};
							
			View.OnClickListener grantListener = 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// If no runtime permission is missing, the request is skipped and the
							// flow goes on to the overlay step.
							ArrayList<String> missingPerms = 
									AppUtils.getPermissionsToRequest(true, false);
							if (missingPerms != null && missingPerms.size() > 0) {
								requestAppPermissions(missingPerms);
							} else {
								checkOverlayPermission();
							}
						}
					};
							
			setContentView(R.layout.layout_launcher_activity);

			// The call-log section is hidden on API 27 and below or when phone call permissions
			// are missing; the storage section is hidden above API 29.
			if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.O_MR1 || 
					!AppUtils.hasPhoneCallPermissions()) {
				((TextView) findViewById(R.id.textCalllogsHead9))
							.setVisibility(View.GONE);
				((TextView) findViewById(R.id.textCalllogsDesc9))
							.setVisibility(View.GONE);
			}
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
				((TextView) findViewById(R.id.textStorageHead))
							.setVisibility(View.GONE);
				((TextView) findViewById(R.id.textStorageDesc))
							.setVisibility(View.GONE);
			}				
			
			notNowButton = (Button) findViewById(R.id.buttonLeft);
			grantButton = (Button) findViewById(R.id.buttonRight);
			grantButton.setText(getString(R.string.launcher_action_grant));
			grantButton.setOnClickListener(grantListener);
			notNowButton.setText(getString(R.string.launcher_action_notnow));
			notNowButton.setOnClickListener(notNowListener);
		} else {
			continueLaunch();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(
									int requestCode,
									String[] permissions,
									int[] grantResults) {
		if (requestCode == REQUEST_PERMISSIONS) {
	        // showDetail is set by the first denied permission, other than SYSTEM_ALERT_WINDOW,
	        // for which no rationale may be shown. For example, one denied permission with
	        // rationale false leads to the settings dialog, while a denial with rationale true
	        // goes on to the overlay step.
	        boolean showDetail = false;
	        for(int i = 0; i < permissions.length; i++) {
	        	if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
	        		if (!permissions[i].equals(Manifest.permission.SYSTEM_ALERT_WINDOW) && 
	        				!ActivityCompat.shouldShowRequestPermissionRationale(
	        						this , 
									permissions[i])) {
	        			showDetail = true;
	        			break;
	        		}
	        	}
	        }
	        // The state is reloaded so that later checks see the answers that were just given.
	        AppUtils.loadPermissionState(true);

	        if (!showDetail) {
	        	checkOverlayPermission();
	        } else {
	        	// "No" goes on to the overlay step; "Yes" opens the app-details screen, whose
	        	// result returns under REQUEST_APP_SETTINGS. If that screen cannot be started, the
	        	// exception is ignored and the flow stops there.
	        	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							checkOverlayPermission();
						} else {
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							try {
								startActivityForResult(intent, REQUEST_APP_SETTINGS);	
							} catch (Exception ex) {}
						} 
					}
	        	};
	        	new AlertDialog.Builder(this)
		        .setTitle(R.string.app_name)
		        .setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal))
		        .setMessage(R.string.launcher_goto_appdetail)
		        .setPositiveButton(R.string.general_yes, listener)
		        .setNegativeButton(R.string.general_no, listener)
		        .show();
	        }
		} else {
			// Request codes not issued here are passed to the base class.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	} 
}
