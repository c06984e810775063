/*
 * Tests moving through months, picking a month, going back, holiday colours, dragging the calendar
 * between free and bar placements, info, window keys and expiry. Months are zero-based indexes
 * held in the panel's year and month fields, which assertMonth reads directly. Drawn results are
 * compared as pixel strips or colour counts from copies of the shown image. Dialogs raised by keys
 * are answered from the test thread while the key is handled on the event thread.
 */
package eu.obbeno.kalender;

import static eu.obbeno.kalender.CalendarRun.bar;
import static eu.obbeno.kalender.CalendarRun.count;
import static eu.obbeno.kalender.CalendarRun.leftStrip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The calendar view jobs: months, back, holidays, moving the calendar, info, window keys, expiry. */
class ViewJobsTest {
  static final String NEXT = "N\u00e4chster Monat (Pfeil rechts)", PREVIOUS = "Vorheriger Monat (Pfeil links)";
  static final int BLACK = 0x000000, RED = 0xFF0000, ORANGE = 0xFF7B00, GREEN = 0x00FF00, BAR = 0xD0D7F1;
  CalendarRun run;

  @AfterEach
  void close() throws Exception {
    run.dispose();
  }

  private void assertMonth(int year, int month) {
    assertEquals(year, run.panel.year);
    assertEquals(month, run.panel.month);
  }

  @Test
  void arrowKeysAndPopupStepThroughTheMonthsAndStopAtBothEnds() throws Exception {
    // Starts at index 10, November 2017, so two steps forward cross into January 2018.
    run = CalendarRun.fresh().behindChecks(2017, 10);
    // a toggle flips the buffers: the months drawn after it must still reach the screen
    run.command("Feiertagsbezeichnung Rot");
    int[] november = leftStrip(run.shown());
    run.key(KeyEvent.VK_RIGHT);
    assertMonth(2017, 11);
    int[] december = leftStrip(run.shown());
    assertFalse(Arrays.equals(november, december), "December is shown");
    run.command(NEXT);
    assertMonth(2018, 0);
    run.key(KeyEvent.VK_LEFT);
    assertMonth(2017, 11);
    // Stepping back redraws December identical, pixel for pixel, to the first time.
    assertArrayEquals(december, leftStrip(run.shown()));
    run.command(PREVIOUS);
    assertMonth(2017, 10);
    assertArrayEquals(november, leftStrip(run.shown()));

    // At January 2017 and at December 2018, both the key and the popup step are ignored.
    run.behindChecks(2017, 0);
    run.key(KeyEvent.VK_LEFT);
    run.command(PREVIOUS);
    assertMonth(2017, 0);
    run.behindChecks(2018, 11);
    run.key(KeyEvent.VK_RIGHT);
    run.command(NEXT);
    assertMonth(2018, 11);
  }

  @Test
  void aMonthIsPickedFromTheMonthListOfItsYear() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    int[] may = leftStrip(run.shown());
    run.command("Monat in 2018");
    assertTrue(run.panel.popupMenu.isVisible());
    assertEquals("Jahr 2018", ((JMenuItem) run.panel.popupMenu.getComponent(0)).getText());
    // The list's first item names the year; picking März from it sets index 2 of 2018.
    run.command("M\u00e4rz");
    assertMonth(2018, 2);
    assertFalse(Arrays.equals(may, leftStrip(run.shown())));
  }

  @Test
  void backShowsTheMonthBeforeTheLastChangeAndNothingBeforeAnyChange() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    // Before any change, back leaves the month as it is.
    run.command("Zurueck");
    assertMonth(2017, 4);
    run.command("Monat in 2018");
    run.command("Oktober");
    // After one change, back restores index 4 of 2017.
    run.command("Zurueck");
    assertMonth(2017, 4);
  }

  @Test
  void holidaysAreShownInTheirColoursInEveryLayout() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 1);
    BufferedImage february = run.shown();
    assertTrue(count(february, 0, 0, 320, 1080, RED) > 50, "Sundays in red");
    // February 2017 has Sundays in red but no orange anywhere on screen.
    assertEquals(0, count(february, 0, 0, 1920, 1080, ORANGE), "no regional holiday in February 2017");

    // January 2017: Neujahr (legal, on a Sunday) and Heilige Drei Koenige (regional)
    run.behindChecks(2017, 0);
    assertHolidayColours(run.shown());
    // Each drag presses on the calendar and releases it at its last point: here it is set free at
    // (900, 300), then dropped at (1000, 800) near the bottom, which turns it into a bottom bar.
    run.drag(170, 500, 170, 500, 800, 300, 900, 300);
    assertEquals('-', bar(run.shown()));
    assertHolidayColours(run.shown());
    run.drag(950, 350, 950, 350, 1000, 350, 1000, 800);
    assertEquals('B', bar(run.shown()));
    assertHolidayColours(run.shown());
  }

  private void assertHolidayColours(BufferedImage shown) {
    assertTrue(count(shown, 0, 0, 1920, 1080, RED) > 50, "legal holidays and Sundays in red");
    assertTrue(count(shown, 0, 0, 1920, 1080, ORANGE) > 10, "regional holidays in orange");
  }

  @Test
  void theCalendarIsDraggedFreeAndBecomesABarAtTheLeftRightAndBottomEdges() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    assertEquals('L', bar(run.shown()));
    run.drag(170, 500, 170, 500, 800, 400, 900, 400);
    assertEquals('-', bar(run.shown()));
    assertTrue(count(run.shown(), 900, 400, 1278, 670, BLACK) > 1000, "the grid where it was dropped");
    // Drop points decide the placement: x 100 gives a left bar, x 1600 a right bar and y 900 a
    // bottom bar, while y 400 from the bottom bar frees it again.
    run.drag(950, 450, 950, 450, 1000, 450, 100, 450);
    assertEquals('L', bar(run.shown()));
    run.drag(170, 500, 170, 500, 800, 500, 1600, 500);
    assertEquals('R', bar(run.shown()));
    run.drag(1750, 500, 1750, 500, 1000, 500, 1000, 900);
    assertEquals('B', bar(run.shown()));
    run.drag(900, 950, 900, 950, 900, 600, 900, 400);
    assertEquals('-', bar(run.shown()));
  }

  @Test
  void theBottomBarStartsRightBelowAPictureWithRoomAboveIt() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    // A wide, flat 1200 x 300 picture leaves spare height, so the bottom bar is expected directly
    // below it rather than over it.
    run.loadOwnPicture(1200, 300);
    run.drag(170, 500, 170, 500, 800, 500, 900, 1000);
    BufferedImage shown = run.shown();
    int top = 0;
    // Scans column 1900 down to the first green row, the picture's top edge.
    while ((shown.getRGB(1900, top) & 0xFFFFFF) != GREEN)
      top++;
    // Green pixels in that column give the picture's height in rows, so top + rows is the first
    // row below it.
    int rows = count(shown, 1900, 0, 1901, 1080, GREEN);
    assertTrue(top > 100, "room above the picture");
    assertEquals(GREEN, shown.getRGB(1900, top + rows - 1) & 0xFFFFFF, "the whole picture, not covered by the bar");
    assertEquals(BAR, shown.getRGB(1900, top + rows) & 0xFFFFFF, "the bar right below it");
  }

  @Test
  void infoShowsTheTitleAndVersion() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    run.command("Info  Impressum");
    assertTrue(run.frame.popupMenu.isVisible());
    assertEquals("Kalender22-2017-2018.jar   Version 4.01",
        ((JMenuItem) run.frame.popupMenu.getComponent(0)).getText());
  }

  @Test
  void escapeGoesBackToTheNormalWindowAndNStartsTheCalendarAfresh() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    assertFalse(run.frame.windowed);
    run.key(KeyEvent.VK_ESCAPE);
    assertTrue(run.frame.windowed);
    // The windowed frame is 1920 - 20 = 1900 pixels wide.
    assertEquals(1920 - 20, run.frame.getWidth());

    run.command("Textfarbe Schwarz");
    assertEquals(0, count(run.shown(), 0, 0, 320, 1080, BLACK), "light text");
    // N with unsaved changes asks whether to save; NO discards them and restarts with black text.
    run.keyLater(KeyEvent.VK_N);
    CalendarRun.answer(JOptionPane.NO_OPTION);
    run.settle();
    assertTrue(count(run.shown(), 0, 0, 320, 1080, BLACK) > 500, "black text again");

    run.behindChecks(2017, 4).command("Textfarbe Schwarz");
    File saved = new File(CalendarRun.OWN, "Kalender.png").getAbsoluteFile();
    saved.getParentFile().mkdirs();
    // Deleting any earlier file makes the read below prove a fresh write.
    saved.delete();
    run.keyLater(KeyEvent.VK_N);
    CalendarRun.answer(JOptionPane.YES_OPTION);
    // YES opens a file chooser, which is given the path in the own folder.
    JFileChooser chooser = CalendarRun.dialog(JFileChooser.class);
    run.onEdt(() -> {
      chooser.setSelectedFile(saved);
      chooser.approveSelection();
    });
    run.settle();
    assertNotNull(ImageIO.read(saved), "the changed calendar is saved");
  }

  @Test
  void afterTheExpiryTheTitleSaysSoAndCommandsAreIgnored() throws Exception {
    run = CalendarRun.fresh();
    // Without behindChecks the panel reports itself expired; fileValid is set so that expiry alone
    // stops the commands.
    assertTrue(run.panel.expired, "a year after 2018");
    run.onEdt(() -> run.panel.fileValid = true);
    int year = run.panel.year, month = run.panel.month;
    run.command("Monat in 2017");
    run.command("Mai");
    run.command(PREVIOUS);
    // Neither the month list nor the previous step moved the month.
    assertMonth(year, month);
    assertTrue(run.frame.getTitle().contains("Programm abgelaufen"));
  }
}
