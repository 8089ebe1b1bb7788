/*
 * Keeps a static, lock-guarded list of pending message entries and turns them, together with the
 * recorder and cloud service states, into the app's status notification. This activity is also the
 * target when those notifications are tapped. addEntry queues messages, showNotificationForType
 * picks what to show, and buildNotification assembles each notification and its PendingIntent. The
 * result is handed to a service as its foreground notification or posted as id 1. On API 26+
 * (device and target), setupChannels finds or creates the standby and recording channels whose ids
 * buildNotification uses. onCreate reads the type, message id and clicked extras back, then
 * forwards to the main screen, finishes, or shows the entry's text in a sized dialog window.
 */
package com.zenrilin.recorder;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends BaseFragmentActivity {

	/**
	 * Extras written by buildNotification and read back in onCreate.
	 */
	public static final String TYPE_EXTRA = "type";
	public static final String MSG_ID_EXTRA = "msgid";
	public static final String CLICKED_EXTRA = "clicked";

	public static final int TYPE_CLOUD = 1;
	public static final int TYPE_STANDBY = 2;
	public static final int TYPE_RECORDING = 3;
	public static final int TYPE_IDLE = 4;
	public static final int TYPE_OTHER = 5;

	public static final int STATE_NONE = 0;
	public static final int STATE_ONE = 1;
	public static final int STATE_TWO = 2;
	public static final int STATE_THREE = 3;
	public static final int STATE_FOUR = 4;

	public static final int TYPE_CRITICAL_ERROR = 11;
	public static final int TYPE_NORMAL_ERROR = 12;

	/**
	 * Catalog 0 acts as a wildcard in the find, count and remove filters, while addEntry accepts
	 * only CLIP or SAVE.
	 */
	public static final int CATALOG_ANY = 0;
	public static final int CATALOG_CLIP = 1;
	public static final int CATALOG_SAVE = 2;

	/**
	 * addEntry accepts priorities strictly between UNSET_PRIORITY and NO_MATCH_PRIORITY.
	 * findFirstEntry picks the lowest number, so an entry with PRIORITY_LOW (1) is chosen before
	 * one with PRIORITY_CRITICAL (4).
	 */
	private static final int UNSET_PRIORITY = 0;
	public static final int PRIORITY_LOW = 1;
	public static final int PRIORITY_NORMAL = 2;
	public static final int PRIORITY_HIGH = 3;
	public static final int PRIORITY_CRITICAL = 4;

	/**
	 * These values double as the type passed to buildNotification and the TYPE_EXTRA read in
	 * onCreate; they equal TYPE_CRITICAL_ERROR and TYPE_NORMAL_ERROR.
	 */
	public static final int MSG_CRITICAL = 11;
	public static final int MSG_NORMAL = 12;

	public static final int PROMPT_CRITICAL = 21;
	public static final int PROMPT_NORMAL = 31;

	/**
	 * Start value of findFirstEntry's search and exclusive upper bound in addEntry; an entry with
	 * priority 99 could never beat the start value, so it is rejected.
	 */
	private static final int NO_MATCH_PRIORITY = 99;

	/**
	 * Channel ids are one of these prefixes plus epoch seconds, which lets setupChannels
	 * rediscover existing channels by prefix.
	 */
	private static final String STANDBY_CHANNEL_PREFIX = "BBChnStandby";
	private static final String RECORDING_CHANNEL_PREFIX = "BBChnRecording";

	// 個々のNotificationEntryの管理に使う配列です。
	private static ArrayList<NotificationEntry> entries = new ArrayList<NotificationEntry>();
	/**
	 * Every read or write of entries goes through this lock.
	 */
	private static final Object lock = new Object();
	private static NotificationManager notificationManager = null;

	/**
	 * Set by setupChannels; both stay null when channels are not supported.
	 */
	private static String standbyChannelId = null;
	private static String recordingChannelId = null;

	static {
		// Runs when the class first loads, so channel ids exist before any notification is built;
		// BBApplication.getContext() must already work at that point when channels are supported.
		setupChannels();
	}

	/**
	 * Deletes either channel whose importance the user lowered below IMPORTANCE_LOW, for example
	 * to IMPORTANCE_NONE. setupChannels then recreates it at IMPORTANCE_LOW under a new
	 * timestamped id, because Android restores the old settings of a channel recreated under a
	 * deleted id.
	 */
	@TargetApi(26)
	public static void deleteLowImportanceChannels() {
		if (supportsChannels()) {
			NotificationChannel standbyChannel = getStandbyChannel();
			if (standbyChannel != null) {
				if (standbyChannel.getImportance() < NotificationManager.IMPORTANCE_LOW) {
					getNotificationManager().deleteNotificationChannel(standbyChannelId);
				}
			}
			NotificationChannel recordingChannel = getRecordingChannel();
			if (recordingChannel != null) {
				if (recordingChannel.getImportance() < NotificationManager.IMPORTANCE_LOW) {
					getNotificationManager().deleteNotificationChannel(recordingChannelId);
				}
			}
			setupChannels();
		}
	}

	/**
	 * Picks one notification by precedence and returns the type used. Cloud or recording come
	 * first, then the best critical message, then the best normal message, then idle. Example:
	 * type 0 with no recording and no entries leaves usedType 0, so idle is built and 4 is
	 * returned.
	 */
	public static synchronized int showNotificationForType(int type) {
		int usedType = 0;
		if (type == TYPE_CLOUD) {
			CloudService.updateNotification(buildNotification(TYPE_CLOUD, 0));
			usedType = TYPE_CLOUD;
		}
		if (type == TYPE_STANDBY) {
			RecordService.startForegroundWithNotification(buildNotification(TYPE_STANDBY, 0));
			usedType = TYPE_STANDBY;
		}
		// Checked for every requested type, so an active recording that is allowed replaces a
		// standby or cloud result with TYPE_RECORDING.
		if ((type == TYPE_RECORDING) || (RecordService.isRecordingActive())) {
			if (RecordService.isRecordingAllowed(true)) {
				RecordService.startForegroundWithNotification(buildNotification(TYPE_RECORDING, 0));
				usedType = TYPE_RECORDING;
			}
		}

		// Message entries are considered only when neither cloud nor recording took the slot.
		// While the service is recording, the message becomes its foreground notification;
		// otherwise it is posted as id 1.
		if ((usedType != TYPE_CLOUD) && (usedType != TYPE_RECORDING)) {
			NotificationEntry entryCritical = findFirstEntry(false, MSG_CRITICAL, CATALOG_CLIP);
			if (entryCritical != null) {
				Notification notiCritical = buildNotification(MSG_CRITICAL, entryCritical.id);
				if (notiCritical != null) {
					if (RecordService.isServiceRecording()) {
						RecordService.startForegroundWithNotification(notiCritical);
					}
					else {
						postNotification(notiCritical);
					}
					usedType = MSG_CRITICAL;
				}
			}
		}

		if ((usedType != TYPE_CLOUD) && (usedType != TYPE_RECORDING) && (usedType != MSG_CRITICAL)) {
			NotificationEntry entryNormal = findFirstEntry(false, MSG_NORMAL, CATALOG_CLIP);
			if (entryNormal != null) {
				Notification notiNormal = buildNotification(MSG_NORMAL, entryNormal.id);
				if (notiNormal != null) {
					if (RecordService.isServiceRecording()) {
						RecordService.startForegroundWithNotification(notiNormal);
					}
					else {
						postNotification(notiNormal);
					}
					usedType = MSG_NORMAL;
				}
			}
		}
		// The idle fallback also follows a cloud update. The idle notification is only given to
		// the service and is never posted directly.
		if ((usedType == 0) || (usedType == TYPE_CLOUD)) {
			Notification notiIdle = buildNotification(TYPE_IDLE, 0);
			if (RecordService.isServiceRecording()) {
				RecordService.startForegroundWithNotification(notiIdle);
			}
			usedType = TYPE_IDLE;
		}
		return usedType;
	}

	/**
	 * Walks backwards and stops at the first match; ids come from a counter, so at most one entry
	 * matches.
	 */
	private static void removeEntryById(int id) {
		synchronized (lock) {
			for (int i = entries.size() - 1; i >= 0; i--) {
				NotificationEntry ent = entries.get(i);
				if (id == ent.id) {
					entries.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * critical=true keeps only critical entries and false matches any; msgType or catalog 0
	 * matches any. removeEntries(false, 0, 0) therefore clears the list. The backward loop keeps
	 * indices valid while removing.
	 */
	public static void removeEntries(boolean critical, int msgType, int catalog) {
		synchronized (lock) {
			for (int i = entries.size() - 1; i >= 0; i--) {
				NotificationEntry ent = entries.get(i);
				if (critical && !ent.critical) {
					continue;
				}
				if ((msgType != 0) && (msgType != ent.type)) {
					continue;
				}
				if ((catalog != 0) && (catalog != ent.catalog)) {
					continue;
				}
				entries.remove(i);
			}
		}
	}

	/**
	 * Used when both channels are disabled. It takes the best critical entry, clears every entry
	 * and notification, and queues a dialog through ConfirmSaveClipActivity instead. isCritical
	 * comes from the entry's message type, not its critical flag.
	 */
	@TargetApi(26)
	public static void showFirstCriticalEntry() {
		if (!isStandbyChannelEnabled() && !isRecordingChannelEnabled()) {
			NotificationEntry criticalEntry = findFirstEntry(true, 0, 0);
			if (criticalEntry != null) {
				// criticalEntry is already held, so its message survives clearing the list.
				removeEntries(false, 0, 0);
				cancelAllNotifications();
				int type = 9;
				if (criticalEntry.catalog == NotificationActivity.CATALOG_CLIP) {
					type = 1;
				}
				boolean isCritical = criticalEntry.type == MSG_CRITICAL;
				String okText = BBApplication.getContext().getString(R.string.general_ok);
				ConfirmSaveClipActivity.addDialog(false, type, null, criticalEntry.message, isCritical, false, okText, null, null, null);
			}
		}
	}

	/**
	 * Cancels everything first so only this one remains, always under id 1, the id onCreate
	 * cancels.
	 */
	public static void postNotification(Notification n) {
		getNotificationManager().cancelAll();
		getNotificationManager().notify(1, n);
	}

	/**
	 * Silently ignores null or empty text, types other than MSG_CRITICAL/MSG_NORMAL, catalogs
	 * other than CLIP/SAVE, and priorities outside 1 to 98. A duplicate matches on critical flag,
	 * type, catalog and text. Priority and target class are not compared, so re-adding a message
	 * with a new priority keeps the old entry.
	 */
	public static void addEntry(String msg, boolean critical, int type, int catalog, int priority, String targetActivityClass) {
		synchronized (lock) {
			if ((msg != null) && (msg.length() > 0)) {
				if ((type == MSG_CRITICAL) || (type == MSG_NORMAL)) {
					if ((catalog == CATALOG_CLIP) || (catalog == CATALOG_SAVE)) {
						if ((priority > UNSET_PRIORITY) && (priority < NO_MATCH_PRIORITY)) {
							boolean sameEntry = false;
							for (int i = 0; i < entries.size(); i++) {
								NotificationEntry ent = entries.get(i);
								if ((critical != ent.critical) || (type != ent.type) || (catalog != ent.catalog)) {
									continue;
								}
								if (msg.equals(ent.message)) {
									sameEntry = true;
									break;
								}
							}

							if (!sameEntry) {
								NotificationEntry ent = new NotificationEntry(msg, critical, type, catalog, priority, targetActivityClass);
								entries.add(ent);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * If notifications are off app-wide, the result is false. Otherwise, with channel support, the
	 * channel decides: IMPORTANCE_LOW or above counts as enabled. If the channel can't be read,
	 * the app-wide value stands.
	 */
	@TargetApi(26)
	public static boolean isRecordingChannelEnabled() {
		boolean notificationEnabled = NotificationManagerCompat.from(BBApplication.getContext()).areNotificationsEnabled();
		if (notificationEnabled) {
			if (supportsChannels()) {
				NotificationChannel recordingChannel = getRecordingChannel();
				if (recordingChannel != null) {
					if (recordingChannel.getImportance() >= NotificationManager.IMPORTANCE_LOW) {
						notificationEnabled = true;
					}
					else {
						notificationEnabled = false;
					}
				}
			}
		}
		return notificationEnabled;
	}

	/**
	 * Same rule as isRecordingChannelEnabled, applied to the standby channel.
	 */
	@TargetApi(26)
	public static boolean isStandbyChannelEnabled() {
		boolean notificationEnabled = NotificationManagerCompat.from(BBApplication.getContext()).areNotificationsEnabled();
		if (notificationEnabled) {
			if (supportsChannels()) {
				NotificationChannel standbyChannel = getStandbyChannel();
				if (standbyChannel != null) {
					if (standbyChannel.getImportance() >= NotificationManager.IMPORTANCE_LOW) {
						notificationEnabled = true;
					}
					else {
						notificationEnabled = false;
					}
				}
			}
		}
		return notificationEnabled;
	}

	/**
	 * Returns null when no message resolves, as for an unknown type or a MSG_ type whose entry was
	 * already removed.
	 */
	private static Notification buildNotification(int type, int msgId) {
		int icon = 0;
		String title = BBApplication.getContext().getString(R.string.app_name);
		String message = null;
		Class<?> targetClass = NotificationActivity.class;

		if (type == TYPE_CLOUD) {
			targetClass = CloudStopSyncActivity.class;
			message = BBApplication.getContext().getString(R.string.msg_notifi_standby);
			icon = R.mipmap.img_notification_info_cloud;
		}
		else if ((type == TYPE_STANDBY) || (type == TYPE_RECORDING) || (type == TYPE_IDLE)) {
			boolean standbyIndicatorEnabled = SettingsActivity.isStandbyIndicatorEnabled();
			// Icon choices are stored as strings and parsed; defaults are 1 for standby and 0 for
			// recording.
			int standbyIcon = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_standby_indicator_icon", String.valueOf(1)));
			int recordingIcon = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_recording_indicator_icon", String.valueOf(0)));
			// valid icon settings are 0, 1, 2 and 50
			if ((standbyIcon != 0) && (standbyIcon != 1) && (standbyIcon != 2)
					&& (standbyIcon != 50)) {
				// Out-of-range values fall back to the same defaults used when the preference is
				// missing.
				standbyIcon = 1;
			}
			if ((recordingIcon != 0) && (recordingIcon != 1) && (recordingIcon != 2)
					&& (recordingIcon != 50)) {
				recordingIcon = 0;
			}
			if (type == TYPE_RECORDING) {
				icon = indicatorIconRes(recordingIcon);
				// Record type 0 selects the call text; any other value selects the memo text.
				int recordIdType = RecordService.getCurrentRecordType();
				int resIdRecording = R.string.msg_notifi_recording_call;
				if (recordIdType != 0) {
					resIdRecording = R.string.msg_notifi_recording_memo;
				}
				message = BBApplication.getContext().getString(resIdRecording);
			}
			else {
				// With the standby indicator turned off, the icon is forced to the same resource
				// as setting 50.
				if (!standbyIndicatorEnabled) {
					icon = R.mipmap.img_notification_indicator_trans;
				}
				else {
					icon = indicatorIconRes(standbyIcon);
				}
				message = BBApplication.getContext().getString(R.string.msg_notifi_standby);
			}
			// Before Nougat, non-empty custom lines from two preferences replace the default title
			// and text; from Nougat on, no title is set at all.
			if (!isNougatOrLater()) {
				String indicatorText = BBApplication.getPreferences().getString("pref_item_indicator_text_line1", "");
				String privacyText = BBApplication.getPreferences().getString("pref_item_indicator_text_line2", "");
				if (indicatorText.length() > 0) {
					title = indicatorText;
				}
				if (privacyText.length() > 0) {
					message = privacyText;
				}
			}
		}
		else if ((type == MSG_NORMAL) || (type == MSG_CRITICAL)) {
			if (type == MSG_CRITICAL)
				icon = R.mipmap.img_notification_info_error;
			else
				icon = R.mipmap.img_notification_info_normal;
			NotificationEntry entry = findEntryById(msgId);
			if (entry != null) {
				message = entry.message;
			}
		}

		Notification noti = null;
		if (message != null) {
			// onCreate reads these extras back. PendingIntent matching ignores extras, so every
			// content intent to the same class with request code 0 shares one PendingIntent, and
			// FLAG_UPDATE_CURRENT replaces its extras with the latest build.
			Intent notificationIntent = new Intent(BBApplication.getContext(), targetClass);
			notificationIntent.putExtra(TYPE_EXTRA, type);
			notificationIntent.putExtra(MSG_ID_EXTRA, msgId);
			notificationIntent.putExtra(CLICKED_EXTRA, true);
			PendingIntent contentIntent = PendingIntent.getActivity(BBApplication.getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Standby and recording go on the recording channel; idle and cloud go on the standby
			// channel. Messages use the standby channel unless it is disabled. Example: with the
			// standby channel off, MSG_NORMAL uses recordingChannelId.
			String channelId = standbyChannelId;
			if (type == TYPE_STANDBY || type == TYPE_RECORDING) {
				channelId = recordingChannelId;
			}
			else if (type == MSG_CRITICAL || type == MSG_NORMAL) {
				if (!isStandbyChannelEnabled()) {
					channelId = recordingChannelId;
				}
				else {
					channelId = standbyChannelId;
				}
			}
			// NotificationCompat ignores the channel id below API 26, so a null id is acceptable
			// when channels are unsupported.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(BBApplication.getContext(), channelId);
			builder.setShowWhen(false);
			builder.setSmallIcon(icon); // small icon
			builder.setSound(null);
			if (!isNougatOrLater()) {
				builder.setContentTitle(title);
			}
			builder.setContentText(message);
			builder.setContentIntent(contentIntent);
			if (Build.VERSION.SDK_INT >= 22) {
				// setColor needs API 22; critical messages are red and everything else green.
				builder.setColor((type == MSG_CRITICAL) ? Color.rgb(255, 0, 0) : Color.rgb(0x49, 0xed, 0x49));
			}
			// Dismissing a message notification starts this activity through request code 1 with
			// no CLICKED_EXTRA. onCreate then reads clicked as false, drops the entries and
			// finishes without a dialog.
			if ((type == MSG_CRITICAL) || (type == MSG_NORMAL)) {
				Intent clickIntent = new Intent(BBApplication.getContext(), targetClass);
				clickIntent.putExtra(TYPE_EXTRA, type);
				clickIntent.putExtra(MSG_ID_EXTRA, msgId);
				notificationIntent.putExtra(CLICKED_EXTRA, false);
				PendingIntent deleteIntent = PendingIntent.getActivity(BBApplication.getContext(), 1, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setDeleteIntent(deleteIntent);
			}
			noti = builder.build();
		}
		return noti;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static void cancelAllNotifications() {
		getNotificationManager().cancelAll();
	}

	/**
	 * Resets both ids, then reuses the last listed channel for each prefix; a missing one gets the
	 * prefix plus current epoch seconds. Creating a channel that already exists only updates its
	 * name and description, so re-running this keeps importance changes made by the user.
	 */
	@TargetApi(26)
	public static void setupChannels() {
		standbyChannelId = null;
		recordingChannelId = null;
		if (supportsChannels()) {
			List<NotificationChannel> channels = getNotificationManager().getNotificationChannels();
			if (channels != null) {
				if (channels.size() > 0) {
					for (NotificationChannel chn : channels) {
						String id = chn.getId();
						if (id != null) {
							if (id.startsWith(STANDBY_CHANNEL_PREFIX))
								standbyChannelId = id;
							else if (id.startsWith(RECORDING_CHANNEL_PREFIX))
								recordingChannelId = id;
						}
					}
				}
			}
			if (standbyChannelId == null) {
				standbyChannelId = STANDBY_CHANNEL_PREFIX + System.currentTimeMillis() / 1000;
			}
			if (recordingChannelId == null) {
				recordingChannelId = RECORDING_CHANNEL_PREFIX + System.currentTimeMillis() / 1000;
			}

			CharSequence standbyName = BBApplication.getContext().getString(R.string.pref_item_standby_indicator);
			int standbyImportance = NotificationManager.IMPORTANCE_LOW;

			NotificationChannel standbyChannel = new NotificationChannel(standbyChannelId, standbyName, standbyImportance);
			standbyChannel.setDescription(BBApplication.getContext().getString(R.string.pref_item_standby_indicator_sum26));
			standbyChannel.setShowBadge(false); // no badge
			getNotificationManager().createNotificationChannel(standbyChannel);

			CharSequence recordingName = BBApplication.getContext().getString(R.string.pref_item_recording_indicator);
			int recordingImportance = NotificationManager.IMPORTANCE_LOW;

			NotificationChannel recordingChannel = new NotificationChannel(recordingChannelId, recordingName, recordingImportance);
			recordingChannel.setDescription(BBApplication.getContext().getString(R.string.pref_item_recording_indicator_sum26));
			recordingChannel.setShowBadge(false); // no badge
			getNotificationManager().createNotificationChannel(recordingChannel);
		}
	}

	/**
	 * Linear search under the lock; returns null when no entry has that id, including msgId 0,
	 * since ids start at 1.
	 */
	public static NotificationEntry findEntryById(int id) {
		NotificationEntry result = null;
		synchronized (lock) {
			for (int i = 0; i < entries.size(); i++) {
				NotificationEntry ent = entries.get(i);
				if (id == ent.id) {
					result = ent;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Uses the same filter rules as removeEntries.
	 */
	public static int countEntries(boolean critical, int msgType, int catalog) {
		int count = 0;
		synchronized (lock) {
			for (int i = 0; i < entries.size(); i++) {
				NotificationEntry ent = entries.get(i);
				if (critical && !ent.critical) {
					continue;
				}
				if ((msgType != 0) && (msgType != ent.type)) {
					continue;
				}
				if ((catalog != 0) && (catalog != ent.catalog)) {
					continue;
				}
				count++;
			}
		}
		return count;
	}

	/**
	 * Same filters as removeEntries. The lowest priority number wins, and the strict comparison
	 * keeps the earliest entry on ties. Example: priorities 3, 1, 1 in list order return the
	 * second entry.
	 */
	public static NotificationEntry findFirstEntry(boolean critical, int msgType, int catalog) {
		NotificationEntry result = null;
		synchronized (lock) {
			int bestPriority = NO_MATCH_PRIORITY;
			for (int i = 0; i < entries.size(); i++) {
				NotificationEntry ent = entries.get(i);
				if (critical && !ent.critical) {
					continue;
				}
				if ((msgType != 0) && (msgType != ent.type)) {
					continue;
				}
				if ((catalog != 0) && (catalog != ent.catalog)) {
					continue;
				}
				if (ent.priority < bestPriority) {
					bestPriority = ent.priority;
					result = ent;
				}
			}
		}
		return result;
	}

	/**
	 * Fetched from the application context on first use and cached.
	 */
	public static NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) BBApplication.getContext().getSystemService(NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	/**
	 * Null when channels are unsupported, the id is unset, the system has no such channel, or the
	 * lookup throws.
	 */
	@TargetApi(26)
	private static NotificationChannel getRecordingChannel() {
		NotificationChannel result = null;
		if (supportsChannels()) {
			if (recordingChannelId != null) {
				try {
					result = getNotificationManager().getNotificationChannel(recordingChannelId);
				}
				catch (Exception ex) {
				}
			}
		}
		return result;
	}

	public static String getRecordingChannelId() {
		return recordingChannelId;
	}

	@TargetApi(26)
	private static NotificationChannel getStandbyChannel() {
		NotificationChannel result = null;
		if (supportsChannels()) {
			if (standbyChannelId != null) {
				try {
					result = getNotificationManager().getNotificationChannel(standbyChannelId);
				}
				catch (Exception ex) {
				}
			}
		}
		return result;
	}

	public static String getStandbyChannelId() {
		return standbyChannelId;
	}

	/**
	 * Does nothing below Lollipop. API 26+ uses the documented package extra; earlier versions use
	 * the app_package and app_uid keys. Failure to start the settings screen is ignored.
	 */
	public static void openNotificationSettings(Context ctx) {
		if (isLollipopOrLater()) {
			Intent intent = new Intent();
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			if (Build.VERSION.SDK_INT >= 26) {
				intent.putExtra("android.provider.extra.APP_PACKAGE", ctx.getPackageName());
			}
			else {
				intent.putExtra("app_package", ctx.getPackageName());
				intent.putExtra("app_uid", ctx.getApplicationInfo().uid);
			}
			try {
				ctx.startActivity(intent);
			}
			catch (Exception ex) {
			}
		}
	}

	public static boolean isNougatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 * Channels are used only when both the target SDK and the device are 26 or later.
	 */
	public static boolean supportsChannels() {
		boolean supported = false;
		if (AppUtils.getTargetSdkVersion() >= 26) {
			if (Build.VERSION.SDK_INT >= 26) {
				supported = true;
			}
		}
		return supported;
	}

	/**
	 * Dispatches on the extras set by buildNotification; any unknown or zero type just finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		int type = intent.getIntExtra(TYPE_EXTRA, 0);
		int msgId = intent.getIntExtra(MSG_ID_EXTRA, 0);
		boolean clicked = intent.getBooleanExtra(CLICKED_EXTRA, false);
		boolean fromLauncher = false;
		// A relaunch from recents carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY with the old extras,
		// so those are ignored and the main screen opens instead.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			fromLauncher = true;
		}

		if (fromLauncher) {
			MainActivity.start(NotificationActivity.this);
			finish();
		}
		else if (type == TYPE_CLOUD) {
			finish();
		}
		else if ((type == TYPE_IDLE) || (type == TYPE_STANDBY) || (type == TYPE_RECORDING)) {
			String indicatorText = BBApplication.getPreferences().getString("pref_item_indicator_text_line1", "");
			String privacyText = BBApplication.getPreferences().getString("pref_item_indicator_text_line2", "");
			boolean advanceSettingsPlain = (indicatorText.length() == 0) && (privacyText.length() == 0);
			// The main screen opens from a status notification only when no pre-Nougat custom text
			// is set, or on Nougat and later, and only if the receiver reports idle.
			if ((advanceSettingsPlain || isNougatOrLater())) {
				if (RecordReceiver.isIdle()) {
					MainActivity.start(NotificationActivity.this);
				}
			}
			finish();
		}
		else if (type != 0) {
			// Removes the posted message notification, which always uses id 1.
			getNotificationManager().cancel(1);

			final NotificationEntry entry = findEntryById(msgId);
			if (entry == null) {
				finish();
			}
			else {
				// Drops every entry, not only this one; the captured entry keeps its text and
				// target class for the dialog.
				removeEntries(false, 0, 0);
				if (!clicked) {
					finish();
				}
				else {
					int iconResId;
					if (type == MSG_CRITICAL) {
						iconResId = AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_error);
					}
					else {
						iconResId = AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal);
					}

					requestWindowFeature(Window.FEATURE_LEFT_ICON);
					setContentView(R.layout.layout_notification_activity);
					getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconResId);

					// Portrait uses 90% of the width; landscape uses 70%, capped at 1.5 times the
					// height. Example: 1080x1920 gives 972; 2400x1000 gives 1680, capped to 1500.
					int width = getWindowManager().getDefaultDisplay().getWidth();
					int height = getWindowManager().getDefaultDisplay().getHeight();
					Window window = getWindow();
					WindowManager.LayoutParams param = window.getAttributes();
					if (width < height) {
						param.width = width * 9 / 10;
					}
					else {
						param.width = width * 7 / 10;
						int maxWidth = (height * 3 / 2);
						if (param.width > maxWidth) {
							param.width = maxWidth;
						}
					}
					param.height = WindowManager.LayoutParams.WRAP_CONTENT;
					window.setAttributes(param);

					TextView tvMsg = (TextView) findViewById(R.id.textMsg);
					tvMsg.setText(entry.message);

					View.OnClickListener onDoneClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Finishes first, then starts the entry's target class by name; a
							// missing or bad name just closes the dialog.
							finish();
							String cls = entry.targetActivityClass;
							if (cls != null && cls.length() > 0) {
								try {
									Class<?> targetActivity = Class.forName(entry.targetActivityClass);
									Intent svcIntent = new Intent(NotificationActivity.this, targetActivity);
									startActivity(svcIntent);
								}
								catch (Exception ex) {
								}
							}
						}
					};

					Button btnOk = (Button) findViewById(R.id.buttonOk);
					btnOk.setOnClickListener(onDoneClickListener);
				}
			}
			// Runs whether or not an entry was found or a dialog shown, so the next best entry or
			// the idle state replaces the consumed message.
			showNotificationForType(0);
		}
		else {
			finish();
		}
	}

	/**
	 * Maps the four valid icon settings to resources; any other value gives 0, which callers avoid
	 * by normalizing first.
	 */
	private static int indicatorIconRes(int icon) {
		int resId = 0;
		switch (icon) {
			case 0:
				resId = R.mipmap.img_notification_indicator_normal;
				break;
			case 1:
				resId = R.mipmap.img_notification_indicator_small;
				break;
			case 2:
				resId = R.mipmap.img_notification_indicator_tiny;
				break;
			case 50:
				resId = R.mipmap.img_notification_indicator_trans;
				break;
		}
		return resId;
	}

	/**
	 * Ids come from a static counter starting at 1 and are assigned in the field initializer,
	 * before the constructor body runs.
	 */
	static class NotificationEntry {
		private static int nextId = 1;

		int id = generateId();
		String message;
		boolean critical;
		int type;
		int catalog;
		int priority;
		String targetActivityClass;

		NotificationEntry(String msg, boolean critical, int type, int catalog, int priority, String targetActivityClass) {
			this.message = msg;
			this.critical = critical;
			this.type = type;
			this.catalog = catalog;
			this.priority = priority;
			this.targetActivityClass = targetActivityClass;
		}

		private synchronized int generateId() {
			return nextId++;
		}
	}
}
