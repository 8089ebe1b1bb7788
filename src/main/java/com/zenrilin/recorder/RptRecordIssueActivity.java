/*
 * Builds a hardware diagnostics report and offers it by email from a dialog-sized screen. Tapping
 * OK starts RecordIssueTask, whose background step collectHardwareLogs appends device and service
 * lines through HardwareLogFile, writes hardware_ap.dat and a /dev listing, copies system audio
 * files and a script log into the log folder, then zips that folder to LOG_ZIP_PATH. Copies go
 * through RecordService server commands when bbrecOK is true and through plain Java file calls
 * otherwise. Back on the UI thread, sendLogEmail attaches the zip to a send chooser. If nothing
 * can be offered, an error dialog appears and the activity finishes when it is dismissed.
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RptRecordIssueActivity extends BaseFragmentActivity {

	private static final int STATE_IDLE    = 0;
	private static final int STATE_RUNNING = 1;
	@SuppressWarnings("unused")
	private static final int STATE_DONE    = 2;
	@SuppressWarnings("unused")
	private static final int STATE_ERROR   = 3;
	/**
	 * Computed once when the class loads. It is used by the message text, by the zip step, by
	 * sendLogEmail and by the error choice in onPostExecute.
	 */
	private static final String LOG_ZIP_PATH = AppUtils.getLogFolder(false) + File.separator + "hardware_logs.zip";
	
	/**
	 * Holds the last started task, so a second tap cannot start a run while one is still active.
	 */
	private RecordIssueTask task = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.layout_rptrecordissue_activity);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 
				AppUtils.resolveThemeAttrResourceId(this,R.attr.icon_dialog_normal));
		// Sizes the window like a dialog. In portrait, 1080x1920 gives 972. In landscape,
		// 1920x1080 gives 1344, which is under the 1620 cap. 2400x1080 gives 1680, which is capped
		// to 1620.
		int lw = this.getWindowManager().getDefaultDisplay().getWidth();
		int lh = this.getWindowManager().getDefaultDisplay().getHeight();
		android.view.WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		if (lw < lh) {
			lp.width = (lw * 9) / 10;
		} else {
			lp.width = (lw * 7) / 10; 
			int mw = (lh * 3) / 2; 
			if (lp.width > mw)
				lp.width = mw;
		}
		lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;

		this.getWindow().setAttributes(lp);	
		
		String msg = getString(R.string.ask_new_parameters_message);
		// Every "%s" in the resource text becomes the quoted zip path, so the user sees where the
		// report will be written.
		msg = msg.replace("%s", "\"" + LOG_ZIP_PATH + "\"");
		TextView messageText = (TextView) this.findViewById(R.id.textMsg);
		messageText.setText(msg);

		View.OnClickListener clicker = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task is created only when none exists or the old one is not RUNNING,
				// because an AsyncTask instance cannot be executed twice.
				if (task == null || task.getStatus() != android.os.AsyncTask.Status.RUNNING) {
					String[] params = new String[0];
					task = new RecordIssueTask();
					task.execute(params);
				}
			}
		};
		
		Button okButton = (Button) this.findViewById(R.id.buttonOk);
		okButton.setOnClickListener(clicker);		
	}

	/**
	Copies the files of a folder (not its subfolders) into another folder.
	@param srcDir source directory
	@param dstDir destination directory (created if missing)
	@param bbrecOK true to copy through the recorder server; false to copy the files directly
	*/
	private static void copyFolder(String srcDir, String dstDir, boolean bbrecOK) {
		// With the server, one command hands both quoted paths over. Without it, only the regular
		// files at the top level are copied; subfolders are skipped, and a missing source does
		// nothing.
		if (bbrecOK) {
			RecordService.runServerCommand("cp \"" + srcDir + "\" \"" + dstDir + "\" 0 0");
		} else {
			File dir = new File(srcDir);
			if (dir.exists() && dir.isDirectory()) {
				File twin = new File(dstDir);
				twin.mkdirs();
				File[] files = dir.listFiles();
				if (files != null) {
					for (File f : files) {
						String name = f.getName();
						if (name != null && !name.equals(".") && !name.equals("..")) {
							String src = f.getAbsolutePath();
							String dst = dstDir + File.separator + name;
							if (!f.isDirectory()) {
								AppUtils.copyFileOverwrite(src, dst);
							}
						}
					}
				}
			}
		}
	}

	/**
	Copies the listed files whose names match the include conditions into dstDir.
	A match that also matches one of the alternate names is only copied when nothing else was copied.
	@param copyAllMatches true to copy every match; false to stop after the first one
	@param dstDir destination directory
	@param listFiles candidate absolute file paths
	@param includeName1 required name condition
	@param includeMode1 match mode for includeName1 (1=starts-with, 2=contains, 3=ends-with)
	@param includeName2 second name condition (null or empty to skip)
	@param includeMode2 match mode for includeName2
	@param altNames alternate names kept as fallback (null to skip)
	@param altMode match mode for altNames
	@param excludeNames names that exclude a file (null to skip)
	@param excludeMode match mode for excludeNames
	@return true when at least one file was copied
	*/
	private static boolean copyMatchingFiles( boolean copyAllMatches, String dstDir, ArrayList<String> listFiles
			, String includeName1, int includeMode1, String includeName2, int includeMode2
			, String[] altNames, int altMode, String[] excludeNames, int excludeMode) {
		// Non-alternate matches are copied as they are found. A match on altNames is only
		// remembered, and only the last one seen is kept. For the hw list,
		// audio.primary.default.so is remembered and audio.primary.msm.so is copied, then the loop
		// stops when copyAllMatches is false. If only the default file exists, the fallback after
		// the loop copies it.
		boolean flg = false;
		if (dstDir != null && listFiles != null && includeName1 != null) {
			String lastSrc = null;
			String lastName = null;
			int minCount = 0;
			for (String filePath : listFiles) {
				// Each entry must contain a '/' that is not its last character. "/a" splits into
				// srcDir "" and fileName "a", and later rejoins as "/a".
				if (filePath == null || filePath.length() < 2) {
					continue;
				}
				int pos = filePath.lastIndexOf('/');
				if (pos < 0 || pos >= filePath.length() - 1) {
					continue;
				}
				String srcDir = filePath.substring(0, pos);
				String fileName = filePath.substring(pos + 1);
				boolean ok = true;
				// Exclusion is checked first, so an excluded name is never copied, even as a
				// fallback.
				if (excludeNames != null) {
					for (String cond : excludeNames) {
						if (matchesName(fileName, cond, excludeMode)) {
							ok = false;
							break;
						}
					}
				}
				if (!ok) {
					continue;
				}
				if (!matchesName(fileName, includeName1, includeMode1)) {
					continue;
				}
				// A null or empty includeName2 means only includeName1 has to match.
				if (includeName2 != null && includeName2.length() != 0 && !matchesName(fileName, includeName2, includeMode2)) {
					continue;
				}
				// From here, ok means "matches an alternate name", not "accepted".
				ok = false;
				if (altNames != null) {
					for (String cond : altNames) {
						if (matchesName(fileName, cond, altMode)) {
							ok = true;
							break;
						}
					}
				}
				if (ok) {
					lastSrc = srcDir;
					lastName = fileName;
					continue;
				}
				minCount++;
				String sep = File.separator;
				AppUtils.copyFileOverwrite(srcDir + sep + fileName, dstDir + sep + fileName);
				if (!copyAllMatches) {
					break;
				}
			}
			// The remembered alternate is copied only when the loop copied nothing, and it counts
			// toward the true result.
			if (minCount == 0 && lastSrc != null) {
				minCount++;
				String sep = File.separator;
				AppUtils.copyFileOverwrite(lastSrc + sep + lastName, dstDir + sep + lastName);
			}
			flg = (minCount > 0);
		}
		return flg;
	}

	/**
	 * Returns true only when the zip exists, is non-empty and at least one activity can handle the
	 * send intent. Errors thrown by startActivity are ignored, so the result stays true.
	 */
	private boolean sendLogEmail() {
		File file = new File(LOG_ZIP_PATH);
		boolean canSend = false;
		// When the zip is missing or empty, nothing is offered and false is returned. The caller
		// then shows the error dialog.
		if (file.exists() && file.length() > 0) {
			// The maker is prefixed unless the model already contains it, ignoring case. Model
			// "M1" from maker "Mk" gives "Mk M1 Android " followed by the release string.
			String deviceName = Build.MODEL;
			if (!Build.MODEL.toLowerCase().contains(Build.MANUFACTURER.toLowerCase())) {
				deviceName = Build.MANUFACTURER + " " + deviceName;
			}
			deviceName += " Android " + Build.VERSION.RELEASE;
			String version = AppUtils.getVersionName();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "service@recorder.example" });
			String msg = getString(R.string.msg_email_subject_text);
			msg = msg + " (V" + version + ")";
			intent.putExtra(Intent.EXTRA_SUBJECT, msg);
			msg = getString(R.string.msg_email_body_text);
			msg = msg.replace("%s", deviceName);
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			// Before Nougat a file URI is attached. Otherwise a FileProvider content URI is
			// attached, because Android 7.0 and later throws FileUriExposedException for file URIs
			// passed to other apps.
			if (AppUtils.isPreNougat()) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));				
			} else {
				intent.putExtra(Intent.EXTRA_STREAM, FileProvider.buildContentUri(LOG_ZIP_PATH));
			}			
			// Lets the receiving mail app read the attached content URI.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
			canSend = resInfos.size() >= 1; 
			if (canSend) {
				try {
					startActivity(Intent.createChooser(intent, getString(R.string.create_email)));
				} catch (Exception e) { }
			} 
		}
		return canSend;
	}

	/**
	Deletes the files of a folder whose names start with prefix, end with suffix and contain any of containsAny.
	Null or empty conditions are ignored.
	@param dirPath folder to clean
	@param prefix required name start
	@param suffix required name end
	@param containsAny name parts of which at least one must be contained
	*/
	private static void deleteMatchingFiles(String dirPath, String prefix, String suffix, String[] containsAny) {
		// A file is deleted only when every non-empty condition holds. With prefix
		// "audio.primary.", suffix ".so" and tokens including "goldfish.",
		// audio.primary.goldfish.so is deleted and audio.primary.msm.so is kept. Folders are never
		// touched.
		File dir = new File(dirPath);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					String name = file.getName();
					if (name == null || name.equals(".") || name.equals("..") || file.isDirectory()) {
						continue;
					}
					boolean match = true;
					if (prefix != null && prefix.length() != 0 && !name.startsWith(prefix)) {
						match = false;
					}
					if (match && suffix != null && suffix.length() != 0 && !name.endsWith(suffix)) {
						match = false;
					}
					if (match && containsAny != null && containsAny.length != 0) {
						match = false;
						for (String token : containsAny) {
							if (name.contains(token)) {
								match = true;
								break;
							}
						}
					}
					if (match) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	Builds a list of absolute file paths under multiple directories.
	@param srcDirs list of source directories
	@param recursive whether to descend into subdirectories
	@return list of absolute file paths (may be empty)
	 */
	private static ArrayList<String> collectFilePaths(String[] srcDirs, boolean recursive) {
		// A null or empty srcDirs array returns an empty list, never null.
		ArrayList<String> list = new ArrayList<String>();
		if (srcDirs != null && srcDirs.length > 0) {
			for (String d : srcDirs) {
				collectFilePathsInto(d, recursive, list);
			}
		}
		return list;
	}

	/**
	Appends the absolute file paths under a directory to retList.
	 */
	private static void collectFilePathsInto(String dirPath, boolean recursive, ArrayList<String> retList) {
		if (dirPath != null && retList != null) {
			File dir = new File(dirPath);
			// listFiles returns null for a missing or unreadable folder, and such folders are
			// skipped silently. Recursion walks depth first, adding files in listing order.
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					String name = f.getName();
					if (name == null || name.equals(".") || name.equals("..")) {
						continue;
					}
					String p = f.getAbsolutePath();
					if (!f.isDirectory()) {
						retList.add(p);
					} else if (recursive) {
						collectFilePathsInto(p, recursive, retList);
					}
				}
			}
		}
	}

	/**
	Matches a name against a condition.
	@param name name tested
	@param pattern text to compare
	@param mode 1=starts-with, 2=contains, 3=ends-with
	@return true when the name satisfies the condition; false on null inputs
	 */
	private static boolean matchesName(String name, String pattern, int mode) {
		// Any mode other than 1, 2 or 3, such as the 0 used for unused conditions, returns false.
		boolean flg = false;
		if (name != null && pattern != null) {
			switch(mode) {
				case 1:
					if (name.startsWith(pattern))
						flg = true;
					break;
				case 2:
					if (name.contains(pattern))
						flg = true;
					break;
				case 3:
					if (name.endsWith(pattern))
						flg = true;
					break;
			}
		}
		return flg;
	}

	/**
	Collects device, audio and system files into the log folder and zips it to LOG_ZIP_PATH.
	 */
	private void collectHardwareLogs() {

		String tmpDir = AppUtils.getLogFolder(false);
		String altTmpDir = AppUtils.getLogFolder(true);
		String altXtrFolder = tmpDir + File.separator + "built-in_files_copied";
		String xtrFolder = altTmpDir + File.separator + "built-in_files_copied";
		// The server path is used only when it is both enabled and reachable. Otherwise every step
		// below falls back to Java, shell or native commands.
		boolean bbrecOK = FixRecordIssueActivity.isBbrecserverEnabled() && RecordService.isServerAvailable();
		if (bbrecOK) {
			// The server clears its copy folder before the local log folder is created and the
			// local copy folder is deleted and recreated, so files from a previous run are not
			// zipped again.
			RecordService.runServerCommand("rm \"" + xtrFolder + "\" 1");
		}
		AppUtils.createLogFolder();

		File xtrFld = new File(altXtrFolder);
		if (xtrFld.isDirectory()) {
			AppUtils.deleteRecursively(xtrFld);
		}

		xtrFld.mkdirs();

		// Server-side calls use paths built from getLogFolder(true), while Java file calls use
		// getLogFolder(false). Keep that split when adding steps.
		AppUtils.copyFileOverwrite(RecorderConstants.SERVER_DATA_DIR_PATH + File.separator + "zenrilin_np.dat", tmpDir + File.separator + "hardware_np.dat");
		HardwareLogFile.writeLine(AppUtils.getDeviceInfo(), true);
		HardwareLogFile.writeLine(RootServiceBridge.describe(), true);
		HardwareLogFile.writeLine("zenrilin.callrecordingfix.mver=" + RecordService.getModuleVersion(), true);
		HardwareLogFile.writeLine(RecordService.getServiceInfo(), true);
		HardwareLogFile.writeLine(RecordService.getServiceStatus(), true);
		String basePath = tmpDir + File.separator + "hardware_ap.dat";
		try {
			// Produces the version name followed by "\n0,0,0,<pref01>,<pref02>,0". With both
			// preferences unset this is "\n0,0,0,1000,1000,0". Any exception leaves the file
			// partly written or missing, and collection continues.
			String pref01 = BBApplication.getPreferences().getInt("pref_item_oo_fun_01", 1000) + ",";
			String pref02 = BBApplication.getPreferences().getInt("pref_item_oo_fun_02", 1000) + ",0";
			String content = "\n0,0,0," + pref01 + pref02;
			File log = new File(basePath);
			if (log.exists()) { 
				log.delete();
			}
			FileOutputStream logFos = new FileOutputStream(basePath);
			String versionName = AppUtils.getVersionName();
			logFos.write(versionName.getBytes(), 0, versionName.length());
			logFos.write(content.getBytes(), 0, content.length());
			logFos.close();
		} catch (Exception e) { }
		// With the server on SDK 21 or later, a root listing that includes security labels is
		// written. Otherwise the app lists /dev itself line by line.
		if (bbrecOK && Build.VERSION.SDK_INT >= 21) {
			String logPath = altTmpDir + File.separator + "hardware_dl.dat";
			RecordService.runRootCommand("ls -lRZ /dev > \"" + logPath + "\"");
		} else {
			String logPath = tmpDir + File.separator + "hardware_dl.dat";
			try {
				File log = new File(logPath);
				if (log.exists()) { 
					log.delete();
				}
				FileOutputStream logFos = new FileOutputStream(logPath);
				ArrayList<String> resultList = new ArrayList<String>();
				ShellUtils.execCollect("ls -l -R /dev", resultList, 0);
				boolean extra = false;
				for (int i = 0; i < resultList.size(); i++) {
					String msg = resultList.get(i) + "\n";
					logFos.write(msg.getBytes(), 0, msg.length());
					// Notes whether any listed line mentions /dev/snd, so the separate listing
					// below is only added when it did not appear.
					if (!extra && msg.contains("/dev/snd")) {
						extra = true;
					}
				}

				// list /dev/snd separately when the recursive listing did not show it
				if (!extra) {
					resultList.clear();
					ShellUtils.execCollect("ls -l /dev/snd", resultList, 0);
					if (resultList.size() > 0) {
						// The "/dev/snd[BB]:" header marks where the extra listing starts in the
						// file.
						String msg = "\n" + "\n" + "/dev/snd[BB]:" + "\n";
						logFos.write(msg.getBytes(), 0, msg.length());
						for (int i = 0; i < resultList.size(); i++) {
							msg = resultList.get(i) + "\n";
							logFos.write(msg.getBytes(), 0, msg.length());
						}
					}
				}
				logFos.close();
			} catch (Exception e) { }
		}
		AppUtils.copyFileWithFallback(RecorderConstants.SERVER_CONFIG_PATH, altTmpDir + File.separator + "hardware_cf.dat");
		AppUtils.copyFileWithFallback("/system/build.prop", xtrFolder + File.separator + "build.prop");
		AppUtils.copyFileWithFallback("/oem/oem.prop", xtrFolder + File.separator + "oem.prop");
		copyFolder("/system/etc/snd_soc_msm", xtrFolder + File.separator + "snd_soc_msm", bbrecOK);
		copyFolder("/system/etc/audio/codec", xtrFolder + File.separator + "audio_codec", bbrecOK);
		AppUtils.copyFileWithFallback("/system/lib/libcsd-client.so", xtrFolder + File.separator + "libcsd-client.so");
		AppUtils.copyFileWithFallback("/vendor/lib/libcsd-client.so", xtrFolder + File.separator + "libcsd-client.so");
		AppUtils.copyFileWithFallback("/system/lib/libacdbloader.so", xtrFolder + File.separator + "libacdbloader.so");
		AppUtils.copyFileWithFallback("/vendor/lib/libacdbloader.so", xtrFolder + File.separator + "libacdbloader.so");

		AppUtils.copyFileWithFallback("/system/etc/audio_policy.conf", xtrFolder + File.separator + "audio_policy.conf");
		AppUtils.copyFileWithFallback("/vendor/etc/audio_policy.conf", xtrFolder + File.separator + "audio_policy.conf");
		AppUtils.copyFileWithFallback("/system/etc/tinyucm.conf", xtrFolder + File.separator + "tinyucm.conf");
		AppUtils.copyFileWithFallback("/system/etc/sound/tiny_hw.xml", xtrFolder + File.separator + "tiny_hw.xml");
		AppUtils.copyFileWithFallback("/system/etc/tinyalsa-audio.xml", xtrFolder + File.separator + "tinyalsa-audio.xml");
		AppUtils.copyFileWithFallback("/etc/nvaudio_conf.xml", xtrFolder + File.separator + "nvaudio_conf.xml");

		// The hw library list is used only by the non-server branch below; it is cleared and
		// reused for /system/etc at the later steps.
		ArrayList<String> flist = collectFilePaths(new String[] { "/vendor/lib/hw", "/system/lib/hw" }, false);
		if (bbrecOK) {
			String bakPath = "/" + "data" + "/" + "local" + "/" + "BBBootBak";
			String bakAdbPath = "/" + "data" + "/" + "adb" + "/" + "modules";
			String flagPath = bakPath + "/" + "system";
			String dstPath = bakPath + "/" + "vendor";
			String logPath = "/" + "data" + "/" + "local" + "/" + "BBBootLog";
			String flgPath = bakAdbPath + "/" + "CallRecordingFix" + "/" + "*.flg";
			RecordService.runServerCommand("cp " + flagPath + " \"" + xtrFolder + "\" 1 0");
			RecordService.runServerCommand("cp " + dstPath + " \"" + xtrFolder + "\" 1 0");
			RecordService.runServerCommand("cp " + logPath + " \"" + altTmpDir + "\" 1 0");
			RecordService.runServerCommand("cp " + flgPath + " \"" + altTmpDir + "\" 1 0");
			// If no "system" entry reached the local copy folder after the server copies, the
			// audio.primary libraries are copied from all four hw folders instead, then copies
			// whose names match the listed tokens are deleted.
			File check = new File(altXtrFolder + File.separator +  "system");
			if (!check.exists()) {
				RecordService.runServerCommand("cp /system/lib64/hw/audio.primary.*.so \"" + xtrFolder + "\" 0 0");
				RecordService.runServerCommand("cp /system/lib/hw/audio.primary.*.so   \"" + xtrFolder + "\" 0 0");
				RecordService.runServerCommand("cp /vendor/lib64/hw/audio.primary.*.so \"" + xtrFolder + "\" 0 0");
				RecordService.runServerCommand("cp /vendor/lib/hw/audio.primary.*.so   \"" + xtrFolder + "\" 0 0");
				deleteMatchingFiles(altXtrFolder, "audio.primary.", ".so", new String[] { ".default.", ".goldfish", "goldfish.", ".stub.", ".zenrilin." });
			}			
		} else {
			// Copies one audio.primary.*.so from the hw folders. ".default." builds are used only
			// when no other match exists, and names with goldfish, stub or the listed tag are
			// never copied.
			copyMatchingFiles(false, altXtrFolder, flist, "audio.primary.", 1, ".so", 3, new String[] { ".default." }, 2, new String[] { ".goldfish", "goldfish.", ".stub.", "zenrilin" }, 2);
		}
		String srcpScrPath = AppUtils.getTempFolder(false) + File.separator + "process_sysfiles.sh";
		String tgtpScrPath = AppUtils.getTempFolder(true) + File.separator + "process_sysfiles.sh";
		String srcpLogPath = tmpDir + File.separator + "hardware_al.dat";
		String tgtpLogPath = altTmpDir + File.separator + "hardware_al.dat";
		String cmd1 = "sh \"" + srcpScrPath + "\" \"" + srcpLogPath + "\"";
		String cmd2 = "sh \"" + tgtpScrPath + "\" \"" + tgtpLogPath + "\"";
		String mode = "";
		File fileLog = new File(srcpLogPath);
		// The old script log is removed first, so its existence below shows whether this run's
		// script produced output.
		fileLog.delete();
		AppUtils.copyAssetToFile("scripts/process_sysfiles.sh", AppUtils.getTempFolder(false), "process_sysfiles.sh");
		// Without the server the script runs once natively. With it, four attempts are made in
		// order (root_java on both paths, root_native, then root-native-local), and each later
		// attempt runs only while the log file is still missing.
		if (!bbrecOK) {
			mode = "native";
			RecordService.runNativeCommand(cmd1 + " " + mode);	
		} else {
			mode = "root_java";
			ShellUtils.execWithOutput(true, cmd2 + " " + mode, null, 0);	
			if (!fileLog.exists()) {
				ShellUtils.execWithOutput(true, cmd1 + " " + mode, null, 0);	
				if (!fileLog.exists()) {
					mode = "root_native";
					RecordService.runRootCommand(cmd2 + " " + mode);	
					if (!fileLog.exists()) {
						mode = "root-native-local";
						RecordService.runNativeCommand(cmd1 + " " + mode);	
					}
				}
			}
		}
		// Guarantees a log file exists, holding the last command and mode tried when every attempt
		// failed.
		if (!fileLog.exists()) {
			RecordService.runNativeCommand("echo 'ERROR: " + cmd1 + " " + mode + "' > \"" + srcpLogPath + "\"");
		}
		// The copied script is removed, so it is not packed into the zip.
		File fileScr = new File(srcpScrPath);
		fileScr.delete();

		flist.clear();
		collectFilePathsInto("/system/etc", false, flist);
		// copyAllMatches is true here, so every matching mixer, platform-info and policy XML is
		// copied, not just the first.
		copyMatchingFiles(true, altXtrFolder, flist, "mixer_paths", 1, ".xml", 3, null, 0, null, 0);
		copyMatchingFiles(true, altXtrFolder, flist, "audio_platform_info", 1, ".xml", 3, null, 0, null, 0);
		copyMatchingFiles(true, altXtrFolder, flist, "audio_policy_configuration.xml", 3, null, 0, null, 0, null, 0);

		flist.clear();
		collectFilePathsInto("/vendor/etc", false, flist);
		copyMatchingFiles(true, altXtrFolder, flist, "mixer_paths", 1, ".xml", 3, null, 0, null, 0);
		copyMatchingFiles(true, altXtrFolder, flist, "audio_platform_info", 1, ".xml", 3, null, 0, null, 0);
		copyMatchingFiles(true, altXtrFolder, flist, "audio_policy_configuration.xml", 3, null, 0, null, 0, null, 0);

		if (bbrecOK) {
			// The server additionally copies the /vendor/etc audio XMLs through shell wildcards
			// into the server-side copy folder.
			RecordService.runServerCommand("cp /vendor/etc/mixer_paths*.xml                \"" + xtrFolder + "\" 0 0");
			RecordService.runServerCommand("cp /vendor/etc/audio_platform_info*.xml        \"" + xtrFolder + "\" 0 0");
			RecordService.runServerCommand("cp /vendor/etc/*audio_policy_configuration.xml \"" + xtrFolder + "\" 0 0");
		}
		if (bbrecOK) {
			int appUid = AppUtils.getAppUid();
			// Gives the log folder to the app's uid, so files written by the server can be handled
			// by the app when zipping.
			RecordService.runServerCommand("chown \"" + altTmpDir + "\" " + appUid + " " + appUid + " 1");
			RecordService.runServerCommand("chmod \"" + altTmpDir + "\" 0664 0775 1");
		}
	
		// Every regular file under the copied folder, depth first, is passed to
		// RecordService.backupFile with ".orig" before zipping.
		backupFilesRecursively(xtrFld);
		try {
			// If zipping fails, the partial zip is deleted. sendLogEmail then returns false and
			// the write-error message is chosen.
			ZipHelper.zipFolder(LOG_ZIP_PATH, tmpDir);
			AppUtils.chmodPath(LOG_ZIP_PATH, "0664");
		} catch (Exception e) {
			new File(LOG_ZIP_PATH).delete();
		}
	}
	
	/**
	 * A null folder, or one that cannot be listed, is skipped without error.
	 */
	public static void backupFilesRecursively(File dir) {
		if (dir != null) { 
			File[] files = dir.listFiles();
			if (files != null) {
				for (File src : files) {
					if (src.isDirectory()) {
						backupFilesRecursively(src);
					} else if (src.isFile()) { 
						RecordService.backupFile(src.getAbsolutePath(), true, ".orig");
					} 
				}
			}
		}
	}

	/**
	Runs collectHardwareLogs on a background thread with a progress overlay, then sends the log email.
	 */
	private class RecordIssueTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background step, so the overlay is visible for the
			// whole collection.
			showProgressOverlay();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// The result is always 0. Success is judged afterwards from the zip file, not from
			// this value.
			collectHardwareLogs();
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) { }

		@Override
		protected void onPostExecute(Integer result) {
			// The activity finishes right away when a chooser was offered. Otherwise it finishes
			// only after the error dialog is dismissed.
			hideProgressOverlay();
			boolean sent = sendLogEmail();
			if (sent) {
				finish();
			} else {
				MessageDialogFragment.MessageDialogDismissListener listener = new MessageDialogFragment.MessageDialogDismissListener() {

					@Override
					public void onDismissed() {
						RptRecordIssueActivity.this.finish();					
					}								
				};
				// Without a zip the report could not be written; otherwise no mail app took it.
				String message = getString(new File(LOG_ZIP_PATH).exists() ?
						R.string.msg_email_client_error : R.string.msg_write_file_error);
				MessageDialogFragment alert = new MessageDialogFragment();
				alert.setIcon(AppUtils.resolveThemeAttrResourceId(RptRecordIssueActivity.this,R.attr.icon_dialog_error))
					.setTwoButtons(false).setMessage(message).setDismissListener(listener).show(getSupportFragmentManager(), "dlg");
			}

		}

	}

}
