/*
 * Keeps one session's settings (current and previous image paths, window bounds, two colours,
 * language index and recent-file history) in a binary file under a data folder, and runs the open
 * and save dialogs for PNG images. save and load walk the same field order; load checks each value
 * in turn and returns false at the first bad one, which makes the viewer fall back to reset.
 * chooseFile sets the static saveMode and dialogTitle before building an ImageFileFilter, which
 * sends each file through acceptFile and acceptName. The dialog and save methods read message
 * arrays from panel, which the viewer's setup assigns.
 */
package app.draw;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SessionState
{
   /**
    * Static so that ImageFileFilter, built inside chooseFile, can read the mode of the dialog
    * being opened.
    */
   static boolean saveMode;

   /**
    * Running value folded from every colour int written or read; see updateChecksum.
    */
   private long checksum;
   /**
    * Static, so the most recently constructed session decides which file save and load use.
    */
   private static File dataDir, sessionDir;
   public static File sessionFile;

   private ImageViewer imageViewer;
   private String[] savingMessages, savedMessages;
   public static GraphicsUtil utils = ImageViewer.utils;
   private static AppConfig config = ImageViewer.config;
   
   public  int  version;
   public  Path currentPath, previousPath;   
   public   Rectangle  bounds;
   
   public String sessionPath;
   public String dialogTitle;
   private String dataFolderName;
   
   public DataOutputStream output;
   public DataInputStream   input;
   CanvasPanel panel;

/**
 * The folders are relative to the working directory, and the viewer's baseName must be set
 * beforehand because it names both the subfolder and the file baseName.dat. The message arrays are
 * indexed by language, with index 0 empty.
 */
public SessionState (ImageViewer viewer) {
   FileSystems.getDefault ();
   savingMessages = new String[] {"","Bild wird gespeichert - einen Moment bitte.."};
   savedMessages = new String[] {"", "Bild erfolgreich gespeichert."};
   imageViewer = viewer;
   version = 1;
   dataFolderName = "data22/";
   dataDir = new File (dataFolderName);
    
   if (!dataDir.exists ())
   {
    dataDir.mkdirs ();
   }

   sessionDir = new File (dataFolderName, imageViewer.baseName);
   sessionPath = sessionDir.getPath ();

   if (!sessionDir.exists ())
   {
   sessionDir.mkdirs ();
   }
   
   sessionFile = new File (sessionDir, imageViewer.baseName + ".dat");
}

/**
 * Layout, in order: language index, current and previous path as UTF (empty for null), bounds x,
 * y, width and height, two colours as RGB ints, history size, history count, then one UTF path per
 * non-null entry. load reads the same order, so both must change together.
 */
public void save() {
if (sessionFile == null) {
return;
}

// When openDataOutput returns null, nothing is saved and no error is shown.
output = GraphicsUtil.openDataOutput (sessionFile); 

if (output == null) {
	return;
}

try {
	output.writeInt (imageViewer.languageIndex);
	
	writePath (currentPath);
	writePath (previousPath);

	// Bounds are taken from the live window, so the stored size is the one the window has when
	// saving.
	bounds = imageViewer.getBounds ();

	output.writeInt (bounds.x);
	output.writeInt (bounds.y);
	output.writeInt (bounds.width);
	output.writeInt (bounds.height);

	// writeColor writes nothing for null, so a fallback colour keeps the three ints that readColor
	// expects.
	if (ImageViewer.backgroundColor == null) {
		writeColor (utils.paleBlue);
	}
	else {
		writeColor (ImageViewer.backgroundColor);
	}

	if (imageViewer.currentColor == null) {
		writeColor (utils.white);
	}
	else {
		writeColor (imageViewer.currentColor);
	}

	output.writeInt (imageViewer.nHistorySize);
	output.writeInt (imageViewer.nHistoryCount);

	if (imageViewer.recentFiles != null) {
		for (int i=0; i<imageViewer.nHistoryCount; i++) {
			if(imageViewer.recentFiles [ i ] == null) {
					continue;
			}

			// Recent files are stored as absolute paths.
			String filePath = imageViewer.recentFiles [ i ].getAbsolutePath ();
			output.writeUTF (filePath);
		}
	}
}
catch (IOException nul) {
	// A write failure shows the localised save error from panel.
	JOptionPane.showMessageDialog (imageViewer, panel.saveErrorMessage [ imageViewer.languageIndex ]);
}
finally {
		// The stream is always closed.
		try {
			output.close ();
		}
		catch (IOException nul) {

		}
}
}

private void writePath (Path path) throws IOException {
			// An empty string stands for null; readPath turns it back into null.
			if (path == null) {
				output.writeUTF ("");
			}
			else {
				output.writeUTF (path.toString ());
			}
}

/**
 * Fields read before a failure keep their new values, so the caller's reset must override them.
 */
public boolean load() {
int counts;
boolean ok = true;
input = GraphicsUtil.openDataInput (sessionFile);

if (input == null) {
return false;
}

try {
// This first int is the language index that save wrote, and only 0 and 1 pass.
this.version = this.input.readInt ();
ok = this.version >= 0 && this.version < 2;

if (ok) {
this.currentPath = this.readPath ();

if (currentPath != null) {
GraphicsUtil.getFileName (currentPath);
}

previousPath = readPath();

int x = this.input.readInt(), y = this.input.readInt (),
width = this.input.readInt(), height = this.input.readInt();
bounds = new Rectangle(x, y, width, height);
ImageViewer.backgroundColor = this.readColor();
ok = ImageViewer.backgroundColor != null;

if (ok) {
imageViewer.currentColor = this.readColor();
ok = imageViewer.currentColor != null;
if (ok) {
imageViewer.nHistorySize = input.readInt();
counts = imageViewer.nHistorySize;
// The history size is limited to 20, the capacity of recentFiles, which setup allocates before
// load.
ok = counts >= 0 && counts <= 20;

if (ok) {
imageViewer.nHistoryCount = input.readInt ();
// The stored count must lie between 0 and the history size.
ok = imageViewer.nHistoryCount >= 0 && imageViewer.nHistoryCount <= imageViewer.nHistorySize;

if (ok) {
for (int i=0; i<imageViewer.nHistoryCount; i++) {
	String filename = this.input.readUTF ();
	imageViewer.recentFiles [ i ] = new File (filename);
	}
	}
	}
	}
	}
	}
	}

catch (IOException nul) {
	ok = false;
} finally  {
try {
	// A failing close also makes load report failure.
	input.close ();
} catch (IOException f) {
	ok = false;
}
}

return ok;
}

private Path readPath () throws IOException {
String path = input.readUTF ();
Path result;

// Empty text gives null, and so does a path that GraphicsUtil.exists reports missing, so stale
// paths are dropped while the stream stays in step.
if (path.length () == 0) {
	result = null;
} else {
	 result = Paths.get (path);
	 
	 if (!GraphicsUtil.exists (result)) {
		 result = null;
	}
}

return result;
}

public final boolean saveImageAs() {
boolean result = true;
Path path = chooseFile (true, null);
if (path == null) {
	showCancelled ();
	result = false;
} else {
	String ext = utils.getFileExtension (path);

	// When getFileExtension returns null, ".png" is appended and the save goes ahead; any other
	// extension must pass acceptName, or the invalid-file message is shown and nothing is written.
	if (ext == null) {
		path = Paths.get (path.toString () + ".png");
	}
	else {
		result = acceptName (ext);
	}

	// The new path becomes current and the old current path becomes previousPath before
	// panel.displayImage is saved.
	if (result) {	
	rememberPath (path);
		saveImage (path.toFile (), panel.displayImage, savedMessages [ imageViewer.languageIndex ], false);
	}

	if (result) {
		imageViewer.addRecentFile (path);
	}
	else {
		imageViewer.setStatusMessages (panel.invalidFileMessage);
	}
}

imageViewer.updateTitle ();
return result;
}

/**
 * Running panel threads are awaited and unsaved work is offered for saving before the dialog
 * opens. Only the path and the history change here; a rejected extension clears currentPath.
 */
public final boolean openImage () { 
			boolean result = false;
			panel.waitForThreads ();
			panel.confirmSave ();
			Path path = chooseFile (false, null);

			if (path == null) {
				showCancelled ();
				result = false;
			}
			else {
				String ext = utils.getFileExtension (path);

				result = acceptName (ext);

				if (result) {
					rememberPath (path);
				}

				if (result) {
					imageViewer.addRecentFile (currentPath);
				}else {
					imageViewer.setStatusMessages (panel.invalidFileMessage);
					currentPath = null;
				}
			}

			imageViewer.updateTitle ();
			return result;
		}

private void showCancelled () {
	imageViewer.setStatusMessages (panel.cancelledMessage);
}

public final Path chooseFile (boolean saveFile, Path imagePath) {
	File startDirectory = null;
	Path path = null;
	// The filter copies saveMode and dialogTitle when it is built, so both are set here first.
	dialogTitle = null;
	saveMode = saveFile;
	// The status is cleared and the view refreshed before the modal dialog blocks.
	imageViewer.clearMessage (false);
	imageViewer.updateView ();
	
	// imagePath, if given, is the start directory; null leaves the chooser's default.
	if (imagePath != null) {
		startDirectory = imagePath.toFile ();
	}

	JFileChooser fileChooser = new JFileChooser (startDirectory);
	fileChooser.updateUI ();
	fileChooser.setFileSelectionMode (JFileChooser.FILES_AND_DIRECTORIES);
	fileChooser.setFileFilter (new ImageFileFilter (this));
	
	int option;
	if (saveFile) {
		option = fileChooser.showSaveDialog (null);
	} else {
		option = fileChooser.showOpenDialog (null);
	} 

	File selectedFile;
	// Cancelling, an error or no selection returns null, which callers treat as cancelled.
	if (option == JFileChooser.APPROVE_OPTION && (selectedFile = fileChooser.getSelectedFile ()) != null) {
		path = selectedFile.toPath ();
	}
	return path;
}

/**
 * Directories pass so the user can move between folders; null fails, and any exception during the
 * checks counts as a rejection.
 */
public final boolean acceptFile (File file) {
			boolean result;

			try {
				if (file == null) {
					result = false;
					return result;
				}

				if (file.isDirectory ()) {
					result = true;
					return result;
				}

				result = acceptName (GraphicsUtil.extensionOf (file.getName ()));
				return result;
			}
			catch (Exception nul) {}

			result = false;
			return result;
		}

private void rememberPath (Path path) {
previousPath = currentPath;
currentPath = path;
}

/**
 * Only an extension exactly equal to ".png", dot included and case-sensitive, passes.
 */
public boolean acceptName (String ext) {
			boolean result = false;

			if (ext == null) {
				result = false;
			}
			else {
				result = ext.equals (".png");
			}
			return result;
}

/**
 * The saving notice is shown and painted before the write so it can be seen during the write;
 * success then shows the given text and failure the localised error.
 */
public final void saveImage (File file, BufferedImage image, String text, boolean resetStack) {
imageViewer.setStatusMessages (savingMessages);
imageViewer.updateView ();
if (GraphicsUtil.writeImage (file, image, "png")) {
	imageViewer.setStatusMessage (text);
}
else {
imageViewer.setStatusMessages (panel.saveErrorMessage);
}
imageViewer.updateView ();
}

private void writeColor (Color color) throws IOException {
			if (color != null) {
				writeChecksummedInt (color.getRed ());
				writeChecksummedInt (color.getGreen ());
				writeChecksummedInt (color.getBlue ());
			}
		}

private void writeChecksummedInt (int x) throws IOException {
			output.writeInt (x);
			updateChecksum (x);
		}

/**
 * Three ints from 0 to 255 make a colour; otherwise the result is null and load fails. All three
 * are read even when one is out of range, so the stream stays in step.
 */
private Color readColor() throws IOException {
Color result = null;
int red = readChecksummedInt();
int green = readChecksummedInt();
int blue = readChecksummedInt();

if (red >= 0 && red <= 255 && green >= 0 && green <=255 && blue >= 0 && blue <= 255) {
result = new Color (red, green, blue);
}
return result;
}

private int readChecksummedInt () throws IOException {
	int x = input.readInt ();
	updateChecksum (x);
	return x;
}

/**
 * Each value adds checksum mod 23 plus 11 times the value, and the compound assignment narrows
 * back to long: starting from 0, the value 200 gives 2200, then 100 gives 2200 + 15 + 1100 = 3315.
 */
private void updateChecksum (double n) {
	checksum += (checksum % 23) + n * 11.0;
}

}
