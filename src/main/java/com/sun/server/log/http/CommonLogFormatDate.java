/*
 * Writes the current time into a caller's byte array as a fixed 28-byte Common Log Format
 * timestamp. The stamp is in GMT with a fixed "-0000" zone, or in the default time zone with its
 * computed offset. getBytes checks the stated space and picks a variant by useGMT. Each variant
 * refreshes the inherited date fields under the instance lock, copies them to locals, and then
 * writes digits without the lock. The local variant also caches the zone offset and the time of
 * its last recomputation.
 */
package com.sun.server.log.http;

import com.sun.server.util.TypeUtil;

import java.util.Date;
import java.util.TimeZone;

import sun.servlet.http.HttpDate;

/**
 * <I>This class is for internal use only.</I>
 *
 */
class CommonLogFormatDate extends HttpDate {

    private boolean useGMT = true;

    /**
     * Time in milliseconds of the last local-zone recomputation; zero means none has happened,
     * which forces the first one.
     */
    private long last_recompute;

    /**
     * Milliseconds added to the current time to get local wall-clock time, including one extra
     * hour while daylight time applies; its sign picks '+' or '-' in the stamp.
     */
    private int gmt_offset;

    /**
     * Digit lookup indexed by value 0 to 9, so every two-digit field written with it must hold 0
     * to 99 or the index throws.
     */
    private static final byte[] charval = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };

    /**
     * Layout "[dd/Mon/yyyy:hh:mm:ss +hhmm]": bracket, day, slash, month, slash, four-digit year,
     * colon, time, space, sign, four offset digits, bracket.
     */
    private final static int LENGTH = 28;

    private final static int MS_PER_SEC = 1000;

    CommonLogFormatDate() {}

    CommonLogFormatDate(boolean useGMT) {
        this.useGMT = useGMT;
    }

    // REMIND: should be getBytes(byte[] buf, int offset);
    public int getBytes(byte[] buf, int offset, int space) {
        // Only the caller's stated space is checked; buf itself must still have 28 bytes free from
        // offset.
        if (space < LENGTH)
            throw new IllegalArgumentException("buffer too small");
        return useGMT ? getBytesGMT(buf, offset) : getBytesLocal(buf, offset);
    }

    private int getBytesGMT(byte[] buf, int offset) {
        int locMday;
        int locMon;
        int locYear;
        int locHour;
        int locMin;
        int locSec;

        // The refresh and the copy to locals share the lock, so one caller's fields are never
        // mixed with another caller's refresh.
        synchronized (this) {
            setTime();
            locMday = mday;
            locMon = mon;
            locYear = year;
            locHour = hour;
            locMin = min;
            locSec = sec;
        }

        buf[offset + 0] = '[';
        buf[offset + 1] = charval[locMday / 10];
        buf[offset + 2] = charval[locMday % 10];
        buf[offset + 3] = '/';
        System.arraycopy(months[locMon], 0, buf, offset + 4, 3);

        // REMIND: do we need / at all here?
        buf[offset + 7] = '/';

        // REMIND: years after 9999 AD?  ;-)
        // REMIND: put the year into temporaries and loop instead of unrolling
        TypeUtil.intGetBytes(1900 + locYear, buf, offset + 8);

        buf[offset + 12] = ':';
        buf[offset + 13] = charval[locHour / 10];
        buf[offset + 14] = charval[locHour % 10];
        buf[offset + 15] = ':';
        buf[offset + 16] = charval[locMin / 10];
        buf[offset + 17] = charval[locMin % 10];
        buf[offset + 18] = ':';
        buf[offset + 19] = charval[locSec / 10];
        buf[offset + 20] = charval[locSec % 10];
        buf[offset + 21] = ' ';
        buf[offset + 22] = '-';
        buf[offset + 23] = charval[0];
        buf[offset + 24] = charval[0];
        buf[offset + 25] = charval[0];
        buf[offset + 26] = charval[0];
        buf[offset + 27] = ']';

        return LENGTH;
    }
    private final static int MS_PER_MIN = MS_PER_SEC * SECS_PER_MIN;

    private final static int MIN_PER_HOUR = 60;

    private final static int MS_PER_HOUR = MIN_PER_HOUR * MS_PER_MIN;

    /**
     * Read once at class load, so later changes to the default zone are not seen here.
     */
    private final static TimeZone time_zone = TimeZone.getDefault();

    private int getBytesLocal(byte[] buf, int offset) {
        long localTime = getCurrentTime();

        int locMday;
        int locMon;
        int locYear;
        int locHour;
        int locMin;
        int locSec;
        int locGMT_offset;

        synchronized (this) {
            if ((last_recompute == 0)
                        || (localTime > last_recompute)
                        || (localTime > (last_recompute + MS_PER_MIN))) {
                // recompute daylight-savings adjuster
                if (time_zone.useDaylightTime()) {
                    // Daylight time is counted as a fixed hour added to the raw offset.
                    gmt_offset = time_zone.getRawOffset()
                     + (time_zone.inDaylightTime(new Date(localTime)) ? MS_PER_HOUR : 0);
                } else {
                    gmt_offset = time_zone.getRawOffset();
                }

                // Shifting the instant by the offset makes the inherited fields hold local
                // wall-clock values; e.g. a raw offset of -18000000 ms plus 3600000 ms of daylight
                // time gives -14400000 ms.
                setTime(localTime + gmt_offset);

                last_recompute = localTime;
            }

            locMday = mday;
            locMon = mon;
            locYear = year;
            locHour = hour;
            locMin = min;
            locSec = sec;
            locGMT_offset = gmt_offset;
        }

        buf[offset + 0] = '[';
        buf[offset + 1] = charval[locMday / 10];
        buf[offset + 2] = charval[locMday % 10];
        buf[offset + 3] = '/';
        System.arraycopy(months[locMon], 0, buf, offset + 4, 3);

        // REMIND: do we need / at all here?
        buf[offset + 7] = '/';

        // REMIND: years after 9999 AD?  ;-)
        // REMIND: put the year into temporaries and loop instead of unrolling
        TypeUtil.intGetBytes(1900 + locYear, buf, offset + 8);

        buf[offset + 12] = ':';
        buf[offset + 13] = charval[locHour / 10];
        buf[offset + 14] = charval[locHour % 10];
        buf[offset + 15] = ':';
        buf[offset + 16] = charval[locMin / 10];
        buf[offset + 17] = charval[locMin % 10];
        buf[offset + 18] = ':';
        buf[offset + 19] = charval[locSec / 10];
        buf[offset + 20] = charval[locSec % 10];
        buf[offset + 21] = ' ';
        buf[offset + 22] = (byte) ((locGMT_offset < 0) ? '-' : '+');
        // The offset becomes whole minutes, then hours and minutes: -14400000 ms gives 240 minutes
        // and "-0400"; 19800000 ms gives 330 minutes and "+0530".
        int raw_offset = Math.abs(locGMT_offset) / MS_PER_MIN;
        int raw_offset_hour = raw_offset / MIN_PER_HOUR;
        buf[offset + 23] = charval[raw_offset_hour / 10];
        buf[offset + 24] = charval[raw_offset_hour % 10];
        int raw_offset_minute = raw_offset % MIN_PER_HOUR;
        buf[offset + 25] = charval[raw_offset_minute / 10];
        buf[offset + 26] = charval[raw_offset_minute % 10];
        buf[offset + 27] = ']';

        return LENGTH;
    }
}
