package eu.obbeno.kalender;

/**
 * One entry's texts and flags; sortOrder comes from the index argument.
 */
final class CalendarEntry {
  String title, subtitle, category;
  char kind;
  boolean important;
  String note;
  int sortOrder;
  
  public CalendarEntry(CalendarPanel panel, String t, String s, char k, int m, int d, int n,
        boolean flag, String t2, String c, int index) {
    title = t;
    subtitle = s;
    kind = k;
    important = flag;
    note = t2;
    category = c;
    sortOrder = index;
  } // CalendarEntry
} // CalendarEntry
