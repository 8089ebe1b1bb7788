/*
 * Receives the result of a cloud folder creation: it hides the progress bar, then on success
 * (errNo 0) reloads the listing, or on failure shows an error dialog.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;

import com.android.cts.zenrilin.recorder.R;

class CreateFolderHandler implements CloudSyncManager.ResultCallback
{
	final NameInputClickListener nameListener;
	
	CreateFolderHandler(final NameInputClickListener nameListener)
	{
		this.nameListener = nameListener;
	}

	@Override
	public void onResult(int errNo, String folderId, int extraInt, String extraStr)
	{
		nameListener.dialogListener.activity.hideProgress();
		if(errNo == 0)
		{
			NewFolderDialogListener dialogListener = nameListener.dialogListener;
			// openFolder(null) reloads the current level, and loadFolder would reuse a cached
			// listing for the same path, so without this removal the new folder would not appear.
			dialogListener.activity.removeCachedFolder
			(
				dialogListener.folder.folderPath
			);
			dialogListener.activity.openFolder(null);
		}
		else
			new AlertDialog.Builder(nameListener.dialogListener.activity)
			.setTitle(R.string.app_name)
		    .setIcon(AppUtils.resolveThemeAttrResourceId(nameListener.dialogListener.activity, R.attr.icon_dialog_error))
			.setPositiveButton(R.string.general_ok, null)
			.setMessage(R.string.directorychooser_newfolder_error)
			.show();
	}
}
