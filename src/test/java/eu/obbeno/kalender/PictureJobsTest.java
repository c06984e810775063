/*
 * Tests loading an own picture, keeping it as the month picture, and writing picture output, plain
 * and scaled. Loads go through the program's real file chooser and questions through its option
 * panes. Outputs are found by polling data22/Kalender for a single matching file once the panel
 * has no render thread. Green pixels, from the test's plain green PNG, show when the own picture
 * is on screen.
 */
package eu.obbeno.kalender;

import static eu.obbeno.kalender.CalendarRun.DATA;
import static eu.obbeno.kalender.CalendarRun.OWN;
import static eu.obbeno.kalender.CalendarRun.answer;
import static eu.obbeno.kalender.CalendarRun.await;
import static eu.obbeno.kalender.CalendarRun.count;
import static eu.obbeno.kalender.CalendarRun.enter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The picture jobs: own picture, keeping it as the month picture, picture output, scaled output. */
class PictureJobsTest {
  static final String KEEP = "Eigenes Bild als Monatsbild speichern";
  static final String OUTPUT = "Bildausgabe", SCALED = "Bildausgabe vergroessert / verkleinert";
  static final int GREEN = 0x00FF00, BAR = 0xD0D7F1, BACKGROUND = 0xAAAAFF;
  CalendarRun run;

  @AfterEach
  void close() throws Exception {
    run.dispose();
  }

  @Test
  void anOwnPictureChosenAsPngOrJpgBecomesThisMonthsPicture() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    JFileChooser chooser = run.openChooser();
    // The filter accepts an upper-case .PNG and a .jpg and lets folders through, but refuses .jpeg
    // and .gif.
    FileFilter filter = chooser.getFileFilter();
    assertTrue(filter.accept(new File("Foto.PNG")));
    assertTrue(filter.accept(new File("foto.jpg")));
    assertFalse(filter.accept(new File("foto.gif")));
    assertFalse(filter.accept(new File("foto.jpeg")));
    assertTrue(filter.accept(new File(".").getAbsoluteFile()), "folders, to find the picture");
    run.onEdt(chooser::cancelSelection);
    // Before an own picture is loaded, the picture popup does not offer to keep it.
    assertFalse(run.popupAt(1000, 500).contains(KEEP));

    run.loadOwnPicture();
    // More than 500000 of the 1920 x 1080 = 2073600 pixels must be green.
    assertTrue(count(run.shown(), 0, 0, 1920, 1080, GREEN) > 500000, "the own picture is shown");
    assertTrue(run.popupAt(1000, 500).contains(KEEP));

    JFileChooser again = run.openChooser();
    assertEquals(OWN.getCanonicalFile(), again.getCurrentDirectory().getCanonicalFile(), "the folder last used");
    run.onEdt(again::cancelSelection);
    run.settle();
    // A redraw after the cancelled choice must still show the green picture.
    run.command("Feiertagsbezeichnung Rot");
    assertTrue(count(run.shown(), 0, 0, 1920, 1080, GREEN) > 500000, "a cancelled choice keeps it");
  }

  @Test
  void theOwnPictureIsKeptAsTheMonthPictureByTheCommandOrByYesOnLeavingTheMonth() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    run.loadOwnPicture();
    run.command(KEEP);
    // Month index 4 of 2017 is kept as Mai2017.png in the data folder.
    File may = new File(DATA, "Mai2017.png");
    assertNotNull(ImageIO.read(may));
    assertTrue(run.frame.getTitle().contains("Monatsbild erfolgreich gespeichert."));
    run.key(KeyEvent.VK_RIGHT);
    run.key(KeyEvent.VK_LEFT);
    assertTrue(count(run.shown(), 0, 0, 1920, 1080, GREEN) > 500000, "the kept picture before the bundled one");

    run.key(KeyEvent.VK_RIGHT);
    run.loadOwnPicture();
    // Leaving a month with an unsaved own picture asks a question, so the key is posted and the
    // answer is given from this thread; NO moves on to index 6 without writing Juni2017.png.
    run.keyLater(KeyEvent.VK_RIGHT);
    answer(JOptionPane.NO_OPTION);
    run.settle();
    assertEquals(6, run.panel.month);
    assertFalse(new File(DATA, "Juni2017.png").exists());

    run.loadOwnPicture();
    run.keyLater(KeyEvent.VK_LEFT);
    // YES on leaving July writes Juli2017.png before moving back.
    answer(JOptionPane.YES_OPTION);
    run.settle();
    assertNotNull(ImageIO.read(new File(DATA, "Juli2017.png")));
  }

  private File awaitOutput(String ending) throws Exception {
    File[] found = new File[1];
    await(() -> {
      File[] files = DATA.listFiles((folder, name) -> name.startsWith("Ausgabe Mai 2017 ") && name.endsWith(ending));
      // Requires exactly one matching file and a null render thread together, so the file is read
      // only once the panel reports no render running.
      found[0] = files != null && files.length == 1 && run.panel.renderThread == null ? files[0] : null;
      return found[0] != null;
    });
    return found[0];
  }

  @Test
  void pictureOutputWritesTheCalendarCutToThePictureAndItsBar() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    run.command(OUTPUT);
    File file = awaitOutput(".png");
    BufferedImage output = ImageIO.read(file);
    // The screen shows the background colour beside the picture; the output has none of it, and
    // more than 100000 bar pixels lie in its left 200 columns.
    assertTrue(count(run.shown(), 0, 0, 1920, 1080, BACKGROUND) > 0);
    assertEquals(0, count(output, 0, 0, output.getWidth(), output.getHeight(), BACKGROUND), "cut to the picture");
    assertTrue(count(output, 0, 0, 200, output.getHeight(), BAR) > 100000, "with its bar");
    run.settle();
    assertTrue(run.frame.getTitle().contains(file.getName() + " erstellt."));
  }

  @Test
  void scaledOutputTakesAFactorFrom03To30AndRefusesOthersAndASecondOutputAtOnce() throws Exception {
    run = CalendarRun.fresh().behindChecks(2017, 4);
    run.command(OUTPUT);
    BufferedImage plain = ImageIO.read(awaitOutput(".png"));
    // Removing the plain output lets awaitOutput's exactly-one rule be met by the scaled runs.
    for (File file : DATA.listFiles((folder, name) -> name.startsWith("Ausgabe")))
      file.delete();

    run.commandLater(SCALED);
    // Input uses a decimal comma; 3,01 lies above the accepted 0,3 to 3 range and is reported in
    // the title.
    enter("3,01");
    run.settle();
    assertTrue(run.frame.getTitle().contains("Eingabe ung\u00fcltig   3,01"));
    run.commandLater(SCALED);
    enter("");
    run.commandLater(SCALED);
    answer(JOptionPane.CANCEL_OPTION);
    run.settle();
    // Neither the bad factor, the empty entry nor the cancel wrote a file.
    assertEquals(0, DATA.listFiles((folder, name) -> name.startsWith("Ausgabe")).length);

    run.commandLater(SCALED);
    enter("0,3");
    BufferedImage scaled = ImageIO.read(awaitOutput(" faktorAnw 0.3.png"));
    // Sizes are the plain output's, scaled and rounded: a 1500-pixel width at factor 0.3 gives
    // 450.
    assertEquals((int) Math.rint(plain.getWidth() * 0.3), scaled.getWidth());
    assertEquals((int) Math.rint(plain.getHeight() * 0.3), scaled.getHeight());

    run.commandLater(SCALED);
    enter("3");
    // Waits until the factor-3 render is running, so the second output request meets it, then
    // checks the refusal on the event thread.
    await(() -> run.panel.renderThread != null);
    run.onEdt(() -> {
      run.panel.actionPerformed(new java.awt.event.ActionEvent(run.panel, 0, OUTPUT));
      assertEquals("2. Ausgabe gleichzeitig nicht vorgesehen", run.frame.statusMessage);
    });
    scaled = ImageIO.read(awaitOutput(" faktorAnw 3.0.png"));
    assertEquals(plain.getWidth() * 3, scaled.getWidth());
  }
}
