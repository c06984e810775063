/*
 * Holder for one month's layout settings. CacheStore writes and reads these five fields in this
 * order.
 */
package eu.obbeno.kalender;

public final class DayRecord {
  byte layoutMode;
  int gridX;
  int gridY;
  boolean textBlack;
  boolean redHolidays;
  
  public DayRecord(byte layoutMode, int gridX, int gridY, boolean textBlack, boolean redHolidays) {
    this.layoutMode = layoutMode;
    this.gridX = gridX;
    this.gridY = gridY;
    this.textBlack = textBlack;
    this.redHolidays = redHolidays;
  } // DayRecord
} // DayRecord
