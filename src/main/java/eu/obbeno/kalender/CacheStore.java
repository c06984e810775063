/*
 * Saves per-month calendar layout settings to the session file and restores them into the frame's
 * days map. save writes a path string or "null", the panel's font index, and then one record for
 * each month of 2017 and 2018 that has an entry in days. load reads the same fields in the same
 * order until end of file. Any change to the written fields must be made in both methods in step.
 */
package eu.obbeno.kalender;

import app.draw.GraphicsUtil;
import app.draw.ImageViewer;
import app.draw.SessionState;

import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

/**
 * Session file layout: UTF path or "null", the font index, then per month record key, layoutMode,
 * gridX, gridY, textBlack, redHolidays. No record count is stored; load reads until end of file.
 */
public final class CacheStore extends SessionState {
  int fontIndex = 0;
  FrameKl frame;
  CalendarPanel calendarPanel;
  Path path;
  Path imagePath;
  
  public CacheStore(ImageViewer frame) {
    super(frame); 
    this.frame = (FrameKl)frame;
  }
    
  @Override
  public final void save() {
    // Nothing is written when there is no session file or the output cannot be opened, and no
    // message is shown in either case.
    if (sessionFile != null) { 
      output = GraphicsUtil.openDataOutput(sessionFile);
      if (output != null) { 
        try {
          if (path != null)
            output.writeUTF(path.toString());
          else
            output.writeUTF("null");
          output.writeInt(calendarPanel.fontIndex);
          // This is called before the month loop, so whatever it stores is part of what gets
          // written.
          calendarPanel.storeMonthRecord();
          int key, month;
          DayRecord record;
          int year = 2017;
          // There are two passes: pass 0 uses 2017 and pass 1 uses 2018. That makes 24 keys
          // checked in all.
          for (int i = 0; i < 2; i++) {
            if (i == 1)
              year++;
            for (month = 0; month < 12; month++) {
              key = CalendarPanel.makeKey(year, month);
              record = (DayRecord) frame.days.get(key);
              // Months without a record are skipped. Each record written takes 15 bytes: 4 for the
              // key, 1 for the layout byte, 4 for each grid int and 1 for each boolean.
              if (record != null) {
                output.writeInt(key);
                output.writeByte(record.layoutMode);
                output.writeInt(record.gridX);
                output.writeInt(record.gridY);
                output.writeBoolean(record.textBlack);
                output.writeBoolean(record.redHolidays);
              } // if
            } // for month
          } // for year
        }
        catch (IOException ioe) {
          JOptionPane.showMessageDialog(frame, calendarPanel.saveErrorMessage[frame.languageIndex]);
        }
        finally {
          // A failure while closing is ignored here, unlike in load.
          try { output.close(); } catch (IOException ioee) {}
        }
      }
    }
  } // save
    
  @Override
  public final boolean load() { 
    // The result is false when the file cannot be opened, when a read fails other than at end of
    // file, or when closing fails. Reaching end of file counts as success.
    boolean success = true;
    int count = 0, gridY;
    input = GraphicsUtil.openDataInput(sessionFile);
    if (input != null) {
      DayRecord dayInfo;
      String shortname;
      try {
        if ((shortname = input.readUTF()).equals("null"))
          path = null; 
        else
          path = Paths.get(shortname);
        // The font index goes into this object's own field, not into the panel.
        fontIndex = input.readInt();
        int key;
        byte layoutMode;
        int gridX;
        boolean textBlack, redHolidays;
        // The loop ends only by an exception. EOFException is the normal way out.
        for(;;) {
          key = input.readInt();
          layoutMode = input.readByte();
          gridX = input.readInt();
          gridY = input.readInt();
          textBlack = input.readBoolean();
          redHolidays = input.readBoolean();
          dayInfo = CalendarPanel.createDayRecord(layoutMode, gridX, gridY, textBlack, redHolidays);
          // An existing entry with the same key is replaced, so for a duplicate key the last
          // record read wins.
          frame.days.put(key, dayInfo);
          count++;
        }
      } 
      catch (EOFException ee) {
        // loadedFromFile is true only when at least one record was read. Records read before a
        // cut-off record stay in days.
        if (count == 0)
          frame.loadedFromFile = false;
        else
          frame.loadedFromFile = true;
      }
      catch (IOException ioee) {
        // On this path loadedFromFile is left unchanged, and records read so far stay in days.
        success = false;
      }
      finally {
        try { input.close(); } catch (IOException ioe) { success = false; }
      }
    }
    else
      success = false;
    return success;
  } // load
      
  @Override
  public final boolean acceptName(String fileName) {
      boolean accept = false;
      String name;
      if (fileName != null) { 
        // Lowercasing makes the test case-insensitive. The whole name must equal one of the two
        // strings, and null is rejected.
        name = fileName.toLowerCase();
        if (name.equals(".png") || name.equals(".jpg"))   
          accept = true;
      }
      return accept;
  }
} // CacheStore
