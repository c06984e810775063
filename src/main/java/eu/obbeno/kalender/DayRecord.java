package eu.obbeno.kalender;

/**
 * Per-month state; fields follow the session file order.
 */
public final class DayRecord {
  byte type;
  int color;
  int offset;
  boolean holiday;
  boolean marked;
  
  public DayRecord(byte iType, int iColor, int iOffset, boolean onHoliday, boolean selected) {
    type = iType;
    color = iColor;
    offset = iOffset;
    holiday = onHoliday;
    marked = selected;
  } // DayRecord
} // DayRecord
