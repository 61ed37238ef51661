package com.sun.server.log.http;

import com.sun.server.log.Log;
import com.sun.server.util.BufferManager;
import com.sun.server.util.TypeUtil;

import java.io.IOException;
import java.io.OutputStream;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;
import sun.servlet.http.MessageBytes;

/**
 * HttpLog is a log implementation that formats
 * the output in the commonly accepted (at the time) HTTP
 * format (used primarily by web servers).
 *
 */
@SuppressWarnings({"deprecation", "unchecked"})
public class HttpLog extends Log {

    /// do reverse DNS lookups?
    private boolean resolve;

    // class variables for date conversion
    // (more efficient than converting one date twice)
    private static CommonLogFormatDate gmtDate;
    // Both formatters are shared by every HttpLog, and they synchronize internally on themselves.
    private static CommonLogFormatDate localDate;

    /** line separator appended to each entry */
    private static final String lineSep = System.getProperty("line.separator", "\n");
    // Uses the platform default charset.
    private static final byte[] lineSeparator = lineSep.getBytes();

    static {
        gmtDate = new CommonLogFormatDate(true);
        localDate = new CommonLogFormatDate(false);
    }

    /**
     * create a new Log object.
     */
    public HttpLog() {
        resolve = false;
    }

    /**
     * Create a log object.
     *
     * @param stream The stream to write to (must be non-null).
     */
    public HttpLog(OutputStream stream) {
        super(stream);
        resolve = false;
    }

    /** set options */
    public void setOptions(String optionString) {
        super.setOptions(optionString);
        String o[] = getOptions();
        if (o == null) {
            return;
        }
        for (int i = 0; i < o.length; i++) {
            if (o[i].equals("dns")) {
                resolve = true;
            } else if (o[i].equals("nodns")) {
                resolve = false;
            }
        }
    }

    /**
     * write an entry into this log.  Because logs can be symbolically
     * linked to other file descriptors, there is no direct way to check
     * that the log can be used for output.
     * @param request The HttpRequest object (must be non-null).
     * @param response The HttpResponse object (must be non-null).
     */
    public void write(HttpRequest request, HttpResponse response) {
        // A level of zero or below turns off all request logging.
        if (getLevel() <= 0) {
            return;
        }

        int newlen;
        int needed = 256;
        int i;

        // Starts with a per-thread buffer of at least 256 bytes so that logging a normal request
        // allocates nothing.
        byte[] local_buf = BufferManager.getThreadSpecificBuffer(needed);
        byte[] buf;
        int size = local_buf.length;

        // The loop retries the whole entry from the beginning whenever it overflows the buffer.
        for (;;) {
            try {
                buf = local_buf;
                i = 0;
                String remoteIP;
                if (!resolve) {
                    remoteIP = request.getRemoteAddr();
                } else {
                    remoteIP = request.getRemoteHost();
                }

                if (remoteIP == null) {
                    buf[i++] = '-';
                } else {
                    int len = remoteIP.length();
                    // The deprecated getBytes keeps only the low byte of each char, and it
                    // overflows the buffer when the string is too long.
                    remoteIP.getBytes(0, len, buf, i);
                    i += len;
                }
                buf[i++] = ' ';
                buf[i++] = '-';
                buf[i++] = ' ';
                String remoteUser = request.getRemoteUser();
                if (remoteUser == null) {
                    buf[i++] = '-';
                } else {
                    int len = remoteUser.length();
                    remoteUser.getBytes(0, len, buf, i);
                    i += len;
                }
                buf[i++] = ' ';
                if (useGMT()) {
                    // Passing Integer.MAX_VALUE skips the length check, so overflow is left to the
                    // array bounds exception.
                    i += gmtDate.getBytes(buf, i, Integer.MAX_VALUE);
                } else {
                    i += localDate.getBytes(buf, i, Integer.MAX_VALUE);
                }
                buf[i++] = ' ';
                buf[i++] = '"';

                MessageBytes requestLine = request.getRequestLine();
                System.arraycopy(requestLine.getBytes(), requestLine.getOffset(),
                                 buf, i, requestLine.getLength());
                i += requestLine.getLength();

                buf[i++] = '"';
                buf[i++] = ' ';
                int status = response.getStatus();
                i += TypeUtil.intGetBytes(status, buf, i);
                buf[i++] = ' ';
                i += TypeUtil.intGetBytes(response.getEntityBytes(), buf, i);

                newlen = lineSeparator.length;
                System.arraycopy(lineSeparator, 0, buf, i, newlen);
                i += newlen;

                // Only a fully built entry is written, and no partial entry reaches the stream.
                getOutputStream().write(buf, 0, i);

                // if it was an error, make sure flush the output buffer,
                // so that we don't lose any data
                if (status != 200) {
                    // Non-200 responses are flushed right away so that error entries are not held
                    // in the buffer.
                    flush();
                }
                return;

            } catch (ArrayIndexOutOfBoundsException e) {
                // need more space
                size = size << 1;
                // The buffer doubles on each overflow, and the new buffer replaces the
                // thread-specific one only for this call.
                local_buf = new byte[size];

                // go around again...
            } catch (IOException e) {
                // I/O failures are reported to stderr and the entry is dropped, and nothing is
                // thrown to the caller.
                System.err.println(new StringBuffer("HttpLog.write() : ").append(e).toString());
                return;
            }
        }
    }
}
