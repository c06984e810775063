/*
 * Checks a fresh start: the frame shows with its title, and a right-click near the top opens the
 * popup. Once the checks are bypassed for month index 4 of 2017, the left bar holds the month in
 * black and red beside the picture.
 */
package eu.obbeno.kalender;

import static eu.obbeno.kalender.CalendarRun.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartTest {
  static final int BAR = 0xD0D7F1, BLACK = 0x000000, RED = 0xFF0000;
  CalendarRun run;

  @AfterEach
  void close() throws Exception {
    run.dispose();
  }

  @Test
  void startsWithTheMonthPictureAndItsCalendarInTheLeftBar() throws Exception {
    run = CalendarRun.fresh();
    assertTrue(run.frame.isShowing());
    assertEquals("Kalender22 f\u00fcr 2017 und 2018", run.frame.getTitle());
    run.rightClick(700, 20);
    assertTrue(run.panel.popupMenu.isVisible());
    run.onEdt(() -> run.panel.popupMenu.setVisible(false));

    run.behindChecks(2017, 4);
    BufferedImage shown = run.shown();
    int height = shown.getHeight();
    // 200 columns by 300 rows, 60000 pixels, is the least bar area accepted.
    assertTrue(count(shown, 0, 0, 200, height, BAR) > 200 * 300, "the bar left of the picture");
    assertTrue(count(shown, 0, 0, 200, height, BLACK) > 500, "the month and its days in black");
    assertTrue(count(shown, 0, 0, 200, height, RED) > 50, "Sundays and legal holidays in red");
    assertTrue(count(shown, 300, 300, 900, 700, BAR) == 0, "the picture beside the bar");
  }
}
