package sun.servlet.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Observer;

import javax.servlet.ServletOutputStream;

/**
 * The body of a response, buffered on its way to the connection.  Nothing
 * is sent until the buffer overflows, the stream is flushed or closed, or
 * raw bytes are written: that first send commits the response.  Just
 * before it, the observer (normally the response) is told, so that it can
 * write the status line and headers with setHeader.  A header block set
 * while an observer is still waiting is held and sent when the response
 * commits; otherwise it is sent at once.
 * <p>
 * When the response is committed by closing the stream, the whole body
 * was buffered and its length is known (getContentLength), so the response
 * can carry a Content-Length and the connection can be kept alive.
 */
public class HttpOutputStream extends ServletOutputStream {

    /**
     * The stream the response goes to, normally that of the connection.
     */
    protected OutputStream out;

    /**
     * The buffer and the number of bytes in it.
     */
    protected byte[] buf;
    /**
     * 0 to buf.length.
     */
    protected int count;

    /**
     * Body bytes written since next(), buffered or raw.
     */
    protected int total;

    /**
     * The Content-Length the response declared, or Integer.MAX_VALUE.  A
     * write that would take total past it calls check().
     */
    protected int limit;

    /**
     * Body bytes written through the buffer since next().
     */
    protected int countedLength;

    // Told before the response commits, then dropped
    private Observer observer;

    // Set once anything has been sent for this response
    private boolean committed;

    // Set when the stream is closed (or finished)
    private boolean closed;

    // An error the stream has met; it is thrown again when sending
    private IOException ioException;

    // A header block held until the response commits
    private byte[] header;

    /**
     * Creates a stream with a buffer of 4096 bytes.
     */
    public HttpOutputStream() {
	this(4096);
    }

    /**
     * Creates a stream with a buffer of the given size.
     */
    public HttpOutputStream(int bufSize) {
	// bufSize must be at least 1, or write(int) has no room for its byte.
	buf = new byte[bufSize];
	limit = Integer.MAX_VALUE;
    }

    /**
     * Sends the response to the given stream from now on, starting anew.
     */
    public void init(OutputStream out) {
	this.out = out;
	next();
    }

    /**
     * Sends the response to another stream.  With newBuffer the stream
     * starts a new body in a new buffer (it still tells its observer before
     * committing); without it, the bytes buffered so far go to the new
     * stream.
     */
    public void initNewBuffer(OutputStream out, boolean newBuffer) {
	this.out = out;
	if (newBuffer) {
	    // next() clears the observer; it is put back so the response's headers are still written
	    // before the new body commits.
	    Observer o = observer;
	    buf = new byte[buf.length];
	    next();
	    observer = o;
	}
    }

    /**
     * Prepares the stream for the next response: the buffer is emptied and
     * the counts, the observer, any held header block and any error are
     * cleared.
     */
    public void next() {
	count = 0;
	total = 0;
	countedLength = 0;
	limit = Integer.MAX_VALUE;
	committed = false;
	closed = false;
	observer = null;
	ioException = null;
	header = null;
    }

    /**
     * Writes one byte of the body.
     */
    public void write(int b) throws IOException {
	// The check comes before the byte is buffered, so as check() is defined here, an over-long
	// write changes nothing.  With limit 10 and total 10, the next byte calls check(1).
	if (total + 1 > limit)
	    check(1);
	// The buffer is sent only when full: with 4096 bytes, the 4097th byte commits the response.
	if (count >= buf.length)
	    flushBytes();
	buf[count++] = (byte)b;
	total++;
	countedLength++;
    }

    /**
     * Writes len bytes of the body.
     */
    public void write(byte[] b, int off, int len) throws IOException {
	// A negative length is rejected before any count changes.
	if (len < 0)
	    throw new IllegalArgumentException();
	if (total + len > limit)
	    check(len);
	// A write of at least the buffer size (4096 by default) bypasses the buffer; flushBytes
	// commits first, even with nothing buffered, so the headers go before these bytes.
	if (len >= buf.length) {
	    // too big to buffer: send what is buffered, then these bytes
	    flushBytes();
	    sendBytes(b, off, len);
	    total += len;
	    countedLength += len;
	    return;
	}
	// With 4000 bytes buffered, a write of 200 sends the 4000 first, then buffers the 200.
	if (len > buf.length - count)
	    flushBytes();
	System.arraycopy(b, off, buf, count, len);
	count += len;
	total += len;
	countedLength += len;
    }

    /**
     * Writes len bytes of the body straight to the stream, after whatever
     * is buffered.  The declared length is not checked.
     */
    public void writeRaw(byte[] b, int off, int len) throws IOException {
	flushBytes();
	sendBytes(b, off, len);
	// countedLength is not raised: raw bytes count only in total.
	total += len;
    }

    /**
     * Sends the buffered bytes, committing the response first if it is not
     * committed yet.
     */
    protected void flushBytes() throws IOException {
	// The commit happens even with nothing buffered, so flushing an empty body still sends the
	// headers.
	if (!committed)
	    commit();
	if (count > 0) {
	    int n = count;
	    // count is cleared before the send, so the buffer is empty afterwards even when the send
	    // throws.
	    count = 0;
	    sendBytes(buf, 0, n);
	}
    }

    /**
     * Called when a write would take the body past the declared
     * Content-Length.
     * @exception IOException always: the response must not send more than
     * it declared
     */
    protected void check(int len) throws IOException {
	throw new IOException("Content-Length " + limit + " exceeded");
    }

    /**
     * Sends everything buffered and flushes the stream.
     */
    public void flush() throws IOException {
	flushBytes();
	out.flush();
    }

    /**
     * Ends the body: everything buffered is sent and the stream flushed.
     * The stream of the connection itself is not closed.
     */
    public void close() throws IOException {
	finish();
    }

    /**
     * Ends the body, as close() does.
     */
    public void finish() throws IOException {
	// closed is set before the flush, so an observer told at this commit sees getContentLength()
	// return total.
	closed = true;
	flush();
    }

    /**
     * Returns the number of body bytes written since next().
     */
    public int getTotal() {
	return total;
    }

    /**
     * Returns the length of the body: the declared Content-Length if there
     * is one, else the bytes written once the stream is closed, else -1
     * (the length is not known while more may be written).
     */
    public int getContentLength() {
	// A declared length wins, even when fewer bytes were written.
	if (limit != Integer.MAX_VALUE)
	    return limit;
	if (closed)
	    return total;
	return -1;
    }

    /**
     * Returns true once anything has been sent for this response.
     */
    public boolean isCommitted() {
	return committed;
    }

    /**
     * Sets the observer told just before the response commits.
     */
    public void setObserver(Observer o) {
	observer = o;
    }

    /**
     * Sets the error thrown by the next send, or clears it with null.
     */
    public void setIOException(IOException e) {
	ioException = e;
    }

    /**
     * Sets the status line and header block to be sent before the body.
     * It is held while an observer waits to be told of the commit, and sent
     * at once otherwise.
     */
    public void setHeader(byte[] b, int off, int len) throws IOException {
	// An observer still waiting means the response has not committed; the block is copied, so
	// later changes to b do not change what is sent.
	if (observer != null) {
	    header = new byte[len];
	    System.arraycopy(b, off, header, 0, len);
	    return;
	}
	// Sent at once: the response is committed now, and a block held earlier is dropped so commit()
	// never sends a second one.
	committed = true;
	header = null;
	sendBytes(b, off, len);
    }

    /**
     * Returns true while a header block is held back.
     */
    boolean holdsHeader() {
	return header != null;
    }

    /**
     * Drops a held header block, and the observer if it is o: the headers
     * of o need no writing any more.
     */
    void dropHeader(Observer o) {
	header = null;
	if (observer == o)
	    observer = null;
    }

    /**
     * Marks the stream closed before the last bytes are written to it, so
     * that the flush that follows them commits with the length known.
     */
    void setClosed() {
	closed = true;
    }

    /**
     * Declares the length of the body.
     */
    void setContentLength(int len) {
	// A negative length means none is declared.
	limit = (len < 0) ? Integer.MAX_VALUE : len;
    }

    // Commits: tells the observer, then sends a held header block.
    private void commit() throws IOException {
	// committed is set first, so a write made from within update() does not commit again.
	committed = true;
	if (observer != null) {
	    Observer o = observer;
	    // The observer is dropped before it is told: it is told once, and a setHeader() it makes
	    // in update() is sent at once, ahead of the buffered body.
	    observer = null;
	    o.update(null, this);
	}
	// A block held from before the commit goes out after the observer has run and before any body
	// byte.
	if (header != null) {
	    byte[] h = header;
	    header = null;
	    sendBytes(h, 0, h.length);
	}
    }

    // Writes to the stream, remembering a failure for the sends after it.
    private void sendBytes(byte[] b, int off, int len) throws IOException {
	// Once a send has failed, every later send throws the same exception without touching the
	// stream, until next() or setIOException(null).
	if (ioException != null)
	    throw ioException;
	try {
	    out.write(b, off, len);
	} catch (IOException e) {
	    ioException = e;
	    throw e;
	}
    }
}
