/*
 * Holds one calendar entry's texts, kind character, repeat flag, states and sort order. The panel,
 * year, month and day arguments are accepted but not stored.
 */
package eu.obbeno.kalender;

/**
 * One entry's texts and flags, as addHoliday passes them.
 */
final class CalendarEntry {
  String title, subtitle, statesNote;
  char kind;
  boolean repeated;
  String states;
  int sortOrder;
  
  public CalendarEntry(CalendarPanel panel, String title, String subtitle, char kind, int year,
        int month, int day, boolean repeated, String states, String statesNote, int sortOrder) {
    this.title = title;
    this.subtitle = subtitle;
    this.kind = kind;
    this.repeated = repeated;
    this.states = states;
    this.statesNote = statesNote;
    this.sortOrder = sortOrder;
  } // CalendarEntry
} // CalendarEntry
