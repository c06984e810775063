package app.draw;

import java.awt.Image;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Shows the print dialog and prints on its own thread; PagePrinter always prints a single page.
 */
public final class PrintThread extends Thread {
  private boolean landscape; 
  Image image;

  public PrintThread(final Image image) {
    this(image,true);			// the given image should be printed in landscape mode
  }
  
  private PrintThread(final Image image,boolean useLandscape) {
    this.image = image;
    landscape = true;			// the given image should be printed in landscape mode
  }

  public final void run() {
    try {
      PrinterJob printerJob = PrinterJob.getPrinterJob();
      PageFormat pageFormat = new PageFormat();
      if (landscape) {
        pageFormat.setOrientation(PageFormat.LANDSCAPE);
        Paper paper = new Paper();
        // 630 x 920 points is 8.75 x about 12.8 inches. The imageable area covers the whole sheet,
        // with no margin.
        paper.setSize(630,920);      // width and height in points (1/72 inch)
        paper.setImageableArea(0,0,630,920);
        pageFormat.setPaper(paper);
      }
      printerJob.setPrintable(new PagePrinter(this),pageFormat);
      // Printing starts only when the user confirms the dialog; cancelling ends quietly. Other
      // exceptions are discarded.
      if (printerJob.printDialog()) {
        try {
          printerJob.print();
        } 
        catch (PrinterException e) {
          System.out.println("Error printing: " + e);
        }
      } 
    }
    catch (Exception ex) {
    }
  }
}
