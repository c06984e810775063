/*
 * Prints one page by drawing the PrintThread's image at the page origin; any page index above
 * zero, or any exception while drawing, reports NO_SUCH_PAGE.
 */
package app.draw;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

final class PagePrinter implements Printable {
  private PrintThread printThread;

  PagePrinter(PrintThread printThread) {
    this.printThread = printThread;
  }
  
  public final int print(final Graphics graphics,final PageFormat pageFormat,final int pageIndex) {
    int pageExists = PAGE_EXISTS;
    if (pageIndex > 0) { 
      pageExists = NO_SUCH_PAGE;		// only the first page exists
    } 
    else { 
      try {
        Graphics2D g2 = (Graphics2D)graphics;
        g2.drawImage(printThread.image,0,0,null);
      } 
      catch (Exception e) {
    	  pageExists = NO_SUCH_PAGE;
      }
    }
    return pageExists;
  }

}
