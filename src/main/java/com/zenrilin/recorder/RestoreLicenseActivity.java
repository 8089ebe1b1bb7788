/*
 * Walks the user through restoring a purchased license as a wizard of steps: choose the purchase
 * channel, enter an order number or email, then give a security code or pick a device to
 * deactivate if the server asks for one, and finally see the result. Each OK press checks the
 * current step's input and posts a form-encoded request through SecurePostSender. The restore
 * callback splits the ";;"-separated reply into fields and stores them. It then picks the next
 * step and calls updateStepViews, which shows that step's panel, inflating it on first use. A
 * static token and a static active flag let callbacks ignore stale replies and replies that arrive
 * after the activity is destroyed.
 */
package com.zenrilin.recorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import app.net.http.SecurePostSender;

import java.net.URLEncoder;
import java.util.ArrayList;

public class RestoreLicenseActivity extends BaseActivity {

	/**
	 * Intent extra key for an order number passed in by the caller. It prefills the identity field
	 * only when the first channel is chosen and nothing is stored for it.
	 */
	public static final String EXTRA_GOOGLE_PLAY_ORDER = "gpord";
	
	/**
	 * Id handed to lockOrientation and unlockOrientation, so onDestroy releases the same lock that
	 * onCreate took.
	 */
	private static final int ORIENTATION_LOCK_ID = 31;
	
	/**
	 * Wizard steps, in the order a normal restore visits them; the field step holds one of these,
	 * and updateStepViews and the OK handler both switch on it.
	 */
	private static final int STEP_NONE = 0;
	private static final int STEP_CHANNEL = 1;
	private static final int STEP_IDENTITY = 2;
	private static final int STEP_SECURITY = 3;
	private static final int STEP_DEACTIVATE = 4;
	private static final int STEP_RESULT = 5;
	
	/**
	 * Purchase channel codes, sent as purchase_channel and stored under "PurChannel";
	 * readPurchaseChannel treats any stored value outside 1..5 as CHANNEL_UNKNOWN.
	 */
	public static final int CHANNEL_UNKNOWN = 0;
	public static final int CHANNEL_GOOGLE = 1;
	public static final int CHANNEL_PAYPAL = 2;
	public static final int CHANNEL_TAOBAO = 3;
	public static final int CHANNEL_AVANGATE = 4;
	public static final int CHANNEL_OTHER = 5;
	
	private static final String CHANNEL_NAME_GOOGLE = "Google Play";
	private static final String CHANNEL_NAME_PAYPAL = "PayPal";
	private static final String CHANNEL_NAME_TAOBAO = "Taobao";
	private static final String CHANNEL_NAME_AVANGATE = "Avangate";
	
	/**
	 * STATUS_FAIL (1) is placed in restoreResult when the request itself failed, which is why the
	 * result switches test for a literal case 1.
	 */
	private static final int STATUS_OK = 0;
	private static final int STATUS_FAIL = 1;
	
	/**
	 * Result codes read from the first field of a restore reply; the 1x codes move the wizard to
	 * another input step, and the 2x codes end it on the result step.
	 */
	private static final int RESULT_ORDER_INVALID = 11;
	private static final int RESULT_SECURITY_INVALID = 12;
	private static final int RESULT_DEVICE_LIST = 13;
	
	private static final int RESULT_RESTORE_OK = 21;
	private static final int RESULT_REFUNDED = 22;
	private static final int RESULT_RESTORE_ERROR = 23;
	
	private static final int RESULT_ERROR_31 = 31;
	private static final int RESULT_DEFAULT_ERROR = 32;
	
	private static final int RESULT_CHANGE_OK = 41;
	private static final int RESULT_CHANGE_DEFAULT = 42;

	/**
	 * Minimum gap between two security-code send requests: 3600 * 2 * 1000 = 7,200,000 ms, which
	 * is two hours.
	 */
	private static final int RESEND_INTERVAL_MS = 3600 * 2 * 1000;
	
	/**
	 * FIELD_SEPARATOR splits a server reply into fields; LIST_SEPARATOR splits the order, device
	 * and device id lists inside one field.
	 */
	private static final String FIELD_SEPARATOR = ";;";
	private static final String LIST_SEPARATOR = "||";

	/**
	 * Static, so response callbacks, which may outlive the activity, can tell whether any instance
	 * is alive; set in onCreate and cleared in onDestroy.
	 */
	private static boolean isActive = false;
	
	/**
	 * Increased before every request and passed as the request token; a callback whose token
	 * differs belongs to a superseded request and skips its result handling.
	 */
	private static int requestToken = 0;
	
	private Button cancelButton = null;
	private Button okButton = null;
	
	private RadioButton googleRadio = null;
	private RadioButton payPalRadio = null;
	private RadioButton taobaoRadio = null;
	private RadioButton avangateRadio = null;
	private RadioButton otherRadio = null;
	
	private EditText identityInput = null;
	
	private EditText securityInput = null;
	
	private EditText deactivateInput = null;
	
	private TextView sendSecurityCodeView = null;
	private TextView changeSecurityCodeView = null;
	
	/**
	 * Order number taken from the launch intent, or null when the extra is absent.
	 */
	private String googlePlayOrder = null;
	
	/**
	 * Key-value store used by readPurchaseChannel, readPurchaseIdentity and savePurchaseInfo.
	 */
	private ContentQuery.SettingsQuery preferences = new ContentQuery.SettingsQuery();
	
	private ButtonClickListener clickListener = new ButtonClickListener();
	
	/**
	 * Current wizard step. It starts at STEP_NONE and is set to STEP_CHANNEL in onCreate. After
	 * that it changes in the OK handler (channel to identity) or in restoreListener (all later
	 * moves).
	 */
	private int step = STEP_NONE;
	private int purchaseChannel = CHANNEL_UNKNOWN;
	private String orderNumber = null;
	private String email = null;
	private String securityCode = null;
	private String deactivateMachineId = null;
	
	/**
	 * Time of the last security-code send the server answered with code 31. It is 0 until then, so
	 * the first send is always allowed because now minus 0 exceeds the interval.
	 */
	private long lastSendTime = 0;
	
	/**
	 * Values filled in by restoreListener from the server reply and read when the deactivate and
	 * result panels are built; each one keeps its old value when a reply lacks its field.
	 */
	private int restoreResult = 0;
	private String restoreErrorMessage = null;
	private String defaultEmail = null;
	private int orderCount = 0;
	private int deviceCount = 0;
	private String orderList = null;
	private String deviceList = null;
	private String deviceIdList = null;
	/**
	 * True when the restore reply's ninth field is "1". It shows the previous-device note and
	 * keeps the activity open on success.
	 */
	private boolean hasPreviousDevice = false;
	private String licenseSummary = null;
	private String licenseDetail = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before anything else so that callbacks from an earlier request can act on this
		// instance again.
		isActive = true;
		lockOrientation(ORIENTATION_LOCK_ID);
		// Orientation is locked before super.onCreate.
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent != null) {
			googlePlayOrder = intent.getStringExtra(EXTRA_GOOGLE_PLAY_ORDER);
		}
		
		if (BBApplication.isDarkTheme()) {
			getWindow().setBackgroundDrawableResource(R.drawable.img_bkground_holo_dark);
		}
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		setContentView(R.layout.layout_restore_license_activity);
		cancelButton = (Button)findViewById(R.id.buttonCancel);
		okButton = (Button)findViewById(R.id.buttonOk);
		
		cancelButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);
		
		// The wizard always begins at channel selection; updateStepViews inflates the first panel.
		step = STEP_CHANNEL;
		updateStepViews();
	}
	
	@Override
	public void onDestroy() {
		// Releases the lock taken with the same id in onCreate, then clears the flag so later
		// network callbacks return at once.
		unlockOrientation(ORIENTATION_LOCK_ID);
		isActive = false;
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected int getActionBarIcon() {
		return AppUtils.resolveThemeAttrResourceId(this, R.attr.img_action_main);
	}
	
	/**
	 * Toggles the OK and Cancel buttons plus whichever security-code link views have been built so
	 * far. It is disabled while a request runs, so the user cannot start a second request that
	 * would bump requestToken.
	 */
	void setButtonsEnabled(boolean enabled) {
		if (enabled) {
			okButton.setEnabled(true);
			cancelButton.setEnabled(true);
			if (sendSecurityCodeView != null) {
				sendSecurityCodeView.setClickable(true);
			}
			if (changeSecurityCodeView != null) {
				changeSecurityCodeView.setClickable(true);
			}
		} else {
			okButton.setEnabled(false);
			cancelButton.setEnabled(false);
			if (sendSecurityCodeView != null) {
				sendSecurityCodeView.setClickable(false);
			}
			if (changeSecurityCodeView != null) {
				changeSecurityCodeView.setClickable(false);
			}
		}
	}
	
	void setProgressVisible(boolean show) {
		if (show) {
			showProgressOverlay();
		} else {
			hideProgressOverlay();
		}
	}
	
	/**
	 * Maps a channel code to the label shown on its radio button and in the identity caption. Only
	 * the "other" channel uses a localized string; CHANNEL_UNKNOWN and any out-of-range code fall
	 * through to the first channel's name.
	 */
	private String getChannelName(int channelNumb) {
		String name = null;
		switch (channelNumb) {
		case CHANNEL_GOOGLE: name = CHANNEL_NAME_GOOGLE;
			break;
		case CHANNEL_PAYPAL: name = CHANNEL_NAME_PAYPAL;
			break;
		case CHANNEL_TAOBAO: name = CHANNEL_NAME_TAOBAO;
			break;
		case CHANNEL_AVANGATE: name = CHANNEL_NAME_AVANGATE;
			break;
		case CHANNEL_OTHER: name = this.getString(R.string.general_other);
			break;
		default: name = CHANNEL_NAME_GOOGLE;
			break;
		}
		
		return name;
	}
	
	/**
	 * Returns the channel saved after an earlier successful restore, or CHANNEL_UNKNOWN when none
	 * is stored. Example: a stored "7" parses to 7, fails the range check and becomes 0; an
	 * unparsable value leaves iTemp at 0 as well.
	 */
	private int readPurchaseChannel() {
		int channel = CHANNEL_UNKNOWN;
		String tempStr = null;
		tempStr = preferences.getValue("PurChannel");
		if (tempStr != null && tempStr.length() > 0) {
			int iTemp = 0;
			try {
				iTemp = Integer.valueOf(tempStr);
			} catch (Exception e) {}
			// Rejects values outside CHANNEL_GOOGLE..CHANNEL_OTHER, so callers only ever see 0..5.
			if (iTemp < CHANNEL_GOOGLE || iTemp > CHANNEL_OTHER) {
				iTemp = CHANNEL_UNKNOWN;
			}
			channel = iTemp;
		}
		
		return channel;
	}
	
	private String readPurchaseIdentity() {
		return preferences.getValue("PurIdentity");
	}
	
	/**
	 * Remembers the channel and the identity that worked so the next visit can preselect and
	 * prefill them. Nothing is written for CHANNEL_UNKNOWN or when the identity is empty.
	 */
	private void savePurchaseInfo() {
		if (purchaseChannel >= CHANNEL_GOOGLE && purchaseChannel <= CHANNEL_OTHER) {
			// Channels 1 and 3 identify a purchase by order number, and all others by email,
			// matching the split in the OK handler's identity step.
			String identity = ((purchaseChannel == CHANNEL_GOOGLE || purchaseChannel == CHANNEL_TAOBAO)? 
					orderNumber : email);
			if (identity != null && identity.length() > 0) {
				preferences.putValue("PurChannel", String.valueOf(purchaseChannel));
				preferences.putValue("PurIdentity", identity);
			}
		}
	}
	
	/**
	 * Rebuilds the screen for the current step. Every step panel is hidden first, then only the
	 * current one is shown. A panel is found by its container id; if the id is not found yet, its
	 * ViewStub is inflated, and later calls find the container. Child views are looked up again on
	 * each call. The method always ends by re-enabling the buttons and hiding the progress
	 * overlay, which is why callbacks can call it as their last action.
	 */
	public void updateStepViews() {
		View viewWhere = findViewById(R.id.itemsWhere);
		View viewIdentity = findViewById(R.id.itemsIdentity);
		View viewSecurity = findViewById(R.id.itemsSecurity);
		View viewDeactivate = findViewById(R.id.itemsDeactivate);
		View viewResult = findViewById(R.id.itemsResult);
		
		// Hiding all panels first means only the panel for the current step ends up visible.
		if (viewWhere != null) {
			viewWhere.setVisibility(View.GONE);
		}
		if (viewIdentity != null) {
			viewIdentity.setVisibility(View.GONE);
		}
		if (viewSecurity != null) {
			viewSecurity.setVisibility(View.GONE);
		}
		if (viewDeactivate != null) {
			viewDeactivate.setVisibility(View.GONE);
		}
		if (viewResult != null) {
			viewResult.setVisibility(View.GONE);
		}
		
		switch (this.step) {
		case STEP_CHANNEL: {
			// A null container means the stub has not been inflated yet.
			if (viewWhere != null) {
				viewWhere.setVisibility(View.VISIBLE);
			} else {
				((ViewStub)findViewById(R.id.stubWhere)).inflate();
			}	
			
			googleRadio = (RadioButton)findViewById(R.id.radioGoogle);
			payPalRadio = (RadioButton)findViewById(R.id.radioPayPal);
			taobaoRadio = (RadioButton)findViewById(R.id.radioTaobao);
			avangateRadio = (RadioButton)findViewById(R.id.radioAvangate);
			otherRadio = (RadioButton)findViewById(R.id.radioOther);
			googleRadio.setText(getChannelName(CHANNEL_GOOGLE));
			payPalRadio.setText(getChannelName(CHANNEL_PAYPAL));
			taobaoRadio.setText(getChannelName(CHANNEL_TAOBAO));
			avangateRadio.setText(getChannelName(CHANNEL_AVANGATE));
			otherRadio.setText(getChannelName(CHANNEL_OTHER));
	
			// Preselects the channel saved after an earlier successful restore; an unknown or
			// absent value selects the first radio button.
			switch (readPurchaseChannel()) {
			case CHANNEL_PAYPAL: payPalRadio.setChecked(true);
				break;
			case CHANNEL_TAOBAO: taobaoRadio.setChecked(true);
				break;
			case CHANNEL_AVANGATE: avangateRadio.setChecked(true);
				break;
			case CHANNEL_OTHER: otherRadio.setChecked(true);
				break;
			default: googleRadio.setChecked(true);
			}
			
		} break;
			
		// The caption depends on the channel: channels 1 and 3 ask for an order number, channels 2
		// and 4 for the account email, and "other" uses a plain "Email" caption.
		case STEP_IDENTITY: {
			String orderString = getChannelName(purchaseChannel);
			String caption1 = null;
			String caption2 = null;
			switch (this.purchaseChannel) {
			case CHANNEL_GOOGLE:
			case CHANNEL_TAOBAO:
				caption1 = orderString + " " + this.getString(R.string.restore_order_number);
				caption2 = this.getString(R.string.restore_order_desc);
				break;
			case CHANNEL_PAYPAL:
			case CHANNEL_AVANGATE:
				caption1 = orderString + " " + this.getString(R.string.restore_account_email);
				caption2 = this.getString(R.string.restore_email_desc);
				break;
			default:
				caption1 = "Email";
				caption2 = this.getString(R.string.restore_email_desc);
				break;
			}
		
			if (viewIdentity != null) {
				viewIdentity.setVisibility(View.VISIBLE);
			} else {
				((ViewStub)findViewById(R.id.stubIdentity)).inflate();
			}
			
			identityInput = (EditText)findViewById(R.id.editIdentity);
			TextView textView = (TextView)findViewById(R.id.textIdentity);
			textView.setText(caption1);
			textView = (TextView)findViewById(R.id.textIdentityDesc);
			textView.setText(caption2);
			
			String orignalIdentity = null;
			// A saved identity is reused only if it was saved for the channel just chosen, so an
			// order number is never offered as an email or the reverse.
			if (purchaseChannel == readPurchaseChannel()) {
				orignalIdentity = this.readPurchaseIdentity();
			}
			// Falls back to the intent-supplied order only for the first channel and only when
			// nothing was saved for it.
			if ((orignalIdentity == null || orignalIdentity.length() == 0) && 
					(purchaseChannel == CHANNEL_GOOGLE)) {
				if (this.googlePlayOrder != null && this.googlePlayOrder.length() > 0) {
					orignalIdentity = this.googlePlayOrder;
				}
			}
			if (orignalIdentity != null && orignalIdentity.length() > 0) {
				identityInput.setText(orignalIdentity);
			}
			
		} break;
			
		// Shown after the server answers an identity-only restore with RESULT_SECURITY_INVALID.
		// The prompt names the email the code goes to: the email the user typed, or else the one
		// returned in that reply.
		case STEP_SECURITY: {
			TextView textView;
			String dText = this.getString(R.string.restore_security_forgot);
			// The "%s" in the resource text is replaced with plain String.replace rather than
			// String.format.
			String dText2 = dText.replace("%s", (email != null? email : defaultEmail));
		
			if (viewSecurity != null) {
				viewSecurity.setVisibility(View.VISIBLE);
			} else {
				((ViewStub)findViewById(R.id.stubSecurity)).inflate();
			}
			
			securityInput = (EditText)findViewById(R.id.editSecurity);
			textView = (TextView)findViewById(R.id.textForgot);
			textView.setText(dText2);
			sendSecurityCodeView = (TextView)findViewById(R.id.textSendSC);
			sendSecurityCodeView.setText(getString(R.string.general_send));
			// The movement method is set before the cast below, which leaves the view's text
			// stored as a Spannable so the span can be attached.
			sendSecurityCodeView.setMovementMethod(LinkMovementMethod.getInstance());
			sendSecurityCodeView.setLinksClickable(true);
			// The span covers the whole label and forwards taps to the shared click listener,
			// which matches the view's id and calls requestSecurityCodeSend.
			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					clickListener.onClick(sendSecurityCodeView);
				}
			};
			// SPAN_EXCLUSIVE_EXCLUSIVE over 0..length makes the entire label clickable.
			Spannable text = (Spannable)(sendSecurityCodeView.getText());
			text.setSpan(clickSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	
		} break;
			
		// Lists the orders and activated devices from the server's device-list reply. The user
		// picks a device by its 1-based position, and the caption shows the allowed range.
		// Example: deviceCount 3 gives the suffix " (1 - 3)".
		case STEP_DEACTIVATE: {
			// The lists arrive as "a||b||c"; replacing the separator with newlines shows one entry
			// per line.
			if (this.orderList != null) {
				orderList = this.orderList.replace(LIST_SEPARATOR, "\n");
			}
			if (this.deviceList != null) {
				deviceList = this.deviceList.replace(LIST_SEPARATOR, "\n");
			}
			String orderText = this.getString(R.string.restore_order_count);
			String deviceText = this.getString(R.string.restore_device_count);
			String deactivateText = this.getString(R.string.restore_deactivate_device);
			orderText = orderText.replace("%d", ("" + orderCount));
			deviceText = deviceText.replace("%d", ("" + deviceCount));
			// Builds the range suffix from deviceCount, which the OK handler also uses as the
			// upper bound when checking the typed index.
			deactivateText += " (1 - " + deviceCount + ")";
			
			if (viewDeactivate != null) {
				viewDeactivate.setVisibility(View.VISIBLE);
			} else {
				((ViewStub)findViewById(R.id.stubDeactivate)).inflate();
			}
			
			TextView textView = (TextView)findViewById(R.id.textOrderCount);
			TextView orderView = (TextView)findViewById(R.id.textOrders);
			TextView textViewCnt = (TextView)findViewById(R.id.textDeviceCount);
			TextView deviceView = (TextView)findViewById(R.id.textDevices);
			TextView deactivateView = (TextView)findViewById(R.id.textDeactivateDevice);
			textView.setText(orderText);	
			orderView.setText(orderList);
			textViewCnt.setText(deviceText);	
			deviceView.setText(deviceList);
			deactivateView.setText(deactivateText);
			deactivateInput = (EditText)findViewById(R.id.editDeactivateDevice);
			changeSecurityCodeView = (TextView)findViewById(R.id.textChangeSCInDeactivate);
			changeSecurityCodeView.setText(getString(R.string.restore_security_change));
			changeSecurityCodeView.setMovementMethod(LinkMovementMethod.getInstance());
			changeSecurityCodeView.setLinksClickable(true);
			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					clickListener.onClick(changeSecurityCodeView);
				}
			};
			Spannable text = (Spannable)(changeSecurityCodeView.getText());
			text.setSpan(clickSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		} break;

		// Turns restoreResult into the final message. A failed request shows the network error,
		// and a server error message is appended only for RESULT_RESTORE_ERROR.
		case STEP_RESULT: {
			String resultText = null;
			switch (restoreResult) {
			// 1 is STATUS_FAIL, set by restoreListener when the request itself failed.
			case 1: resultText = getString(R.string.msg_network_trans_error);
				break;
			case RESULT_RESTORE_OK: resultText = getString(R.string.restore_succeed); 
				break;
			case RESULT_REFUNDED: resultText = getString(R.string.restore_err_restore) + " " + 
					this.getString(R.string.msg_have_refunded_error);
				break;
			case RESULT_RESTORE_ERROR: {
				resultText = getString(R.string.restore_err_restore);
				if (restoreErrorMessage != null && restoreErrorMessage.length() > 0) {
					resultText += " " + this.getString(R.string.msg_zenrilin_server_error) + 
							": " + restoreErrorMessage;
				}
				break;
			}
			default: resultText = getString(R.string.restore_err_restore);
			}
			
			if (viewResult != null) {
				viewResult.setVisibility(View.VISIBLE);
			} else {
				((ViewStub)findViewById(R.id.stubResult)).inflate();
			}
			
			TextView resultView = (TextView)findViewById(R.id.textRestoreResult);
			TextView previousView = (TextView)findViewById(R.id.textPreviousDevice);
			resultView.setText(resultText);
			
			// The previous-device note stays visible only after a successful restore that reported
			// a previous device.
			if (!(restoreResult == RESULT_RESTORE_OK && hasPreviousDevice)) {
				previousView.setVisibility(View.GONE);
			}
			
			changeSecurityCodeView = (TextView)findViewById(R.id.textChangeSCInResult);
			changeSecurityCodeView.setText(getString(R.string.restore_security_change));
			changeSecurityCodeView.setMovementMethod(LinkMovementMethod.getInstance());
			changeSecurityCodeView.setLinksClickable(true);
			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					clickListener.onClick(changeSecurityCodeView);
				}
			};
			Spannable text = (Spannable)(changeSecurityCodeView.getText());
			text.setSpan(clickSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Changing the security code needs the current code, so the link appears only after a
			// successful restore in which the user entered one.
			if ((securityCode != null && securityCode.length() > 0) && (restoreResult == RESULT_RESTORE_OK)) {
				changeSecurityCodeView.setVisibility(View.VISIBLE);
			} else {
				changeSecurityCodeView.setVisibility(View.GONE);
			}
			
		} break;
		
		case STEP_NONE: break;
		}
		
		// Runs after every step change, so a callback that ends in updateStepViews needs no
		// separate cleanup.
		setButtonsEnabled(true);
		setProgressVisible(false);
	}
	
	void showErrorDialog(String messageString) {
		MessageDialogFragment dialogFragment = new MessageDialogFragment();
		dialogFragment.setTwoButtons(false)
			.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_error))
			.setMessage(messageString)
			.show(getDialogManager(), "dlg");
	}
	
	void showMessageDialog(String messageString) {
		MessageDialogFragment dialogFragment = new MessageDialogFragment();
		dialogFragment.setTwoButtons(false)
			.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal))
			.setMessage(messageString)
			.show(getDialogManager(), "dlg");
	}
	
	/**
	 * Posts the old and new security codes with the user's email, or the server-supplied default
	 * email when the user gave none. The reply goes to changeSecurityCodeListener.
	 */
	private void requestSecurityCodeChange(String securityCodeNew) {
		setProgressVisible(true);
		setButtonsEnabled(false);
		
		// Each new request invalidates any reply still pending for an older token.
		++requestToken;
		String url = AboutActivity.serverUrl("https://www.license-server.example/android/ppmob/sc_change.php");
		String parameters = buildSecurityCodeChangeParams((email != null? email : defaultEmail), 
				securityCode, securityCodeNew);
		SecurePostSender.startSecurePost(url, false, null, parameters, 1, requestToken, changeSecurityCodeListener, true);
	}
	
	/**
	 * Posts the restore request with every value gathered so far. The same call serves the
	 * identity, security and deactivate steps, because empty securityCode and deactivateMachineId
	 * are simply omitted from the parameters.
	 */
	private void requestRestore() {
		setProgressVisible(true);
		setButtonsEnabled(false);
		
		++requestToken;
		String url = AboutActivity.serverUrl("https://www.license-server.example/android/ppmob/restore2.php");
		String parameters = buildRestoreParams(
				purchaseChannel, orderNumber, email, securityCode,
				deactivateMachineId, ImeiHelper.getSlot(0)
				);
		SecurePostSender.startSecurePost(url, false, null, parameters, 1, requestToken, restoreListener, true);
	}
	
	/**
	 * Asks the server to email a security code, at most once per RESEND_INTERVAL_MS. Example: 30
	 * minutes after a send, 1,800,000 < 7,200,000, so no request is made and the "code already
	 * sent" message is shown instead.
	 */
	private void requestSecurityCodeSend() {
		long timeNow = System.currentTimeMillis();
		// lastSendTime is set only when the server answers with code 31, so a failed send does not
		// start the two-hour wait.
		if ((timeNow - lastSendTime) >= RESEND_INTERVAL_MS) {
			setProgressVisible(true);
			setButtonsEnabled(false);
			
			++requestToken;
			String url = AboutActivity.serverUrl("https://www.license-server.example/android/ppmob/sc_send.php");
			String parameters = buildSecurityCodeSendParams((email != null? email : defaultEmail));
			
			SecurePostSender.startSecurePost(url, false, null, parameters, 1, requestToken, sendSecurityCodeListener, true);
		} else {
			showMessageDialog(this.getString(R.string.restore_security_send_new)
					.replace("%s", (email != null? email : defaultEmail)));
		}
	}
	
	/**
	 * Handles the two buttons and the two security-code links. Cancel finishes the activity. OK
	 * dispatches on the current step: it validates that step's input and either moves to the next
	 * step or starts a restore request. Input that fails validation is ignored without a message.
	 */
	private class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.buttonCancel) {
				finish();
				
			} else if (view.getId() == R.id.buttonOk) {
				// From the result step, or before any step is set, OK only closes the activity.
				switch (step) {
				// The first checked radio button wins; if none is checked, the first channel is
				// used. No request is sent for this step.
				case STEP_CHANNEL: {
					if (googleRadio.isChecked()) {
						purchaseChannel = CHANNEL_GOOGLE;
					} else if (payPalRadio.isChecked()) {
						purchaseChannel = CHANNEL_PAYPAL;
					} else if (taobaoRadio.isChecked()) {
						purchaseChannel = CHANNEL_TAOBAO;
					} else if (avangateRadio.isChecked()) {
						purchaseChannel = CHANNEL_AVANGATE;
					} else if (otherRadio.isChecked()) {
						purchaseChannel = CHANNEL_OTHER;
					} else {
						purchaseChannel = CHANNEL_GOOGLE;
					}
					step = STEP_IDENTITY;
					updateStepViews();
					
				} break;
					
				case STEP_IDENTITY: {
					boolean continueWork = true;
					// Clears the identity kind that does not apply, so buildRestoreParams sends
					// only one of order_number or email.
					if ((purchaseChannel == CHANNEL_GOOGLE) ||
							(purchaseChannel == CHANNEL_TAOBAO)) {
						orderNumber = identityInput.getText().toString().trim();
						email = null;
						if (orderNumber.length() <= 0) {
							continueWork = false;
						}
					} else {
						orderNumber = null;
						email = identityInput.getText().toString().trim();
						if (email.length() > 5 && email.contains("@")) {
							continueWork = true;
						} else {
							continueWork = false;
						}
					}
					
					if (continueWork) {
						requestRestore();
					}
					
				} break;
					
				case STEP_SECURITY: {
					securityCode = securityInput.getText().toString().trim();
					if (securityCode.length() > 0) {
						requestRestore();
					}
				} break;
					
				// Converts the user's 1-based choice into a device id. Example: with deviceCount
				// 3, input "2" becomes index 1, and the second id from deviceIdList is used.
				// Non-numeric input parses to nothing and leaves the index at 0, which is out of
				// range.
				case STEP_DEACTIVATE: {
					deactivateMachineId = null;
					int deactivateIndex = 0;
					String indexString = deactivateInput.getText().toString().trim();
					try {
						deactivateIndex = Integer.valueOf(indexString);
					} catch (Exception e) {}
					// The index must lie in 1..deviceCount; it is then made zero-based for the
					// array lookup.
					if (deactivateIndex >= 1 && deactivateIndex <= deviceCount) {
						--deactivateIndex;
						// The id is taken only if the id list has exactly deviceCount entries, so
						// the position shown on screen matches the id chosen.
						String[] deviceIds = AppUtils.splitString(deviceIdList, LIST_SEPARATOR);
						if (deviceIds.length == deviceCount) {
							deactivateMachineId = deviceIds[deactivateIndex];
						}
					}
					// The chosen id must also parse to a non-zero integer before a request is
					// sent; an unparsable id stays at 0 and nothing is sent.
					if (deactivateMachineId != null && deactivateMachineId.length() > 0) {
						int idNumber = 0;
						try {
							idNumber = Integer.valueOf(deactivateMachineId);
						} catch (Exception e) {}
						// deactivateMachineId keeps the id as text, and the request sends it as
						// deactivate_recid.
						if (idNumber != 0) {
							requestRestore();
						}
					}
				} break;
					
				case STEP_RESULT: finish();
					break;
				
				case STEP_NONE: finish();
					break;
				}
				
			} else if (sendSecurityCodeView != null && 
					(view.getId() == sendSecurityCodeView.getId())) {
				requestSecurityCodeSend();
				
			} else if (changeSecurityCodeView != null && 
					(view.getId() == changeSecurityCodeView.getId())) {
				// Opens a two-field dialog for the new security code. onViewCreated places the two
				// EditTexts into objectArray in order, and onButtonClicked reads them back by
				// index 0 and 1, so that order must be kept.
				CustomViewDialogFragment.CustomDialogCallback dialogCallback = 
						new CustomViewDialogFragment.CustomDialogCallback() {
					@Override
					public void onButtonClicked(int whichButton, ArrayList<Object> objectArray) {
						if (whichButton == DialogInterface.BUTTON_POSITIVE) {
							String code1 = ((EditText)objectArray.get(0)).getText().toString().trim();
							String code2 = ((EditText)objectArray.get(1)).getText().toString().trim();
							
							// If both fields are empty, the positive button does nothing. If they
							// differ, an error dialog is shown. Only matching, non-empty input is
							// sent as the new code.
							if (code1.length() > 0 || code2.length() > 0) {
								if (code1.equals(code2)) {
									requestSecurityCodeChange(code1);
								} else {
									new MessageDialogFragment()
										.setTwoButtons(false)
										.setIcon(AppUtils.resolveThemeAttrResourceId(RestoreLicenseActivity.this, R.attr.icon_dialog_error))
										.setMessage(RestoreLicenseActivity.this.getString(R.string.restore_security_input_err))
										.show(getDialogManager(), "dlg");
								}
							}
						}
					}
			
					@Override
					public void onViewCreated(View layoutView, ArrayList<Object> objectArray) {
						TextView view1 = (TextView)layoutView.findViewById(R.id.textCaption1);
						view1.setText(R.string.restore_security_code);
						EditText editCode1 = (EditText)layoutView.findViewById(R.id.editInput1);
						editCode1.setText("");
						TextView view2 = (TextView)layoutView.findViewById(R.id.textCaption2);
						view2.setText(R.string.dialog_item_input_again);
						EditText editCode2 = (EditText)layoutView.findViewById(R.id.editInput2);
						editCode2.setText("");
						editCode1.requestFocus();
						
						// Index 0 is the first entry and index 1 the confirmation, matching the
						// reads in onButtonClicked.
						objectArray.add(editCode1);
						objectArray.add(editCode2);
					}
				};
				CustomViewDialogFragment dialogFragment = new CustomViewDialogFragment();
				dialogFragment.setTitle(R.string.restore_security_change)
					.setTwoButtons(true)
					.setLayout(R.layout.layout_dialog_custom_two_edits)
					.setButtonListener(dialogCallback)
					.show(getDialogManager(), "dlg");
			}
		}
		
	};
	
	
	/**
	 * Handles the reply to a security-code send. Reply code 31 means the code was sent: the
	 * message names the target email and the resend timer starts. Any other or unparsable code
	 * shows a server error, with the reply's second field appended when present.
	 */
	private SecurePostSender.ResponseCallback sendSecurityCodeListener = 		
			new SecurePostSender.ResponseCallback() {
		@Override
		public void onResult(int tag, int token, boolean success, String receivedText, int value) {
			AppUtils.logMessage("mHttpPostResponseListenerSendSC.onHttpPostResponse: " + 
					tag + ", " + token + ", " + success + ", " + receivedText + ", " + value);
			// Returns before touching views if the activity has been destroyed.
			if (!isActive) {
				return;
			}
			
			// The overlay is hidden and the buttons re-enabled before the token check, so even a
			// stale reply unblocks the screen.
			setProgressVisible(false);
			setButtonsEnabled(true);
			
			// A reply to an older request is dropped after the screen is unblocked.
			if (token != requestToken) {
				return;
			}
		
			if (!success) {
				showErrorDialog(RestoreLicenseActivity.this.getString(R.string.msg_network_trans_error));
			} else {
				// Stays at the generic error code when the reply is empty or its first field is
				// not a number.
				int responseResult = RESULT_DEFAULT_ERROR;
				String errorMessage = null;
				String[] contents;
				if (receivedText != null && receivedText.length() > 0) {
					contents = AppUtils.splitStringFast(receivedText, FIELD_SEPARATOR);
					if (contents.length >= 1 && contents[0] != null) {
						try {
							responseResult = Integer.valueOf(contents[0].trim());
						} catch (Exception e) {}
					}
					if (contents.length >= 2 && contents[1] != null) {
						errorMessage = contents[1].trim();
					}
				}
				
				// Starts the resend interval only on this reply; requestSecurityCodeSend compares
				// against this time.
				if (responseResult == RESULT_ERROR_31) {
					String msg = RestoreLicenseActivity.this.getString(R.string.restore_security_send_new)
							.replace("%s", (email != null? email : defaultEmail));
					showMessageDialog(msg);
					
					// Stored per activity instance, so a new instance of the screen starts with no
					// waiting period.
					lastSendTime = System.currentTimeMillis();
					
				} else {
					String errorString = getString(R.string.msg_zenrilin_server_error);
					if (errorMessage != null && errorMessage.length() > 0) {
						errorString += ": " + errorMessage;
					}
					showErrorDialog(errorString);
				}
			}
		}
	};
	
	/**
	 * Handles the reply to a security-code change. RESULT_CHANGE_OK shows a confirmation; anything
	 * else, including an unparsable reply, shows the server error with the optional message. The
	 * wizard step is not changed.
	 */
	private SecurePostSender.ResponseCallback changeSecurityCodeListener = 
			new SecurePostSender.ResponseCallback() {
		@Override
		public void onResult(int tag, int token, boolean success, String receivedText, int value) {
			AppUtils.logMessage("mHttpPostResponseListenerChangeSC.onHttpPostResponse: " + 
					tag + ", " + token + ", " + success + ", " + receivedText + ", " + value);
			if (!isActive) {
				return;
			}
			
			setProgressVisible(false);
			setButtonsEnabled(true);
			
			if (token != requestToken) {
				return;
			}
			
			if (!success) {
				showErrorDialog(RestoreLicenseActivity.this.getString(R.string.msg_network_trans_error));
			} else {
				// Stays at RESULT_CHANGE_DEFAULT unless the reply's first field parses as a
				// number.
				int responseResult = RESULT_CHANGE_DEFAULT;
				String errorMessage = null;
				String[] contents;
				if (receivedText != null && receivedText.length() > 0) {
					contents = AppUtils.splitStringFast(receivedText, FIELD_SEPARATOR);
					if (contents.length >= 1 && contents[0] != null) {
						try {
							responseResult = Integer.valueOf(contents[0].trim());
						} catch (Exception e) {}
					}
					if (contents.length >= 2 && contents[1] != null) {
						errorMessage = contents[1].trim();
					}
				}
				
				// Only code 41 counts as success.
				if (responseResult == RESULT_CHANGE_OK) {
					showMessageDialog(RestoreLicenseActivity.this.getString(R.string.restore_security_change_ok));
		
				} else {
					String errorString = getString(R.string.msg_zenrilin_server_error);
					if (errorMessage != null && errorMessage.length() > 0) {
						errorString += ": " + errorMessage;
					}
					showErrorDialog(errorString);
				}
			}
		}
	};
	
	/**
	 * Handles every restore reply. It parses the result code and any extra fields, then chooses
	 * the next step from the code and the current step. It ends by calling updateStepViews, except
	 * after a finished restore that needs no result screen. Fields are read by position: 0 code, 1
	 * message, 2 default email, 3 to 7 the counts and lists for the device step, and 8 to 10 the
	 * license data for a successful restore.
	 */
	private SecurePostSender.ResponseCallback restoreListener = 
				new SecurePostSender.ResponseCallback() {
		@Override
		public void onResult(int tag, int token, boolean success, String receivedText, int value) {
			AppUtils.logMessage("mHttpPostResponseListenerRestore.onHttpPostResponse: " + 
					tag + ", " + token + ", " + success + ", " + receivedText + ", " + value);
			if (!isActive) {
				return;
			}
			
			setProgressVisible(false);
			setButtonsEnabled(true);
			
			if (token != requestToken) {
				return;
			}
		
			// Reset before parsing, so an empty but successful reply leaves STATUS_OK (0), which
			// the switch below treats as the default case and shows the result step.
			restoreResult = STATUS_OK;
			restoreErrorMessage = null;
			String[] contents;
			// A failed request sets STATUS_FAIL and skips parsing, so the result step shows the
			// network error.
			if (!success) {
				restoreResult = STATUS_FAIL;
			} else if (receivedText != null && receivedText.length() > 0) {
				// Response fields: result code, message, then result-specific values
				contents = AppUtils.splitStringFast(receivedText, FIELD_SEPARATOR);
				if (contents.length >= 1 && contents[0] != null) {
					try {
						restoreResult = Integer.valueOf(contents[0].trim());
					} catch (Exception e) {}
				}
				if (contents.length >= 2 && contents[1] != null) {
					restoreErrorMessage = contents[1].trim();
				}
				
				// With RESULT_SECURITY_INVALID the third field carries the email the security code
				// belongs to; later prompts and requests use it when the user typed no email.
				if (restoreResult == RESULT_SECURITY_INVALID && contents.length >= 3) {
					if (contents[2] != null) {
						defaultEmail = contents[2].trim();
					}
				}
				
				// Fills the deactivate panel: fields 3 and 4 are the order and device counts, and
				// fields 5 to 7 the "||"-joined order, device and device-id lists. A count that
				// fails to parse keeps its earlier value.
				if (restoreResult == RESULT_DEVICE_LIST) {
					if (contents.length >= 4 && contents[3] != null) {
						try {
							orderCount = Integer.valueOf(contents[3].trim());
						} catch (Exception e) {}
					}
					if (contents.length >= 5 && contents[4] != null) {
						try {
							deviceCount = Integer.valueOf(contents[4].trim());
						} catch (Exception e) {}
					}
					if (contents.length >= 6 && contents[5] != null) {
						orderList = contents[5].trim();
					}
					if (contents.length >= 7 && contents[6] != null) {
						deviceList = contents[6].trim();
					}
					if (contents.length >= 8 && contents[7] != null) {
						deviceIdList = contents[7].trim();
					}
				}
				
				// Field 8 is "1" when a previous device exists; fields 9 and 10 are the license
				// values passed to storeRegistration.
				if (restoreResult == RESULT_RESTORE_OK) {
					if (contents.length >= 9 && contents[8] != null) {
						hasPreviousDevice = contents[8].trim().equals("1");
					}
					if (contents.length >= 10 && contents[9] != null) {
						licenseSummary = contents[9].trim();
					}
					if (contents.length >= 11 && contents[10] != null) {
						licenseDetail = contents[10].trim();
					}
				}
			}
			
			// Chooses the next step. RESULT_SECURITY_INVALID and RESULT_ORDER_INVALID show an
			// error and stay put when they answer the step that caused them. RESULT_DEVICE_LIST
			// moves to the device step from the identity or security step, or stays on it when
			// already there. Every other case and code ends on the result step.
			switch (restoreResult) {
			case RESULT_RESTORE_OK: {
				step = STEP_RESULT;
				// Saves the license values from the reply and flags the about screen to refresh.
				AboutActivity.storeRegistration(0, licenseSummary, licenseDetail);
				AboutActivity.setNeedRefresh();
				
				// Runs on the application handler about 500 ms later. Only when the record service
				// is running does it turn on the auto-record preference (if it was off) and save
				// the purchase info for the next restore.
				Runnable restoreTask = new Runnable() {
					@Override
					public void run() {
						if (RecordService.isServiceRunning()) {
							if (!BBApplication.getPreferences().getBoolean("pref_item_auto_record_calls_enabled", false)) {
								BBApplication.getPreferences().edit().
										putBoolean("pref_item_auto_record_calls_enabled", true).apply();
								BBApplication.getPreferences().edit().
										putString("pref_item_auto_record_calls", String.valueOf(0)).apply();
							}
							RestoreLicenseActivity.this.savePurchaseInfo();
						}
					}
				};
				try {
					// A failure to post the task is ignored, and the restore result is still
					// shown.
					BBApplication.getHandler().postDelayed(restoreTask, 500);
				} catch (Exception e) {}
				
				// A plain restore, with no security code and no previous device, closes the
				// activity at once without a result screen; otherwise the result step offers the
				// change-code link or the previous-device note.
				if ((securityCode == null || securityCode.length() == 0) && !hasPreviousDevice) {
					RestoreLicenseActivity.this.finish();
					return;
				}
			} break;
	
			// Request failure (STATUS_FAIL) goes straight to the result step.
			case 1: {
				step = STEP_RESULT;
			} break;
			
			case RESULT_REFUNDED: {
				step = STEP_RESULT;
			} break;
			
			// From the identity step this asks for a security code. On the security step it means
			// the code was wrong: an error is shown and the step stays, so the user can retry.
			case RESULT_SECURITY_INVALID: {
				if (step == STEP_SECURITY) {
					String msg = RestoreLicenseActivity.this.getString(R.string.restore_err_security);
					showErrorDialog(msg);
				} else if (step == STEP_IDENTITY) {
					step = STEP_SECURITY;
				} else {
					step = STEP_RESULT;
				}
			} break;
			
			// Staying on the deactivate step redraws it with the freshly parsed lists.
			case RESULT_DEVICE_LIST: {
				if (step == STEP_DEACTIVATE) {
				} else if (step == STEP_IDENTITY || step == STEP_SECURITY) {
					step = STEP_DEACTIVATE;
				} else {
					step = STEP_RESULT;
				}
			} break;
			
			// An unknown order on the identity step shows an error and lets the user edit the
			// input; from any other step it ends on the result screen.
			case RESULT_ORDER_INVALID: {
				if (step == STEP_IDENTITY) {
					String msg = RestoreLicenseActivity.this.getString(R.string.restore_err_order);
					showErrorDialog(msg);
				} else {
					step = STEP_RESULT;
				}
			} break;
			
			default: {
				step = STEP_RESULT;
			} break;
			}
			
			// Also unblocks the screen, since updateStepViews always ends by enabling buttons and
			// hiding the progress overlay.
			updateStepViews();
		}
	};
	

	/**
	 * Builds the form body for the security-code change. It sends the install time with its
	 * digest, locale and version code, then the URL-encoded email and the old and new codes. Any
	 * exception stops appending and returns whatever was built so far.
	 */
	private static String buildSecurityCodeChangeParams(String email, String oldSecurityCode, String newSecurityCode) {
		long installTime = 0;
		StringBuilder builder = new StringBuilder(128);
		
		try {
			installTime = AppUtils.getFirstInstallTime();
			builder.append("install_time=" + installTime);
			builder.append("&");
			builder.append("install_time_digest=" + AboutActivity.installTimeDigest((long)installTime));
			builder.append("&");
			builder.append("device_language=" + URLEncoder.encode(AppUtils.getLocaleString(), "UTF-8"));
			builder.append("&");
			builder.append("app_vercode=" + AppUtils.getVersionCode());
	
			builder.append("&");
			builder.append("email=" + URLEncoder.encode(email, "UTF-8"));
			builder.append("&");
			builder.append("security_code=" + URLEncoder.encode(oldSecurityCode, "UTF-8"));
			builder.append("&");
			builder.append("security_code_new=" + URLEncoder.encode(newSecurityCode, "UTF-8"));
			
		} catch (Exception e) {}
		
		return builder.toString();
	}
	
	/**
	 * Builds the restore form body. It sends the same install and device fields as the other
	 * requests, plus the product id and channel. It then sends the order number if present,
	 * otherwise the email, followed by the security code and deactivate id when non-empty. Last
	 * come the machine id from ImeiHelper and its digest. Each optional part ends with '&', so the
	 * machine id part joins cleanly.
	 */
	private static String buildRestoreParams(int purchaseChannel, String orderNum, String email, String securityCode, 
			String deactivateRecId, String machineId) {
		long installTime = 0;
		StringBuilder builder = new StringBuilder(128);
		
		// With neither an order number nor an email, an empty body is returned and nothing else is
		// computed.
		if ((orderNum == null || orderNum.length() == 0) &&
				(email == null || email.length() == 0)) {
			return builder.toString();
		}
		
		try {
			installTime = AppUtils.getFirstInstallTime();
			builder.append("install_time=" + installTime);
			builder.append("&");
			builder.append("install_time_digest=" + AboutActivity.installTimeDigest(installTime));
			builder.append("&");
			builder.append("device_language=" + URLEncoder.encode(AppUtils.getLocaleString(), "UTF-8"));
			builder.append("&");
			builder.append("app_vercode=" + AppUtils.getVersionCode());

			builder.append("&");
			builder.append("device_model=" + URLEncoder.encode(AppUtils.getDeviceModelName(), "UTF-8"));
			builder.append("&");
			builder.append("device_version=" + URLEncoder.encode(AppUtils.getSystemInfoString(), "UTF-8"));
		
			builder.append("&");
			builder.append("product_id=" + URLEncoder.encode("zenrilin_recorder", "UTF-8"));
			builder.append("&");
			builder.append("purchase_channel=" + purchaseChannel);

			builder.append("&");
			// The order number takes precedence; the email is sent only when no order number was
			// given.
			if (orderNum != null && orderNum.length() > 0) {
				builder.append("order_number=" + URLEncoder.encode(orderNum, "UTF-8"));
				builder.append("&");
			} else {
				builder.append("email=" + URLEncoder.encode(email, "UTF-8"));
				builder.append("&");
			}
			
			if (securityCode != null && securityCode.length() > 0) {
				builder.append("security_code=" + URLEncoder.encode(securityCode, "UTF-8"));
				builder.append("&");
			}
			
			// Present only for a request sent from the deactivate step, where the user chose a
			// device.
			if (deactivateRecId != null && deactivateRecId.length() > 0) {
				builder.append("deactivate_recid=" + URLEncoder.encode(deactivateRecId, "UTF-8"));
				builder.append("&");
			}
			
			// An exception here, for example while encoding the machine id, leaves the body cut
			// off after the last part appended.
			builder.append("machineid=" + URLEncoder.encode(machineId, "UTF-8"));
			builder.append("&");
			builder.append("machineid_digest=" + AboutActivity.imeiDigest(machineId));
			
		} catch (Exception e) {}
		
		return builder.toString();
	}
	
	/**
	 * Builds the form body for a security-code send: the shared install and locale fields plus the
	 * URL-encoded email; an exception returns the partial body.
	 */
	private static String buildSecurityCodeSendParams(String email) {
		long installTime = 0;
		StringBuilder builder = new StringBuilder(128);
		
		try {
			installTime = AppUtils.getFirstInstallTime();
			builder.append("install_time=" + installTime);
			builder.append("&");
			builder.append("install_time_digest=" + AboutActivity.installTimeDigest((long)installTime));
			builder.append("&");
			builder.append("device_language=" + URLEncoder.encode(AppUtils.getLocaleString(), "UTF-8"));
			builder.append("&");
			builder.append("app_vercode=" + AppUtils.getVersionCode());

			builder.append("&");
			builder.append("email=" + URLEncoder.encode(email, "UTF-8"));
		} catch (Exception e) {}
		
		return builder.toString();
	}
	
}
