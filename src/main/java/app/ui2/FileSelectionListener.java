package app.ui2;

import java.io.File;

/**
 * Listens to item selection
 */
public interface FileSelectionListener {
	/**
	 * isDir is passed with the file so the receiver need not query the file system.
	 */
	void onItemChosen(File item, boolean isDir);
}
