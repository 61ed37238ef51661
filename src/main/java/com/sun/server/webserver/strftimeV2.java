package com.sun.server.webserver;

import com.sun.server.http.ssi.NCSAFormatter;

import java.util.Date;

/**
 * Formats a date with a strftime-style format (the NCSA "timefmt" of
 * server-side includes), through NCSAFormatter. The date is formatted by
 * init(), in the default time zone current at that moment.
 */
class strftimeV2 {

    String format;
    Date date;
    String theDate;

    /**
     * @param format the strftime format; null gives "%x".
     * @param date the date to format; null for the time init() is called.
     */
    strftimeV2(String format, Date date) {
        this.format = format;
        this.date = date;
    }

    /**
     * Formats the date.
     */
    void init() {
        // A null date means the time init() runs, not the time of construction.
        theDate = NCSAFormatter.formatDate(format, (date != null) ? date : new Date());
    }

    /**
     * Returns the date formatted by init().
     */
    String getTheDate() {
        // Null until init() has been called.
        return theDate;
    }
}
