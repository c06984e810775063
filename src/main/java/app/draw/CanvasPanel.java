/*
 * A Swing drawing surface that renders into two off-screen images and copies the visible one to
 * the screen, and that turns menu commands and mouse gestures into actions on the main window and
 * its session state. registerListeners wires the panel to its own event handlers and sets
 * needsInit, so the first paintComponent runs initialize, which sizes the canvas, allocates both
 * buffers and fills the background. Drawing goes through drawGraphics; swapBuffers, when
 * redrawPending is set, repaints the drawing buffer and makes it the displayed one, and
 * paintComponent later copies displayImage and clears the drawing flag that swapBuffers set. Menu
 * commands are matched by their label text in the column chosen by languageIndex. A small drag
 * state machine in mouseDragged and mouseReleased suspends the active tool during a drag and
 * restores it on release.
 */
package app.draw;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * The panel is its own action, focus, mouse, motion and wheel listener; registerListeners attaches
 * it, so none of these handlers run before that call. Static fields here are shared by every
 * instance.
 */
public class CanvasPanel extends JPanel implements ActionListener, FocusListener, MouseListener, MouseMotionListener, MouseWheelListener {

    /**
     * Static flags shared across instances: redrawPending is consumed and cleared by swapBuffers,
     * redrawRequested is set by requestRedraw, and focused follows focusGained and focusLost.
     */
    public static boolean redrawPending, focused, redrawRequested, ready;
    /**
     * Handshake between swapBuffers and painting: swapBuffers sets it true and paintComponent sets
     * it false after copying the image, so swapBuffers waits on it and onMouseMove skips refreshes
     * while it is set.
     */
    public boolean drawing;
    /**
     * Chooses the branch of the next swap: when true, the next swap shows bufferA and moves
     * drawing to bufferB, then flips to false.
     */
    private boolean bufferSwapped;
    /**
     * Guards the popup part of mouseReleased; it is cleared while that part runs and set back to
     * true at the end of the handler.
     */
    public boolean clickReady = true;
    /**
     * Defers initialize to the next paintComponent, when the panel has a size; registerListeners
     * and newDocument both set it.
     */
    private boolean needsInit;
    /**
     * Set when a drag actually starts; confirmSave clears it before asking the user.
     */
    public boolean unsaved;
    /**
     * Only ever set to true, by checkExpiry, once the current time passes expiryDate.
     */
    public boolean expired;
    /**
     * Set when the toolkit reports a best cursor size of 0 by 0; paintComponent then draws the
     * tool icon itself at mousePos.
     */
    private boolean noCustomCursor;
    public boolean active;
    public long startTime;
    /**
     * Indexed by fontStyleIndex: 0 plain, 1 italic, 2 bold, 3 bold and italic.
     */
    private int[] fontStyles = {Font.PLAIN, Font.ITALIC, Font.BOLD, Font.BOLD | Font.ITALIC};
    public int canvasWidth, canvasHeight;
    /**
     * Column used in every two-entry label array; initialize copies it from the main window.
     */
    public static int languageIndex;
    private static int fontSize;
    private static int fontStyleIndex = 0;
    public int bufferWidth, bufferHeight;
    /**
     * The active tool as passed to selectShape; the saved copies hold it while a drag is in
     * progress.
     */
    private int selectedIndex, selectedType, savedIndex, savedType;
    private int mode, savedMode;
    /**
     * dragStartX starts at utils.invalidValue and gets a real position only when mouseDragged
     * enters state 1.
     */
    public int mouseX, mouseY, dragStartX = utils.invalidValue, dragStartY;
    private byte mouseButton;
    // 0 idle, 1 drag pending, 2 dragging, -1 drag refused
    public byte dragState;
    private char[] invalidFileChars = {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};
    /**
     * The list selectShape searches for the icon of a selected tool.
     */
    private ArrayList<AppIcon> shapes = new ArrayList<>();
    /**
     * currentImage is the buffer being drawn into and the one pickColorAt reads; bufferA and
     * bufferB are the pair that swapBuffers rotates.
     */
    private BufferedImage currentImage, bufferA, bufferB;
    /**
     * The buffer that paintComponent copies to the screen and that the save paths write to file.
     */
    public BufferedImage displayImage;
    /**
     * Set in registerListeners and compared with the current time in checkExpiry.
     */
    public Calendar expiryDate = Calendar.getInstance();
    public Color highlightColor;
    /**
     * savedCursor keeps the tool cursor across a drag so mouseReleased can put it back.
     */
    private Cursor currentCursor, savedCursor;
    private AppIcon currentIcon, savedIcon;
    /**
     * The main window's session state, captured once in the constructor; it holds currentPath, and
     * the save commands go through it.
     */
    private SessionState fileManager;
    ImageViewer mainWindow;
    /**
     * Graphics of the buffer currently drawn into; swapBuffers and allocateBuffers replace it, so
     * a caller that keeps the reference across a swap draws into the wrong buffer.
     */
    public Graphics2D drawGraphics;
    private Graphics2D bufferAGraphics, bufferBGraphics;
    public JPopupMenu popupMenu;
    /**
     * Helper instance shared with ImageViewer and used for parsing, colors and the invalid-value
     * marker.
     */
    public static GraphicsUtil utils = ImageViewer.utils;
    /**
     * Position for the watermark text; computeHintPosition sets it to null when the point would be
     * outside the buffer.
     */
    public Point hintPoint;

    /**
     * Two-entry label arrays, one entry per language; actionPerformed compares the command text
     * with the entry at languageIndex, and when two labels are equal the earlier branch wins.
     */
    public static String[] controlsMenu = {"", "Steuerung"};
    public static String[] optionsMenu = {"", "Optionen"};
    public String[] infoMenu = {"", "Info  Impressum"};
    private String[] newMenu = {"", "neu"};
    private String[] fullScreenMenu = {"full screen ( Esc )", "Vollbild ( zurück mit Esc )"};
    private String[] openMenu = {"", "öffnen"};
    private String[] saveMenu = {"", "speichern"};
    private String[] saveAsMenu = {"", "speichern unter"};
    private String[] fileCountMenu = {"", "Anzahl Dateinamen im Menü Datei"};
    private String[] paletteMenu = {"", "Palette zeigen"};
    private String[] rotationMenu = {"", "Rotationen: Gesamtwinkel"};
    private String[] backgroundMenu = {"", "Hintergrundfarbe von Palette übernehmen"};
    private String[] resetMenu = {"", "Einstellungen auf Startwerte zurücksetzen"};
    private String[] fillColorMenu = {"", "Farbänderung Fläche per Mausklick   Wechsel: Taste Control"};
    private String[] bodyColorMenu = {"", "Farbänderung Körper per Mausklick"};
    public String[] expiredMessage = {"", "Programm abgelaufen - bitte wenden Sie sich an vendor.example"};
    private String[] abortMessage = {"", "Abbruch ..."};
    public String[] cancelledMessage = {"", "Funktion wurde abgebrochen"};
    public String[] saveErrorMessage = {"", "Fehler beim Speichern"};
    private String[] endMenu = {"", "Funktion beenden"};
    private String[] endMenuEsc = {"", "Funktion beenden   (Esc)"};
    private String[] saveConfirmMessage = {"", "Sollen die Änderungen gespeichert werden ?"};
    private String[] savedMessage = {"", "Änderungen wurden gespeichert."};
    public String[] invalidFileMessage = {"", "Datei ungültig"};
    public String[] invalidInputMessage = {"", "Eingabe ungültig"};

    /**
     * Render tickers polled by waitForThreads and hasRunningThreads; initialize replaces them with
     * an empty array.
     */
    private static Ticker[] renderThreads;

    /**
     * Last mouse position as a vector, refreshed by move, drag and release events and read by
     * paintComponent to place the icon.
     */
    private Vector3 mousePos;

    public CanvasPanel (ImageViewer mainWindow) {
        this.mainWindow = mainWindow;
        // The main window must have its sessionState set before this panel is built, because the
        // reference is taken only here.
        fileManager = mainWindow.sessionState;

        String[] rangeError = {"", "Eingabe außerhalb des zulässigen Bereichs"};
        String[] moveHelp = {"", "gradlinige Bewegung   6 Pfeiltasten       Strg G"};
        String[] rotateHelp = {"", "Blickrichtung ändern 4 Pfeiltasten       Strg B"};
        String[] rotationHelp = {"", "Rotation              4 Pfeiltasten       Strg R"};
        String[] flightHelp = {"", "3D - Flug             6 Pfeiltasten       Strg F"};
        String[] zoomHelp = {"", "zoomen Pfeiltasten Bild hoch, Bild runter Strg Z"};
        String[] topView = {"", "Sicht von oben"};
        String[] frontView = {"", "Sicht von vorne"};

        String[] fileMenuTitle = {"", "Datei"};
        String[] editMenuTitle = {"", "Bearbeiten"};
        String[] helpMenuTitle = {"", "Hilfe"};
        String[] infoMenuTitle = {"", "Info"};

        String[] saveImageLabel = {"", "Bild speichern"};

        String[] findFileLabel = {"", "Datei suchen"};
        String[] sortBySizeLabel = {"", "nach Größe sortieren"};

        String[] transparentPaletteLabel = {"", "Palette transparent"};
        String[] removeLabel = {"", "entfernen"};
        String[] deleteLabel = {"", "löschen"};

        String[] rotationCenterHelp = {"", "Rotationsmittelpunkt festlegen: nur ein Mausklick auf einen Körper oder einen freien Punkt"};
        String[] rotationCenterDefault = {"", "Rotationsmittelpunkt als Mittelpunkt aller Körper (Standard)"};

        String[] backgroundLabel = {"", "Hintergrunddarstellung"};
        String[] absurdistanLabel = {"", "Kunst aus Absurdistan"};

        String[] deletePointHelp = {"", "Punkt löschen per Mausklick"};
        String[] fillColorMoveHelp = {"", "Farbänderung Fläche per Mausbewegung"};
        String[] bodyColorMoveHelp = {"", "Farbänderung Körper per Mausbewegung"};
        String[] paletteCopyHelp = {"", "Farb- u. Materialübernahme in Palette, 1 Mausklick"};
        String[] deleteFaceClickHelp = {"", "Fläche löschen per Mausklick"};
        String[] deleteFaceMoveHelp = {"", "Fläche löschen per Mausbewegung"};
        String[] deleteBodyClickHelp = {"", "Körper löschen per Mausklick"};
        String[] deleteBodyMoveHelp = {"", "Körper löschen per Mausbewegung"};
        String[] resizeAllHelp = {"", "Auflösung vergrößern alle Körper"};
        String[] resizeOneHelp = {"", "Auflösung vergrößern jeweils ein Körper"};
        String[] depthHelp = {"", "Tiefe eines Körpers ändern per Mausklick   Wechsel: Taste Control (Strg)"};

        String[] drawLabel = {"", "zeichnen"};
        String[] rectangleLabel = {"", "Rechteck"};
        String[] squareLabel = {"", "Quadrat"};
        String[] circleLabel = {"", "Kreis"};
        String[] ellipseLabel = {"", "Ellipse"};
        String[] polygonLabel = {"", "n-Eck"};
        String[] freeFormLabel = {"", "Freie Form"};
        String[] quadCurveLabel = {"", "Quad. Kurve"};
        String[] bezierLabel = {"", "Bezier"};
        String[] openShapeLabel = {"", "Form öffnen"};

        String[] chooseDirHelp = {"", "Bitte ein Verzeichnis wählen"};
        String[] chooseValidDirHelp = {"", "Bitte ein gültiges Verzeichnis wählen"};
        String[] chooseFileDirHelp = {"", "Bitte ein Verzeichnis wählen, das Dateien enthält"};
        String[] chooseImageDirHelp = {"", "Bitte ein Verzeichnis wählen, das Bilddateien enthält"};
        String[] activateFunctionHelp = {"", "Bitte eine Funktion aktivieren"};
        String[] rectangleHelp = {"", "Rechteck zeichnen: Bitte 2 Punkte eingeben"};
        String[] squareHelp = {"", "Quadrat: Bitte 2 Punkte eingeben"};
        String[] circleHelp = {"", "Kreis: Bitte 2 Punkte eingeben"};
        String[] ellipseHelp = {"", "Ellipse: Bitte 3 Punkte eingeben: 2 Endpunkte, 1 Bahnpunkt"};
        String[] polygonHelp = {"", "n-Eck: 2 Punkte"};
        String[] freeFormCloseHelp = {"", "Freie Form schließen: letzter Punkt gleich erster Punkt"};
        String[] quadCurveHelp = {"", "Quad. Kurve: 2 Punkte, 1 Steuerpunkt"};
        String[] bezierHelp = {"", "Bezier: 2 Punkte, 2 Steuerpunkte"};

        String[] savedLabel = {"", "gespeichert"};
        String[] axisPointHelp = {"", "Punkt auf der Achse - Rotation nicht möglich"};
        String[] tooCloseLabel = {"", "zu nah"};
        String[] faceExistsLabel = {"", "Fläche hat bereits Seitenflächen"};
        String[] bodyCreatedLabel = {"", "3D - Körper erstellt"};
        String[] finishFirstHelp = {"", "Bitte aktuelle Funktion erst beenden (Esc)"};

        String[] notCancelledLabel = {"", "Funktion wurde nicht abgebrochen"};
        String[] readCancelledLabel = {"", "Funktion Lesen wurde abgebrochen"};
        String[] operationEndedLabel = {"", "Vorgang wurde beendet"};
        String[] relativeSizeLabel = {"", "relative Größe"};
        String[] oldNewValueLabel = {"", "alter Wert, neuer Wert"};
        String[] valueExistsLabel = {"", "Wert bereits vorhanden"};

        String[] resizedLabel = {"", "Auflösung vergrößert"};
        String[] rotationCenterSetLabel = {"", "Rotationsmittelpunkt wurde festgelegt"};
        String[] halfTurnStartedLabel = {"", "180-Grad-Kurve gestartet"};
        String[] halfTurnEndedLabel = {"", "180-Grad-Kurve beendet"};
        String[] loopStartedLabel = {"", "Looping gestartet"};
        String[] loopEndedLabel = {"", "Looping beendet"};
        String[] clearStartedLabel = {"", "Löschen beginnt"};

        String[] readErrorLabel = {"", "Fehler beim Lesen"};

        String[] endingLabel = {"", "Funktion wird beendet - einen Moment bitte.."};
        String[] fileMissingLabel = {"", "Datei nicht vorhanden"};
        String[] noBodiesLabel = {"", "keine Körper vorhanden"};
        String[] noDifferenceLabel = {"", "kein Unterschied"};

        String[] overwriteLabel = {"", "Datei bereits vorhanden - überschreiben ?"};
        String[] invalidVersionLabel = {"", "Datei-Version ungültig"};

        String[] invalidDateLabel = {"", "ungültiges Datum"};
        String[] invalidCompareDateLabel = {"", "ungültiges Datum der Vergleichsdatei"};
        String[] futureDateLabel = {"", "ungültige Daten: Datei lag in der Zukunft   "};
        String[] invalidCharsLabel = {"", "Ein Dateiname darf keine der folgenden Zeichen enthalten: "};

        Vector3 gapLeft = new Vector3(), gapRight = new Vector3();
        Vector3 axisEndLeft = new Vector3(), axisEndRight = new Vector3();
        Vector3 logoPointUp = new Vector3(), logoPointRight = new Vector3();
    }

    /**
     * Must run once after construction, before the first paint, because it attaches the listeners
     * and schedules initialize.
     */
    public void registerListeners () {
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        // Keys go to a separate handler that is given this panel.
        addKeyListener(new KeyHandler(this));
        addFocusListener(this);

        setOpaque(true);
        // Swing's own double buffering is turned off because painting already copies a finished
        // off-screen image.
        setDoubleBuffered(false);

        // trial expiry: 31 December 2016, 23:59
        expiryDate.set(2016, 11, 31, 23, 59);
        // Makes the next paintComponent call initialize.
        needsInit = true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        mainWindow.clearMessage(false);
        currentCursor = null;

        String itemCommand = e.getActionCommand();

        // Builds a fresh information popup on the main window, with lines added through the image
        // panel and added with no action listener, and shows it at (50, 50).
        if (itemCommand.equals(infoMenu[languageIndex])) {
            ImageViewer window = mainWindow;
            window.popupMenu = new JPopupMenu();
            window.imagePanel.addMenuItem(window.popupMenu, window.title + "   Version " + window.version, false);
            window.imagePanel.addMenuItem(window.popupMenu, "", false);
            window.imagePanel.addMenuItem(window.popupMenu, "Max Mustermann, Musterweg 1 D-00000 Musterstadt", false);
            window.imagePanel.addMenuItem(window.popupMenu, "Tel.       0000/0000000", false);
            window.imagePanel.addMenuItem(window.popupMenu, "E-Mail:   info@vendor.example", false);
            window.imagePanel.addMenuItem(window.popupMenu, "Eine direkte Eingabemöglichkeit für Kontakte, Anregungen, Kritik", false);
            window.imagePanel.addMenuItem(window.popupMenu, "gibt es auf der Seite feedback.vendor.example .", false);
            window.imagePanel.addMenuItem(window.popupMenu, "", false);
            window.imagePanel.addMenuItem(window.popupMenu, "Copyright © 2015 Max Mustermann, Musterstadt", false);
            window.imagePanel.addMenuItem(window.popupMenu, "Alle Rechte vorbehalten.", false);
            window.imagePanel.showPopup(window.popupMenu, 50, 50);
        }
        else if (itemCommand.equals(newMenu[languageIndex])) {
            newDocument();
        }
        else if (itemCommand.equals(openMenu[languageIndex])) fileManager.openImage();
        else if (mainWindow.openRecentFile(itemCommand)) {} // handled as a recent file entry
        else if (itemCommand.equals(fileCountMenu[languageIndex])) {
            // The dialog starts with the current history size; cancelling returns null and changes
            // nothing.
            String userInput = JOptionPane.showInputDialog(mainWindow, "Anzahl Dateinamen im Menue Datei ( 0 bis 20 )",
                String.valueOf(mainWindow.nHistorySize));
            if (userInput != null) {
                int count = GraphicsUtil.parseInt(userInput);

                // Accepts 0 to 20 inclusive: "20" is stored, while "25" or "-1" shows the
                // invalid-input message and returns.
                if (count < 0 || count > 20) {
                    mainWindow.setStatusMessages(mainWindow.imagePanel.invalidInputMessage);
                    return;
                }
                mainWindow.nHistorySize = count;
                // Shrinking below the number of stored entries cuts the count to the new size and
                // rebuilds the recent-files menu; growing leaves the count alone.
                if (mainWindow.nHistoryCount > mainWindow.nHistorySize) {
                    mainWindow.nHistoryCount = mainWindow.nHistorySize;
                    mainWindow.refreshRecentMenu(0);
                }
            }
        }
        else if (itemCommand.equals(saveMenu[languageIndex])) {
            // With no current path, Save behaves like Save As.
            if (fileManager.currentPath == null) {
                fileManager.saveImageAs();
            }
            else {
                // Writes displayImage, the buffer last shown on screen, to the current path.
                fileManager.saveImage(fileManager.currentPath.toFile(), displayImage, savedMessage[languageIndex], false);
            }
        }
        else if (itemCommand.equals(saveAsMenu[languageIndex])) {
            fileManager.saveImageAs();
        }
        else if (itemCommand.equals(paletteMenu[languageIndex])) {
            mainWindow.positionImageWindow();
        }
        else if (itemCommand.equals(endMenu[languageIndex]) ||
            itemCommand.equals(endMenuEsc[languageIndex])) {
            clearSelection();
        }
        else if (itemCommand.equals(rotationMenu[languageIndex])) {
            askRotationAngle();
        }
        else if (itemCommand.equals(fillColorMenu[languageIndex])) {
            // Both color tools select type 14 with mode 1 and differ only in the index passed, 3
            // here and 1 below.
            selectShape(3, 14, 1);
        }
        else if (itemCommand.equals(bodyColorMenu[languageIndex])) {
            selectShape(1, 14, 1);
        }
        else if (itemCommand.equals(backgroundMenu[languageIndex])) {
            // The background color is set to null only when an image frame exists; a redraw is
            // flagged and the view updated either way.
            if (mainWindow.imageFrame != null) ImageViewer.backgroundColor = null;
            redrawPending = true;
            mainWindow.updateView();
        }
        else if (itemCommand.equals(resetMenu[languageIndex])) {
            mainWindow.reset();
            mainWindow.updateView();
        }
        else if (itemCommand.equals(fullScreenMenu[languageIndex])) {
            // Full screen is entered by leaving windowed mode; onMouseMove and newDocument bring
            // it back.
            mainWindow.setWindowed(false);
        }
    }

    /**
     * Accepted input: exactly "-1" sets endlessRotationDegrees; "c" alone gives 360; "2c" gives 720
     * and "1.5c" gives 540. Any other number is taken as degrees. Only the first 'c' is removed, so
     * "c2" also gives 720.
     */
    private void askRotationAngle () {
        // Acts as a flag: 1 while the input is acceptable, 0 once it is rejected.
        int validInput = 1;
        String[][] rotationHelp =
        {{"", "\n aktueller Wert: "},
        {"", GraphicsUtil.doubleToString(
            GraphicsUtil.roundDecimals(mainWindow.deltaOfRotation, 3))},
        {"", "   empfohlener Wert : 90"},
        {"", "\n\n Eingabe Gesamtwinkel in Grad"},
        {"", "\n oder Eingabe mit c (circles):   Anzahl Vollkreise ( 2c entspricht 720 Grad )"},
        {"", "\n oder Eingabe        -1:   Rotation endlos"},
        {"", "\n\n \tRotation anhalten mit Mausklick, unterbrechen mit Leertaste"},
        {"", "\n \tstoppt bei 0 Grad bei Anzeige der Achsen, wenn Rotation nicht beschleunigt"}
        };
        // Builds the prompt from the column of each row chosen by languageIndex, with the current
        // value rounded to three decimals.
        String prompt = "";
        for (int i = 0; i < rotationHelp.length; i++) {
            prompt += rotationHelp[i][languageIndex];
        }
        String userInput = JOptionPane.showInputDialog(this,
            prompt, rotationMenu[languageIndex], JOptionPane.PLAIN_MESSAGE);

        // Cancel (null) or an empty string leaves deltaOfRotation unchanged and shows no message.
        if (userInput != null) {
            if (userInput.length() != 0) {
                if (userInput.equals("-1")) {
                    mainWindow.deltaOfRotation = mainWindow.endlessRotationDegrees;
                }
                else {
                    int circles = userInput.indexOf("c");
                    if (circles >= 0) {

                        if (userInput.equals("c")) {
                            mainWindow.deltaOfRotation = mainWindow.fullCircleDegrees;
                        }
                        else {
                            // Removes the first 'c' and parses what remains; for "3c" the text "3"
                            // gives 3 times fullCircleDegrees.
                            StringBuilder circleValueBuilder = new StringBuilder(
                                userInput.substring(0, circles)
                                + userInput.substring(circles + 1, userInput.length()));
                            mainWindow.deltaOfRotation = utils.parseDouble(circleValueBuilder.toString());
                            // A parse result equal to utils.invalidValue rejects the input instead
                            // of scaling it.
                            if (mainWindow.deltaOfRotation == utils.invalidValue) validInput = 0;
                            else mainWindow.deltaOfRotation *= mainWindow.fullCircleDegrees;
                        }
                    }
                    else {
                        mainWindow.deltaOfRotation = utils.parseDouble(userInput);
                    }
                }
                // Any result of zero or less is rejected, including the "-1" case if
                // endlessRotationDegrees is not positive; for example "-2c" gives a negative total
                // and is rejected.
                if (mainWindow.deltaOfRotation <= 0.0) {
                    validInput = 0;
                }
                if (validInput != 0) {
                    mainWindow.setStatusMessage("neuer Gesamtwinkel: " + mainWindow.deltaOfRotation + " Grad");
                }
                else {
                    mainWindow.setStatusMessages(invalidInputMessage);
                    // After a rejection the total angle falls back to one full circle rather than
                    // keeping the rejected value.
                    mainWindow.deltaOfRotation = mainWindow.fullCircleDegrees;
                }
            }
        }
    }

    /**
     * Keeps the current index but passes type -1 and mode 0, so selectShape takes its no-tool
     * branch and restores the default cursor.
     */
    private void clearSelection() {
        selectShape(selectedIndex, -1, 0);
    }

    /**
     * Stores the tool fields first, then looks up an icon; with no icon the cursor state is reset
     * and the method returns. With an icon, the toolkit's best size near 32 by 32 is used with the
     * hotspot at its center, so a 32 by 32 result puts the hotspot at (16, 16).
     */
    private void selectShape (int index, int type, int mode) {
        this.selectedIndex = index;
        this.selectedType = type;
        this.mode = mode;

        if (type > 0) {
            AppIcon found = null;
            for (AppIcon icon : shapes) {
                if (index == 0 && type == 0 && mode == 0) {
                    found = icon;
                    break;
                }
            }
            currentIcon = found;
        }
        else {
            currentCursor = null;
            currentIcon = null;
        }
        if (currentIcon == null) {
            resetCursorState();
            return;
        }
        ImageIcon icon = currentIcon;
        Toolkit toolkit = getToolkit();
        Dimension dimArg = toolkit.getBestCursorSize(32, 32);
        // A 0 by 0 best size means the toolkit cannot make custom cursors, so the icon is left for
        // paintComponent to draw.
        if (dimArg.width == 0 && dimArg.height == 0) {
            // custom cursors unsupported: the icon is painted at the mouse position instead
            noCustomCursor = true;
            return;
        }
        currentCursor = toolkit.createCustomCursor(icon.getImage(),
            new Point(dimArg.width / 2, dimArg.height / 2), "");
        setCursor(currentCursor);
    }

    /**
     * Null-safe check: a missing array or a missing entry counts as not running.
     */
    private static boolean isRenderThreadAlive(int index) {
        if (renderThreads != null) {
            if (renderThreads[index] != null) {
                return renderThreads[index].isAlive();
            }
        }
        return false;
    }

    /**
     * Blocks the calling thread, polling every Ticker.delay milliseconds until no ticker is alive;
     * there is no timeout, so a ticker that keeps running keeps this method waiting.
     */
    public final void waitForThreads() {
        hasRunningThreads();
        while (true) {
            boolean busy = false;
            if (renderThreads != null) {
                for (int i = 0; i < renderThreads.length; i++) {
                    if (isRenderThreadAlive(i)) {
                        busy = true;
                        break;
                    }
                }
            }
            if (!busy) return;
            // Sleeps between polls rather than spinning.
            sleepMillis(Ticker.delay);
        }
    }

    /**
     * Scans every entry without stopping early and reports whether at least one ticker is alive.
     */
    public final boolean hasRunningThreads () {
        boolean hasBusy = false;
        if (renderThreads != null) {
            for (int i = 0; i < renderThreads.length; i++) {
                if (isRenderThreadAlive(i)) {
                    hasBusy = true;
                }
            }
        }
        return hasBusy;
    }

    /**
     * An interrupt only ends the sleep early; the exception is swallowed, so callers go on as if
     * the full time had passed.
     */
    private static void sleepMillis(int millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { }
    }

    /**
     * Waits briefly for a running paint, then, only when redrawPending is set, clears that flag,
     * repaints the buffer currently drawn into and makes it the displayed one. Trace after
     * allocateBuffers: bufferA is filled and shown, drawing moves to bufferB; the next swap fills
     * and shows bufferB and moves drawing back to bufferA. It always sets drawing to true at the
     * end, which the next paintComponent clears.
     */
    public void swapBuffers() {
        int j = 0;

        // wait for a running paint, at most 10 intervals
        while (drawing) {
            sleepMillis(Ticker.delay);
            // After 10 waits of Ticker.delay milliseconds the swap goes ahead even if a paint is
            // still marked as running.
            if (++j == 10) break;
        }
        if (redrawPending) {
            redrawPending = false;
            // Background and onChange output go into the buffer about to be shown, before the
            // roles are switched.
            fillBackground();
            onChange();

            if (bufferSwapped) {
                displayImage = bufferA;
                currentImage = bufferB;
                drawGraphics = bufferBGraphics;

                bufferSwapped = false;
            }
            else {
                displayImage = bufferB;
                currentImage = bufferA;
                drawGraphics = bufferAGraphics;

                bufferSwapped = true;
            }
        }
        drawing = true;
    }

    /**
     * Order matters: the canvas size must be read before recreateBuffers uses it, and buffers must
     * exist before fillBackground and enableAntialiasing use drawGraphics.
     */
    public void initialize() {
        updateCanvasSize();
        mainWindow.getHeight();
        // Replaces any earlier tickers with an empty array, so waitForThreads returns at once
        // until the array is filled again.
        renderThreads = new Ticker[0];

        recreateBuffers();
        fillBackground();
        // Applies only to bufferA's graphics, the one drawGraphics points to right after
        // allocation.
        enableAntialiasing(drawGraphics, true);
        resetCursorState();
        languageIndex = mainWindow.languageIndex;

        mainWindow.clearMessage(false);

        if (popupMenu != null)
            popupMenu.setVisible(false);

        // Marks the panel as expired once the current time is past expiryDate.
        checkExpiry();

        if (mainWindow.imageFrame != null) {
            mainWindow.positionImageWindow();
        }
    }

    /**
     * Drops both the icon and the custom cursor and shows the platform default cursor.
     */
    public void resetCursorState() {
        currentIcon = null;
        currentCursor = null;
        setCursor(Cursor.getDefaultCursor());
    }

    @Override
    public void paintComponent (Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        int frameWidth, frameHeight;
        if (needsInit) {
            needsInit = false;
            initialize();
        }
        frameWidth = mainWindow.getWidth();
        frameHeight = mainWindow.getHeight();
        if (mainWindow.nFrameWidth != frameWidth ||
            mainWindow.nFrameHeight != frameHeight) {

            mainWindow.nFrameWidth = frameWidth;
            mainWindow.nFrameHeight = frameHeight;

            setSize(mainWindow.nFrameWidth, mainWindow.nFrameHeight);
            // Buffers follow the main window's size here, while initialize sizes them from the
            // panel itself.
            allocateBuffers(mainWindow.nFrameWidth, mainWindow.nFrameHeight);
            fillBackground();
            onChange();
        }

        g2.drawImage(displayImage, 0, 0, null);    // Zeichnung aus Puffer direkt auf Bildschirm

        // Without custom cursor support, the tool icon is drawn on top of the copied image at the
        // last mouse position.
        if (currentIcon != null && noCustomCursor) {
            g2.drawImage(currentIcon.getImage(), GraphicsUtil.toInt(mousePos.x),
                GraphicsUtil.toInt(mousePos.y), null);
        }
        // Releases the wait in swapBuffers.
        drawing = false;
    }

    public final void updateCanvasSize() {
        // Reads the panel's current size, so the values are 0 if this runs before layout.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        new Vector3(canvasWidth / 2, canvasHeight / 2);
        GraphicsUtil.toInt(canvasWidth * 0.03);
        GraphicsUtil.toInt(canvasHeight * 0.03);
    }

    /**
     * Fills the whole buffer area with the shared background color, in whichever buffer
     * drawGraphics currently points to.
     */
    public final void fillBackground() {
        drawGraphics.setColor(ImageViewer.backgroundColor);
        drawGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Hook called after each background fill in swapBuffers and after a resize; empty in this
     * class.
     */
    public void onChange() {}

    /**
     * Picks a corner near the bottom left based on frame height: a height of 600 gives (90, 470),
     * a height of 300 gives (30, 220). The point moves right by the image frame's width if that
     * frame's bounds contain it, and x becomes 10 for windows narrower than 200. It is set to null
     * when x exceeds bufferWidth minus 30 or y is negative, for example a height of 50 gives y =
     * -30.
     */
    public void computeHintPosition() {
        int frameHeight = mainWindow.getHeight();
        int hintX, hintY;
        if (frameHeight > 400) {
            hintX = 90;
            hintY = frameHeight - 130;
        } else {
            hintX = 30;
            hintY = frameHeight - 80;
        }

        int x = hintX;

        if (mainWindow.imageFrame != null) {
            Rectangle rect = mainWindow.imageFrame.getBounds();
            if (rect.contains(new Point(hintX, hintY))) x += mainWindow.imageFrame.getWidth();
        }
        if (mainWindow.getWidth() < 200) x = 10;
        hintPoint = new Point(x, hintY);
        if ((hintPoint.x > (bufferWidth - 30)) || (hintPoint.y < 0))
            hintPoint = null;
    }

    /**
     * Needs a non-null hintPoint, so computeHintPosition must have left a valid point.
     */
    public final void drawWatermark (Graphics2D g, Point hintPoint) {
        drawWatermarkAt(g, hintPoint.x, hintPoint.y);
    }

    public final void drawWatermarkAt (Graphics2D g2, int x, int y) {
        // Writes the shared static font fields, so every instance sees bold italic size 16
        // afterward.
        fontStyleIndex = 3;
        fontSize = 16;
        g2.setFont(new Font("TimesNewRoman", fontStyles[fontStyleIndex], fontSize));

        // Any exception from drawing the text is swallowed and nothing is drawn.
        try { g2.drawString("Vendor.example", x, y); }
        catch (Exception e) { return; }
    }

    public final void pickColorAt(int x, int y) {
        // Reads from the buffer being drawn into, not the displayed one; coordinates outside the
        // buffer make getRGB throw.
        int pickedColor = currentImage.getRGB(x, y);
        float[] hsb = GraphicsUtil.toHsb(new Color(pickedColor));

        // White is chosen when the third component from toHsb is at least 0.7 and the hue is not
        // strictly between 0.6 and 0.8; otherwise black. Values (0.9, hue 0.1) give white, (0.9,
        // hue 0.7) give black, and 0.5 with any hue gives black.
        if (!(hsb[2] < 0.7f) &&
            (!(utils.hueOf(pickedColor) > 0.6f) || !(utils.hueOf(pickedColor) < 0.8f))) {
            highlightColor = utils.white;
            return;
        }
        highlightColor = utils.black;
    }

    public final void recreateBuffers() {
        // Uses the sizes stored by updateCanvasSize.
        allocateBuffers(canvasWidth, canvasHeight);
    }

    /**
     * Creates two RGB images without alpha and resets the swap state, so drawing and display both
     * point to bufferA and the first swap moves drawing to bufferB; a width or height of 0 makes
     * BufferedImage throw.
     */
    public final void allocateBuffers (int width, int height) {
        bufferA = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        bufferAGraphics = bufferA.createGraphics();
        bufferB = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        bufferBGraphics = bufferB.createGraphics();
        drawGraphics = bufferAGraphics;
        currentImage = bufferA;
        bufferSwapped = true;
        displayImage = bufferA;
        bufferWidth = width;
        bufferHeight = height;
    }

    /**
     * Order matters: render tickers are waited for before the save prompt, and the reset happens
     * on the next paint through needsInit. The current path moves to previousPath, so the next
     * Save asks for a new file.
     */
    public final void newDocument() {
        waitForThreads();
        confirmSave();
        needsInit = true;
        mainWindow.sessionState.previousPath = mainWindow.sessionState.currentPath;
        mainWindow.sessionState.currentPath = null;
        clearSelection();
        mainWindow.ready = false;
        mainWindow.clearMessage(false);
        // A new document always comes back in windowed mode.
        if (!mainWindow.windowed) mainWindow.setWindowed(true);
        mainWindow.updateView();
    }

    public final void checkExpiry() {
        long now = GraphicsUtil.currentTimeMillis();
        if (now > expiryDate.getTimeInMillis()) {
            expired = true;
        }
    }

    /**
     * A null menu is ignored, which is the case for right clicks while createPopupMenu returns
     * null.
     */
    public final void showPopup (JPopupMenu menu, int x, int y) {
        if (menu != null) menu.show(this, x, y);
    }

    /**
     * Supplies the context menu for a right click; this class returns none.
     */
    public JPopupMenu createPopupMenu () {
        return null;
    }

    /**
     * Label comes from the languageIndex column; the group is optional, and a click arrives in
     * actionPerformed with the label as its command text.
     */
    public final JRadioButtonMenuItem addRadioItem (JPopupMenu menu, String[] menuStr, ButtonGroup button, boolean select) {
        JRadioButtonMenuItem radioItem = new JRadioButtonMenuItem(menuStr[languageIndex]);
        radioItem.setSelected(select);
        if (button != null) button.add(radioItem);
        radioItem.addActionListener(this);
        menu.add(radioItem);
        return radioItem;
    }

    public final JMenuItem addLocalizedItem(JPopupMenu menu, String[] menuStr) {
        return addMenuItem(menu, menuStr[languageIndex], true);
    }

    /**
     * Items added without an action listener only display text, as in the information popup.
     */
    public final JMenuItem addMenuItem(JPopupMenu menu, String menuStr, boolean action) {
        JMenuItem menuItem = new JMenuItem(menuStr);
        if (action) menuItem.addActionListener(this);
        menu.add(menuItem);
        return menuItem;
    }

    /**
     * Does nothing unless unsaved is set; the flag is cleared before asking, so answering No also
     * drops the pending change. Yes with no path opens a chooser; after a Yes the buffers are
     * swapped, the panel repainted and the thread paused for one second.
     */
    public final void confirmSave() {
        String header = "Die Datei  \"", footer = "\"  wurde geändert.";

        String message;
        // The dialog title names the file only when a current path exists.
        message = (fileManager.currentPath == null ? "" : header + GraphicsUtil.getFileName(fileManager.currentPath) + footer);
        if (unsaved) {
            unsaved = false;
            if (JOptionPane.showConfirmDialog(this,
                saveConfirmMessage[languageIndex], message, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                if (fileManager.currentPath == null) {
                    fileManager.currentPath = fileManager.chooseFile(true, null);
                }
                // A cancelled choice saves nothing.
                if (fileManager.currentPath != null) {
                    fileManager.saveImage(fileManager.currentPath.toFile(), displayImage, savedMessage[languageIndex], false);
                }
                swapBuffers();  repaint(0L);  sleepMillis(1000);
            }
        }
    }

    /**
     * Sets the antialiasing hint on the given graphics only, not on both buffers.
     */
    public static void enableAntialiasing (Graphics2D g2, boolean enable) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            enable ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    @Override
    public void mousePressed(MouseEvent event) {
        GraphicsUtil.currentTimeMillis();
        mouseButton = GraphicsUtil.getMouseButton(event);
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        if (dragState != -1) {
            mouseX = event.getX();
            mouseY = event.getY();
            mousePos = new Vector3(mouseX, mouseY);
            if (dragState == 2) {
                onDrag();
                return;
            }
            if (dragState == 1) {
                // Straight-line distance from the start; the threshold is nFrameWidth / 100 pixels
                // in integer division, so at width 800 a move of (6, 8) gives 10 > 8 and starts
                // the drag.
                double distance = Math.pow(Math.pow((double) mouseX - dragStartX, 2.0)
                    + Math.pow((double) mouseY - dragStartY, 2.0), 0.5);
                if (GraphicsUtil.toInt(distance) > mainWindow.nFrameWidth / 100) {
                    onDragStart();
                    hasRunningThreads();
                    mainWindow.clearMessage(false);
                    dragState = 2;
                    // suspend the active tool while dragging, restored on release
                    if (selectedType > 0) {
                        savedType = selectedType;
                        savedIndex = selectedIndex;
                        savedMode = mode;
                        savedCursor = currentCursor;
                        savedIcon = currentIcon;
                        clearSelection();
                    }
                    // Starting a drag counts as a change to the document and asks for a redraw on
                    // the next swap.
                    unsaved = true;
                    redrawPending = true;
                    return;
                }
            } else if (dragState == 0) {
                if (canStartDrag()) {
                    dragStartX = mouseX;
                    dragStartY = mouseY;
                    dragState = 1;
                    return;
                }
                dragState = -1;
            }
        }
    }

    /**
     * Returns false in this class, so the first drag event moves the state to -1 and no drag
     * begins.
     */
    public boolean canStartDrag() {
        return false;
    }

    /**
     * Hooks called once when a drag begins and on each later drag event; both are empty here.
     */
    public void onDragStart() {}

    public void onDrag() {}

    @Override
    public void mouseMoved(MouseEvent event) {
        mouseX = event.getX();
        mouseY = event.getY();
        mousePos = new Vector3(mouseX, mouseY);
        onMouseMove();
    }

    public void onMouseMove() {
        // Moving within 5 pixels of the top edge in full screen calls setWindowed(true) and
        // skips the view update.
        if (!mainWindow.windowed && mouseY < 5) {
            mainWindow.setWindowed(true);
            return;
        }
        // Refreshes the view only for an active tool in mode 2, and only when the image panel is
        // not in the middle of a paint.
        if (selectedType > 0 && mode == 2 && !mainWindow.imagePanel.drawing) {
            mainWindow.updateView();
        }
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        if (!hasRunningThreads()) {
            mainWindow.clearMessage(false);
            if (clickReady) {
                clickReady = false;
                mouseX = event.getX();
                mouseY = event.getY();
                mousePos = new Vector3(mouseX, mouseY);
                // button code that opens the context menu
                if (mouseButton == 102) {
                    popupMenu = createPopupMenu();
                    showPopup(popupMenu, mouseX, mouseY);
                }
            }
            mouseX = event.getX();
            mouseY = event.getY();
            // Any non-idle state, including a refused drag (-1), returns to 0; savedType is reset
            // so the saved tool is restored only once.
            if (dragState != 0) {
                if (savedType > 0) {
                    selectedType = savedType;
                    selectedIndex = savedIndex;
                    mode = savedMode;
                    setCursor(savedCursor);
                    currentCursor = savedCursor;
                    currentIcon = savedIcon;
                    savedType = 0;
                }
                dragState = 0;
            }
            clickReady = true;
            // Every handled release ends with a view update.
            mainWindow.updateView();
        }
    }

    @Override
    public void focusLost(FocusEvent event) {
        // Writes the static flag, so it reflects the last focus event of any instance.
        focused = false;
    }

    @Override
    public void focusGained(FocusEvent event) {
        focused = true;
    }

    @Override
    public void mouseEntered(MouseEvent event) {}

    @Override
    public void mouseClicked(MouseEvent event) {}

    @Override
    public void mouseExited(MouseEvent event) {}

    @Override
    public void mouseWheelMoved(MouseWheelEvent event) {
        mainWindow.clearMessage(false);
        event.getWheelRotation();
    }

    /**
     * Empty static stubs in this class; callers get no effect from them.
     */
    public static void resetDrawState() {}

    public static boolean isTrialMode() {
        // Returns false here regardless of the expired flag.
        return false;
    }

    /**
     * Package-private key hook that reports the key as not handled.
     */
    static boolean handleKey(KeyEvent e) {
        return false;
    }

    public static void clearSelectionState() {}

    public static void onRefresh() {}

    public static void prepareKeyAction() {}

    /**
     * Sets the static redrawRequested flag, which is separate from the redrawPending flag that
     * swapBuffers checks.
     */
    public static void requestRedraw () {
        redrawRequested = true;
    }

    public static void hideCursor() {}

    public static void showCursor() {}

    public static void lockInput() {}

    public static void unlockInput() {}

    public static void pauseAnimation() {}

    public static void resumeAnimation() {}

    public static void startTimer() {}

    public static void stopTimer() {}

    public static void saveState() {}

    public static void restoreState() {}

    public static void beginTransaction() {}

    public static void commitTransaction() {}

    public static void rollbackTransaction() {}

    public static void clearCanvas() {}

    public static void resetZoom() {}

    public static void fitToWindow() {}

    public static void centerView() {}

    public static void rotateView() {}

    public static void tiltView() {}

    public static void zoomIn() {}

    public static void zoomOut() {}

    public static void panView() {}

    public static void selectAll() {}

    /**
     * Instance hooks for the arrow keys, empty in this class.
     */
    public void onArrowLeft() {}

    public void onArrowRight() {}

    /**
     * Static drawing stubs with empty bodies; they draw nothing.
     */
    public static void drawGrid() {}

    public static void drawAxes() {}

    public static void drawBounds() {}

    public static void drawLabels() {}
}
