/*
 * Draws one month of a wall calendar into the panel's drawing buffer: a month picture scaled to
 * the canvas, with the calendar days, holidays and a footer laid over it in one of four layouts.
 * In layout 0 a 7-column grid floats over the picture and the user drags it with the mouse.
 * Dragging it past the picture's left, right or bottom edge switches to a 200 px bar on the left
 * (1) or right (2), or to a 160 px bar below the picture (3). registerListeners fills the holiday
 * table keyed by dayKey, and initialize sets the defaults and makes the first drawCalendar call.
 * Later changes (month navigation, popup choices, drags) redraw through drawCalendar and then call
 * frame.updateView. Before leaving a month, storeMonthRecord saves its layout, grid position and
 * colors in frame.days, and a reload of that month restores them; printing and export crop the
 * picture plus its bar from displayImage.
 */
package eu.obbeno.kalender;

import app.draw.GraphicsUtil;
import app.draw.CanvasPanel;
import app.draw.PrintThread;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Zeichnet das Kalendarium eines Monats (2017 / 2018) mit Feiertagen ueber dem Monatsbild.
 * Das Kalendarium kann mit der Maus verschoben oder als Leiste links, rechts oder unten dargestellt werden.
 */

public final class CalendarPanel extends CanvasPanel {

    /**
     * Owning window; it supplies the cache, the language index, the per-month records in days, the
     * image archive file and the status line.
     */
    FrameKl frame;
    /**
     * Indexed by the zero-based month. Besides being drawn, the names build the picture file names
     * (name plus year) and the bundled fallback path, and actionPerformed matches them against
     * month menu commands.
     */
    private String[] monthNames = {
            "Januar", "Februar", "M\u00e4rz", "April", "Mai", "Juni",
            "Juli", "August", "September", "Oktober", "November", "Dezember"
    };
    /**
     * Full weekday names with Monday first; they are drawn only in layout 0, at the left edge of
     * each grid column.
     */
    private String[] weekdayNames = {
            "   Montag", "  Dienstag", "  Mittwoch", "Donnerstag", "     Freitag", "   Samstag", "   Sonntag"
    };
    /**
     * Two-letter weekday names with Monday first, used by the side and bottom bars and indexed by
     * weekday modulo 7.
     */
    private String[] weekdayShort = {
            "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"
    };
    /**
     * Each menu text array is indexed by languageIndex: entry 0 is empty and entry 1 holds the
     * German label. actionPerformed compares the event's command with the same entry to find the
     * chosen item.
     */
    private String[] nextMonthMenu = {"",	"N\u00e4chster Monat (Pfeil rechts)"};
    private String[] previousMonthMenu = {"",	"Vorheriger Monat (Pfeil links)"};
    private String[] year2017Menu = {"", "Monat in 2017"};
    private String[] year2018Menu = {"", "Monat in 2018"};
    private String[] backMenu = {"",	"Zurueck"};
    private String[] loadImageMenu = {"", "Eigenes Bild laden"};
    private String[] saveImageMenu = {"", "Eigenes Bild als Monatsbild speichern"};
    private String[] textBlackMenu = {"", "Textfarbe Schwarz"};
    private String[] holidayRedMenu = {"", "Feiertagsbezeichnung Rot"};
    private String[] printMenu = {"", "Drucken"};
    private String[] outputMenu = {"", "Bildausgabe"};
    private String[] scaledOutputMenu = {"", "Bildausgabe vergroessert / verkleinert"};
    /**
     * Fonts offered in the popup. fontIndex selects one and loadFonts derives every size from that
     * name; initialize uses index 5 unless the state came from a file.
     */
    private String[] fontNames = {
            "Cambria", "DejaVu Serif", "Lucida Sans", "Meiryo", "Tahoma",
            "Times New Roman", "Traditional Arabic", "SansSerif"
    };
    /**
     * The side bar draws each non-empty entry centered on its own line and skips null entries, so
     * the third slot, which stays null, is never drawn.
     */
    private String[] footerLines;	// in registerListeners angelegt
    private String[] monthImageSavedMessage = {
            "", "Monatsbild erfolgreich gespeichert."
    };

    /**
     * Shared cache taken from the frame; it holds the session folder, the last chooser folder, the
     * chosen picture path and the panel reference used while loading.
     */
    CacheStore imageStore;
    /**
     * Calendar entries keyed by dayKey with zero-based month and day. A later put with the same
     * key replaces the earlier entry.
     */
    private HashMap dayMap;
    /**
     * monthImage fitted to the current layout; it is recomputed only while needsRedraw is false.
     */
    private Image scaledImage;
    /**
     * Picture read from the session folder, a chosen file or the bundled resource; it is null when
     * nothing loaded or when fileValid is false.
     */
    BufferedImage monthImage;
    /**
     * Size of scaledImage; the bars, the output crop and the hint point are all placed from it.
     */
    private Dimension imageSize = new Dimension();
    private boolean textBlack;
    private boolean redHolidays;

    /**
     * 0 = movable grid over the picture, 1 = 200 px bar left of it, 2 = 200 px bar right of it, 3
     * = 160 px bar below it.
     */
    private byte layoutMode;
    /**
     * Layout in force before the last switch. While it differs from layoutMode, a layout-0 draw
     * recomputes the picture edges and clamps the drag offsets.
     */
    private byte previousLayout = -1;
    /**
     * False means the next drawCalendar must rescale and reposition the picture; the same
     * drawCalendar sets it true once that is done.
     */
    boolean needsRedraw;
    /**
     * True once the row count and grid size of the current month are computed; each reload clears
     * it.
     */
    private boolean layoutDone;
    /**
     * When true, the next layout-0 draw moves the grid to the mouse plus the drag offset and then
     * clears the flag.
     */
    private boolean repositionPending;
    /**
     * True while a file chosen by the user replaces the stored month picture. drawCalendar then
     * reads imageStore.imagePath again on every call.
     */
    boolean hasCustomImage;
    /**
     * Result of the archive check in initialize. It decides whether pictures are loaded and
     * whether actionPerformed reads the menu command at all.
     */
    boolean fileValid;
    int year;
    /**
     * Year of the last month menu shown; a month picked from that menu is shown in this year.
     */
    private int menuYear;
    private int savedYear;
    int month;
    /**
     * Month before the last navigation. It is -1 until rememberMonth first runs, and the back item
     * acts only when it is set.
     */
    private int savedMonth;
    /**
     * Column of the 1st, from 0 for Monday to 6 for Sunday.
     */
    private int firstWeekday;
    private int daysInMonth;
    int fontIndex;
    /**
     * Right end of the last text placed in each of the four bottom-bar rows; placeText reads and
     * updates it.
     */
    private int[] rowEnds;

    /**
     * Top left of the calendar: the grid corner in layout 0, the bar corner in layouts 1 to 3.
     */
    private int gridX, gridY;
    private int gridWidth, gridHeight;
    /**
     * Baseline for the next event line under the grid in layout 0; drawEvents moves it down, and
     * the footer is drawn at its final value.
     */
    private int textY;
    /**
     * Edge length of a grid cell; rows are spaced by the same amount.
     */
    private int cellWidth;
    private int titleY;
    private int imageX, imageY;
    /**
     * Fallback grid corner, derived from the canvas size in initialize and used when a month
     * record holds no usable position.
     */
    private int defaultX;
    private int defaultY;
    /**
     * Picture edges captured right after a switch into layout 0; onDrag compares the grid against
     * them to pick a bar layout.
     */
    private int imageLeft, imageRight, imageBottom;
    /**
     * Horizontal center of the side bar; textX and centeredX measure from it.
     */
    private int labelCenterX;
    /**
     * Text origin in the bottom bar. In layout 0, drawDays also uses eventTextX as the left inset
     * of the day numbers.
     */
    private int eventTextX;
    private int eventTextY;
    /**
     * Smallest grid top onDrag allows, so the title drawn 65 px above the grid keeps its baseline
     * at 28 px or lower.
     */
    private int minY;
    /**
     * Height from the grid top down to the footer baseline, events included; onDrag tests the
     * bottom edge with it.
     */
    private int usedHeight;
    private int lineSpacing;
    private int rowCount;
    /**
     * Mouse position at which the text popup opened; showStateMenu places the legend from it.
     */
    private int menuMouseX;
    private int menuMouseY;

    private String fontName;
    private Font currentFont;
    private Font eventFont;
    private Font smallEventFont;
    private Font footerFont;
    private Font titleFont;
    private Font weekdayFont;
    private Font dayNumberFont;
    private Font holidayFont;
    private Font smallFont;

    /**
     * Drawing cursor shared by the helpers; each helper sets it before use.
     */
    private int drawX, drawY;
    /**
     * Output of setEventText, read right after by drawEvents.
     */
    private String cellText;
    private Color textColor;
    /**
     * Set by createDayState for the day being drawn.
     */
    private Color dayColor;
    private Color eventColor;
    /**
     * Fill color of the side and bottom bars.
     */
    private Color pictureBackground = new Color(208, 215, 241);
    private BasicStroke outlineStroke;

    /**
     * Entry of the day last passed to createDayState, or null when that day has none.
     */
    private CalendarEntry currentDay;
    /**
     * Name from the previous addHoliday call, used to mark the second day of consecutive
     * same-named entries.
     */
    private String previousName = "";
    /**
     * Distance from the mouse to the grid corner kept while dragging in layout 0.
     */
    private int dragOffsetX = 0;
    private int dragOffsetY;
    private boolean dialogShown;
    private String footerText;

    /**
     * Export thread; while it is non-null, renderImage refuses to start a second one.
     */
    Thread renderThread;

    /**
     * imageStore and languageIndex must be set before registerListeners runs, because it reads
     * imageStore.fontIndex.
     */
    public CalendarPanel(FrameKl frame) {
        super(frame);
        this.frame = frame;
        imageStore = this.frame.cache;
        languageIndex = this.frame.languageIndex;
        registerListeners();
    }


    /**
     * Setzt Jahr und Monat auf das aktuelle Datum (begrenzt auf 2017 / 2018)
     * und legt die Feiertage und Gedenktage an.
     */
    @Override
    public final void registerListeners() {
        super.registerListeners();
        expiryDate.set(2100, 0, 1, 11, 11);

        // The view starts on the current month, and the covered years bound it.
        Calendar calendarNow = Calendar.getInstance();
        year = calendarNow.get(Calendar.YEAR);
        month = calendarNow.get(Calendar.MONTH);

        // Before the first covered year the view starts in its January. After the last one the
        // year is kept and expired is set, which actionPerformed checks before reading menu
        // commands.
        if (year > 2018) { expired = true; }
        else if (year < 2017) { year = 2017; month = 0; }
        FrameKl.viewMode = 0;

        // Call order matters: addHoliday compares each name with the previous call's, so the
        // second of two consecutive same-named entries (such as the two feast days) is marked
        // repeated and gets no line of its own. The last argument is sortOrder, the bottom-bar row
        // of the entry.
        dayMap = new HashMap(100);
        addHoliday("Neujahr", "", 'g', "170101", "", "", 0);
        addHoliday("Heilige Drei K\u00f6nige", "", 'r', "170106", "BW BY ST", "", 0);
        addHoliday("Valentinstag", "", 's', "170214", "", "", 0);
        addHoliday("Rosenmontag", "", 's', "170227", "", "", 0);
        addHoliday("Weiberfastnacht", "", 's', "170223", "", "", 1);
        addHoliday("Aschermittwoch", "", 's', "170301", "", "", 0);
        addHoliday("Fr\u00fchlingsanfang", "", 's', "170320", "", "", 0);
        addHoliday("Sommerzeit beginnt", "", 's', "170326", "", "", 0);
        addHoliday("Palmsonntag", "", 's', "170409", "", "", 0);
        addHoliday("Gr\u00fcndonnerstag", "", 's', "170413", "", "", 1);
        addHoliday("Karfreitag", "", 'g', "170414", "", "", 0);
        addHoliday("Ostern", "", 'g', "170416", "", "", 0);
        addHoliday("Ostern", "", 'g', "170417", "", "", 0);
        addHoliday("Walpurgisnacht", "", 's', "170430", "", "", 0);
        addHoliday("Tag der Arbeit", "", 'g', "170501", "", "", 0);
        addHoliday("Himmelfahrt", "", 'g', "170525", "", "", 0);
        addHoliday("Muttertag", "", 's', "170514", "", "", 0);
        addHoliday("Pfingsten", "", 'g', "170604", "", "", 0);
        addHoliday("Pfingsten", "", 'g', "170605", "", "", 0);
        addHoliday("Fronleichnam", "", 'r', "170615", "BW BY HE NW RP SL", "regional SN TH", 0);
        addHoliday("Sommeranfang", "", 's', "170621", "", "", 0);
        addHoliday("Mari\u00e4 Himmelfahrt", "", 'r', "170815", "SL  regional BY", "", 0);
        addHoliday("Herbstanfang", "", 's', "170922", "", "", 0);
        addHoliday("Erntedankfest", "", 's', "171001", "", "", 1);
        addHoliday("Tag der Deutschen Einheit", "", 'g', "171003", "", "", 0);
        addHoliday("Sommerzeit endet", "", 's', "171029", "", "", 3);
        addHoliday("Reformationstag", "Hallowen", 'g', "171031", "", "", 0);
        addHoliday("Allerheiligen", "", 'r', "171101", "BW BY NW RP SL", "", 0);
        addHoliday("Allerseelen", "", 's', "171102", "", "", 2);
        addHoliday("Volkstrauertag", "", 's', "171119", "", "", 0);
        addHoliday("Bu\u00df- und Bettag", "", 'r', "171122", "SN", "", 0);
        addHoliday("Totensonntag", "", 's', "171126", "", "", 0);
        addHoliday("Nikolaus", "", 's', "171206", "", "", 0);
        addHoliday("Winteranfang", "", 's', "171221", "", "", 0);
        addHoliday("Heiligabend", "", 's', "171224", "", "", 1);
        addHoliday("Weihnachten", "", 'g', "171225", "", "", 0);
        addHoliday("Weihnachten", "", 'g', "171226", "", "", 0);
        addHoliday("Silvester", "", 's', "171231", "", "", 0);

        // Second year's table, under the same rules; the extraName argument adds a second label to
        // a shared day.
        addHoliday("Neujahr", "", 'g', "180101", "", "", 0);
        addHoliday("Heilige Drei K\u00f6nige", "", 'r', "180106", "BW BY ST", "", 0);
        addHoliday("Weiberfastnacht", "", 's', "180208", "", "", 1);
        addHoliday("Rosenmontag", "", 's', "180212", "", "", 0);
        addHoliday("Valentinstag", "Aschermittwoch", 's', "180214", "", "", 0);
        addHoliday("Palmsonntag", "Sommerzeit beginnt", 's', "180325", "", "", 0);
        addHoliday("Fr\u00fchlingsanfang", "", 's', "180320", "", "", 0);
        addHoliday("Gr\u00fcndonnerstag", "", 's', "180329", "", "", 1);
        addHoliday("Karfreitag", "", 'g', "180330", "", "", 0);
        addHoliday("Ostern", "", 'g', "180401", "", "", 0);
        addHoliday("Ostern", "", 'g', "180402", "", "", 0);
        addHoliday("Walpurgisnacht", "", 's', "180430", "", "", 0);
        addHoliday("Tag der Arbeit", "", 'g', "180501", "", "", 0);
        addHoliday("Himmelfahrt", "", 'g', "180510", "", "", 0);
        addHoliday("Muttertag", "", 's', "180513", "", "", 0);
        addHoliday("Pfingsten", "", 'g', "180520", "", "", 0);
        addHoliday("Pfingsten", "", 'g', "180521", "", "", 0);
        addHoliday("Fronleichnam", "", 'r', "180531", "BW BY HE NW RP SL", "regional SN TH", 0);
        addHoliday("Sommeranfang", "", 's', "180621", "", "", 0);
        addHoliday("Mari\u00e4 Himmelfahrt", "", 'r', "180815", "SL  regional BY", "", 0);
        addHoliday("Herbstanfang", "", 's', "180922", "", "", 0);
        addHoliday("Erntedankfest", "", 's', "181007", "", "", 1);
        addHoliday("Tag der Deutschen Einheit", "", 'g', "181003", "", "", 0);
        addHoliday("Sommerzeit endet", "", 's', "181028", "", "", 2);
        addHoliday("Reformationstag", "Hallowen", 'r', "181031", "BB MV SN ST TH", "", 0);
        addHoliday("Allerheiligen", "", 'r', "181101", "BW BY NW RP SL", "", 0);
        addHoliday("Allerseelen", "", 's', "181102", "", "", 2);
        addHoliday("Volkstrauertag", "", 's', "181118", "", "", 0);
        addHoliday("Totensonntag", "", 's', "181125", "", "", 0);
        addHoliday("Bu\u00df- und Bettag", "", 'r', "181121", "SN", "", 0);
        addHoliday("Nikolaus", "", 's', "181206", "", "", 0);
        addHoliday("Winteranfang", "", 's', "181221", "", "", 0);
        addHoliday("Heiligabend", "", 's', "181224", "", "", 1);
        addHoliday("Weihnachten", "", 'g', "181225", "", "", 0);
        addHoliday("Weihnachten", "", 'g', "181226", "", "", 0);
        addHoliday("Silvester", "", 's', "181231", "", "", 0);

        // Layouts 0 and 3 draw footerText as one line, while the side bar draws the separate
        // footerLines.
        footerLines = new String[3];
        footerLines[0] = "blumen22.de";
        footerLines[1] = "schau doch mal rein.";
        footerText = "blumen22.de   schau doch mal rein.";

        // Font from the cache; initialize overrides it unless the state was loaded from a file.
        fontIndex = imageStore.fontIndex;
        savedMonth = -1;
    }

    /**
     * Fuegt einen Feier- oder Gedenktag hinzu.
     * @param name
     * 	Bezeichnung des Tages
     * @param extraName
     * 	zweite Bezeichnung am selben Tag
     * @param kind
     * 	'g' gesetzlicher Feiertag, 'r' regionaler Feiertag, 's' sonstiger Tag
     * @param date
     * 	Datum als YYMMDD
     * @param states
     * 	Bundeslaender, wo es den Feiertag gibt (BY=Bayern)
     * @param statesNote
     * 	weitere Angabe zu den Bundeslaendern
     * @param sortOrder
     * 	Zeile in der unteren Leiste, Standardwert 0
     */
    private void addHoliday(String name, String extraName, char kind,
            String date, String states, String statesNote, int sortOrder) {
        int monthBase, day, key;
        boolean repeated;

        // Splits YYMMDD and makes month and day zero-based. Example: "170106" gives year 2017,
        // month index 0, day index 5 and key 20170005.
        String part = date.substring(0, 2);
        int year = app.draw.GraphicsUtil.parseInt(part) + 2000;

        part = date.substring(2, 4);
        monthBase = app.draw.GraphicsUtil.parseInt(part);
        monthBase = monthBase - 1;

        part = date.substring(4, 6);
        day = app.draw.GraphicsUtil.parseInt(part);
        day = day - 1;

        // gleiche Bezeichnung wie beim vorigen Eintrag merken
        if (kind != '-') {
            // A kind of '-' is never marked repeated and does not update previousName.
            repeated = name.equals(previousName);
            previousName = name;
        }
        else { repeated = false; }

        key = dayKey(year, monthBase, day);
        dayMap.put(key, new CalendarEntry(this, name, extraName, kind,
                year, monthBase, day, repeated, states, statesNote, sortOrder));
    }

    /**
     * Startwerte fuer Layout und Schrift setzen, Puffer anlegen und den Kalender zeichnen.
     */
    @Override
    public final void initialize() {
        // The canvas size must be known before the default position is derived from it, and the
        // buffers must exist before drawGraphics is configured below.
        updateCanvasSize();
        resetCursorState();
        // Defaults for every start: a month's own record restores its layout, position and colors
        // in drawCalendar. Only a loaded state keeps its font.
        layoutMode = 1;
        setTextBlack(true);
        // Example: a 1000 × 600 canvas gives a default grid corner of (200, 200).
        defaultX = canvasWidth / 5;
        defaultY = canvasHeight / 3;
        gridX = defaultX;
        gridY = defaultY;
        if (!frame.loadedFromFile) { fontIndex = 5; } 	// Times New Roman, wenn nicht von Dateiladen erfolgt
        fontName = fontNames[fontIndex];
        // Fonts are built from fontName before any text is measured in drawCalendar.
        loadFonts();
        recreateBuffers();
        enableAntialiasing(drawGraphics, true);
        frame.resetMessage();
        checkExpiry();

        // 2 px square-capped stroke, used for the layout-0 grid lines.
        outlineStroke = new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 2.0f);
        drawGraphics.setStroke(outlineStroke);
        drawGraphics.setColor(utils.black);

        // The archive counts only if it exists and its length in bytes divided by 1000 (integer
        // division) is exactly 3065; otherwise no picture is loaded and actionPerformed doesn't
        // read menu commands.
        fileValid = true;
        if (!frame.imageArchive.exists()) { fileValid = false; }
        else {
            long fileSize = frame.imageArchive.length() / 1000;
            if (fileSize != 3065) { fileValid = false; }
        }
        // The first draw always reloads, which computes the month and loads its picture.
        drawCalendar(true);
        // Takes keyboard focus so key events reach the panel.
        if (!focused) { requestFocusInWindow(); }
    } // + initialize

    /**
	 * Zeichnet Monatsbild und Kalendarium im aktuellen Layout.
	 * 
	 * @param reload
	 * true: Monat neu berechnen und Monatsbild neu laden
	 */
    final void drawCalendar(boolean reload) {
        if (reload) {
            int[] monthLengths = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
            int[] converter = {-1, 6, 0, 1, 2, 3, 4, 5 };	// Calendar.DAY_OF_WEEK (Sonntag = 1) auf Montag = 0 abbilden
            Calendar calendarNew = Calendar.getInstance();
            calendarNew.set(year, month, 1);
            // Example: when the 1st is a Saturday, DAY_OF_WEEK is 7 and firstWeekday becomes 5.
            firstWeekday = converter[calendarNew.get(Calendar.DAY_OF_WEEK)];
            daysInMonth = monthLengths[month];

            // Example: 2017 % 4 = 1, so February keeps 28 days; 2016 % 4 = 0 would give 29.
            if (month == 1) {
                if (year % 4 == 0) { daysInMonth = 29; }		// 29 statt 28 Tage fuer Schaltjahr
            }
            // These force a rescale of the picture, a new row count and a repaint for the new
            // month.
            needsRedraw = false;
            layoutDone = false;
            redrawPending = true;

            // Restores the layout, position and colors that storeMonthRecord kept for this month.
            // A grid position is kept only for layout 0, and negative values fall back to the
            // default position.
            DayRecord dayRecord = (DayRecord) frame.days.get(currentKey());
            if (dayRecord != null) {
                layoutMode = dayRecord.layoutMode;
                if (layoutMode == 0) {
                    gridX = dayRecord.gridX;
                    gridY = dayRecord.gridY;
                    if (gridX < 0 || gridY < 0) {
                        gridX = defaultX;
                        gridY = defaultY;
                    }
                }
                setTextBlack(dayRecord.textBlack);
                redHolidays = dayRecord.redHolidays;
            }
            // Clearing the path and the custom flag makes the load below build the stored picture
            // path for this month.
            imageStore.imagePath = null;
            hasCustomImage = false;
        }
        fillBackground();

        if (reload || hasCustomImage) {
            // The loading below works on the panel held by imageStore.frame, reached through
            // imageStore.calendarPanel.
            imageStore.calendarPanel = imageStore.frame.panel;
            // Nulling first means a failed load leaves no picture of the previous month.
            imageStore.calendarPanel.monthImage = null;

            if (!imageStore.calendarPanel.hasCustomImage) {
                // The stored picture is the session folder plus month name and year, for example
                // "Mai2018.png"; a missing png falls back to the same name with .jpg.
                String basePath = imageStore.sessionPath + "/" + imageStore.calendarPanel.monthNames[imageStore.calendarPanel.month] + imageStore.calendarPanel.year;
                imageStore.imagePath = Paths.get(basePath + ".png");
                if (!app.draw.GraphicsUtil.exists(imageStore.imagePath)) { imageStore.imagePath = Paths.get(basePath + ".jpg"); }
            }

            if (imageStore.calendarPanel.fileValid) {
                // A missing or unreadable file throws and clears the custom flag; a file that
                // ImageIO has no reader for yields null instead.
                try { imageStore.calendarPanel.monthImage = ImageIO.read(imageStore.imagePath.toFile()); }
                catch (IOException exception) {
                    imageStore.calendarPanel.monthImage = null;
                    imageStore.calendarPanel.hasCustomImage = false;
                }
                // In both cases the bundled picture for that month name is used, which is the same
                // for every year.
                if (imageStore.calendarPanel.monthImage == null) {
                    imageStore.calendarPanel.monthImage = CacheStore.utils.readJarImage(imageStore.frame.title,
                            "bilderIntern/" + imageStore.calendarPanel.monthNames[imageStore.calendarPanel.month] + ".jpg",
                            app.draw.GraphicsUtil.getImageReaderBySuffix("jpg"));
                }
            }
        }

        // The fitted area always leaves 30 px at the bottom; layout 3 leaves a further 160 px for
        // its bar, and layouts 1 and 2 leave 200 px of width.
        if (monthImage != null) {
            if (!needsRedraw) {
                if (layoutMode == 0) { imageSize = utils.fitSize(monthImage, canvasWidth, canvasHeight - 30); }
                else if (layoutMode == 3) {
                    imageSize = utils.fitSize(monthImage, canvasWidth, canvasHeight - 30 - 160);
                }
                else { imageSize = utils.fitSize(monthImage, canvasWidth - 200, canvasHeight - 30); }

                // A picture that already has the fitted size is used as is, without resampling.
                if (monthImage.getWidth() == imageSize.width && monthImage.getHeight() == imageSize.height) {
                    scaledImage = monthImage;
                }
                else { scaledImage = utils.scaleImage(monthImage, imageSize); }

                // The picture is centered in the space left over. Example for layout 1: width 1000
                // and a 700 px picture give imageX = (1000 - 700 - 200) / 2 + 200 = 250, so the
                // bar spans 50 to 250.
                imageY = (canvasHeight - 30 - imageSize.height) / 2;
                if (layoutMode == 0) { imageX = (canvasWidth - imageSize.width) / 2; }
                else if (layoutMode == 3) {
                    imageX = (canvasWidth - imageSize.width) / 2;
                    imageY = (canvasHeight - 30 - 160 - imageSize.height) / 2;
                }
                else if (layoutMode == 1) { imageX = ((canvasWidth - imageSize.width - 200) / 2) + 200; }
                else if (layoutMode == 2) {
                    imageX = (canvasWidth - imageSize.width - 200) / 2; }

                computeHintPosition();
                needsRedraw = true;
            }
            // The scaled picture is drawn on every call, even when its size is unchanged.
            drawGraphics.drawImage(scaledImage, imageX, imageY, null);
        }

        if (layoutMode == 0) {
            if (repositionPending) {
                gridX = mouseX + dragOffsetX;
                gridY = mouseY + dragOffsetY;
                repositionPending = false;
            }

            if (!layoutDone) {
                // Six rows are needed when the 1st's column plus the day count exceeds 35.
                // Example: firstWeekday 5 and 31 days give 36, hence 6 rows.
                if (firstWeekday + daysInMonth > 35) { rowCount = 6; }
                else { rowCount = 5; }
                cellWidth = 54;
                gridWidth = 7 * cellWidth;
                gridHeight = rowCount * cellWidth;
                lineSpacing = 20;
                layoutDone = true;
            }
            // The first event line sits 17 px below the grid; drawEvents moves it down.
            textY = gridY + gridHeight + 17;

            drawGraphics.setColor(textColor);
            drawGraphics.setFont(titleFont);
            // The title baseline is 65 px above the grid, which leaves room for the weekday row at
            // gridY - 10.
            titleY = gridY - 65;
            drawGraphics.drawString(monthNames[month] + "  " + year, gridX, titleY);
            drawGraphics.setFont(footerFont);

            // Events come last so that textY is final before the footer is drawn.
            drawMonthGrid();
            drawWeekdays();
            drawDays();
            drawEvents();

            // The footer goes at textY as advanced by drawEvents, so it sits under the last event
            // line. usedHeight therefore includes the event lines, and the bottom-edge test in
            // onDrag uses it.
            drawGraphics.setColor(textColor);
            drawGraphics.setFont(footerFont);
            if (footerText != null) { drawGraphics.drawString(footerText, gridX, textY); }
            usedHeight = textY - gridY;

            // This runs only right after a layout switch. It records the image edges for
            // onDrag and shifts the offsets so the grid lands fully inside the image, not
            // under a bar edge.
            if (previousLayout != layoutMode) {
                minY = 93;
                imageRight = imageX + imageSize.width;
                imageBottom = imageY + imageSize.height;
                imageLeft = imageX;

                if (mouseX > imageRight - gridWidth) { dragOffsetX = imageRight - gridWidth - mouseX; }
                else if (mouseX < imageLeft) { dragOffsetX = imageLeft - mouseX; }
                else { dragOffsetX = 0; }

                if (mouseY > imageBottom - usedHeight) { dragOffsetY = imageBottom - usedHeight - mouseY; }
                else { dragOffsetY = 0; }
            }
        }
        else if (layoutMode == 3) {
            // The bar shares the picture's left edge and width.
            gridX = imageX;
            // The bottom bar starts right below the image and is 160 px high.
            gridY = imageY + imageSize.height;

            drawGraphics.setColor(pictureBackground);
            drawGraphics.fillRect(gridX, gridY, imageSize.width, 160);
            eventTextX = gridX + 10;
            eventTextY = gridY + 32;

            drawGraphics.setColor(textColor);
            drawGraphics.setFont(titleFont);
            drawGraphics.drawString(monthNames[month] + "  " + year, eventTextX, eventTextY);
            // The day row starts 5 px below the title's text height.
            eventTextY = eventTextY + utils.textHeight(drawGraphics, monthNames[month], titleFont) + 5;

            drawBottomDays();
            if (footerText != null) {
                utils.textWidth(drawGraphics, footerText, footerFont);
                int width = imageSize.width;
                drawGraphics.setColor(textColor);
                drawGraphics.setFont(footerFont);
                // The footer starts a fifth of the picture width in and sits 80 px below the
                // weekday row.
                drawGraphics.drawString(footerText, eventTextX + imageSize.width / 5, eventTextY + 80);
            }
        }
        else { // 1 oder 2
            // Layout 1 puts the bar in the 200 px left of the picture, layout 2 right of it; since
            // gridY equals imageY, the bar spans the picture's height.
            if (layoutMode == 1) { gridX = imageX - 200; }
            else { gridX = imageX + imageSize.width; }

            // Must run after gridX is set, because every centered text in the bar measures from
            // labelCenterX.
            computeSideX();
            gridY = imageY;
            drawSidePanel();
        }
    } // + drawCalendar

    /**
     * Zeichnet die Linien des Monatsrasters.
     */
    private void drawMonthGrid() {
        // rowCount + 1 horizontal and 8 vertical lines close every cell; at 54 px the grid is 7 ×
        // 54 = 378 px wide.
        drawY = gridY;
        for (int dj = 0; dj < rowCount + 1; dj++) {
            drawGraphics.drawLine(gridX, drawY, gridX + gridWidth, drawY);
            drawY += cellWidth;
        }
        drawX = gridX;

        for (int dj = 0; dj < 8; dj++) {
            drawGraphics.drawLine(drawX, gridY, drawX, gridY + gridHeight);
            drawX += cellWidth;
        }
    }

    private void drawWeekdays() {
        drawGraphics.setFont(smallFont);
        // Names sit 10 px above the grid at each column's left edge, in the 9 pt font.
        drawX = gridX;
        drawY = gridY - 10;
        for (int dj = 0; dj < 7; dj++) {
            drawGraphics.drawString(weekdayNames[dj], drawX, drawY);
            drawX += cellWidth;
        }
    }

    /**
     * Schreibt die Tageszahlen in das Raster, nach dem Sonntag folgt die naechste Zeile.
     */
    private void drawDays() {
        // Numbers start 5 px into the column of the 1st and 20 px below the grid top.
        int weekday = firstWeekday;

        drawGraphics.setFont(dayNumberFont);
        eventTextX = gridX + 5;
        drawX = eventTextX + weekday * cellWidth;
        // The last column starts 6 cells in, so passing it means Sunday was just drawn. Example:
        // after Sunday drawX is eventTextX + 7 × 54, beyond the limit, so it wraps to the next
        // row's first column.
        int limitX = eventTextX + (6 * cellWidth);
        drawY = gridY + 20;

        for (int dj = 0; dj < daysInMonth; dj++) {
            // The weekday is passed so that Sundays get the red number color.
            createDayState(dj, weekday);
            drawGraphics.setColor(dayColor);
            drawGraphics.drawString(app.draw.GraphicsUtil.intToString(dj + 1), drawX, drawY);

            drawX = drawX + cellWidth;
            if (drawX > limitX) {
                drawX = eventTextX;
                drawY = drawY + cellWidth;
            }
            weekday = weekday + 1;
            if (weekday == 7) { weekday = 0; }
        }
    }

    private void drawEvents() {
        int x2 = gridX;
        drawGraphics.setFont(holidayFont);
        for (int dj = 0; dj < daysInMonth; dj++) {
            // With weekday -1 only the entry's kind decides the colors; here only eventColor is
            // used.
            createDayState(dj, -1);
            if (currentDay != null && !currentDay.repeated) {
                setEventText(currentDay.title, dj, true);
                drawGraphics.setColor(eventColor);

                // The title line uses eventColor and the subtitle uses textColor; each entry
                // advances textY by one line, or by two with a subtitle.
                drawGraphics.drawString(cellText, x2, textY);
                if (currentDay.subtitle.length() > 0) {
                    setEventText(currentDay.subtitle, dj, false);
                    textY += lineSpacing;
                    drawGraphics.setColor(textColor);
                    drawGraphics.drawString(cellText, x2, textY);
                }
                textY += lineSpacing;
            }
        }
    }

    /**
     * Builds cellText as "day.month." plus two spaces, padding single-digit days with two leading
     * spaces, then adds the text and, for titles, the states and their note. Example: day index 15
     * in month index 3 with "Ostern" gives "16.4.  17.4.  Ostern  ".
     */
    private void setEventText(String customText, int day, boolean withStates) {
        day = day + 1;
        int monthIndex = month + 1;
        if (day < 10) { cellText = "  " + new Integer(day).toString(); }
        else { cellText = new Integer(day).toString(); }
        cellText = cellText + "." + new Integer( monthIndex ).toString() + ".";
        cellText = cellText + "  ";		// ueblicher Platz zwischen Datum und Text

        // zweitaegige Feste mit dem Folgetag
        if (customText.equals("Ostern") || customText.equals("Pfingsten") || customText.equals("Weihnachten")) {
            cellText = cellText + new Integer(day + 1).toString();
            cellText = cellText + "." + new Integer( monthIndex ).toString() + ".";
            cellText = cellText + "  ";		// ueblicher Platz zwischen Datum und Text
        }
        cellText = cellText + customText;

        cellText = cellText + "  ";		// ueblicher Platz zwischen Datum und Text
        if (withStates) {		// Bundeslaender anhaengen
            if (currentDay.states.length() > 0) {
                cellText = cellText + "  " + currentDay.states;
                if (currentDay.statesNote.length() > 0) {
                    cellText = cellText + "  " + currentDay.statesNote;
                }
            }
        }
    }

    private void computeSideX() {
        // Center of the 200 px bar.
        labelCenterX = gridX + 100;
    }

    /**
	 * Zeichnet die Leiste links oder rechts vom Monatsbild.
	 */
    private void drawSidePanel() {
        // Fills the bar over the picture's height, then draws month and year, one line per day
        // with its events below, and finally the footer lines.
        drawGraphics.setColor(pictureBackground);
        drawGraphics.fillRect(gridX, gridY, 200, imageSize.height);
        drawX = utils.centerX(gridX, 200, drawGraphics, monthNames[month], titleFont);
        drawY = gridY + 50;
        drawGraphics.setColor(textColor);
        drawGraphics.setFont(titleFont);
        drawGraphics.drawString(monthNames[month], drawX, drawY);

        // The year is drawn at the month name's x, so the two are left-aligned.
        drawY += 30;
        drawGraphics.drawString(app.draw.GraphicsUtil.intToString(year), drawX, drawY);

        drawY += 50;
        int weekday = firstWeekday;
        int digitWidth = utils.textWidth(drawGraphics, "01", dayNumberFont);
        // A day row is a span of the "Mo" width plus the "01" width times 1.1875, centered on
        // labelCenterX, with the weekday at its left. Example: 20 + 16 = 36 px gives 42.75 before
        // toInt.
        int cellWidth2 = GraphicsUtil.toInt((utils.textWidth(drawGraphics, "Mo", weekdayFont) + digitWidth) * 1.1875);

        int startX = centeredX(cellWidth2);
        // Two-digit numbers end at the span's right edge; a one-digit number is shifted right by
        // half a digit width to keep that alignment.
        int numberX = labelCenterX + (cellWidth2 / 2) - digitWidth;

        for (int dj = 0; dj < daysInMonth; dj++) {

            // weekday is not wrapped in this loop, hence the modulo.
            int index = weekday % 7;
            drawGraphics.setFont(weekdayFont);
            drawGraphics.setColor(textColor);
            drawGraphics.drawString(weekdayShort[index], startX, drawY);
            drawGraphics.setFont(dayNumberFont);

            createDayState(dj, index);
            drawGraphics.setColor(dayColor);
            if (dj + 1 >= 10) {
                drawGraphics.drawString(app.draw.GraphicsUtil.intToString(dj + 1), numberX, drawY);
            }
            else {
                drawGraphics.drawString(app.draw.GraphicsUtil.intToString(dj + 1), numberX + digitWidth/2, drawY);
            }
            // Eventtext unter dem Datum
            if (currentDay != null && !currentDay.repeated) {
                drawSideEvent(currentDay.title, 1);
                // States and their note each get a 20 px line in the small font, centered in the
                // bar.
                if (currentDay.states.length() > 0) {
                    drawY += 20;
                    setCurrentFont(smallEventFont);
                    drawX = textX(currentDay.states);
                    drawGraphics.drawString(currentDay.states, drawX, drawY);

                    if (currentDay.statesNote.length() > 0) {
                        drawY += 20;
                        drawX = textX(currentDay.statesNote);
                        drawGraphics.drawString(currentDay.statesNote, drawX, drawY);
                    }
                }
                if (currentDay.subtitle.length() > 0) { drawSideEvent(currentDay.subtitle, 2); }
            }
            weekday++;
            // Each day advances at least 20 px, more when it has event lines.
            drawY += 20;
        }

        if (footerLines != null) {
            // The footer follows the last day after one blank line.
            drawY += 20; 		// Leerzeile
            drawGraphics.setColor(textColor);
            drawGraphics.setFont(footerFont);
            for (int dj = 0; dj < 3; dj++) {
                if (footerLines[dj] != null && footerLines[dj].length() > 0) {
                    drawX = utils.centerX(gridX, 200, drawGraphics, footerLines[dj], footerFont);
                    drawGraphics.drawString(footerLines[dj], drawX, drawY);
                    drawY += 20;
                }
            }
        }
    }

    /**
     * Zeichnet einen Eventtext zentriert in der Seitenleiste.
     * @param kind 1: Feiertagsbezeichnung, auf hoechstens 180 Pixel Breite verkleinert
     */
    private void drawSideEvent(String text, int kind) {
        // Example: a holiday name 200 px wide in 16 pt loses one point at a time until it measures
        // 180 px or less, which keeps 10 px free on each side of the 200 px bar.
        drawY += 20;

        if (kind == 1) {
            drawGraphics.setColor(eventColor);

            setEventFont();
            Font eventFont2 = currentFont;
            int width = measureText(text, eventFont2);
            int size = eventFont2.getSize();

            while (width > 180) {
                size = size - 1;
                // A bold font of the same name is built each step; only the final size is made
                // current.
                eventFont2 = new Font(currentFont.getFontName(), Font.BOLD, size);
                width = measureText(text, eventFont2);
            }
            setCurrentFont(eventFont2);
        }
        else {
            // A subtitle always uses the 13 pt font in textColor, without shrinking.
            drawGraphics.setColor(textColor);
            setCurrentFont(eventFont);
        }
        drawX = textX(text);
        drawGraphics.drawString(text, drawX, drawY);
    }

    /**
	 * Zeichnet die Tage nebeneinander in der Leiste unter dem Monatsbild.
     */
    private void drawBottomDays() {
        int weekday = firstWeekday;
        // The picture width is split into daysInMonth + 1 columns. Example: 960 px and 31 days
        // give 30 px per day.
        int cellWidth2 = GraphicsUtil.divideRounded(imageSize.width, daysInMonth + 1);
        drawX = eventTextX;

        // Row ends start at 0 for each draw, so only texts of this month compete for space.
        rowEnds = new int[4];
        for (int dj = 0; dj < daysInMonth; dj++) {	// Tag 1..letzter Tag
            int gridDrawX2 = drawX;
            int dayOfWeek = weekday % 7;
            setCurrentFont(weekdayFont);
            drawGraphics.setColor(textColor);

            drawY = eventTextY;
            drawGraphics.drawString(weekdayShort[dayOfWeek], drawX, drawY);
            // Center of the weekday abbreviation; the day number is centered on it below.
            int eventX = drawX + (textWidth(weekdayShort[dayOfWeek]) / 2);

            setCurrentFont(dayNumberFont);
            createDayState(dj, dayOfWeek);
            drawGraphics.setColor(dayColor);

            drawY += 20;
            String dayNumber = app.draw.GraphicsUtil.intToString(dj + 1);
            drawGraphics.drawString(dayNumber, eventX - (textWidth(dayNumber) / 2), drawY);
            if (currentDay != null) {
                if (!currentDay.repeated) {
                    setEventFont();
                    drawGraphics.setColor(eventColor);
                    // The title drops sortOrder + 1 lines below the number, so entries with
                    // different sortOrder use different rows. Example: sortOrder 1 puts it 40 px
                    // below the number.
                    drawY += (20 * (currentDay.sortOrder + 1));
                    gridDrawX2 = placeText(gridDrawX2, currentDay.title, currentFont, 0);
                    drawGraphics.drawString(currentDay.title, gridDrawX2, drawY);
                }
                // States and the subtitle are drawn even for a repeated entry, at the x of the
                // last title placed.
                if (currentDay.states.length() > 0) {
                    setCurrentFont(smallEventFont);
                    drawY += 20;
                    drawGraphics.drawString(currentDay.states, gridDrawX2, drawY);

                    if (currentDay.statesNote.length() > 0) {
                        drawY += 20;
                        drawGraphics.drawString(currentDay.statesNote, gridDrawX2, drawY);
                    }
                }

                if (currentDay.subtitle.length() > 0) {
                    setCurrentFont(eventFont);
                    drawGraphics.setColor(textColor);
                    drawY += 20;
                    // The subtitle goes one row below the title's row and is placed starting from
                    // this day's column.
                    gridDrawX2 = placeText(drawX, currentDay.subtitle, currentFont, 1);
                    drawGraphics.drawString(currentDay.subtitle, gridDrawX2,  drawY);
                }
            }
            // The next day moves one column right, whatever width the texts took.
            drawX = drawX + cellWidth2;
            weekday = weekday + 1;
        } // daysInMonth
    }

    /**
	 * Schiebt einen Text so, dass er sich in seiner Zeile nicht mit dem vorigen
	 * ueberschneidet und nicht ueber den rechten Bildrand hinausgeht.
	 * 
	 * @return x-Position des Textes
	 */
    private int placeText(int gridDrawX2, String text, Font eventFont2, int rowOffset) {
        // Example: rowEnds[row] = 300, x = 290 and width 80: 290 - 5 < 300 moves x to 305 and the
        // row end to 385. If end plus 10 passes the picture's right edge, the text is pulled left
        // to end 10 px inside it, and the row end becomes the text's start.
        int width = utils.textWidth(drawGraphics, text, eventFont2);
        int rightEdge = gridX + imageSize.width;

        // row is sortOrder plus rowOffset and must stay within 0 to 3, because rowEnds
        // holds four rows.
        int row = currentDay.sortOrder + rowOffset;
        if (gridDrawX2 - 5 < rowEnds[row]) {
            gridDrawX2 = rowEnds[row] + 5;
        }
        rowEnds[row] = gridDrawX2 + width;
        if (rowEnds[row] + 10 > rightEdge) {
            gridDrawX2 = rightEdge - 10 - width;
            rowEnds[row] = gridDrawX2;
        }
        return gridDrawX2;
    }

    /**
     * Looks up the day's entry and picks its colors. The number is red on Sundays (weekday 6) and
     * for kind 'g', orange for 'r', otherwise textColor; the event text takes those colors only
     * while redHolidays is on. Callers pass -1 when the weekday doesn't matter.
     */
    private void createDayState(int dayIndex, int weekday) {
        boolean condition = false;

        currentDay = (CalendarEntry) dayMap.get(dayKey(year, month, dayIndex));
        if (currentDay != null) { condition = true; }
        if (weekday == 6) { dayColor = utils.red; }
        else {
            if (condition) {
                if (currentDay.kind == 'g') { dayColor = utils.red; }
                else if (currentDay.kind == 'r') { dayColor = utils.orange; }
                else { dayColor = textColor; }
            }
            else { dayColor = textColor; }
        }

        if (condition) {
            if (redHolidays) {
                if (currentDay.kind == 'g') { eventColor = utils.red; }
                else {
                    if (currentDay.kind == 'r') { eventColor = utils.orange; }
                    else { eventColor = textColor; }
                }
            }
            else { eventColor = textColor; }
        }
        else { eventColor = textColor; }
    }

    /**
     * Month and day are zero-based, as in addHoliday. Example: year 2017, month index 3, day index
     * 15 give 20170315.
     */
    private static int dayKey(int year, int month, int day) {
        return (year * 10000 + month * 100 + day);
    }

    @Override
    public final void computeHintPosition() {
        // The hint sits 30 px right of the image's left edge and 30 px above its bottom edge.
        hintPoint = new Point(imageX + 30, imageY + imageSize.height - 30);
    }

    /**
     * Redraws without reloading, then draws the watermark at the hint point; pickColorAt runs on
     * that point before highlightColor is used.
     */
    @Override
    public final void onChange() {
        drawCalendar(false);
        computeHintPosition();
        if (hintPoint != null && monthImage != null) {

            int x = hintPoint.x;
            int y = hintPoint.y;
            pickColorAt(x, y);

            drawGraphics.setColor(highlightColor);
            drawWatermarkAt(drawGraphics, x, y);
        }
    }

    @Override
    public final JPopupMenu createPopupMenu() {
        String[] customText = {
                "", "Wechsel Schriftart:"
        };

        popupMenu = new JPopupMenu();
        Rectangle rectangle;

        // The popup offers text options inside the calendar area and navigation outside it. In
        // layout 0 the area runs from 28 px above the title baseline down to textY, so it covers
        // the events and the footer.
        if (layoutMode == 0) {
            int y = titleY - 28;
            rectangle = new Rectangle(gridX, y, gridWidth, textY - y);
        }
        else if (layoutMode == 1 || layoutMode == 2) {
            rectangle = new Rectangle(gridX, gridY, 200, imageSize.height);
        }
        else { rectangle = new Rectangle(gridX, gridY, imageSize.width, 160); }

        if (rectangle.contains(mouseX, mouseY)) {

            addRadioItem(popupMenu, textBlackMenu, null, textBlack);
            addRadioItem(popupMenu, holidayRedMenu, null, redHolidays);
            popupMenu.addSeparator();
            addLocalizedItem(popupMenu, customText);

            // The current font is shown with a trailing "aktuell" marker.
            for (String name : fontNames) {
                if (name.equals(fontNames[fontIndex])) {
                    String label = name + "          aktuell";
                    addMenuItem(popupMenu, label, true);
                }
                else { addMenuItem(popupMenu, name, true); }
            }
            popupMenu.addSeparator();
            addMenuItem(popupMenu, "Legende Bundesl\u00e4nder", true);
            // Remembered so the state legend opens beside where this menu was opened.
            menuMouseX = mouseX;
            menuMouseY = mouseY;
        }
        else {
            addLocalizedItem(popupMenu, nextMonthMenu);
            addLocalizedItem(popupMenu, previousMonthMenu);
            addLocalizedItem(popupMenu, year2017Menu);
            addLocalizedItem(popupMenu, year2018Menu);
            addLocalizedItem(popupMenu, backMenu);

            popupMenu.addSeparator();
            addLocalizedItem(popupMenu, loadImageMenu);
            // Saving is offered only while a chosen file is shown.
            if (hasCustomImage) { addLocalizedItem(popupMenu, saveImageMenu); }
            addLocalizedItem(popupMenu, printMenu);
            addLocalizedItem(popupMenu, outputMenu);
            addLocalizedItem(popupMenu, scaledOutputMenu);

            popupMenu.addSeparator();
            addMenuItem(popupMenu, "Die Position der Kalenderdaten mit der Maus \u00e4ndern:", false);
            addMenuItem(popupMenu, "Darstellung in einer Leiste an den Seiten und unten", false);
            addMenuItem(popupMenu, "", false);
            addLocalizedItem(popupMenu, infoMenu);
        }
        return (popupMenu);
    }

    /**
	 * Zeigt das Menue mit den Monaten eines Jahres.
	 * yearOffset 0 = 2017, 1 = 2018
     */
    private void showMonthMenu(int yearOffset) {
        popupMenu = new JPopupMenu();
        // A month picked from this menu is shown in menuYear; the two header items are added with
        // false.
        menuYear = yearOffset + 2017;
        addMenuItem(popupMenu, "Jahr " + menuYear, false);
        addMenuItem(popupMenu, "", false);

        for (int dj = 0; dj < 12; dj++) { addMenuItem(popupMenu, monthNames[dj], true); }
        showPopup(popupMenu, mouseX, mouseY);
    }

    private void showStateMenu() {
        String[] stateNames = {
                "BW   Baden-W\u00fcrttemberg",
                "BY     Bayern",
                "BE     Berlin",
                "BB     Brandenburg",
                "HB     Bremen",
                "HH     Hamburg",
                "HE     Hessen",
                "MV    Mecklenburg-Vorpommern",
                "NI      Niedersachsen",
                "NW   Nordrhein-Westfalen",
                "RP    Rheinland-Pfalz",
                "SL    Saarland",
                "SN    Sachsen",
                "ST     Sachsen-Anhalt",
                "SH    Schleswig-Holstein",
                "TH     Th\u00fcringen"
        };
        popupMenu = new JPopupMenu();

        for (String stateName : stateNames) { addMenuItem(popupMenu, stateName, false); }

        int menuX, menuY;
        if (layoutMode == 0) {
            // In layout 0 the legend opens 225 px left of the grid, or 10 px right of it if that
            // would start left of the picture; beside a bar it opens on the picture's side.
            menuX = gridX - 225;
            if (menuX < imageX) { menuX = gridX + gridWidth + 10; }
            menuY = menuMouseY;
        }
        else if (layoutMode == 3) {
            menuX = menuMouseX;
            menuY = mouseY;
        }
        else {
            if (layoutMode == 1) { menuX = gridX + 200 + 10; }
            else { menuX = gridX - 225; }
            menuY = menuMouseY;
        }
        showPopup(popupMenu, menuX, menuY);
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Commands are compared first with each menu array's languageIndex entry, then with the
        // font names and last with the month names.
        super.actionPerformed(event);
        boolean fontMatched = false;
        String actionString = "";

        if (fileValid && !expired) { actionString = event.getActionCommand(); }
        if (actionString.equals(nextMonthMenu[languageIndex])) { goNextMonth(); }
        else if (actionString.equals(previousMonthMenu[languageIndex])) { goPreviousMonth(); }
        else if (actionString.equals(year2017Menu[languageIndex])) { showMonthMenu(0); }
        else if (actionString.equals(year2018Menu[languageIndex])) { showMonthMenu(1); }
        else if (actionString.equals(backMenu[languageIndex])) {
            // Returns to the month saved by the last rememberMonth, after the save prompt and
            // storing the current month's record.
            if (savedMonth != -1) {
                confirmAndSave();
                month = savedMonth;
                year = savedYear;
                drawCalendar(true);
            }
        }
        else if (actionString.equals(loadImageMenu[languageIndex])) {
            // A cancelled choice keeps the picture shown now.
            Path chosenPath = imageStore.chooseFile(false, imageStore.path);
            if (chosenPath != null) {
                imageStore.imagePath = chosenPath;
                // The next chooser opens in the folder of this file.
                imageStore.path = GraphicsUtil.getParent(imageStore.imagePath);
                imageStore.calendarPanel.hasCustomImage = true;
                imageStore.calendarPanel.needsRedraw = false;
                imageStore.calendarPanel.drawCalendar(false);
            }
            redrawPending = true;
        }
        else if (actionString.equals(saveImageMenu[languageIndex])) {
            // The saved file is now the stored month picture, so the custom flag is cleared.
            saveMonthImage();
            hasCustomImage = false;
        }
        else if (actionString.equals(textBlackMenu[languageIndex])) {
            setTextBlack( ! textBlack );
            drawCalendar(false);
            redrawPending = true;
            // unsaved marks a changed per-month setting; these toggles reach frame.days through
            // storeMonthRecord.
            unsaved = true;
        }
        else if (actionString.equals(holidayRedMenu[languageIndex])) {
            redHolidays = ! redHolidays;
            drawCalendar(false);
            redrawPending = true;
            unsaved = true;
        }
        else if (actionString.equals(printMenu[languageIndex])) {
            // Prints the cropped picture and its bar, fitted into 920 × 610 with the watermark
            // added and centered on a white 920 × 630 page, from a PrintThread.
            BufferedImage resultImage = cropCurrentImage();
            Dimension dimension = utils.fitSize(
                    resultImage, 920, 610
            );		// fuer kleinen Rand
            Image resizedImage;
            if (resultImage.getWidth() == dimension.width && resultImage.getHeight() == dimension.height) { resizedImage = resultImage; }
            else { resizedImage = utils.scaleImage(resultImage, dimension); }

            BufferedImage resultImage2 = utils.toBufferedImage(resizedImage);
            // The ratio of fitted to cropped width lets computeOffset scale its margins. Example:
            // an 1840 px crop fitted to 920 gives 0.5.
            double printScale = (double) resultImage2.getWidth() / resultImage.getWidth();
            Point location = computeOffset(layoutMode, resultImage2.getHeight(), printScale);
            Graphics2D resultGraphics = resultImage2.createGraphics();

            pickColorAt(location.x, location.y);
            resultGraphics.setColor(highlightColor);
            enableAntialiasing(resultGraphics, true);
            drawWatermark(resultGraphics, location);

            // Example: a fitted 915 × 610 image lands at ((920 - 915) / 2, (630 - 610) / 2) = (2,
            // 10).
            resultImage = new BufferedImage(920, 630, BufferedImage.TYPE_INT_RGB);
            resultGraphics = resultImage.createGraphics();
            resultGraphics.setColor(utils.white);
            resultGraphics.fillRect(0, 0, 920, 630);

            // jetzt gleichmaessige Raender
            resultGraphics.drawImage(resultImage2, (920 - dimension.width) / 2, (630 - dimension.height) / 2, null);

            PrintThread printThread = new PrintThread(resultImage);
            printThread.start();
        }
        else if (actionString.equals(outputMenu[languageIndex])) { renderImage(false, layoutMode); }
        else if (actionString.equals(scaledOutputMenu[languageIndex])) { renderImage(true, layoutMode); }
        else if (actionString.equals("Legende Bundesl\u00e4nder")) { showStateMenu(); }
        else {
            // Schriftart oder Monat aus dem Menue
            for (int dj = 0; dj < fontNames.length; dj++) {

                // Updating fontIndex makes the popup mark the new font as current; loadFonts
                // rebuilds every size from it.
                if (fontNames[dj].equals(actionString)) {
                    fontIndex = dj;
                    fontName = fontNames[fontIndex];
                    loadFonts();

                    frame.statusMessage = "neue Schriftart: " + fontName;
                    drawCalendar(false);
                    fontMatched = true;
                    redrawPending = true;
                    unsaved = true;
                    break;
                }
            }
            if (! fontMatched) {
                for (int dj = 0; dj < 12; dj++) {
                    if (monthNames[dj].equals(actionString)) {
                        // The current month is remembered and stored before switching, so the back
                        // item can return to it.
                        rememberMonth();
                        month = dj;
                        year = menuYear;
                        drawCalendar(true);
                        break;
                    }
                }
            }
        } // else
        // Runs after every command, including ones that matched nothing.
        frame.updateView();
    }

    private void loadFonts() {
        // All fonts are bold in one family: 28 title, 9 weekday row, 15 weekday, 18 day number, 16
        // holiday, 13 event, 11 small event, 14 footer.
        titleFont = new Font(fontName, Font.BOLD, 28);
        smallFont = new Font(fontName, Font.BOLD, 9);
        weekdayFont = new Font(fontName, Font.BOLD, 15);
        dayNumberFont = new Font(fontName, Font.BOLD, 18);
        holidayFont = new Font(fontName, Font.BOLD, 16);
        eventFont = new Font(fontName, Font.BOLD, 13);
        smallEventFont = new Font(fontName, Font.BOLD, 11);
        footerFont = new Font(fontName, Font.BOLD, 14);
    }

    // *******************
    private void setCurrentFont(Font eventFont2) {
        currentFont = eventFont2;
        drawGraphics.setFont(currentFont);
    }

    private void setEventFont() {
        // Requires currentDay to be non-null; 'g' gets the 16 pt font, 'r' the 11 pt font and
        // other kinds the 13 pt font.
        if (currentDay.kind == 'g') { currentFont = holidayFont; }
        else if (currentDay.kind == 'r') { currentFont = smallEventFont; }
        else { currentFont = eventFont; }
        drawGraphics.setFont(currentFont);
    }

    private int textX(String text) {
        // Centers text of the current font on labelCenterX, which computeSideX sets only for the
        // side bars.
        return(centeredX(textWidth(text)));
    }

    private int centeredX(int width) {
        return(labelCenterX - width / 2);
    }

    private int textWidth(String text) {
        return(measureText(text, currentFont));
    }

    private int measureText(String text, Font eventFont2) {
        return(utils.textWidth(drawGraphics, text, eventFont2));
    }
    // *******************

    private void setTextBlack(boolean textBlack) {
        this.textBlack = textBlack;
        // White text is the only alternative to black.
        if (this.textBlack) { textColor = utils.black; }
        else { textColor = utils.white; }
    }

    private void saveMonthImage() {
        // Saves scaledImage, not the full-size original, under the first path drawCalendar tries
        // for this month, so later reloads show it.
        File saveMonthFile = new File(
                imageStore.sessionPath, monthNames[month] + year + ".png"
        );
        imageStore.saveImage(saveMonthFile,
                utils.toBufferedImage(scaledImage), monthImageSavedMessage[languageIndex], true);
    }

    @Override
    public final boolean canStartDrag() {
        boolean flag = false;

        // Layout 0 starts a drag only inside the grid cells, not on the title or the events;
        // layout 3 starts one anywhere below the picture within its width, and the side bars
        // anywhere within their 200 px width.
        if (layoutMode == 0) {
            if (mouseX >= gridX &&
                    mouseX <= gridX + gridWidth
                    && mouseY >= gridY
                    && mouseY <= gridY + gridHeight)
            { flag = true; }
        }
        else if (layoutMode == 3) {
            if (mouseX >= imageX
                    && mouseX <= imageX + imageSize.width
                    && mouseY > imageY + imageSize.height)
            { flag = true; } }
        else if (layoutMode == 1 || layoutMode == 2) {
            if (mouseX >= gridX && mouseX <= gridX + 200) { flag = true; }
        }
        return(flag);
    }

    @Override
    public final void onDragStart() {
        // Within layout 0 the grab point is kept; coming from a bar the offsets are zeroed, so the
        // grid corner jumps to the mouse.
        if (previousLayout == layoutMode) {
            dragOffsetX = gridX - dragStartX;
            dragOffsetY = gridY - dragStartY;
        }
        else {
            dragOffsetY = 0;
            dragOffsetX = 0;
        }
        previousLayout = layoutMode;
        layoutMode = 0;

        // Only a switch from a bar redraws here. During that draw previousLayout still holds the
        // old bar, so drawCalendar recomputes the picture edges and clamps the offsets.
        if (layoutMode != previousLayout) {
            needsRedraw = false;
            repositionPending = true;
            drawCalendar(false);
            frame.updateView();
        }
        // Resetting to -1 makes the next drawCalendar in layout 0 recompute the image edges and
        // clamp the offsets, until onDrag sets previousLayout again.
        previousLayout = -1;
    } // + onDragStart

    /**
	 * Verschiebt das Kalendarium mit der Maus. Am linken, rechten oder unteren Bildrand
	 * wechselt die Darstellung in die entsprechende Leiste.
	 */
    @Override
    public final void onDrag() {
        int x = mouseX + dragOffsetX;
        int y = mouseY + dragOffsetY;

        // Raises the offset so the next placement puts the grid top at minY. Example: y = 80 with
        // minY 93 adds 13.
        if (y < minY) { dragOffsetY = dragOffsetY + (minY - y); }
        previousLayout = layoutMode;
        // The left edge is tested first, then the right edge and then the bottom edge, so the
        // first edge crossed in that order decides the bar.
        if (x < imageLeft) { layoutMode = 1; }
        else if (x + gridWidth > imageRight) { layoutMode = 2; }
        else if (y + usedHeight > imageBottom) { layoutMode = 3; }

        if (layoutMode != previousLayout) {
            if (layoutMode != 0) {
                dragState = -1;
            }
            // Achtung: dragOffsetX, dragOffsetY bleiben!
            needsRedraw = false;
        }
        // In layout 0 every move redraws; in a bar only the switch itself does.
        if (layoutMode != previousLayout || layoutMode == 0) {
            repositionPending = true;
            drawCalendar(false);
            frame.updateView();
        }
        redrawPending = true;
    } // + onDrag

    private void renderImage(boolean scaleAsk, byte outputLayout) {
        double scaleFactor = 0.0d;
        BufferedImage resultImage = cropCurrentImage();

        // Only the scaled export asks for a factor, accepted from 0.3 to 3.0; the same cropped
        // image is handed to the export thread either way.
        if (scaleAsk) {
            String input = JOptionPane.showInputDialog(
                    this,
                    "Werte von " + "0.3" + " bis " + "3.0",
                    "Bild prop. vergroessern / verkleinern",
                    JOptionPane.PLAIN_MESSAGE
            );

            if (input == null) { scaleFactor = -1; }
            else if (input.length() == 0) { scaleFactor = -1; }

            else {
                scaleFactor = utils.parseDouble( input );
                if (scaleFactor < 0.3 || scaleFactor > 3.0) {
                    scaleFactor = -1;
                    frame.setStatusMessage(invalidInputMessage[languageIndex] + "   " + input);
                }
            }
            dialogShown = true;
        }	// scaleAsk

        // -1 means the dialog was cancelled, left empty or out of range, and nothing is rendered.
        // scaleFactor stays 0.0 when no scale was asked.
        if (scaleFactor != -1) {
            if (renderThread == null) {
                renderThread = new ExportThread(
                        this, resultImage, scaleAsk, scaleFactor,
                        monthNames[month], year, outputLayout
                );
                renderThread.start();
                frame.setStatusMessage("Ausgabe kann je nach Bildgr\u00f6\u00dfe etwas dauern...");
            }
            else { frame.setStatusMessage("2. Ausgabe gleichzeitig nicht vorgesehen"); }
            frame.updateView();
        }
    }

    /**
     * Crops the picture plus its bar for the current layout from displayImage.
     */
    private BufferedImage cropCurrentImage() {
        BufferedImage readyImage = null;

        if (layoutMode == 0) {
            readyImage = displayImage.getSubimage(imageX, imageY, imageSize.width, imageSize.height);
        }
        else if (layoutMode == 3) {
            readyImage = displayImage.getSubimage(imageX, imageY, imageSize.width, imageSize.height + 160);
        }
        else if (layoutMode == 1) {
            readyImage = displayImage.getSubimage(imageX - 200, imageY, imageSize.width + 200, imageSize.height);
        }
        else if (layoutMode == 2) {
            readyImage = displayImage.getSubimage(imageX, imageY, imageSize.width + 200, imageSize.height);
        }

        // getSubimage shares pixels with displayImage, so the crop is copied into its own RGB
        // image before it is handed on.
        BufferedImage resultImage2 = new BufferedImage(readyImage.getWidth(), readyImage.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D resultGraphics = resultImage2.createGraphics();
        resultGraphics.drawImage(readyImage, 0, 0, null);
        return(resultImage2);
    }

    /**
     * margin and the lift from the bottom are 30 px times scale. Layout 1 also skips the scaled
     * 200 px bar, and layout 3 also lifts by the scaled 160 px bar. For example, scale 0.5 and
     * height 400 give y = 385 in layouts 0 and 2, and y = 305 in layout 3.
     */
    static Point computeOffset(byte layoutMode, int imageHeight, double scale) {
        int x, y;

        int margin = GraphicsUtil.toInt(scale * 30);
        int bottom = imageHeight - GraphicsUtil.toInt(scale * 30);

        // Layout 2's bar lies to the right, so its x matches layout 0.
        if (layoutMode == 0) { x = margin; y = bottom; }
        else if (layoutMode == 1) { x = GraphicsUtil.toInt(scale * 200) + margin;  y = bottom; }
        else if (layoutMode == 2) { x = margin; y = bottom; }
        else if (layoutMode == 3) {
            x = margin;
            y = bottom - GraphicsUtil.toInt(scale * 160);
        }
        else { x = 0; y = 0; }
        Point location = new Point(x, y);
        return(location);
    }

    @Override
    public final void onArrowRight() {
        goNextMonth();
    }

    /**
     * At the last covered month the month stays 11 and nothing is redrawn, though rememberMonth
     * has already saved it and run the save prompt.
     */
    private void goNextMonth() {
        boolean flag = true;
        rememberMonth();

        month = month + 1;
        if (month == 12) {
            if (year == 2017) { month = 0; year = year + 1; }
            else { month = 11; flag = false; }
        }
        if (flag) { drawCalendar(true); }
    }

    @Override
    public final void onArrowLeft() {
        goPreviousMonth();
    }

    /**
     * At the first covered month the month stays 0 and nothing is redrawn; the month is still
     * remembered.
     */
    private void goPreviousMonth() {
        boolean flag = true;
        rememberMonth();

        month = month - 1;
        if (month < 0) {
            if (year == 2018) { month = 11; year = year - 1; }
            else { month = 0; flag = false; }
        }
        if (flag) { drawCalendar(true); }
    }

    /**
     * Records the month left behind for the back item, then runs the save prompt and stores the
     * month record.
     */
    private void rememberMonth() {
        savedMonth = month;
        savedYear = year;
        confirmAndSave();
    }

    /**
	 * Fragt bei eigenem Bild nach dem Speichern und merkt sich Layout und Farben des Monats.
     */
    private void confirmAndSave() {
        askSaveMonthImage();
        storeMonthRecord();
    }

    final void askSaveMonthImage() {
        // The custom flag is cleared whatever the answer, so the prompt appears once per chosen
        // picture.
        if (hasCustomImage) {
            int answer = JOptionPane.showConfirmDialog(this, "Eigenes Bild als Monatsbild speichern", "", JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) { saveMonthImage(); }
            hasCustomImage = false;
        }
    }

    final void storeMonthRecord() {
        // Only layout 0 keeps a grid position; the bars store 0, 0, which drawCalendar ignores
        // outside layout 0.
        int lx, ly;
        if (layoutMode == 0) { lx = gridX; ly = gridY; }
        else { lx = 0; ly = 0; }
        frame.days.put(
                currentKey(),
                new DayRecord(layoutMode, lx, ly, textBlack, redHolidays));
        unsaved = true;
    }

    private int currentKey() {
        return(makeKey(year, month));
    }

    static int makeKey(int year, int month) {
        // The month key is (year - 2000) * 100 + month. For example, year 2018 with month index 11
        // gives 1811. It differs from dayKey.
        return((year - 2000) * 100 + month);
    }

    @Override
    public final void focusLost(FocusEvent event) {
        // Focus is requested again at once, so the panel keeps receiving key events.
        focused = false;
        requestFocusInWindow();
    }

    @Override
    public final void onMouseMove() {
    }


    /**
     * Builds a month record from its parts, in the same field order storeMonthRecord uses.
     */
    static DayRecord createDayRecord(byte layoutMode2, 
            int gridX2, int gridY2, boolean textBlack2, boolean redHolidays2) {
        return(new DayRecord(
                layoutMode2, gridX2, gridY2, textBlack2, redHolidays2));
    }

}
