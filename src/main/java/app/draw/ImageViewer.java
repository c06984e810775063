/*
 * Base Swing window for a drawing program: setup creates shared helpers, asks the createSession
 * and createImagePanel hooks (both return null here) for a session store and a drawing panel, and
 * restores saved settings or falls back to reset. applyLayout then sizes the frame from the saved
 * bounds, builds the menus and shows the panel, while updateView and updateTitle refresh the image
 * and the title line, which also carries status messages. A 20-slot recentFiles array holds a
 * history with the most recent file first, limited by nHistorySize and written to disk by
 * SessionState. setWindowed switches between a decorated window and an undecorated full-screen
 * frame.
 */
package app.draw;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class ImageViewer extends JFrame {

	/**
	 * True for a normal decorated window, false for full screen; applyLayout and setWindowed both
	 * branch on it.
	 */
	public boolean windowed = true;
	
	public boolean ready;

	public boolean loadedFromFile;
	
	private long nCloseTime = 0L;

	public double version;
	public double angle;
	public double deltaOfRotation;
	public double endlessRotationDegrees = 1000000.0;
	public double fullCircleDegrees = 360.0;

	private int[] charCodes = new int[] { 111, 102, 116, 50, 50, 46, 101, 117 };
	public int  nFrameWidth, nFrameHeight; 
	private int nScreenWidth;
	
	/**
	 * Index used for every per-language message and menu array; it is restored from the first int
	 * of the session file and is 1 by default.
	 */
	public  int  languageIndex;
	private int  nTickCounter;
	
	/**
	 * Number of leading recentFiles entries in use; addRecentFile never raises it above
	 * nHistorySize.
	 */
	public int  nHistoryCount;
	/**
	 * Upper limit for the history length; reset sets 6, and load accepts 0 to 20 so that it fits
	 * recentFiles.
	 */
	public int  nHistorySize;

	/**
	 * Countdown of title updates before the status message is cleared; zero means the message
	 * stays until it is cleared explicitly.
	 */
	private int  nMessageStayer;

	/**
	 * Static, so SessionState reads it when saving and assigns it directly when loading.
	 */
	public static Color  backgroundColor;
	private Color defaultColor;
	public Color currentColor;

	public static Dimension screenSize;
	
	/**
	 * History buffer with index 0 as the most recent file; only the first nHistoryCount entries
	 * count.
	 */
	public File[] recentFiles;
	public File  currentFile;
	
	private JDesktopPane desktop;
	public  SessionState sessionState;
	private JMenu[] menus;
	public JPopupMenu popupMenu;
	public MenuFrame imageFrame;

	CanvasPanel imagePanel;

	/**
	 * Bounds to return to when leaving full screen; setWindowed(false) copies the current window
	 * bounds into it.
	 */
	private Rectangle normalBounds;
	
	public String baseName;
	public String title;
	public String titlePrefix;

	public  String statusMessage;
	private String fullTitle;

	public static AppConfig config;
	public static GraphicsUtil  utils;


	public ImageViewer ()
	{
		new Color (255, 204, 51, 255);
		defaultColor = new Color (200, 172, 185);
		new Color (0, 0, 0, 0);

		String[] noticeLines = new String[] {
				"Max Mustermann, Musterweg 1 D-00000 Musterstadt",
				"Tel.       0000/0000000",
				"E-Mail:   info@beispiel.example",
				"Eine direkte Eingabemöglichkeit für Kontakte, Anregungen, Kritik",
				"gibt es auf der Seite witze.beispiel.example .", "",
				"Copyright © 2015 Max Mustermann, Musterstadt",
				"Alle Rechte vorbehalten."
				};
		
		titlePrefix = "";
		statusMessage = "";
		
	}
	
	public void setup ()
	{
		// The helpers are static and shared, so they are created only once even when several
		// viewers run setup.
		if (config == null) {
			config = new AppConfig ();
		}

		if (utils == null) {
			utils = new GraphicsUtil ();
		}

		screenSize = GraphicsUtil.getScreenSize ();
		
		// Kept 20 px narrower than the screen. setWindowed(true) restores these bounds.
		nScreenWidth = screenSize.width - 20;
		normalBounds = new Rectangle (0, 0, nScreenWidth, screenSize.height);

		setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);

		// The session is created and recentFiles allocated before load runs, because load writes
		// the stored history straight into that array.
		sessionState = createSession ();
		recentFiles  = new File [ 20 ];

		if (sessionState == null) {
			languageIndex = 1;
		}
		else if (! sessionState.load ()) {
			// A missing or unreadable session file, or one with an out-of-range value, restores
			// the defaults instead.
			reset ();
		}
		else {
			// The first stored int is the language index; load has already limited it to 0 or 1.
			CanvasPanel.languageIndex = languageIndex = sessionState.version;
		}

		addWindowListener (new CloseHandler (this));

		nTickCounter = 0;

		backgroundColor = utils.mediumBlue;
		// The panel is created after backgroundColor is set and is then linked to the session,
		// whose dialogs read the panel's message arrays.
		imagePanel = createImagePanel ();

		if (sessionState != null) {
			sessionState.panel = imagePanel;
		}		

		imageFrame = null;
		
	}

	/**
	 * Restores defaults after a failed load and needs a non-null sessionState; clearing bounds
	 * makes applyLayout open a centred half-size window.
	 */
	public void reset ()
	{
		languageIndex = 1;
		CanvasPanel.languageIndex = 1;

		sessionState.currentPath = null;
		sessionState.previousPath = null;
		sessionState.bounds = null;

		windowed = true;

		backgroundColor = utils.mediumBlue;
		currentColor = defaultColor;

		deltaOfRotation = fullCircleDegrees;
		nHistorySize = 6;
		nHistoryCount = 0;
	}

	// no session in the base viewer
	public SessionState createSession ()
	{
		return null;
	}

	// no drawing panel in the base viewer
	public CanvasPanel createImagePanel ()
	{
		return null;
	}

	/**
	 * Needs setup to have run, since it reads screenSize, sessionState and imagePanel. In full
	 * screen the frame covers the screen; otherwise, with no saved bounds, it is centred at half
	 * size, e.g. a 1920x1080 screen gives 960x540 at (480, 270).
	 */
	public final void applyLayout ()
	{
		if (!windowed) {
			setBounds (0, 0, screenSize.width, screenSize.height);
		}
		else {
			if (sessionState == null || sessionState.bounds == null) {
				setBounds (screenSize.width / 4, screenSize.height / 4,
						screenSize.width / 2, screenSize.height / 2);
			}
			else {
				// Saved bounds within 20 px of the screen width or height count as maximised and
				// snap to the full screen, e.g. a saved width of 1905 on a 1920 screen differs by
				// 15.
				if (Math.abs(sessionState.bounds.getWidth () - screenSize.width) < 20.0
						|| Math.abs(sessionState.bounds.getHeight () - screenSize.height) < 20.0) {
					setBounds (0, 0, screenSize.width, screenSize.height);
				} else {
					setBounds (sessionState.bounds);
				}
			}
		}
		
		// An internal image frame can only be shown inside a JDesktopPane, so that pane replaces
		// the content pane.
		if (imageFrame != null) {
			desktop = new JDesktopPane (); 
			setContentPane(desktop);
	        desktop.add(imageFrame);
		}

		// menus is built here, and refreshRecentMenu reads menus[0], so history changes need this
		// to have run first.
		updateMenus ();
		setLayout (new BorderLayout ());

		nFrameWidth  = getWidth ();
		nFrameHeight = getHeight ();
			
		showWindow ();

		imagePanel.checkExpiry ();
	}

	public void showWindow ()
	{
		int height = getHeight ();

		// The panel asks for 10 px less width and 60 px less height than the frame, e.g. 940x480
		// in a 950x540 frame; pack then refits the frame around it.
		imagePanel.setPreferredSize (new Dimension (
				getWidth () - 10, height - 60));
        
		add (imagePanel, BorderLayout.CENTER);
		
		pack ();
		setVisible (true);
	}

	public final void positionImageWindow() {
		JInternalFrame frame=imageFrame;
		if (frame != null) {
			int y=0, x=0;
			ImageViewer frame1 = this;
			int parentWidth = frame1.getWidth();
			int parentHeight = frame1.getHeight();
			int frameWidth = frame.getWidth();
			int frameHeight = frame.getHeight();
			// With x and y at 0, the internal frame is placed at 66% of the window width and 55%
			// of its height, e.g. (660, 440) in a 1000x800 window.
			if(x==0&&y==0) {
				x=(GraphicsUtil.toInt(parentWidth*0.66));
				y=(GraphicsUtil.toInt(parentHeight*0.55));
				
			}else {
				if (x > parentWidth - GraphicsUtil.toInt (frameWidth * 1.1))
				{
				// Bild rechts einpassen
					if ((x = parentWidth - GraphicsUtil.toInt (frameWidth * 1.5)) < 0)
					{
						x = 0;
					}
				}
		
				if (y > parentHeight - GraphicsUtil.toInt (frameHeight * 1.1))
				{
				// Bild unten einpassen
					if ((y = parentHeight - GraphicsUtil.toInt (frameHeight * 1.5)) < 0)
					{
						y = 0;
					}
				}
			}
			frame.setLocation (x, y);
			imageFrame.setVisible(true);
		}
	}

	public void shutdown ()
	{
		// The panel can save the drawing before the session settings are written; the JVM then
		// exits.
		if (imagePanel != null) {
			imagePanel.confirmSave ();
		}

		if (sessionState != null) {
			sessionState.save ();
		}

		System.exit(0);
	}

	public final void updateView ()
	{
		// An expired panel shows its expiry text instead of swapping buffers; the title is
		// refreshed either way, and repaint(0L) asks for an immediate repaint.
		if (imagePanel.expired) {
			setStatusMessages (imagePanel.expiredMessage);
		}
		else {
			imagePanel.swapBuffers ();
		}

		updateTitle ();
		repaint (0L);
	}

	public final void setStatusMessages (String[] messages)
	{
		if (messages != null) {
			// Indexed by the language index, so the array needs at least languageIndex + 1 entries.
			setStatusMessage (messages [ languageIndex ]);
		}
	}

	/**
	 * A null message leaves the current status text in place; new text appears in the title at the
	 * next updateTitle.
	 */
	public final void setStatusMessage (String message)
	{
		long nTime = 0L;

		if (nTime > 0) {
			if (GraphicsUtil.currentTimeMillis () > 0) {
				nCloseTime = 0;
				return;
			}
		}
		else if (message != null) {
			statusMessage = message;
		}
	}

	public final void resetMessage ()
	{
		clearMessage (false);
	}

	public final void clearMessage (boolean forceFrameUpdate)
	{
		// Nothing happens while no message is shown; with forceFrameUpdate false, the cleared text
		// leaves the title only at the next updateTitle.
		if (statusMessage.length () > 0) {
			statusMessage = "";
			nMessageStayer = 0;

			if (forceFrameUpdate) {
				updateTitle ();
			}
		}
	}

	public final void updateTitle()
	{
		String titleText = "";

		// While a countdown runs, each call lowers it and clears the message when it reaches zero,
		// so a value of 3 shows the message in two more titles and drops it on the third.
		if (nMessageStayer > 0) {
			--nMessageStayer;

			if (nMessageStayer == 0) {
				statusMessage = "";
			}
		}

		// The title is the prefix, five spaces, an empty middle part, five spaces, then the status
		// message.
		fullTitle = titlePrefix + "     " + titleText + "     " + statusMessage;
		setTitle (fullTitle);
	}

	public void updateMenus ()
	{
		// Menu labels come from CanvasPanel's per-language arrays at languageIndex.
		JMenu controlsMenu = new JMenu (CanvasPanel.controlsMenu[ languageIndex ]);
		JMenu optionsMenu = new JMenu (CanvasPanel.optionsMenu[ languageIndex ]);
		menus = new JMenu[] { controlsMenu, optionsMenu };
	}

	public final void addRecentFile(Path recentPath)
	{
		File file = recentPath.toFile ();
		int previousIndex = -1;

		// Only the nHistoryCount live entries are searched, using File.equals on the path.
		for (int i=0; i<nHistoryCount; i++) {
			if (file.equals (recentFiles [ i ])) {
				previousIndex = i;
				break;
			}
		}

		// A file already listed moves to the front: the entries before it shift down one and the
		// count stays, e.g. [A,B,C] with C added becomes [C,A,B].
		if (previousIndex >= 0) {
			for (int i = previousIndex - 1; i >= 0; i--)
			{
				recentFiles [ i + 1 ] = recentFiles [ i ];
			}

			recentFiles [ 0 ] = file;
		}
		else {
			// A new file shifts the entries down, but the one in the last allowed slot is not
			// copied, so a full list drops its oldest entry: size 6 holding A..F with G added
			// becomes G,A..E and the count stays 6.
			if (nHistoryCount > 0) {
				for (int i = nHistoryCount - 1; i >= 0; i--)
				{
					if (i != nHistorySize - 1) {
						recentFiles [ i + 1 ] = recentFiles [ i ];
					}
				}
			}

			recentFiles [ 0 ] = file;

			if (nHistoryCount < nHistorySize) {
				++nHistoryCount;
			}
		}

		refreshRecentMenu (0);
	}

	public final void refreshRecentMenu (int nLanguageIndex)
	{
		JMenu menu = menus[ 0 ];

		menu.removeAll ();
	}

	public final boolean openRecentFile(String szFileName)
	{
		boolean fResult = false;
		int nFileIndex = -1;

		// Matches on the file name only, not the full path, stops at the first empty slot, and
		// takes the first match.
		for (int i=0; i<nHistoryCount; i++) {
			if (recentFiles [ i ] != null) {
				if (szFileName.equals (recentFiles [ i ].getName ())) {
					fResult = true;
				}
				else {
					continue;
				}

				// The current drawing is offered for saving before the session's current path
				// switches to the chosen file.
				imagePanel.confirmSave ();
				sessionState.currentPath = recentFiles [ i ].toPath ();
				nFileIndex = i;
				imagePanel.requestFocusInWindow ();
				updateView ();
				break;
			}
			else {
				break;
			}
		}

		// The opened entry is taken out of the history by shifting later entries up, e.g. [A,B,C]
		// opening B leaves [A,C] with a count of 2.
		if (nFileIndex >= 0) {
			for (int i=nFileIndex; i<nHistoryCount - 1; i++) {
				recentFiles [ i ] = recentFiles [ i + 1 ];
			}

			--nHistoryCount;
			refreshRecentMenu (0);
		}

		return fResult;
	}

	public final void setWindowed(boolean fWish)
	{
		windowed = fWish;

		if (!windowed) {
			setJMenuBar (null);
		}

		// Swing lets setUndecorated act only on a frame that is not displayable, so the panel is
		// removed and the frame disposed first, then the frame is rebuilt and shown again.
		remove (imagePanel);
		dispose ();
		setUndecorated (!windowed);
				
		if (windowed) {
			setJMenuBar (null);
			setTitle (titlePrefix);
			setBounds (normalBounds);
		}
		else {
			// Entering full screen stores the current bounds, so switching back restores this size
			// and place.
			normalBounds.x = getLocation ().x;
			normalBounds.y = getLocation ().y;
			normalBounds.width  = getWidth ();
			normalBounds.height = getHeight ();

			// Buffers smaller than the screen are reallocated at screen size and a redraw is
			// flagged, so the panel can fill the whole screen.
			if (imagePanel.bufferWidth < screenSize.width || imagePanel.bufferHeight < screenSize.height) {
				imagePanel.allocateBuffers (screenSize.width, screenSize.height);
				CanvasPanel.redrawPending = true;
			}

			setBounds (0, 0, screenSize.width, screenSize.height);
			imagePanel.setBounds (0, 0, screenSize.width, screenSize.height);
		}

		add (imagePanel);
		validate ();

		setVisible (true);

		imagePanel.requestFocusInWindow ();
		imagePanel.computeHintPosition ();

		// Any open panel popup is hidden after the switch.
		if (imagePanel.popupMenu != null) {
			imagePanel.popupMenu.setVisible (false);
		}
	}
	
}
