/*
 * Shows the file chooser directories and whatever SessionState.acceptFile allows, and in save mode
 * describes the filter as the dialog title plus a German note.
 */
package app.draw;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class ImageFileFilter extends FileFilter
{
	private boolean saveMode;
	private String dialogTitle;
	private SessionState owner;

	/**
	 * The static save flag and the title are copied here, so chooseFile must set both before it
	 * builds the filter.
	 */
	ImageFileFilter (SessionState parent) 
	{
		saveMode = SessionState.saveMode; 
		owner = parent;
		dialogTitle = owner.dialogTitle; 
	}

	@Override
	public final boolean accept (File file)
	{
		return owner.acceptFile (file);
	}

	@Override
	public final String getDescription ()
	{
		String description;

		if (saveMode) {
			description = dialogTitle + " wird ggf. hinzugefügt";
		}
		else {
			description = "";
		}

		return description;
	}
}
