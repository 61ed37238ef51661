package sun.servlet.http;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date in the form HTTP headers use (RFC 1123, always GMT), for example
 * "Sun, 06 Nov 1994 08:49:37 GMT".  setTime() breaks a time into its
 * fields, getBytes() writes them out.  Subclasses write other forms from
 * the same fields.  An instance is not safe for use by several threads at
 * once.
 */
public class HttpDate {

    protected static final int SECS_PER_MIN = 60;

    /**
     * The three-letter month names, indexed by mon.
     */
    protected static byte[][] months = {
	{ 'J', 'a', 'n' }, { 'F', 'e', 'b' }, { 'M', 'a', 'r' },
	{ 'A', 'p', 'r' }, { 'M', 'a', 'y' }, { 'J', 'u', 'n' },
	{ 'J', 'u', 'l' }, { 'A', 'u', 'g' }, { 'S', 'e', 'p' },
	{ 'O', 'c', 't' }, { 'N', 'o', 'v' }, { 'D', 'e', 'c' }
    };

    // The three-letter day names, indexed by wday
    private static byte[][] days = {
	{ 'S', 'u', 'n' }, { 'M', 'o', 'n' }, { 'T', 'u', 'e' },
	{ 'W', 'e', 'd' }, { 'T', 'h', 'u' }, { 'F', 'r', 'i' },
	{ 'S', 'a', 't' }
    };

    // Length of an RFC 1123 date
    private static final int LENGTH = 29;

    // Forms a date header may be sent in: RFC 1123, RFC 850 and asctime()
    private static final String[] formats = {
	"EEE, dd MMM yyyy HH:mm:ss zzz",
	"EEEE, dd-MMM-yy HH:mm:ss zzz",
	"EEE MMM d HH:mm:ss yyyy"
    };

    /**
     * The calendar and parse both use GMT, so the server's default time zone never affects a date.
     */
    private static final TimeZone gmt = TimeZone.getTimeZone("GMT");

    /** Day of the month, 1 to 31 */
    protected int mday;
    /** Month, 0 for January */
    protected int mon;
    /** Year minus 1900 */
    protected int year;
    /** Hour, 0 to 23 */
    protected int hour;
    /** Minute, 0 to 59 */
    protected int min;
    /** Second, 0 to 59 */
    protected int sec;
    /** Day of the week, 0 for Sunday */
    protected int wday;

    // Breaks times into fields, in GMT
    private Calendar calendar = new GregorianCalendar(gmt);

    /**
     * Creates a date set to the current time.
     */
    public HttpDate() {
	setTime();
    }

    /**
     * Sets the date to the current time.
     */
    public void setTime() {
	setTime(getCurrentTime());
    }

    /**
     * Sets the date to the given time, in milliseconds since
     * January 1, 1970, 00:00:00 GMT.
     */
    public void setTime(long time) {
	calendar.setTime(new Date(time));
	mday = calendar.get(Calendar.DAY_OF_MONTH);
	mon = calendar.get(Calendar.MONTH);
	// 1994 is kept as 94 and 2024 as 124; getBytes adds the 1900 back.
	year = calendar.get(Calendar.YEAR) - 1900;
	hour = calendar.get(Calendar.HOUR_OF_DAY);
	min = calendar.get(Calendar.MINUTE);
	sec = calendar.get(Calendar.SECOND);
	// Calendar.SUNDAY is 1, so Sunday becomes 0, the first entry of days.
	wday = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    /**
     * Returns the current time in milliseconds.
     */
    public long getCurrentTime() {
	return System.currentTimeMillis();
    }

    /**
     * Writes the date as an RFC 1123 date into buf at off.
     * @param space the room left in buf
     * @return the number of bytes written
     * @exception IllegalArgumentException if space is too small
     */
    public int getBytes(byte[] buf, int off, int space) {
	// The room is checked before anything is written, so a too small buffer is left untouched.
	if (space < LENGTH)
	    throw new IllegalArgumentException("buffer too small");
	System.arraycopy(days[wday], 0, buf, off, 3);
	buf[off + 3] = ',';
	buf[off + 4] = ' ';
	putTwoDigits(buf, off + 5, mday);
	buf[off + 7] = ' ';
	System.arraycopy(months[mon], 0, buf, off + 8, 3);
	buf[off + 11] = ' ';
	// The year goes out as two pairs, 1994 as "19" and "94"; years 0 to 9999 fit the four digits.
	int y = 1900 + year;
	putTwoDigits(buf, off + 12, y / 100);
	putTwoDigits(buf, off + 14, y % 100);
	buf[off + 16] = ' ';
	putTwoDigits(buf, off + 17, hour);
	buf[off + 19] = ':';
	putTwoDigits(buf, off + 20, min);
	buf[off + 22] = ':';
	putTwoDigits(buf, off + 23, sec);
	buf[off + 25] = ' ';
	buf[off + 26] = 'G';
	buf[off + 27] = 'M';
	buf[off + 28] = 'T';
	return LENGTH;
    }

    /**
     * Returns the date as an RFC 1123 date.
     */
    public String toString() {
	byte[] buf = new byte[LENGTH];
	getBytes(buf, 0, LENGTH);
	// This String constructor maps each byte to the char of the same value, which suits the ASCII
	// date.
	return new String(buf, 0, 0, LENGTH);
    }

    /**
     * n must be 0 to 99 to give two digits.
     */
    private static void putTwoDigits(byte[] buf, int off, int n) {
	buf[off] = (byte)('0' + n / 10);
	buf[off + 1] = (byte)('0' + n % 10);
    }

    /**
     * Parses a date header value sent in any of the three HTTP date forms.
     * Anything after a ';' (some clients append "; length=n") is ignored.
     * @return the time in milliseconds
     * @exception IllegalArgumentException if the value is not a date
     */
    static long parse(String value) {
	// For example "Sun, 06 Nov 1994 08:49:37 GMT; length=1234" is read up to the ';'.
	int semi = value.indexOf(';');
	if (semi != -1)
	    value = value.substring(0, semi);
	value = value.trim();
	for (int i = 0; i < formats.length; i++) {
	    // A new format is made for every try: SimpleDateFormat instances are not safe to share
	    // between threads, and this static method takes no lock.
	    SimpleDateFormat format = new SimpleDateFormat(formats[i], Locale.US);
	    // A form without a zone, such as the asctime() one, is read as GMT.
	    format.setTimeZone(gmt);
	    ParsePosition pos = new ParsePosition(0);
	    Date date = format.parse(value, pos);
	    // The whole value must be used up; a date followed by other text does not match, and the
	    // next form is tried.
	    if (date != null && pos.getIndex() == value.length())
		return date.getTime();
	}
	throw new IllegalArgumentException(value);
    }
}
