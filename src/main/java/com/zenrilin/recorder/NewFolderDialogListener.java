/*
 * Runs when the user confirms creating a folder: it opens a second dialog with a text field for
 * the name, whose OK goes to NameInputClickListener. It keeps the activity and the target folder,
 * which NameInputClickListener and CreateFolderHandler reach through its fields.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.android.cts.zenrilin.recorder.R;

class NewFolderDialogListener implements DialogInterface.OnClickListener
{
	final FolderPickerCloudActivity activity;
	final FolderPickerCloudActivity.CachedFolder folder;
	
	NewFolderDialogListener
	(
		final FolderPickerCloudActivity activity,
		final FolderPickerCloudActivity.CachedFolder folder
	)
	{
		this.activity = activity;
		this.folder = folder;
	}

	@Override
	public void onClick(DialogInterface dialogInt, int whichButton)
	{
		final EditText input = new EditText(activity);
		NameInputClickListener listener = new NameInputClickListener(this, input);
		new AlertDialog.Builder(activity)
		.setTitle(R.string.directorychooser_newfolder_name)
		.setIcon(AppUtils.resolveThemeAttrResourceId(activity, R.attr.icon_dialog_normal))
		.setView(input)
		.setPositiveButton(R.string.general_ok, listener)
		.setNegativeButton(R.string.general_cancel, null)
		.show();
	}
}
