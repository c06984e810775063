/*
 * Runs the print command on a freshly started calendar and checks the job from outside its thread.
 * The test finds the live PrintThread among the JVM's threads and reads the sheet image it holds.
 * It renders page 0 through a PagePrinter into an image of the same size and counts colours in
 * bands of it. It then waits for a showing dialog, closes it with a window-closing event on the
 * event thread, and waits for the print thread to end, with CalendarRun.await bounding each wait.
 */
package app.draw;

import static eu.obbeno.kalender.CalendarRun.await;
import static eu.obbeno.kalender.CalendarRun.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import org.junit.jupiter.api.Test;

import eu.obbeno.kalender.CalendarRun;

/** The print job: the sheet the calendar builds, the page PagePrinter draws of it, the system's dialog. */
class PrintJobTest {
  static final int WHITE = 0xFFFFFF, BAR = 0xD0D7F1, BACKGROUND = 0xAAAAFF;

  /**
   * Returns null until a PrintThread is alive, so await can keep polling; with several alive,
   * whichever the thread map yields first is taken.
   */
  private static PrintThread printThread() {
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread instanceof PrintThread && thread.isAlive())
        return (PrintThread) thread;
    return null;
  }

  @Test
  void printShowsThePrintDialogForOneSheetWithTheCalendarCentredOnIt() throws Exception {
    CalendarRun run = CalendarRun.fresh().behindChecks(2017, 4);
    try {
      run.command("Drucken");
      await(() -> printThread() != null);
      PrintThread thread = printThread();
      BufferedImage sheet = (BufferedImage) thread.image;
      assertEquals(920, sheet.getWidth());
      assertEquals(630, sheet.getHeight());

      // A new TYPE_INT_RGB image starts all black, so every white or bar pixel counted below was
      // drawn by the printer.
      BufferedImage page = new BufferedImage(920, 630, BufferedImage.TYPE_INT_RGB);
      PagePrinter printer = new PagePrinter(thread);
      assertEquals(Printable.PAGE_EXISTS, printer.print(page.createGraphics(), new PageFormat(), 0));
      assertEquals(Printable.NO_SUCH_PAGE, printer.print(page.createGraphics(), new PageFormat(), 1));
      assertEquals(920 * 20, count(page, 0, 0, 920, 20, WHITE), "a light border above");
      assertEquals(920 * 20, count(page, 0, 610, 920, 630, WHITE), "and below");
      assertTrue(count(page, 0, 0, 100, 630, BAR) > 20000, "the calendar's bar");
      assertEquals(0, count(page, 0, 0, 920, 630, BACKGROUND), "cut to the picture and its bar");

      // the system's print dialog, or Java's word that there is no print service: closed unprinted
      await(() -> {
        for (Window window : Window.getWindows())
          if (window instanceof Dialog && window.isShowing())
            return true;
        return false;
      });
      for (Window window : Window.getWindows())
        if (window instanceof Dialog && window.isShowing())
          run.onEdt(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
      await(() -> !thread.isAlive());
    }
    finally {
      run.dispose();
    }
  }
}
