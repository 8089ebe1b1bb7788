/*
 * Shows a dialog-sized activity for browsing the file system from a top folder downward, and
 * returns the chosen folder as a serialized StorageManager in the result intent. onCreate reads
 * the intent extras and keeps the start and default folders under the top folder. It then wires up
 * the buttons and the list, and calls startLoad. startLoad runs FolderListTask, which rebuilds
 * entryNames and entryIcons for currentFolder off the UI thread. Clicking a row changes
 * currentFolder and reloads, while OK and Cancel pass through confirmSelection, which may show a
 * dialog instead of finishing. Paths under privateFolder that sit above appFolder are not read
 * from disk; each level shows only the next path segment toward appFolder.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Display the folder chooser, or return selected folder (all Android versions)
@SuppressWarnings("deprecation")
public class FolderPickerActivity extends BaseActivity {
	/**
	 * Key of the result extra, which holds the StorageManager serialized from currentFolder.
	 */
	public static final String EXTRA_RESULT = "result";
	public static final String EXTRA_SHOW_DEFAULT_BUTTON = "sbd"; // Boolean
	public static final String EXTRA_SHOW_NEW_BUTTON = "sbn"; // Boolean
	public static final String EXTRA_SHOW_HIDDEN = "dhf"; // Boolean
	public static final String EXTRA_SHOW_FILES = "dfa"; // Boolean
	/**
	 * Defaults to true when absent. When true, OK rejects a folder that cannot be written.
	 */
	public static final String EXTRA_REQUIRE_WRITABLE = "mus"; // Boolean
	public static final String EXTRA_DEFAULT_FOLDER = "def"; // String
	/**
	 * Limits upward navigation. It must name an existing directory, otherwise rootFolder is used.
	 */
	public static final String EXTRA_TOP_FOLDER = "top"; // String
	public static final String EXTRA_START_FOLDER = "sta"; // String
	
	private TextView selectedFolderView;
	private ProgressBar progressBar;
	private ArrayAdapter<String> listAdapter;
	private boolean showDefaultFolderButton = false;
	private boolean showNewFolderButton = false;
	private boolean showHiddenFolders = false;
	private boolean showFiles = false;
	private boolean requireWritable = true;
	/**
	 * Besides being the fallback top, rootFolder is the one folder where mount path parts replace
	 * an empty listing.
	 */
	private String rootFolder = "/";
	private String topFolder = rootFolder;
	private String startFolder = rootFolder;
	private String defaultFolder = null;
	/**
	 * privateFolder and appFolder are assigned in onCreate before the first startLoad.
	 * childSegmentOf, parentOf, confirmSelection and the new-folder check call startsWith or
	 * length on them, so both must be non-null before those run.
	 */
	private String privateFolder = null;
	private String appFolder = null;
	private String currentFolder = rootFolder;
	/**
	 * These are parallel lists: entryIcons at index i is the theme drawable for row i of
	 * entryNames. Every add to one is paired with an add to the other, and
	 * FolderListAdapter.getView relies on that.
	 */
	private List<String> entryNames = new ArrayList<String>();
	private List<Integer> entryIcons = new ArrayList<Integer>();
	
	// Update the folder entry list from a background thread
	private FolderListTask loadTask = null;
	/**
	 * Set when startLoad is called while a task is running. onPostExecute then starts one more
	 * task instead of showing the list it just built, so several requests made during one load
	 * collapse into a single reload.
	 */
	private boolean reloadPending = false;
	
	// Start loading the folder list in a background thread
	private void startLoad() {
		// If a load is still running, no second task starts; a reload runs when it ends. The
		// running task reads currentFolder only when doInBackground begins.
		if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
			loadTask = new FolderListTask();
			loadTask.execute();
		} else {
			reloadPending = true;
		}
	}
	
	// Load the list of folder entries for the specified folder
	private void loadFolderEntries(String folderName) {
		// Above appFolder inside the private tree, only the next segment toward appFolder is
		// added, without touching the disk. For example, with privateFolder /data and appFolder
		// /data/x/y, the folder /data yields the single row x.
		String name = childSegmentOf(folderName);
		if (name != null) {
			entryNames.add(name);
			entryIcons.add(AppUtils.resolveThemeAttrResourceId(this, R.attr.img_choosefolder_folder));
		} else {
			List<String> folderNames = new ArrayList<String>();
			List<String> fileNames = new ArrayList<String>();
			File folder = new File(folderName);
			// A missing or non-directory path adds nothing, leaving only the up-level row from
			// onPreExecute.
			if (folder.exists() && folder.isDirectory()) {
				File[] entries;
				boolean truncated = false;
				try {
					entries = folder.listFiles();
					// listFiles returns null for an unreadable folder. At rootFolder, a null or
					// empty listing is replaced by the mount path parts from AppUtils, each joined
					// under rootFolder.
					if (entries == null || entries.length == 0) {
						// See if virtual folders need to be injected
						if (folderName.equals(rootFolder)) {
							String[] parts = AppUtils.getMountPathParts();
							if (parts != null && parts.length > 0) {
								int n = parts.length;
								entries = new File[n];
								for (int i = 0; i < n; i++) {
									entries[i] = new File(AppUtils.joinPath(rootFolder, parts[i]));
								}
							}
						}
					}
					// If entries is still null here, the loop throws and the empty catch below
					// absorbs it. Whatever names were gathered are still sorted and added.
					for (File entry: entries) {
						if (entry.isDirectory()) {
							// Hidden directories appear only with showHiddenFolders. Hidden files
							// never appear, and other files appear only with showFiles.
							if (!entry.isHidden() || (entry.isHidden() && showHiddenFolders)) {
								folderNames.add(entry.getName());
							}
						} else {
							if (!entry.isHidden() && showFiles) {
								// Files are capped in listing order before sorting, so the 50 kept
								// are the first 50 returned, not the first 50 alphabetically. Any
								// further file sets truncated, which appends a "..." row after the
								// sort.
								if (fileNames.size() < 50) {
									fileNames.add(entry.getName());
								} else {
									truncated = true;
								}
							}
						}
					}
				}
				catch (Exception err) {
				}
				// Always sort items
				Comparator<String> comparator = new Comparator<String>() {
					// Plain String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"
					// because 'Z' is 90 and 'a' is 97.
					public int compare(String o1, String o2) {
						return o1.compareTo(o2);
					}
				};
				Collections.sort(folderNames, comparator);
				Collections.sort(fileNames, comparator);
				if (truncated) {
					fileNames.add("...");
				}
			}
			// Add the entries to the list adapter data
			for (int i = 0; i < folderNames.size(); i++) {
				entryNames.add(folderNames.get(i));
				entryIcons.add(AppUtils.resolveThemeAttrResourceId(this, R.attr.img_choosefolder_folder));
			}
			for (int i = 0; i < fileNames.size(); i++) {
				entryNames.add(fileNames.get(i));
				entryIcons.add(AppUtils.resolveThemeAttrResourceId(this, R.attr.img_choosefolder_file));
			}
		}
	}
	
	// Return the next segment of the app folder below the specified folder, if it is a private location above it
	private String childSegmentOf(String folderName) {
		// Returns null unless folderName starts with privateFolder and is shorter than appFolder.
		// appFolder is read from folderName's length plus one, which skips the separator.
		String name = null;
		if (folderName != null && folderName.startsWith(privateFolder) && folderName.length() < appFolder.length()) {
			int index = appFolder.indexOf('/', folderName.length() + 1);
			// If no later slash exists, indexOf gives -1 and the rest of appFolder is used. For
			// example, appFolder /data/x at folder /data gives substring(6) = "x".
			if (index > folderName.length() + 1) {
				name = appFolder.substring(folderName.length() + 1, index);
			} else {
				name = appFolder.substring(folderName.length() + 1);
			}
		}
		return name;
	}
	
	// Return parent of the specified folder, if it is a private location
	private String parentOf(String folderName) {
		// Returns null outside the private tree; the list click handler then falls back to
		// File.getParent.
		String name = null;
		if (folderName != null && folderName.startsWith(privateFolder)) {
			// Below appFolder the ordinary parent is used. At or above it, the path is cut at its
			// last slash. A slash before privateFolder's end gives "/": /data/x goes to /data, and
			// /data (last slash at 0, under length 5) goes to root.
			if (folderName.length() > appFolder.length()) {
				name = new File(folderName).getParent();
			} else {
				int index = folderName.lastIndexOf('/');
				if (index >= privateFolder.length()) {
					name = folderName.substring(0, index);
				} else {
					name = "/";
				}
			}
		}
		return name;
	}
	
	/**
	 * Returns true when the caller may finish now, with the result already set. Returns false when
	 * a dialog was shown instead. With ok false no checks run, and the current folder is still
	 * returned, under RESULT_CANCELED.
	 */
	private boolean confirmSelection(boolean ok) {
		boolean result = true;
		if (ok) {
			// If selection is in the private folder tree
			if (currentFolder.startsWith(privateFolder)) {
				if (!requireWritable) {
					result = true;
				} else if (currentFolder.length() < appFolder.length()) {
					// The localized message has its "%s" replaced by the folder in double quotes.
					final String title = getString(R.string.directorychooser_badfolder_error).replace("%s", "\"" + currentFolder + "\"");
					new AlertDialog.Builder(FolderPickerActivity.this)
						.setTitle(R.string.app_name)
						.setIcon(AppUtils.resolveThemeAttrResourceId(FolderPickerActivity.this, R.attr.icon_dialog_error))
						.setPositiveButton(R.string.general_ok, null)
						.setMessage(title)
						.show();
					result = false;
				} else {
					final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							if (button == DialogInterface.BUTTON_POSITIVE) {
								StorageManager location = new StorageManager(0, currentFolder, null);
								Intent result = new Intent();
								result.putExtra(EXTRA_RESULT, location.serialize());
								setResult(RESULT_OK, result);
								finish();
							}
						}
					};
					new AlertDialog.Builder(FolderPickerActivity.this)
						.setCancelable(false)
						.setTitle(R.string.app_name)
						.setIcon(AppUtils.resolveThemeAttrResourceId(FolderPickerActivity.this, R.attr.icon_dialog_normal))
						.setPositiveButton(R.string.general_yes, listener)
						.setNegativeButton(R.string.general_no, listener)
						.setMessage(R.string.directorychooser_privfolder_warn)
						.show();
					result = false;
				}
			} else {
				File folder = new File(currentFolder);
				// Outside the private tree, the folder must exist as a directory and, when
				// requireWritable, be writable.
				if (!folder.exists() || !folder.isDirectory() || (folder.canWrite() == false && requireWritable)) {
					final String title = getString(R.string.directorychooser_badfolder_error).replace("%s", "\"" + currentFolder + "\"");
					new AlertDialog.Builder(FolderPickerActivity.this)
						.setTitle(R.string.app_name)
						.setIcon(AppUtils.resolveThemeAttrResourceId(FolderPickerActivity.this, R.attr.icon_dialog_error))
						.setPositiveButton(R.string.general_ok, null)
						.setMessage(title)
						.show();
					result = false;
				}
			}
		}
		// Reached on Cancel and on accepted selections. Both return the same serialized folder and
		// differ only in the result code.
		if (result) {
			StorageManager location = new StorageManager(0, currentFolder, null);
			Intent output = new Intent();
			output.putExtra(EXTRA_RESULT, location.serialize());
			setResult(ok ? RESULT_OK : RESULT_CANCELED, output);
		}
		return result;
	}
	
	/**
	 * The default button moves to defaultFolder, creating it if missing, and stays put if mkdirs
	 * fails. Any other id is treated as the new-folder button, which asks for confirmation, then a
	 * name, then creates that folder inside currentFolder.
	 */
	private synchronized void onFolderButtonClick(int id) {
		if (id == R.id.buttonDefaultFolder) {
			File file = new File(defaultFolder);
			boolean mounted = true;
			if (!file.exists()) {
				mounted = file.mkdirs();
			}
			if (mounted) {
				currentFolder = defaultFolder;
				startLoad();
			}
		} else {
			DialogInterface.OnClickListener onYesButtonClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					final EditText input = new EditText(FolderPickerActivity.this);
					final DialogInterface.OnClickListener onOkButtonClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							Editable text = input.getText();
							// An empty name does nothing. Inside the private tree above appFolder,
							// creation is refused with the error dialog. A name that already
							// exists counts as success. After success the list reloads, but
							// currentFolder does not change.
							if (text != null && text.length() > 0) {
								boolean success = true;
								if (currentFolder != null && currentFolder.startsWith(privateFolder) && currentFolder.length() < appFolder.length()) {
									success = false;
								} else {
									String targetFolder = AppUtils.joinPath(currentFolder, text.toString());
									File file = new File(targetFolder);
									if (!file.exists()) {
										success = file.mkdir();
									}
								}
								if (success) {
									startLoad();
								} else {
									new AlertDialog.Builder(FolderPickerActivity.this)
										.setTitle(R.string.app_name)
										.setIcon(AppUtils.resolveThemeAttrResourceId(FolderPickerActivity.this, R.attr.icon_dialog_error))
										.setPositiveButton(R.string.general_ok, null)
										.setMessage(R.string.directorychooser_newfolder_error)
										.show();
								}
							}
						}
					};
					new AlertDialog.Builder(FolderPickerActivity.this)
						.setTitle(R.string.directorychooser_newfolder_name)
						.setIcon(AppUtils.resolveThemeAttrResourceId(FolderPickerActivity.this, R.attr.icon_dialog_normal))
						.setView(input)
						.setPositiveButton(R.string.general_ok, onOkButtonClick)
						.setNegativeButton(R.string.general_cancel, null)
						.show();
				}
			};
			final String title = getString(R.string.directorychooser_newfolder_confirm).replace("%s", "\"" + currentFolder + "\"");
			new AlertDialog.Builder(FolderPickerActivity.this)
				.setTitle(R.string.app_name)
				.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal))
				.setMessage(title)
				.setPositiveButton(R.string.general_yes, onYesButtonClick)
				.setNegativeButton(R.string.general_no, null)
				.show();
		}
	}
	
	protected void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A launch from history starts MainActivity and closes this activity before any setup
        // runs.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
        	MainActivity.start(this);
        	finish();
        	return;
        }
		if (Build.VERSION.SDK_INT >= 11) {
			setFinishOnTouchOutside(false);
		}
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.layout_folder_picker_activity);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
		// Set window size for landscape/portrait
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if (width < height) {
			params.width = width * 9 / 10;
			params.height = height * 8 / 10;
		} else {
			params.width = width * 7 / 10;
			if (params.width > (height * 3 / 2)) {
				params.width = height * 3 / 2;
			}
			params.height = height * 9 / 10;
		}
		getWindow().setAttributes(params);
		
		// Without extras the field defaults stay. A bundle lacking a folder key sets that folder
		// to null, which the checks below replace with topFolder or rootFolder.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			showDefaultFolderButton = extras.getBoolean(EXTRA_SHOW_DEFAULT_BUTTON, false);
			showNewFolderButton = extras.getBoolean(EXTRA_SHOW_NEW_BUTTON, false);
			showHiddenFolders = extras.getBoolean(EXTRA_SHOW_HIDDEN, false);
			showFiles = extras.getBoolean(EXTRA_SHOW_FILES, false);
			requireWritable = extras.getBoolean(EXTRA_REQUIRE_WRITABLE, true);
			topFolder = extras.getString(EXTRA_TOP_FOLDER);
			startFolder = extras.getString(EXTRA_START_FOLDER);
			defaultFolder = extras.getString(EXTRA_DEFAULT_FOLDER);
		}
		if (topFolder == null || topFolder.length() == 0) {
			topFolder = rootFolder;
		} else {
			File file = new File(topFolder);
			if (!file.exists() || !file.isDirectory()) {
				topFolder = rootFolder;
			}
		}
		if (startFolder == null || startFolder.length() == 0) {
			startFolder = topFolder;
		} else {
			File file = new File(startFolder);
			if (!file.exists() || !file.isDirectory()) {
				startFolder = topFolder;
			}
		}
		// startsWith is a plain string prefix test, so /sdcard2 passes for a top folder of
		// /sdcard.
		if (!startFolder.startsWith(topFolder)) {
			startFolder = topFolder;
		}
		// A default folder outside topFolder is dropped, which also hides the default button
		// below.
		if (defaultFolder != null && defaultFolder.length() > 0) {
			if (!defaultFolder.startsWith(topFolder)) {
				defaultFolder = null;
			}
		}
		
		selectedFolderView = (TextView) findViewById(R.id.textSelectedFolder);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		Button defaultButton = (Button) findViewById(R.id.buttonDefaultFolder);
		Button newButton = (Button) findViewById(R.id.buttonNewFolder);
		Button okButton = null;
		Button cancelButton = null;
		// Button order depends on the SDK level: below 11, OK is on the left; from 11 on, it is on
		// the right.
		if (Build.VERSION.SDK_INT < 11) {
			// Reversed for older android versions
			okButton = (Button) findViewById(R.id.buttonLeft);
			cancelButton = (Button) findViewById(R.id.buttonRight);
		} else {
			cancelButton = (Button) findViewById(R.id.buttonLeft);
			okButton = (Button) findViewById(R.id.buttonRight);
		}
		
		// Set up Default/New folder buttons
		View.OnClickListener onFolderButtonClick = new View.OnClickListener() {
			public void onClick(View view) {
				onFolderButtonClick(view.getId());
			}
		};
		if (showDefaultFolderButton && defaultFolder != null && defaultFolder.length() > 0) {
			defaultButton.setOnClickListener(onFolderButtonClick);
		} else {
			defaultButton.setVisibility(View.GONE);
		}
		if (showNewFolderButton) {
			newButton.setOnClickListener(onFolderButtonClick);
		} else {
			newButton.setVisibility(View.GONE);
		}
		
		// Set up OK and Cancel buttons for all Android versions
		View.OnClickListener onOkButtonClick = new View.OnClickListener() {
			// OK finishes only when confirmSelection allows it. Otherwise its dialog handles the
			// outcome.
			public void onClick(View view) {
				if (confirmSelection(true)) {
					finish();
				}
			}
		};
		View.OnClickListener onCancelButtonClick = new View.OnClickListener() {
			public void onClick(View view) {
				// Cancel always finishes, after setting RESULT_CANCELED with the current folder.
				confirmSelection(false);
				finish();
			}
		};
		okButton.setText(getString(R.string.general_ok));
		okButton.setOnClickListener(onOkButtonClick);
		cancelButton.setText(getString(R.string.general_cancel));
		cancelButton.setOnClickListener(onCancelButtonClick);

		// Set up the list
		AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				String name = (String) getListView().getAdapter().getItem(index);
				// The up row is recognized by its label. At topFolder it does nothing, so
				// navigation never rises above it.
				if (name.equals(getString(R.string.directorychooser_uplevel))) {
					if (currentFolder.equals(topFolder)) {
						return;
					} else {
						String parentFolder = parentOf(currentFolder);
						if (parentFolder != null) {
							currentFolder = parentFolder;
						} else {
							currentFolder = new File(currentFolder).getParent();
						}
						startLoad();
					}
				} else {
					// Rows that are not directories, such as files or the "..." marker, are
					// ignored.
					String newFolder = AppUtils.joinPath(currentFolder, name);
					File file = new File(newFolder);
					if (file.isDirectory()) {
						currentFolder = newFolder;
						startLoad();
					}
				}
			}
		};		
		ListView list = getListView();
		list.setVerticalScrollBarEnabled(false);
		list.setOnItemClickListener(onItemClick);
		list.setTextFilterEnabled(true);
		
		setTitle(R.string.directorychooser_choosefolder);
		// The adapter is backed directly by entryNames, so refilling that list changes what rows
		// it serves.
		listAdapter = new FolderListAdapter(this, R.layout.layout_folder_picker_row, entryNames);
		setListAdapter(listAdapter);
		
		privateFolder = "/data";
		appFolder = RecorderConstants.REC_DIR_PATH;
		
		// Start at the start folder
		currentFolder = startFolder;
		// The app folder is created up front if missing. A failed mkdirs is not checked.
		File file = new File(appFolder);
		if (!file.exists()) {
			file.mkdirs();
		}
		startLoad();
		registerInstance(0);
	}
	
	@Override
	protected void onDestroy() {
		unregisterInstance(0);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, and touches outside do not finish the activity from SDK 11, so
		// only OK or Cancel close the picker.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				// Prevent the back button from having any effect
				case KeyEvent.KEYCODE_BACK:
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	// Load folder contents in a background thread
	private class FolderListTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			loadFolderEntries(currentFolder);
			return 0;
		}
		
		@Override
		protected void onPreExecute() {
			// Detaching the adapter first keeps the list view from showing the lists while they
			// are cleared and refilled.
			setListAdapter(null);
			entryNames.clear();
			entryIcons.clear();
			entryNames.add(getString(R.string.directorychooser_uplevel));
			entryIcons.add(AppUtils.resolveThemeAttrResourceId(FolderPickerActivity.this, R.attr.img_choosefolder_parent));
			showProgress();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			hideProgress();
			// A pending reload skips showing this result, and the new task's onPreExecute resets
			// the lists again.
			if (reloadPending) {
				reloadPending = false;
				loadTask = new FolderListTask();
				loadTask.execute();
				return;
			}
			// The folder label is updated only together with the list, so both always describe the
			// same folder.
			selectedFolderView.setText(currentFolder);
			setListAdapter(listAdapter);
		}
	}
	
	// Folder list adapter
	private class FolderListAdapter extends ArrayAdapter<String> {
		public FolderListAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);
		}
		
		@Override
		@SuppressWarnings("all")
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (view instanceof TextView) {
				// The icon comes from entryIcons at the same position as the row's name.
				int resId = entryIcons.get(position);
				((TextView)view).setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
			}
			return view;
		}
	}
}
