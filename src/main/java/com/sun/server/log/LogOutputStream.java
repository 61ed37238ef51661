/*
 * Buffers log bytes in memory and appends them to a file, rotating the file once enough bytes have
 * been written. When a flush interval is given, an alarm on one manager thread shared by all
 * streams flushes the buffer if no flush happened within that interval, then reschedules itself.
 * Writes, flush and close are synchronized on the stream, so an alarm-driven flush cannot
 * interleave with a write.
 */
package com.sun.server.log;

import com.sun.server.util.Alarm;
import com.sun.server.util.AlarmHandler;
import com.sun.server.util.AlarmManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

/** 
 *
 * A buffered log file output stream with size based rollover
 * and optional periodic flushing.
 *
 */
public class LogOutputStream extends OutputStream implements AlarmHandler 
{
    protected byte buf[];
    protected int count;

    // Used for rollover
    long written;
    int size;

    protected final static String lineSeparator;
    static {
        lineSeparator = System.getProperty("line.separator", "\n");
    }

    File outfile;
    long rollover;
    /**
     * Backups are named file.1 through file.9, and the oldest is dropped on each rollover.
     */
    final int NUMFILES = 9;
    private FileOutputStream out;

    // Used for autoflush
    private static AlarmManager am = new AlarmManager();
    static {
	Thread t = new Thread(am, "Logging Alarm Manager");
	t.start();
    }

    private int flushtime;
    private Date lastflush = new Date();
 
 
    public LogOutputStream(File file) throws IOException {
	// Defaults to rolling over after 100000 bytes, a 512-byte buffer and no autoflush.
	this(file, 100000, 512, 0);
    }
    
    public LogOutputStream(File file, long rollover, int size) 
	throws IOException {
	this(file, rollover, size, 0);
    }	
    
    public LogOutputStream(File file, long rollover, int size, int flushtime)
	throws IOException {

	RandomAccessFile raf;

	this.buf = new byte[size];
	this.rollover = rollover; 
	this.outfile = file;
	this.flushtime = flushtime;

	File f = file.getAbsoluteFile().getParentFile();
	if (!f.exists()) {
	    f.mkdirs();
	    if (!f.exists()) {
		throw new FileNotFoundException("Cannot create log directory " 
						+ f + ". "
						+ "Make sure that the parent"
						+ " directory has the "
						+ "correct permissions.");
	    }
	}
	if (file.exists() && !file.canWrite()) {
	    throw new FileNotFoundException("Cannot write to log file " + file
					    + ". Make sure that the file has "
					    + "the correct permissions.");
	}
	// A rollover of zero disables rotation; an existing file already at the limit is rotated
	// before it is opened.
	if (rollover != 0 && file.length() >= rollover) {
	    rolloverFile();
	}
	try {
	    raf = new RandomAccessFile(file, "rw");
	} catch (IOException ioe) {
	    throw new FileNotFoundException("Cannot write to log file " + file
					    + ". Make sure that the file has "
					    + "the correct permissions.");
	}
	// Seeks to the end so new output appends to existing content.
	raf.seek(raf.length());
	out = new FileOutputStream(raf.getFD());

	if (flushtime > 0) {
	    Alarm a = new Alarm(this);
	    // flushtime is in seconds and alarm times are in milliseconds, so 30 becomes 30000.
	    a.setTimeFromNow(flushtime * 1000);
	    am.schedule(a);
	}
    }
 
    public synchronized void write(int b) throws IOException {
	written++;
	// A zero-size buffer sends each byte straight to the file.
	if (buf.length > 0) {
	    if (count == buf.length) {
		flush();
	    } 
	    buf[count++] = (byte)b;
	} else {
	    out.write(b);
	}
    }
 
    public void write(byte b[]) throws IOException {
	write(b, 0, b.length);
    }
 
    public synchronized void write(byte b[], int off, int len) 
	throws IOException {

	int remaining = buf.length - count;

	written += len;
	// Data that does not fit is written unbuffered after flushing, which keeps file order; for
	// example, with a 512-byte buffer, count 500 and len 20, the 500 buffered bytes go out first,
	// then the 20.
	if (len <= remaining) {
	    System.arraycopy(b, off, buf, count, len);
	    count += len;
	} else {
	    flush();
	    out.write(b, off, len);
	}
	// Only this method checks the limit, so single-byte writes never trigger rotation themselves.
	if (rollover != 0 && written >= rollover) {
	    flush();
	    rolloverFile();
	}
    }
 
    public synchronized void flush() throws IOException {
	if (flushtime != 0) {
	    lastflush = new Date();	
	}
	out.write(buf, 0, count);
	out.flush();
	count = 0;
    }

    public synchronized void close() throws IOException {
	flush();
	// Zeroing flushtime stops handleAlarm from flushing or rescheduling.
	flushtime = 0;
	out.close();
    }

    public void handleAlarm(Alarm a) {
	if (flushtime == 0) return;
	// With flushtime 10 and a flush 4 seconds earlier, no flush happens on this alarm.
	if (a.getTime() >= lastflush.getTime() + (flushtime*1000)) {
	    try {
		flush();
	    }
	    catch (IOException e) {
		System.err.println("Autoflush: error writing to log file " + 
				   outfile);
		e.printStackTrace(System.err);
	    }
	}
	a.setTimeFromNow(flushtime * 1000);
	am.schedule(a);
    }


    void rolloverFile() throws IOException
    {
	int i;
	
	if (out != null) {
	    out.flush();
	    out.close();
	}

	// Deleting .9 first and renaming from high to low keeps any rename from overwriting a backup.
	File f = new File(outfile.getAbsolutePath() + "." + NUMFILES);
	if (f.exists()) {
	    f.delete();
	}

	for (i = NUMFILES - 1; i > 0; i--) {
	    f = new File(outfile.getAbsolutePath() + "." + i);
	    if (f.exists()) {
		f.renameTo(new File(outfile.getAbsolutePath() 
				    + "." + (i + 1)));
	    }
	}

	f = new File(outfile.getAbsolutePath() + "." + 1);
	outfile.renameTo(f);
	out = new FileOutputStream(outfile);
	written = 0;
    }

}
