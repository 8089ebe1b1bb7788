/*
 * Lets the user browse a cloud folder tree and returns the chosen folder's path and id as the
 * activity result. onResume refreshes the cloud token once to get the root id. openFolder then
 * picks the folder to load, and loadFolder takes it from a small path-keyed cache or lists it
 * through CloudSyncManager. The success callback raises currentLevel and calls refreshList to
 * rebuild the rows. levelFolders holds one folder per depth, the loading flag allows one load at a
 * time, and OK and Cancel set the result and finish.
 */
package com.zenrilin.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderPickerCloudActivity extends BaseActivity 
{
	/**
	 * Intent extra keys of the result; both hold empty strings unless OK is pressed while a folder
	 * is listed.
	 */
	public static final String RESULT_PATH = "result_path";
	public static final String RESULT_ID = "result_id";

	/**
	 * Depth limit: descending stops at level MAX_LEVELS - 1, so levels run from 0 to 9 and stay
	 * inside levelFolders.
	 */
	private static final int MAX_LEVELS = 10;
	private static final int MAX_CACHED_FOLDERS = 15;
	
	/**
	 * Set while a load runs; openFolder and the up-level row ignore taps until it is cleared.
	 */
	private volatile boolean loading;
	private int cachedCount;
	/**
	 * Depth of the folder being worked on, 0 for the cloud root and -1 until the root has loaded;
	 * during a load it is one below the level being loaded.
	 */
	private int currentLevel;
	/**
	 * The level whose folder the list shows now, or -1 before the first listing.
	 */
	private int listedLevel = -1;
	
	private String rootId = null;
	private boolean rootFailed = false;
	/**
	 * Folders already listed, looked up by path in loadFolder; once all 15 slots are filled, each
	 * further listing overwrites slot 14.
	 */
	private CachedFolder[] cachedFolders = new CachedFolder[MAX_CACHED_FOLDERS];
	/**
	 * The folder shown at each depth, index 0 being the root; entries deeper than currentLevel are
	 * left as they were.
	 */
	private CachedFolder[] levelFolders = new CachedFolder[MAX_LEVELS];
	/**
	 * Row texts and icons, kept at the same length and order; displayNames is the list backing the
	 * adapter.
	 */
	private List<String> displayNames = new ArrayList<String>();
	private List<Integer> displayIcons = new ArrayList<Integer>();
	
	private TextView selectedFolderView;
	private ProgressBar progressBar;
    private ArrayAdapter<String> adapter;
    
    /**
     * Drops the first cache entry with this path by shifting later entries down, e.g. [A,B,C]
     * minus B leaves A,C with cachedCount 2. A null path or a miss changes nothing.
     */
    final void removeCachedFolder(String folderPath)
    {
    	if(folderPath != null)
    	{
    		for(int i = 0 ; i < cachedCount ; i++)
    		{
    			if(folderPath.equals(cachedFolders[i].folderPath))
    			{
    				for(int k = i ; k < cachedCount - 1 ; k++)
    					cachedFolders[k] = cachedFolders[k + 1];
    				cachedCount--;
    				break;
    			}
    		}
    	}
    }
    
    /**
     * Opens the subfolder with this name one level down, or with a null or empty name reloads the
     * current folder at its own level; before any level exists it loads the root. A name that
     * matches no subfolder loads nothing.
     */
    final void openFolder(String currentFolderName)
    {
    	if(loading)
    		return;
    	loading = true;

    	// With no level shown yet the cloud root is loaded; an empty name goes one level up.
    	boolean shouldLoad = true;
		String folderPath = CloudSyncManager.getInstance().getCloudRootPath();
		String folderName = CloudSyncManager.getInstance().getLocalRootPath();
		String folderId = rootId;
		if(currentLevel >= 0)
		{
			shouldLoad = false;
			if(currentFolderName == null || currentFolderName.length() == 0)
			{
				CachedFolder currentFolder = levelFolders[currentLevel];
				shouldLoad = true;
				// At level 0 the root path, local root name and rootId chosen above are used
				// again.
				if(currentLevel > 0)
				{
					folderPath = currentFolder.folderPath;
					folderName = currentFolder.folderName;
					folderId = currentFolder.folderId;
				}
				// The level drops here and rises again only in the success callback, so a
				// successful reload lists the same folder at the same index. If the load fails,
				// the level returns to that of the listed folder.
				currentLevel--;
			}
			else if(currentLevel < MAX_LEVELS - 1)
			{
				// Reached only while currentLevel is below 9, so the new level fits levelFolders.
				// subFolderNames and subFolderIds are parallel, so the matched index gives the id;
				// a file name or "..." matches nothing.
				CachedFolder currentFolder = levelFolders[currentLevel];
				for(int i = 0 ; i < currentFolder.subFolderNames.size() ; i++)
				{
					String subFolderName = currentFolder.subFolderNames.get(i);
					if(currentFolderName.equals(subFolderName))
					{
						folderPath = AppUtils.joinPath(currentFolder.folderPath, subFolderName);
						folderName = currentFolderName;
						folderId = currentFolder.subFolderIds.get(i);
						shouldLoad = true;
						break;
					}
				}
			}
		}
		
		// Nothing to load, so no callback will clear the flag; it is cleared here.
		if(!shouldLoad)
			loading = false;
		else
		{
			ResultCallback callback = new ResultCallback()
			{
				@Override
				public void onResult(boolean succeeded)
				{
					hideProgress();					
					if(succeeded)
					{
						// Example: a subfolder opened from level 2 is stored in levelFolders[3],
						// and only now does the level rise from 2 to 3.
						currentLevel++;
						refreshList();
					}
					else
						currentLevel = listedLevel;
					// Cleared after the level is settled, so the next tap sees the final
					// currentLevel.
					loading = false;
				}
			};
			
			// The callback hides this again; for a cached folder that happens before loadFolder
			// returns.
			showProgress();
			loadFolder(callback, folderPath, folderName, folderId, currentLevel + 1);
		}
    }
    
    /**
     * Rebuilds the rows for levelFolders[currentLevel]: an up-level row, then the sorted
     * subfolders, then the stored file names. Before the root loads, only the up-level row
     * appears.
     */
    private void refreshList()
    {
    	displayNames.clear();
    	displayIcons.clear();
    	listedLevel = currentLevel;

    	String currentFolderPath = "";
    	if(currentLevel >= 0)
    	{
            // Plain String.compareTo order, which is case-sensitive: "Zeta" sorts before "alpha".
            Comparator<String> rowsSort = new Comparator<String>()
            {
				@Override
				public int compare(String lhs, String rhs)
				{
					return lhs.compareTo(rhs);
				}
            };
            
	    	CachedFolder folder = levelFolders[currentLevel];
			displayNames.addAll(folder.subFolderNames);
        	Collections.sort(displayNames, rowsSort);
		    for(int i = 0 ; i < displayNames.size() ; i++)
		    	displayIcons.add(AppUtils.resolveThemeAttrResourceId(this, R.attr.img_choosefolder_folder));
		    // File names were sorted when cached, with any "..." kept last, so they are appended
		    // as stored.
		    for(int i = 0 ; i < folder.fileNames.size() ; i++)
			{
		    	displayNames.add(folder.fileNames.get(i));
		    	displayIcons.add(AppUtils.resolveThemeAttrResourceId(this, R.attr.img_choosefolder_file));
			}

		    currentFolderPath = folder.folderPath;
    	}

	    // Inserted at index 0 in both lists so each name stays next to its icon.
	    displayNames.add(0, this.getString(R.string.directorychooser_uplevel));
	    displayIcons.add(0, AppUtils.resolveThemeAttrResourceId(this, R.attr.img_choosefolder_parent));
	    selectedFolderView.setText(CloudSyncManager.toLocalPath(currentFolderPath));
	    adapter.notifyDataSetChanged();
    }
    
    /**
     * Points levelFolders[level] at the folder for folderPath and reports success or failure to
     * callback. A cached folder with that path is used without a network call, and the callback
     * runs before this returns; otherwise the folder is listed through CloudSyncManager and cached
     * if the listing succeeds.
     */
    private void loadFolder
    (
    	final ResultCallback callback,
    	final String folderPath, 
    	final String folderName,
    	final String folderId,
    	final int level
    )
    {
		CloudSyncManager.FileListCallback flcallback = new CloudSyncManager.FileListCallback()
		{
			@Override
			public void onFileListReady
			(
				int errNo,
				ArrayList<String> fileNameList,
				ArrayList<String> fileIdList,
				ArrayList<Long> fileSizeList,
				ArrayList<Long> fileTimeList,
				ArrayList<String> folderNameList,
				ArrayList<String> folderIdList,
				int extraInt,
				String extraStr)
			{
				// On failure nothing is cached and levelFolders is left as it was; the callback
				// still runs.
				if(errNo == 0)
				{
					CachedFolder folder = new CachedFolder();
					folder.folderPath = folderPath;
					folder.folderName = folderName;
					folder.folderId = folderId;
					folder.subFolderNames.clear();
					folder.subFolderIds.clear();
					folder.fileNames.clear();
					
					folder.subFolderNames.addAll(folderNameList);
					folder.subFolderIds.addAll(folderIdList);
					// Keeps the first 50 files. If more came back, a "..." row is added after
					// sorting so it stays last, e.g. 60 files give 50 sorted names plus "...".
					for(int i = 0 ; i < fileNameList.size() && i < 50 ; i++)
						folder.fileNames.add(fileNameList.get(i));
					
		        	Comparator<String> rowsSort = new Comparator<String>()
		            {
			        	@Override
						public int compare(String lhs, String rhs) 
			        	{
							return lhs.compareTo(rhs);
						}
		            };
		        	Collections.sort(folder.fileNames, rowsSort);
					
					if(fileNameList.size() > 50)
						folder.fileNames.add("...");
					
					// When the cache is full the last entry is replaced.
					if(cachedCount >= MAX_CACHED_FOLDERS)
						cachedCount = MAX_CACHED_FOLDERS - 1;
					cachedFolders[cachedCount] = folder;
					cachedCount++;
					
					levelFolders[level] = folder;
				}
				
				if(callback != null)
					callback.onResult(errNo == 0 ? true : false);
			}
		};
		
		boolean cached = false;
		for(int i = 0 ; i < cachedCount ; i++)
		{
			CachedFolder folder = cachedFolders[i];
			if(folder.folderPath.equals(folderPath))
			{
				levelFolders[level] = folder;
				cached = true;
				break;
			}
		}
		if(cached == false)
			CloudSyncManager.getInstance().listFiles(flcallback, folderPath, folderId, 51);
		else if(callback != null)
			callback.onResult(true);
    }
    
    /**
     * Sets the activity result without finishing; the callers call finish() next. OK with a listed
     * folder returns its path and id, otherwise both extras are empty, and Cancel gives
     * RESULT_CANCELED.
     */
    final private void finishWithResult(boolean okClicked)
    {
    	String folderPath = "";
    	String folderId = "";
    	if(okClicked && currentLevel >= 0)
    	{
			CachedFolder currentFolder = levelFolders[currentLevel];
			folderPath = currentFolder.folderPath;
			folderId = currentFolder.folderId;
    	}
    	
		Intent intent = new Intent();
		intent.putExtra(RESULT_PATH, folderPath);
		intent.putExtra(RESULT_ID, folderId);
    	setResult(okClicked ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
    }
    
    /**
     * Asks to confirm a new folder inside levelFolders[currentLevel] and does nothing before the
     * root has loaded; the yes button hands the folder to NewFolderDialogListener.
     */
    private synchronized void showNewFolderDialog(int id)
    {
		if(currentLevel < 0)
			return;
		
    	CachedFolder folder = levelFolders[currentLevel];
    	NewFolderDialogListener listener = new NewFolderDialogListener(this, folder);
		// Every "%s" in the message becomes the quoted folder name.
		String messageString = this.getString(R.string.directorychooser_newfolder_confirm).replace("%s", "\"" + folder.folderName + "\"");
		new AlertDialog.Builder(this)
    	.setTitle(R.string.app_name)
	    .setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal))
		.setMessage(messageString)
		.setPositiveButton(R.string.general_yes, listener)
		.setNegativeButton(R.string.general_no, null)
		.show();
    }
    
    protected void showProgress()
    {
		progressBar.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void hideProgress()
    {
		progressBar.setVisibility(View.GONE);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	// When started from the recent-apps list, the main activity is opened and this picker
    	// closes at once.
    	if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
    	{
    		MainActivity.start(this);
    		this.finish();
    		return;
    	}
        // Keeps a touch outside the dialog-styled window from closing it; the call exists from
        // Honeycomb on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	setFinishOnTouchOutside(false);
	    requestWindowFeature(Window.FEATURE_LEFT_ICON);
	    setContentView(R.layout.layout_folder_picker_activity);
	    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON
	    		, AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
	    
	    // Set proper sizes.
		int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// Portrait: 90% wide, 80% high. Landscape: 70% wide but at most 1.5 times the height, and
		// 90% high, e.g. 2560x1080 gives width 1792, cut to 1620, and height 972.
		if(screenWidth < screenHeight)
		{
			layoutParams.width = screenWidth * 9 / 10;
			layoutParams.height = screenHeight * 8 / 10;
		}
		else
		{
			layoutParams.width = screenWidth * 7 / 10;
			if(layoutParams.width > screenHeight * 3 / 2)
				layoutParams.width = screenHeight * 3 / 2;
			layoutParams.height = screenHeight * 9 / 10;
		}
        getWindow().setAttributes(layoutParams);
		
        selectedFolderView = (TextView)
        		this.findViewById(R.id.textSelectedFolder);
        progressBar = (ProgressBar)
        		this.findViewById(R.id.progressBar);
    	Button buttonDefaultFolder = (Button)findViewById(R.id.buttonDefaultFolder);
    	Button buttonNewFolder = (Button)findViewById(R.id.buttonNewFolder);
    	// Before Honeycomb OK is on the left, later on the right.
    	Button buttonOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
    	(
    		(Button)findViewById(R.id.buttonLeft)
		)
    	:
    	(
    		(Button)findViewById(R.id.buttonRight)
		);
    	Button buttonCancel = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
		(
			(Button)findViewById(R.id.buttonRight)
		)
		:
		(
			(Button)findViewById(R.id.buttonLeft)
		);
	    
	    View.OnClickListener newFolderClickListener = new View.OnClickListener()
	    {
			@Override
			public void onClick(View view)
			{
				showNewFolderDialog(view.getId());
			}
	    };
	    
	    View.OnClickListener okClickListener = new View.OnClickListener()
	    {
			@Override
			public void onClick(View view)
			{
				finishWithResult(true);
				finish();
			}
	    };
	    
	    View.OnClickListener cancelClickListener = new View.OnClickListener()
	    {
			@Override
			public void onClick(View view)
			{
				finishWithResult(false);
				finish();
			}
	    };
	    
	    buttonDefaultFolder.setVisibility(View.GONE);
	    buttonNewFolder.setOnClickListener(newFolderClickListener);
	    buttonOk.setText(this.getString(R.string.general_ok));
	    buttonOk.setOnClickListener(okClickListener);
	    buttonCancel.setText(this.getString(R.string.general_cancel));
	    buttonCancel.setOnClickListener(cancelClickListener);
	    
	    AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener()  
        {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        	{
        		String listItem = (String)getListView().getAdapter().getItem(position);
        		// Any other row goes to openFolder, which ignores names that are not subfolders,
        		// such as files.
        		if(!listItem.equals(FolderPickerCloudActivity.this.getString(R.string.directorychooser_uplevel)))
        			openFolder(listItem);
        		else
        		{
        			// Going up is ignored at the root and during a load. The level is lowered
        			// first so openFolder(null) reloads the parent: from level 2 it loads
        			// levelFolders[1] and ends at level 1, or returns to 2 if that fails.
        			if(currentLevel > 0 && !loading)
        			{
        				currentLevel--;
        				openFolder(null);
        			}
        		}
        	}
        };

        ListView listView = getListView();
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(listClickListener);
        // Type-to-filter is on, which is why FolderAdapter maps filtered rows back to displayNames
        // for icons.
        listView.setTextFilterEnabled(true);
        setTitle(R.string.directorychooser_choosefolder);
        setListAdapter
        (
    		adapter = new FolderAdapter
    		(
				this,
				R.layout.layout_folder_picker_row,
				displayNames
    		)
        );

        // Reset before onResume loads the root at level 0.
        cachedCount = 0;
        currentLevel = -1;
        
        registerInstance(0);
    }

    @Override
    protected void onDestroy()
    {
    	unregisterInstance(0);
	    super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Consumes the back key's down event before the default handling sees it, so back does not
    	// close the picker; OK and Cancel do.
    	if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
    		return true;
       	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// The root is fetched once: after a failure, or once rootId is known, later resumes do
    	// nothing here.
    	if(!rootFailed)
    	{
			if(rootId == null)
    		{
    			CloudSyncManager.ActionCallback callback = new CloudSyncManager.ActionCallback()
    			{
					@Override
					public void onAction(int errNo, String folderId, int extraInt, String extraStr)
					{
						hideProgress();
						if(errNo != 0)
						{
							rootFailed = true;
				    		new AlertDialog.Builder(FolderPickerCloudActivity.this)
			    			.setTitle(R.string.app_name)
			    		    .setIcon(AppUtils.resolveThemeAttrResourceId(FolderPickerCloudActivity.this, R.attr.icon_dialog_error))
			    		    .setPositiveButton(R.string.general_ok, null)
			    			.setMessage(R.string.msg_cloud_connect_error)
			    			.show();
						}
						else
						{
							// With currentLevel still -1, openFolder(null) uses this id to load
							// the root at level 0.
							rootId = folderId;
							openFolder(null);
						}
					}
    			};
    			
    			showProgress();
    			CloudSyncManager.getInstance().refreshToken(callback);
    		}
    	}
    }
    
    /**
     * One folder's listing: subFolderNames and subFolderIds are parallel, and fileNames holds up
     * to 50 sorted names plus an optional "...".
     */
    static class CachedFolder
    {
    	public String folderPath;
    	public String folderName;
    	public String folderId;
    	public List<String> subFolderNames;
    	public List<String> subFolderIds;
    	public List<String> fileNames;
    	
    	private CachedFolder()
    	{
        	this.folderPath = null;
        	this.folderName = null;
        	this.folderId = null;
        	this.subFolderNames = new ArrayList<String>();
        	this.subFolderIds = new ArrayList<String>();
        	this.fileNames = new ArrayList<String>();
    	}
    }
    
    /**
     * Adds each row's icon from displayIcons to the text view that the standard ArrayAdapter
     * builds.
     */
    private class FolderAdapter extends ArrayAdapter<String>
    {
		public FolderAdapter(Context context, int layoutId, List<String> items)
		{
			super(context, layoutId, items);
		}
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
    		View view = super.getView(position, convertView, parent); 
    		if(view instanceof TextView)
    		{
    			// The icon for this row's entry in displayIcons, which matches displayNames.
    			int icon = displayIcons.get(sourceIndex(position)).intValue();
    			((TextView)view).setCompoundDrawablesWithIntrinsicBounds
    			(
    				icon, 0, 0, 0
    			);
    		}
    		return view;
        }

        /**
         * Maps a row of the possibly filtered list to its index in displayNames. Filtering keeps
         * the order, so the n-th row with a name is the n-th entry with that name there.
         */
        private int sourceIndex(int position)
        {
        	// Example: filtered rows [a, b, a]; row 2 is the second "a", so occurrence is 1 and
        	// the second "a" in displayNames is returned. With no match, the row position itself
        	// is used.
        	String item = getItem(position);
        	int occurrence = 0;
        	for(int i = 0 ; i < position ; i++)
        		if(item.equals(getItem(i)))
        			occurrence++;
        	for(int i = 0 ; i < displayNames.size() ; i++)
        		if(item.equals(displayNames.get(i)) && occurrence-- == 0)
        			return i;
        	return position;
        }
    }

	private interface ResultCallback
	{
		public void onResult(boolean succeeded);
	}
}
