package com.sun.server.http.pagecompile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class EscapedUnicodeWriter extends Writer
{
    private OutputStream mOut;
    /**
     * Six-byte scratch array for one escape sequence, reused for each escaped character.
     */
    private byte[] mTempArray = new byte[6];
    
    public EscapedUnicodeWriter(OutputStream out)
    {
	mOut = out;
    }

    public void write(char cbuf[], int off, int len) throws IOException
    {
	if (mOut == null) {
	    throw new IOException("Stream closed");
	}

	// len becomes the exclusive end index, so the loop runs from off to off+len.
	len += off; 
	for (int i=off; i < len; i++) {
	    char c = cbuf[i];
	    
	    if ((c < 0x20 || c > 0x7e) && c != 0x0A && c != 0x0D && c != 0x09) { // unicode character
		mTempArray[0] = '\\';
		mTempArray[1] = 'u';
		mTempArray[2] = (byte)Character.forDigit((c & 0xF000) >> 12, 16);
		mTempArray[3] = (byte)Character.forDigit((c & 0x0F00) >> 8, 16);
		mTempArray[4] = (byte)Character.forDigit((c & 0x00F0) >> 4, 16);
		mTempArray[5] = (byte)Character.forDigit((c & 0x000F), 16);
		mOut.write(mTempArray);
	    }
	    else {
		mOut.write((byte)c);
	    }
	}
    }
    
    public void flush() throws IOException
    {
	mOut.flush();
    }
    
    public void close() throws IOException
    {
	if (mOut == null) {
	    return;
	}
	mOut.close();
	// Clearing mOut makes later writes throw "Stream closed" and makes a second close do nothing.
	mOut = null;
    }
}
