package com.zenrilin.recorder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.cts.zenrilin.recorder.R;

/**
 * Main screen: opens the call list, the memo list and the settings, and holds the in-app record
 * button. The disclaimer must be accepted first, and a set password must be entered, before any
 * of them can be used; refusing either ends the screen.
 */
public class MainActivity extends ActionBarFragmentActivity {

	private static final int REQUEST_DISCLAIMER = 1;
	private static final int REQUEST_PASSWORD = 2;

	private static volatile boolean running = false;

	private RecordButton recordButton = null;
	private boolean unlocked = false;

	/**
	 * Opens the main screen from another screen of the app.
	 */
	public static void start(Activity from) {
		from.startActivity(new Intent(from, MainActivity.class));
	}

	/**
	 * Opens the main screen once the launcher's permission gate has passed.
	 */
	public static void launch(Activity from) {
		start(from);
	}

	/**
	 * True while an instance exists, from onCreate to onDestroy.
	 */
	public static boolean isRunning() {
		return running;
	}

	@Override
	protected int getActionBarIcon() {
		return AppUtils.resolveThemeAttrResourceId(this, R.attr.img_action_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BBApplication.recordMainPid();
		running = true;
		// The first start sets every default before a notice's answer is stored.
		SettingsActivity.setUpDefaults();

		setContentView(R.layout.layout_main_activity);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!unlocked) {
					return;
				}
				int id = v.getId();
				if (id == R.id.buttonCallList) {
					startActivity(new Intent(MainActivity.this, CallActivity.class));
				} else if (id == R.id.buttonMemoList) {
					startActivity(new Intent(MainActivity.this, ClipListActivity.class));
				} else if (id == R.id.buttonSettings) {
					startActivity(new Intent(MainActivity.this, SettingsActivity.class));
				}
			}
		};
		findViewById(R.id.buttonCallList).setOnClickListener(listener);
		findViewById(R.id.buttonMemoList).setOnClickListener(listener);
		findViewById(R.id.buttonSettings).setOnClickListener(listener);

		recordButton = new RecordButton(this, (ImageView) findViewById(R.id.imageRecordButton),
				false, false, getRecordButtonPresses());

		if (savedInstanceState != null) {
			unlocked = savedInstanceState.getBoolean("unl", false);
		}
		if (!unlocked) {
			checkDisclaimer();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("unl", unlocked);
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean show = BBApplication.getPreferences().getBoolean(
				SettingsActivity.PREF_RECORD_BUTTON_INAPP_SHOW, true);
		recordButton.configure(show && unlocked, getRecordButtonPresses());
		recordButton.refreshImage();
	}

	@Override
	protected void onDestroy() {
		running = false;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_DISCLAIMER) {
			// DisclaimerActivity stores the answer itself; only agreement goes on.
			if (isDisclaimerAccepted()) {
				checkPassword();
			} else {
				finish();
			}
		} else if (requestCode == REQUEST_PASSWORD) {
			String password = (resultCode == RESULT_OK && data != null)
					? data.getStringExtra(PasswordInputActivity.EXTRA_PASSWORD) : null;
			if (password != null && AppUtils.md5Hex(password).equals(getSavedPassword())) {
				unlock();
			} else {
				finish();
			}
		}
	}

	private void checkDisclaimer() {
		if (isDisclaimerAccepted()) {
			checkPassword();
		} else {
			startActivityForResult(new Intent(this, DisclaimerActivity.class), REQUEST_DISCLAIMER);
		}
	}

	private void checkPassword() {
		String saved = getSavedPassword();
		if (saved == null || saved.length() == 0) {
			unlock();
		} else {
			startActivityForResult(new Intent(this, PasswordInputActivity.class), REQUEST_PASSWORD);
		}
	}

	/**
	 * Opens the lists, and shows the first notice whose condition holds (one a start, since each
	 * queued message starts its own window); OK opens the settings it names, and a ticked "do not
	 * show again" box keeps it from being asked again.
	 */
	private void unlock() {
		unlocked = true;
		for (final PromptOption prompt : new PromptOption[] {
				new PromptOption.SilentPrompt(), new PromptOption.ScopedStoragePrompt()}) {
			if (!prompt.needsPrompt()) {
				continue;
			}
			View.OnClickListener answer = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Boolean.TRUE.equals(v.getTag())) {
						prompt.setDoNotAskAgain(true);
					}
					if (v.getId() != R.id.buttonLeft) {
						prompt.openSettings(MainActivity.this, 0, null);
					}
				}
			};
			DoNotShowAgainActivity.enqueue(this, false, null, prompt.getMessage(), false, false, true,
					getString(R.string.general_ok), getString(R.string.general_cancel), answer, answer);
			break;
		}
	}

	private static boolean isDisclaimerAccepted() {
		return BBApplication.getPreferences().getInt(DisclaimerActivity.PREF_KEY_DISCLAIMER,
				DisclaimerActivity.RESULT_DISAGREE) == DisclaimerActivity.RESULT_AGREE;
	}

	private static String getSavedPassword() {
		return BBApplication.getPreferences().getString(SettingsActivity.PREF_PASSWORD, "");
	}

	/**
	 * Stored as a string; 2 presses unless set otherwise.
	 */
	private static int getRecordButtonPresses() {
		return Integer.parseInt(BBApplication.getPreferences().getString(
				SettingsActivity.PREF_RECORD_BUTTON_INAPP_PRESS, String.valueOf(2)));
	}
}
