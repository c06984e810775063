/*
 * Draws a watermark onto a calendar image, optionally rescales it, and writes it as a PNG into the
 * session directory on its own thread. run draws directly on the passed image, at an offset
 * computed from the layout mode and the image height. It then reports the outcome through the
 * frame's status message and refreshes the view. Clearing the panel's renderThread at the end
 * marks the export as finished.
 */
package eu.obbeno.kalender;

import app.draw.GraphicsUtil;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;

public final class ExportThread extends Thread {
  private CalendarPanel calendar;
  private BufferedImage srcImage;
  private String outLabel;
  private int year;
  private byte layoutMode;
  private double scaleFactor;
  private boolean scale;
    
  public ExportThread(CalendarPanel panel, BufferedImage image, boolean scaled, double factor, String label, int year, byte layoutMode) {
    super();
    calendar = panel;
    srcImage = image;
    scale = scaled;
    scaleFactor = factor;
    outLabel = label;
    this.year = year;
    this.layoutMode = layoutMode;
  } // ExportThread
    
  @Override
  public final void run() { 
    String fileFormat = "png";
    Graphics2D g2d2 = srcImage.createGraphics();
    CalendarPanel.enableAntialiasing(g2d2, true);  
    Point offset = CalendarPanel.computeOffset(layoutMode, srcImage.getHeight(), 1.0);
    // This is called before setColor reads highlightColor, at the same point where the watermark
    // is drawn.
    calendar.pickColorAt(offset.x, offset.y);
    g2d2.setColor(calendar.highlightColor);
    calendar.drawWatermarkAt(g2d2, offset.x, offset.y);
    g2d2.dispose();
    if (scale) {
      // Both sides are multiplied by the factor. For example, a width of 2000 at factor 0.5
      // requests 1000.
      srcImage = CalendarPanel.utils.toBufferedImage(GraphicsUtil.scaleToSize(srcImage, GraphicsUtil.toInt(srcImage.getWidth() * scaleFactor), 
        GraphicsUtil.toInt(srcImage.getHeight() * scaleFactor), Image.SCALE_SMOOTH));
    }
    // E.g. "Ausgabe Mai 2017 <date> faktorAnw 0.5.png" when scaling.
    String fileName = "Ausgabe " + outLabel + " " + year + " " + CalendarPanel.utils.formatDate();
    // Only scaled output carries the factor in its name, so scaled and unscaled exports of the
    // same label get different names.
    if (scale)
      fileName += " faktorAnw " + scaleFactor;
    fileName += "." + fileFormat;
    File file = new File(calendar.imageStore.sessionPath, fileName);
    if (GraphicsUtil.writeImage(file, srcImage, fileFormat))
      calendar.frame.statusMessage = file.getName() + " erstellt.";
    else
      calendar.frame.statusMessage = "Fehler bei Ausgabe von " + file.getPath();       
    calendar.frame.updateView();
    calendar.renderThread = null;
  } // run
} // ExportThread
