/*
 * Handles OK on the folder-name dialog: it starts creating a folder with the typed name inside the
 * chosen folder and shows progress until CreateFolderHandler reports back.
 */
package com.zenrilin.recorder;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;

class NameInputClickListener implements DialogInterface.OnClickListener
{
	final NewFolderDialogListener dialogListener;
	final EditText input;
	
	NameInputClickListener(final NewFolderDialogListener dialogListener, final EditText input)
	{
		this.dialogListener = dialogListener;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialogInt, int whichButton)
	{
		Editable editable = input.getText();
		// An empty name starts nothing; the dialog still closes and no progress is shown.
		if(editable == null || editable.length() <= 0)
			return;
		CreateFolderHandler handler = new CreateFolderHandler(this);
		dialogListener.activity.showProgress();
		CloudSyncManager.getInstance().createFolder
		(
			handler
			, dialogListener.folder.folderPath
			, dialogListener.folder.folderId
			, editable.toString()
		);
	}
}
