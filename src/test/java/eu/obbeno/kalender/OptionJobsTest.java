/*
 * Exercises the popup options over the calendar and the session that keeps them across starts. The
 * options covered are text colour, holiday colours, font and the state legend. Each test acts
 * through commands, keys and drags on the event thread, then judges the result by counting colours
 * in copies of the shown image or by reading panel and frame fields. The persistence tests save
 * the session, dispose the window and restart without clearing data22/Kalender, so the second
 * start reads what the first wrote.
 */
package eu.obbeno.kalender;

import static eu.obbeno.kalender.CalendarRun.DATA;
import static eu.obbeno.kalender.CalendarRun.OWN;
import static eu.obbeno.kalender.CalendarRun.bar;
import static eu.obbeno.kalender.CalendarRun.count;
import static eu.obbeno.kalender.CalendarRun.leftStrip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import app.draw.SessionState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The option jobs over the calendar and the settings kept across starts. */
class OptionJobsTest {
  static final String TEXT_BLACK = "Textfarbe Schwarz", HOLIDAYS_RED = "Feiertagsbezeichnung Rot";
  static final int BLACK = 0x000000, WHITE = 0xFFFFFF, RED = 0xFF0000, ORANGE = 0xFF7B00;
  CalendarRun run;

  @AfterEach
  void close() throws Exception {
    run.dispose();
  }

  /**
   * All pixels row by row, so two shown images can be compared exactly.
   */
  private static int[] all(BufferedImage shown) {
    return shown.getRGB(0, 0, shown.getWidth(), shown.getHeight(), null, 0, shown.getWidth());
  }

  @Test
  void thePopupOverTheCalendarOffersTheOptionsWithTheirState() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    // The right-click at x 170 lands over the left bar; the popup's first two items are the radio
    // toggles, with text colour selected and holiday colour not.
    run.rightClick(170, 500);
    List<Component> items = Arrays.asList(run.panel.popupMenu.getComponents());
    assertTrue(((JRadioButtonMenuItem) items.get(0)).isSelected());
    assertEquals(TEXT_BLACK, ((JMenuItem) items.get(0)).getText());
    assertFalse(((JRadioButtonMenuItem) items.get(1)).isSelected());
    assertEquals(HOLIDAYS_RED, ((JMenuItem) items.get(1)).getText());
    List<String> texts = run.popupAt(170, 500);
    assertTrue(texts.contains("Wechsel Schriftart:"));
    assertTrue(texts.contains("Times New Roman          aktuell"));
    assertTrue(texts.contains("DejaVu Serif"));
    assertTrue(texts.contains("Legende Bundesl\u00e4nder"));
    // At x 1000 the click falls on the picture, whose popup lacks the calendar options.
    assertFalse(run.popupAt(1000, 500).contains(TEXT_BLACK), "not over the picture");
  }

  @Test
  void textColourTogglesBetweenBlackAndLight() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    assertFalse(run.panel.unsaved);
    run.command(TEXT_BLACK);
    BufferedImage light = run.shown();
    // After the first toggle the left 320 columns hold no black pixel and over 500 white ones; a
    // second toggle brings black back.
    assertEquals(0, count(light, 0, 0, 320, 1080, BLACK));
    assertTrue(count(light, 0, 0, 320, 1080, WHITE) > 500);
    assertTrue(run.panel.unsaved, "kept on closing");
    run.command(TEXT_BLACK);
    assertTrue(count(run.shown(), 0, 0, 320, 1080, BLACK) > 500);
  }

  @Test
  void holidayNamesToggleBetweenTheirColoursAndTheTextColour() throws Exception {
    // Month index 0, January, has two holidays whose names change colour; each colour must gain
    // more than 100 pixels over the plain drawing.
    run = CalendarRun.fresh().behindChecks(2017, 0);
    BufferedImage plain = run.shown();
    run.command(HOLIDAYS_RED);
    BufferedImage coloured = run.shown();
    assertTrue(count(coloured, 0, 0, 320, 1080, RED) > count(plain, 0, 0, 320, 1080, RED) + 100, "Neujahr in red");
    assertTrue(count(coloured, 0, 0, 320, 1080, ORANGE) > count(plain, 0, 0, 320, 1080, ORANGE) + 100,
        "Heilige Drei Koenige in orange");
    assertTrue(run.panel.unsaved, "kept on closing");
  }

  @Test
  void aFontRedrawsTheCalendarAndTheTitleNamesIt() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    int[] before = leftStrip(run.shown());
    run.command("DejaVu Serif");
    assertFalse(Arrays.equals(before, leftStrip(run.shown())));
    assertTrue(run.frame.getTitle().contains("neue Schriftart: DejaVu Serif"));
    assertTrue(run.popupAt(170, 500).contains("DejaVu Serif          aktuell"));
    assertTrue(run.panel.unsaved, "kept on closing");
  }

  @Test
  void theStateLegendListsTheSixteenStatesBesideTheCalendar() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    run.rightClick(170, 500);
    run.command("Legende Bundesl\u00e4nder");
    assertTrue(run.panel.popupMenu.isVisible());
    assertEquals(16, run.panel.popupMenu.getComponentCount());
    assertEquals("BW   Baden-W\u00fcrttemberg", ((JMenuItem) run.panel.popupMenu.getComponent(0)).getText());
    assertTrue(run.panel.popupMenu.getLocationOnScreen().x >= 272, "right of the bar");
  }

  @Test
  void eachMonthsSettingsTheFontAndTheFolderLastUsedAreKeptAcrossStarts() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 3);
    run.key(KeyEvent.VK_RIGHT);
    assertTrue(run.panel.unsaved, "a month's record is kept on closing");
    run.command(TEXT_BLACK);
    run.command(HOLIDAYS_RED);
    run.command("DejaVu Serif");
    // Presses on the bar at (170, 500) and releases at (900, 400), freeing the calendar; this drag
    // and the colour and font settings land on the month reached by the first right arrow, index
    // 4.
    run.drag(170, 500, 170, 500, 800, 400, 900, 400);
    run.key(KeyEvent.VK_RIGHT);
    // The next month, index 5, gets the calendar dropped at (1000, 900), near the bottom edge,
    // which turns it into a bottom bar.
    run.drag(950, 450, 950, 450, 1000, 450, 1000, 900);
    assertEquals('B', bar(run.shown()));
    run.loadOwnPicture();
    // The session is written here because dispose bypasses the close path that would keep it.
    run.onEdt(run.panel.imageStore::save);
    run.dispose();

    // start() leaves data22/Kalender as saved, so this start reads the session; index 2 of 2018
    // never got a record.
    run = CalendarRun.start().behindChecks(2018, 2);
    assertEquals('L', bar(run.shown()), "a month without a record: the defaults");
    assertTrue(count(run.shown(), 0, 0, 320, 1080, BLACK) > 500);
    run.behindChecks(2017, 4);
    BufferedImage may = run.shown();
    assertEquals('-', bar(may));
    // This is the grid's drop point from before the restart; the white pixel and the absence of
    // black in the region show that the light text colour was kept.
    assertEquals(WHITE, may.getRGB(900, 500) & WHITE, "the grid where it was dropped, in light text");
    assertEquals(0, count(may, 880, 300, 1300, 800, BLACK));
    assertTrue(count(may, 880, 670, 1300, 800, RED) > 50, "holiday names in red");
    // each redraw flips the two buffers: two redraws in the kept font show the same buffer again
    run.command("DejaVu Serif");
    run.command("DejaVu Serif");
    assertArrayEquals(all(may), all(run.shown()), "drawn in the kept font");
    run.behindChecks(2017, 5);
    assertEquals('B', bar(run.shown()));
    // The folder of the green picture loaded before the restart comes back as the image store's
    // path.
    assertEquals(OWN.getCanonicalFile(), run.panel.imageStore.path.toFile().getCanonicalFile());
  }

  @Test
  void aSessionThatCannotBeWrittenIsReported() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    run.key(KeyEvent.VK_RIGHT);
    File session = SessionState.sessionFile;
    // Writing to /dev/full fails with no space left, so the save fails; the field is static and
    // shared, so finally restores it for the tests that follow.
    SessionState.sessionFile = new File("/dev/full");
    try {
      // Posted with invokeLater because the failed save shows a modal dialog, which would block
      // invokeAndWait until it is answered.
      SwingUtilities.invokeLater(run.panel.imageStore::save);
      assertEquals("Fehler beim Speichern", CalendarRun.dialog(JOptionPane.class).getMessage());
      CalendarRun.answer(JOptionPane.OK_OPTION);
    }
    finally {
      SessionState.sessionFile = session;
    }
  }

  @Test
  void aSessionFileCutShortKeepsTheRecordsBeforeTheCut() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    run.command("DejaVu Serif");
    run.key(KeyEvent.VK_RIGHT);
    run.onEdt(run.panel.imageStore::save);
    run.dispose();
    File session = new File(DATA, "Kalender.dat");
    try (RandomAccessFile file = new RandomAccessFile(session, "rw")) {
      // Drops the last three bytes of the session file; after the restart the test expects May's
      // record and the font to be kept and June's record, index 5, to be gone.
      file.setLength(file.length() - 3);
    }

    run = CalendarRun.start().behindChecks(2017, 4);
    assertTrue(run.frame.days.containsKey(CalendarPanel.makeKey(2017, 4)));
    assertFalse(run.frame.days.containsKey(CalendarPanel.makeKey(2017, 5)));
    assertTrue(run.popupAt(170, 500).contains("DejaVu Serif          aktuell"));
  }
}
