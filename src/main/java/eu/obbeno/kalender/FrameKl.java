/*
 * Main window of the calendar application. setup fills in the name, title, version and an empty
 * days map before calling the base setup, and the factory overrides supply the CalendarPanel and
 * CacheStore. days is shared with CacheStore, which saves and loads its month records. On shutdown
 * the panel may ask to save the month image, unsaved state is written through the cache, and the
 * process exits.
 */
package eu.obbeno.kalender;

import app.draw.CanvasPanel;
import app.draw.ImageViewer;
import app.draw.SessionState;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.HashMap;

public class FrameKl extends ImageViewer {
  HashMap days;
  CalendarPanel panel;
  CacheStore cache;
  File imageArchive;
  static int viewMode;
  
  public static void main(String[] args) {
    new FrameKl();
  }
  
  public FrameKl() {
    setup();
    applyLayout();
  }
  
  @Override
  public final void showWindow() {
    panel.setPreferredSize(new Dimension(screenSize.width, screenSize.height));
    if (panel != null) {
      add(panel, BorderLayout.CENTER);
      pack();
      setVisible(true);
    } 
  }
  
  @Override
  public final void setup() {
    baseName = "Kalender";
    title = "Kalender22-2017-2018.jar";
    imageArchive = new File(title);
    version = 4.01;
    // The map is created before super.setup() runs, so it already exists during that call.
    days = new HashMap(24);
    super.setup();
    titlePrefix = "Kalender22 für 2017 und 2018";
    this.setTitle(titlePrefix);
    windowed = false;
  }
   
  @Override
  public final void reset() {
    languageIndex = cache.version;
    loadedFromFile = false;
  }
  
  @Override
  public final CanvasPanel createImagePanel() { 
    panel = new CalendarPanel(this);
    return panel;
  }
   
  @Override
  public final SessionState createSession() {
    cache = new CacheStore(this);
    return cache;
  }
    
  @Override
  public final void updateMenus() { 
  }
  
  @Override
  public final void shutdown() {
    panel.askSaveMonthImage();
    if (panel.unsaved)
      cache.save();
    // The exit happens whether or not the save succeeded.
    System.exit(0);
  }
} // FrameKl
