package com.sun.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sun.servlet.http.MessageBytes;

/**
 * A class for manipulating a block of memory containing bytes.
 * <p>
 * For performance, it has the following assumptions:
 * 
 * <OL>
 * <LI> The bulk of the text is in the data member <code>buff</code>.
 * <LI> All processing happens without changing the data so the 
 *      buffer can be reused.
 * </OL>
 *
 * The following features decouples this from HTTP.
 * 
 * <OL>
 * <LI> The <code>insertFromStream method takes a maxcount parameter.
 *      This will allow you to avoid reading away your counted
 *      streams. 
 * <LI> A <code>reset</code> function is provided that just flags that there
 * 		is no data in the buffer.
 * </OL>
*/

public class ByteBuffer {

    protected static final int DEFAULT_SIZE = 4096;
    protected byte[] buff;
    protected int length;
    protected int current_position;

    /** 
     * Constructor.
     * Sets <code>ByteBuffer</code> to given size.
     */
    public ByteBuffer(int nSize) {
	buff = new byte[nSize];
	// -1 means there is no read position yet; insertFromStream sets it to 0.
	current_position = -1;
	length = 0;
    }

    public ByteBuffer() {
	this(DEFAULT_SIZE);
    }
    
    public ByteBuffer(String value) {
    	this(value.length());
		// The deprecated getBytes keeps only the low 8 bits of each char.
		value.getBytes(0, value.length(), buff, 0);
		length = value.length();
    }
    
    public ByteBuffer(byte[] buff) {
    	// Wraps the caller's array without copying, so changes are shared. current_position stays
    	// 0 here, not -1.
    	this.buff = buff;
        length = buff.length;
    }
    
    public ByteBuffer(MessageBytes value) {
    	// An unset value gives an empty buffer of the default size.
    	if (!value.isSet()) {
			buff = new byte[DEFAULT_SIZE];
			length = 0;
			return;
    	}
		length = value.length();
    	buff = new byte[length];
		value.getBytes(buff, 0);
    }
    
    /**
     * An overload, not an override of Object.equals. It compares only the first length bytes, from
     * the end.
     */
    public boolean equals (ByteBuffer b) {
	if (length != b.length)
	    return false;
	int k = length - 1;
	while ((k >= 0) && (buff[k] == b.buff[k]))
	    k--;	
	if (k >= 0)
	    return false;
	else
	    return true;
    }

    /**
     * Reads the next block of this ByteBuffer from the given stream.
     * <code>ByteBuffer</code> does not perform any error checking
     */
    public int insertFromStream (InputStream in, int max) 
		   throws IOException {
		// Replaces the contents from index 0. max must not exceed buff.length.
		int n = in.read (buff, 0, max);
		if (n == -1) {
		    // End of stream
		    length = 0;
		    return -1;
		}
		length = n;
		current_position = 0;
		return n;
    }

    public int insertFromStream (InputStream in) 
		   throws IOException {
		int n = in.read (buff);
		if (n == -1) {
		    // End of stream
		    length = 0;
		    return -1;
		}
		length = n;
		current_position = 0;
		return n;
    }

    /**
     * Inserts the data into the buffer at the given
     * offset. This method may be used to insert data from a server's 
     * internal pages into the <code>ByteBuffer</code>.
     */
    public void insert (int offset, byte[] b, int length) {
		try {
		    // A failing System.arraycopy writes nothing, so the copy can be retried cleanly into a
		    // larger array.
		    System.arraycopy (b, 0, buff, offset, length);
		    if (offset + length > this.length) {
				this.length = offset + length;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// Growth doubles the array, or uses the exact need plus 4096 if doubling is not
			// enough. Example: 4096 bytes, insert 10000 at 0 gives 8192 < 10000, so 14096.
			int nSize = buff.length *2;
		    if (nSize < offset + length)
				nSize = offset + length + 4096;
		    byte[] temp = new byte[nSize];
		    System.arraycopy (buff, 0, temp, 0, this.length);
		    System.arraycopy (b, 0, temp, offset, length);
		    buff = temp;
		    this.length = offset + length;
		}
    }

    /**
     * Write the contents of this buffer to the specified stream.
     */
    public void write (OutputStream out) throws IOException {
    	out.write (buff, 0, length);
    }

    /**
     * Write the contents of this buffer to the specified stream.
     * start writing from offset
     */
    public void write (OutputStream out, int offset) throws IOException {
    	// offset must lie between 0 and length.
    	out.write (buff, offset, length-offset);
    }

    /**
     * Append the given data to the end of the <code>ByteBuffer</code>
     * starting at a given position in the source bytes. This method helps
     * get data from various sources to the <code>ByteBuffer</code> without
     * a particular encoding.
     */
    public void append (byte[] b, int length, int offset) {
		try {
		    // Parameter order is (bytes, length, offset). Growth follows the same rule as insert.
		    System.arraycopy (b, offset, buff, this.length, length);
		    this.length += length;
		} catch (ArrayIndexOutOfBoundsException e) {
		    int nSize = buff.length * 2;
		    if (nSize < this.length + length)
				nSize = this.length + length + 4096;
		    byte[] temp = new byte[nSize];
		    System.arraycopy (buff, 0, temp, 0, this.length);
		    System.arraycopy (b, offset, temp, this.length, length);
		    buff = temp;
		    this.length += length;
		}
    }
    
    public void append (MessageBytes mb) {
    	append (mb.getBytes(), mb.getLength(), mb.getOffset());
    }
    
    public void append (String value) {
    
		int len = value.length();	
		try {
			value.getBytes (0, len, buff, this.length);
		    this.length += value.length();
		} catch (IndexOutOfBoundsException e) {
		    int nSize = buff.length*2;
		    if (nSize < this.length + len)
				nSize = this.length + len + 4096;
		    byte[] temp = new byte[nSize];
		    System.arraycopy (buff, 0, temp, 0, this.length);
		    value.getBytes (0, len, temp, this.length);
		    buff = temp;
		    this.length += len;
		}
    }
    
    public void append (ByteBuffer value) {
		append (value.buff, value.length, 0);
    }
    
    public void append(char value) {
		if (length == buff.length) {
		    byte temp[] = new byte[buff.length*2];
		    System.arraycopy (buff, 0, temp, 0, length);
		    buff = temp;
		}
		// The cast keeps only the low 8 bits of the char.
		buff[length] = (byte)value;
		length++;
    }

    public boolean startsWith (byte[] value) {
		return startsWith (value, 0);
    }
    
    public boolean startsWith (ByteBuffer value) {
		return startsWith (value, 0);
    }
    
    public boolean startsWith (ByteBuffer value, int offset) {
		// Compares against only the first length bytes of value.
		byte[] temp = new byte[value.length];
		System.arraycopy (value.buff, 0, temp, 0, value.length);
		return startsWith (temp, offset);
    }
    
    public boolean startsWith (String value, int offset) {
   	
		int len = value.length();
		byte[] temp = new byte[len];
		value.getBytes (0, len, temp, 0);
		return startsWith (temp, offset);		
    }

    public boolean startsWith(byte[] value, int offset) {
		byte[] ar = buff;
		int n = value.length;
		// Compares backwards from the end of value.
		if (n + offset > length) {
		    return false;
		} 
		int k = n + offset;
		do {
			k--;
			byte i = ar[k];
			n--;
			if (i != value[n]) {
		    	return false;
		    }
		} while (n != 0);
		return true;
    }
    
    public int indexOf (byte b, int offset) {
		int k = offset;
		// Scans only up to length, so bytes past the valid text cannot match.
		while (k < length && buff[k] != b)
		    k++;	
		if (k >= length)
		    return -1;
		else
		    return k;
    }
    
    public byte[] getBuffer() {
		return buff;
    }
    
    /**
     * Returns the string created from the internal buffer.
     */
    public String toString () {
		return new String (buff, 0, 0, length);
    }

    /** Returns the length of the buffer
     *
     * @return The <code>length</code>
     * 
     */    
    public int length() {
    	return length;
    }
    
    public void reset() {
    	// Only marks the buffer empty; the bytes stay in buff.
    	length = 0;
    	current_position = -1;
    }
    
    public void setPosition(int position) {
    	current_position = position;
    }
    
    public int getPosition() {
    	return current_position;
    }
    
    public void dump() {
    }
}
