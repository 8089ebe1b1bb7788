/*
 * Shows queued messages one at a time in a dialog-styled activity with a "do not show again" check
 * box. enqueue adds a message to a static queue shared by all instances, or updates the settings
 * of a queued message with the same text, then calls showIfPending. showIfPending starts the
 * activity only when no call is in progress, no instance is resumed and the queue is not empty.
 * The activity shows the head of the queue, and a button click runs that message's listener,
 * removes the message and finishes. onDestroy posts another showIfPending 300 ms later, so the
 * next message appears once this one closes.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;

public class DoNotShowAgainActivity extends BaseFragmentActivity {
	/**
	 * Set in onResume and cleared in onPause and onDestroy; while it is true, showIfPending starts
	 * nothing.
	 */
	private static volatile boolean resumed;
	private static ArrayList<PendingMessage> pendingMessages = new ArrayList<PendingMessage>();

	private CheckBox doNotShowCheck = null;

	public static synchronized boolean isActivityResumed() {
		return resumed;
	}

	public static synchronized void enqueue(
			Activity owner,
			boolean addFirst,
			String title,
			String msg,
			boolean red,
			boolean error,
			boolean twoButtons,
			String btnYesCaption,
			String btnNoCaption,
			View.OnClickListener clickYes,
			View.OnClickListener clickNo) {

		// A null or empty message is not queued, but showIfPending still runs so the existing
		// queue can be shown.
		if (msg != null && msg.length() > 0) {
			boolean found = false;
			for (int i = 0; i < pendingMessages.size(); i ++) {
				PendingMessage item = pendingMessages.get(i);
				// Same message already queued: update its other settings
				if (item.message.length() == msg.length() && item.message.equals(msg)) {
					item.title = title;
					item.messageRed = red;
					item.useErrorIcon = error;
					item.hasTwoButtons = twoButtons;
					item.btnCaptionYes = btnYesCaption;
					item.btnCaptionNo = btnNoCaption;
					item.listenerYes = clickYes;
					item.listenerNo = clickNo;
					found = true;
					break;
				}
			}
			if (!found) {
				PendingMessage item = new PendingMessage(
						title, msg, red, error,
						twoButtons,
						btnYesCaption, btnNoCaption,
						clickYes, clickNo);
				// The displayed instance removes its message by object, not by index, so putting a
				// new one at the head doesn't remove the wrong entry.
				if (addFirst) {
					pendingMessages.add(0, item);
				} else {
					pendingMessages.add(item);
				}
			}
		}
		showIfPending(owner);
	}

	protected static void showDeferred(final Activity owner) {
		final Runnable showRunnable = new Runnable() {
			public void run() {
				showIfPending(owner);
			}
		};

		try {
			// Any exception while posting is ignored, and the queue then waits for the next
			// enqueue or showIfPending call.
			BBApplication.getHandler().postDelayed(showRunnable, 300);
		} catch (Exception ex) {
		}
	}

	@SuppressLint("InlinedApi")
	public static synchronized void showIfPending(Activity owner) {
		if (!RecordReceiver.isInCall() && !resumed && !pendingMessages.isEmpty()) {
			Intent intent = new Intent(BBApplication.getContext(), DoNotShowAgainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				// A failed start is swallowed, and the message stays queued.
				owner.startActivity(intent);
			} catch (Exception ex) {
			}
		}
	}

	@Override
	protected synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A launch from history starts MainActivity and finishes instead of showing a message.
		boolean isCreate = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
		if (isCreate) {
			MainActivity.start(this);
			finish();
		} else {
			// An empty queue closes the activity at once.
			if (pendingMessages.isEmpty()) {
				finish();
			} else {
				setFinishOnTouchOutside(false);
				requestWindowFeature(Window.FEATURE_LEFT_ICON);
				setContentView(R.layout.layout_do_not_show_again_activity);

				int screenW = this.getWindowManager().getDefaultDisplay().getWidth();
				int screenH = this.getWindowManager().getDefaultDisplay().getHeight();
				WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
				// Portrait width is 90% of the screen; landscape is 70%, capped at 1.5 times the
				// height. Example: 1920x1080 gives 1344, under the 1620 cap.
				if (screenW < screenH) {
					layoutParams.width = screenW * 9 / 10;
				} else {
					layoutParams.width = screenW * 7 / 10;
					if (layoutParams.width > screenH * 3 / 2) {
						layoutParams.width = screenH * 3 / 2;
					}
				}
				layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				this.getWindow().setAttributes(layoutParams);

				final CheckBox checkBox = (CheckBox)findViewById(R.id.chkDoNotShowAgain);
				final TextView textMsg = (TextView)findViewById(R.id.textMsg);
				final Button buttonLeft = (Button)findViewById(R.id.buttonLeft);
				final Button buttonRight = (Button)findViewById(R.id.buttonRight);
				final Button buttonOk = (Button)findViewById(R.id.buttonOk);

				// The head is read but stays queued until a button is clicked, so if the activity
				// is destroyed without a click, the delayed show from onDestroy brings it back.
				final PendingMessage pending = pendingMessages.get(0);
				String title = pending.title;
				if (title != null && title.length() > 0) {
					setTitle(pending.title);
				} else {
					setTitle(R.string.app_name);
				}
				if (pending.useErrorIcon) {
					getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
							AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_error));
				} else {
					getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
							AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
				}

				textMsg.setText(pending.message);
				if (pending.messageRed) {
					textMsg.setTextColor(AppUtils.resolveThemeAttrData(this, R.attr.BBRedColor));
				}
				// The clicked view's tag carries the state of the "do not show again" box
				View.OnClickListener buttonClickListener;
				buttonClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						v.setTag(Boolean.valueOf(checkBox.isChecked()));
						// The listener runs while the message is still queued; finish then leads
						// to onDestroy, which shows the next one.
						View.OnClickListener clickListener = pending.listenerYes;
						if (clickListener != null) {
							clickListener.onClick(v);
						}
						if (!pendingMessages.isEmpty()) {
							pendingMessages.remove(pending);
						}
						DoNotShowAgainActivity.this.finish();
					}
				};
				View.OnClickListener buttonNoListener;
				buttonNoListener = new View.OnClickListener() {
					public void onClick(View v) {
						v.setTag(Boolean.valueOf(checkBox.isChecked()));
						View.OnClickListener clickListener = pending.listenerNo;
						if (clickListener != null) {
							clickListener.onClick(v);
						}
						if (!pendingMessages.isEmpty()) {
							pendingMessages.remove(pending);
						}
						DoNotShowAgainActivity.this.finish();
					}
				};
				// With two buttons, right is yes and left is no; with one, Ok uses the yes caption
				// and listener, and listenerNo is never called.
				if (pending.hasTwoButtons) {
					buttonRight.setText(pending.btnCaptionYes);
					buttonRight.setOnClickListener(buttonClickListener);
					buttonLeft.setText(pending.btnCaptionNo);
					buttonLeft.setOnClickListener(buttonNoListener);
					buttonOk.setVisibility(View.GONE);
				} else {
					buttonRight.setVisibility(View.GONE);
					buttonLeft.setVisibility(View.GONE);
					buttonOk.setText(pending.btnCaptionYes);
					buttonOk.setOnClickListener(buttonClickListener);
				}
			}
		}
	}


	@Override
	protected synchronized void onDestroy() {
		super.onDestroy();
		resumed = false;
		showDeferred(this);
	}
 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed; the dialog closes only through its buttons
		boolean handled = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				handled = true;
			}
		}
		return handled ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	protected synchronized void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		resumed = true;
	}

	/**
	 * Fields are mutable so that enqueue can update a queued duplicate in place.
	 */
	private static class PendingMessage {
		public String title;
		public String message;
		public boolean messageRed;
		public boolean useErrorIcon;
		public boolean hasTwoButtons;
		public String btnCaptionYes;
		public String btnCaptionNo;
		public View.OnClickListener listenerYes;
		public View.OnClickListener listenerNo;

		public PendingMessage(
				String title,
				String msg,
				boolean red,
				boolean error,
				boolean twoButtons,
				String btnYesCaption,
				String btnNoCaption,
				View.OnClickListener clickYes,
				View.OnClickListener clickNo) {
			this.title = title;
			message = msg;
			messageRed = red;
			useErrorIcon = error;
			hasTwoButtons = twoButtons;
			btnCaptionYes = btnYesCaption;
			btnCaptionNo = btnNoCaption;
			listenerYes = clickYes;
			listenerNo = clickNo;
		}
	}
}
