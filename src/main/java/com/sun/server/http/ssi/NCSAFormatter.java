package com.sun.server.http.ssi;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class NCSAFormatter {

  private static Hashtable aliases = null;

  /**
   * Maps a format character to the format string it is expanded to
   * instead of being handled directly.  Used to implement things like '%D'.
   */
   static {
     // Aliases are expanded recursively, so one may refer to another: %c expands to "%a %b %d %T
     // %Y", and its %T expands to %H:%M:%S. An alias that refers to itself would recurse without
     // end.
     aliases = new Hashtable(11);
     aliases.put(new Character('h'),"%b");
     aliases.put(new Character('D'),"%m/%d/%y");
     aliases.put(new Character('k'),"%H");
     aliases.put(new Character('l'),"%I");
     aliases.put(new Character('r'),"%I:%M:%S %p");
     aliases.put(new Character('R'),"%H:%M");
     aliases.put(new Character('T'),"%H:%M:%S");
     aliases.put(new Character('c'),"%a %b %d %T %Y");
     aliases.put(new Character('x'),"%a %b %d %T %Y");
     aliases.put(new Character('X'),"%a %b %d %T %Y");
   }

  /**
   * @param <tt>sizefmt</tt>  How the file size is to be printed.
   * may be one of:<br>
   *   <pre>
   *       abbrev      "1M"
   *       bytes       "1,024,000"
   *   </pre>
   *
   * @param <tt>size</tt> The number of bytes to format.
   * @return The given number as a string appropriate for the format.
   */
  public static String formatFileSize(String sizefmt, long size) {
    // In abbrev mode 5,000,000 bytes gives 4M (integer division by 1,048,576), and exactly
    // 1,048,576 gives 1,024k, since each comparison is strict.
    String abbrev = "";
    if(sizefmt != null) {
      if(sizefmt.equalsIgnoreCase("abbrev")) {
        if(size > 1024 * 1024) {
          size = size / (1024 * 1024);
          abbrev = "M";
        } else if(size > 1024) {
          size = size/1024;
          abbrev = "k";
        } else {
          return "1k";
        }
      }
    }

    StringBuffer intStr = new StringBuffer(Long.toString(size));
    // Commas are inserted from the right every three digits: 1024000 becomes 1,024,000.
    int i = intStr.length() - 3;
    while(i > 0) {
      intStr.insert(i, ',');
      i -= 3;
    }

    return intStr.toString() + abbrev;
  }

  /**
   * Return the given integer in at least the given number of columns.  The
   * integer is right justified, padded on the left with <tt>filler</tt>
   * characters up to <tt>cols</tt>.
   */
  private static String getInteger(int val, char filler, int cols) {
    // e.g. getInteger(7, '0', 2) gives "07"; longer values are never truncated.
    StringBuffer intStr = new StringBuffer(Integer.toString(val));
    while(intStr.length() < cols)
      intStr.insert(0, filler);

    return intStr.toString();
  }

  private static String getDayOfWeek(int val) {
    String day = null;
    // Follows Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday.
    switch(val) {
      case 1: day = "Sunday"; break;
      case 2: day = "Monday"; break;
      case 3: day = "Tuesday"; break;
      case 4: day = "Wednesday"; break;
      case 5: day = "Thursday"; break;
      case 6: day = "Friday"; break;
      case 7: day = "Saturday"; break;
      default:
        throw new RuntimeException("Invalid day number: " + val);
    }

    return day;
  }

  private static String getMonth(int val) {
    String month = null;
    // Follows Calendar.MONTH, which is zero-based: 0 is January.
    switch(val) {
      case 0: month = "January"; break;
      case 1: month = "February"; break;
      case 2: month = "March"; break;
      case 3: month = "April"; break;
      case 4: month = "May"; break;
      case 5: month = "June"; break;
      case 6: month = "July"; break;
      case 7: month = "August"; break;
      case 8: month = "September"; break;
      case 9: month = "October"; break;
      case 10: month = "November"; break;
      case 11: month = "December"; break;
      default:
        throw new RuntimeException("Invalid month number: " + val);
    }

    return month;
  }

  /**
   * Expands the given character for the given calender into the given buffer.
   */
  private static void expand(Calendar calendar, char ch, StringBuffer buf) {
    // Alias lookup comes first, so an aliased character never reaches the switch below.
    String alias = (String)aliases.get(new Character(ch));
    if(alias != null) {
      expand(alias, calendar, buf);
    } else {
      String expansion = "";

      switch(ch) {
        case 'A':
          expansion = getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
          break;               // full weekday name.
        case 'a':
          expansion = getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)).substring(0,3);
          break;              // abbreviated weekday name.
        case 'B':
          expansion = getMonth(calendar.get(Calendar.MONTH));
          break;               // full month name.

        case 'b':
          expansion = getMonth(calendar.get(Calendar.MONTH)).substring(0,3);
          break;               // abbreviated month name.

        case 'C':
          expansion = getInteger(calendar.get(Calendar.YEAR)/100,  // ex: 2000 maps to 20, 1999 maps to 19
                                 '0', 2);
          break;               // century number (the year divided by 100 and truncated to an integer, as a decimal number) [00,99]

        case 'd':
          expansion = getInteger(calendar.get(Calendar.DAY_OF_MONTH), '0', 2);
          break;         // day of the month as a decimal number [01,31].

        case 'e':
          expansion = getInteger(calendar.get(Calendar.DAY_OF_MONTH), ' ', 2);
          break;         // same as %d but a leading zero is replaced by a space.

        case 'H':
          expansion = getInteger(calendar.get(Calendar.HOUR_OF_DAY), '0', 2);
          break;         // hour (24-hour clock) as a decimal number [00,23].

        case 'I':
          expansion = getInteger(calendar.get(Calendar.HOUR), '0', 2);
          break;         // hour (12-hour clock) as a decimal number.

        case 'j':
          expansion = getInteger(calendar.get(Calendar.DAY_OF_YEAR), '0', 2);
          break;         // day of the year as a decimal number.

        case 'm':
          // Calendar.MONTH is zero-based, hence the +1: January prints as 01.
          expansion = getInteger(calendar.get(Calendar.MONTH) + 1, '0', 2);
          break;         // month as a decimal number [01,12]

        case 'M':
          expansion = getInteger(calendar.get(Calendar.MINUTE), '0', 2);
          break;         // minute as a decimal number [00,59].

        case 'n':  // newline character.
          // Expands to CR LF, not a lone LF.
          expansion = "\r\n";
          break;

        case 'p':
          expansion = calendar.get(Calendar.AM_PM) == 0 ? "a.m." : "p.m.";
          break; // either a.m. or p.m.

        case 'S':
          expansion = getInteger(calendar.get(Calendar.SECOND), '0', 2);
          break;         // second as a decimal number.

        case 't': // tab character.
          expansion = "\t";
          break;

        case 'u':
          expansion = Integer.toString(calendar.get(Calendar.DAY_OF_WEEK)); // weekday as a decimal number [1,7], with 1 representing Sunday.
          break;

        case 'w':
          expansion =
            Integer.toString(calendar.get(Calendar.DAY_OF_WEEK) - 1); // weekday as a decimal number [0,6], with 0 representing Sunday.
          break;

        case 'y':
          // Keeps the last two digits: 1999 gives 99, 2005 gives 05.
          expansion = getInteger(calendar.get(Calendar.YEAR) -
                                 (calendar.get(Calendar.YEAR)/100) * 100,  // year within the century
                                 '0', 2);
          break;         // year as a decimal number [00,99].

        case 'Y':
          expansion = Integer.toString(calendar.get(Calendar.YEAR)); // year as a decimal number (for example, 1993).
          break;

        case 'Z':
          expansion = calendar.getTimeZone().getID(); // time zone ID.
          break;

        default:
          // An unknown directive is copied unchanged with its '%', e.g. %q stays %q.
          buf.append('%');
          buf.append(ch);
          return;
      }

      buf.append(expansion);
    }
  }

  /**
   * Expand the given formatter into the given buffer using the given
   * calendar for the date/time values.
   */
  private static void expand(String formatter, Calendar calendar, StringBuffer buf) {
    int len = formatter.length();
    for(int i = 0; i < len; ++i) {
      char ch = formatter.charAt(i);
      // A '%' as the last character has nothing to expand and is copied literally.
      if(ch != '%' || i + 1 >= len) {
        buf.append(ch);
      } else {
        i += 1;
        expand(calendar, formatter.charAt(i), buf);
      }
    }
  }

  /**
   * Formats the given <tt>calendar</tt> using the given <tt>formatter</tt>.
   * <tt>formatter</tt> is a sort of "printf" for <tt>date</tt>s. Below is the
   * set of format characters understood.  Any other character after a
   * '%' is copied unchanged together with the '%'.<br>
   * <pre>
      %a     abbreviated weekday name.
      %A     full weekday name.
      %b     abbreviated month name.
      %B     full month name.
      %c     date and time as %a %b %d %T %Y.
      %C     century number (the year divided by 100 and truncated
              to an integer, as a decimal number [00,99]).
      %d     day of the month as a decimal number [01,31].
      %D     date as %m/%d/%y.
      %e     same as %d but a leading zero is replaced by a space.
      %h     same as %b.
      %H     hour (24-hour clock) as a decimal number [00,23].
      %I     hour (12-hour clock) as a decimal number.
      %j     day of the year as a decimal number.
      %k     hour (24-hour clock).
      %l     hour (12-hour clock).
      %m     month as a decimal number [01,12].
      %M     minute as a decimal number [00,59].
      %n     newline character.
      %p     either a.m. or p.m.
      %r     12-hour clock time.
      %R     same as %H:%M.
      %S     second as a decimal number.
      %t     tab character.
      %T     same as %H:%M:%S.
      %u     weekday as a decimal number [1,7], with 1 representing Sunday.
      %w     weekday as a decimal number [0,6], with 0 representing Sunday.
      %x     same as %c.
      %X     same as %x.
      %y     year as a decimal number [00,99].
      %Y     year as a decimal number (for example, 1993).
      %Z     time zone ID.
   * </pre>
   */
  public static String formatCalendar(String formatter, Calendar calendar) {
    // A null formatter means the %x date-and-time layout.
    if(formatter == null)
      formatter = "%x";
    StringBuffer buf = new StringBuffer();
    expand(formatter, calendar, buf);
    return buf.toString();
  }

  /**
   * Formats the given <tt>milliseconds</tt> after January 1, 1970, 00:00:00 GMT
   * using the given <tt>formatter</tt>.
   */
  public static String formatDateInMillis(String formatter, long milliseconds) {
    // Uses the default time zone and locale, which %Z reports.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(milliseconds));
    return formatCalendar(formatter, calendar);
  }

  /**
   * Formats the given <tt>date</tt> using the given <tt>formatter</tt>.
   */
  public static String formatDate(String formatter, Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return formatCalendar(formatter, calendar);
  }

  /**
   * Command line driver: <tt>file &lt;sizefmt&gt; &lt;size&gt;</tt> or
   * <tt>date &lt;timefmt&gt; &lt;ignored&gt;</tt>.
   */
  public static void main(String[] args) {
    // Missing arguments throw an index exception, which is caught and printed; for "date" the
    // third argument is read but unused and the current time is formatted.
    try {
      String type = args[0];
      String formatter = args[1];
      String value = args[2];
      if(type.equals(("file"))) {
        long size = Long.parseLong(value);
        System.out.println(formatFileSize(formatter, size));
      } else if(type.equals("date")) {
        Date date = new Date();
        System.out.println(formatDate(formatter, date));
      }
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }
}
