package com.sun.server.webserver;

import com.sun.server.util.BufferManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers Range requests with 206, as one part or as multipart/byteranges.
 */
public class HttpByteRangeRequest
{   
    /**
     * Characters which may appear in a generated boundary string.
     */
    private final String MIMESTRING=
"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /** Retrieve and and process byte ranges on the request. If the request
    * specified multiple byte ranges then use a multipart/byteranges
    * media type.
    * @param req The request.
    * @param resp The response.
    * @param in The input stream
    * @param contentType The content type of the data.
    * @param length The complete length of the data (excluding length
    * of headers)
    * @param file The file being sent.
    * @return -1 if there was no range information, 0 otherwise
    */
    public int sendByteRange(HttpServletRequest req, HttpServletResponse resp,
                            InputStream in, String contentType,
                            int length, File file)
                            throws IOException
    {
        // check for Range field
        HttpRange[] hbr=null;
        HttpRangeList hrl= new HttpRangeList();
        Vector vec=null;
        int retval=-1;
        int rangesize=0;

        String range = req.getHeader("Range");

        synchronized (this)
        {
            if (range!=null)
            {
                hrl.parse(range, length);
            }

            vec = hrl.getList();
            rangesize = vec.size();

            // Without a Range header or any usable range, returns -1 and writes nothing, leaving
            // the full response to the caller.
            if (rangesize < 1)
            {
                retval=-1;
                return retval;
            }

            hbr= new HttpRange[rangesize];

            for (int n=0; n<rangesize;n++)
            {
                hbr[n]=(HttpRange)vec.elementAt(n);
            }        
        }

        HttpOutputStream out = (HttpOutputStream) resp.getOutputStream();

        resp.setHeader("Allow-Ranges", "bytes");
        resp.setStatus(resp.SC_PARTIAL_CONTENT);


        if (rangesize!=1)
        {
 
            // several ranges are requested; return multipart content
            String boundaryString=this.generateMimeBoundary();
            resp.setContentType("multipart/byteranges; " +
                                "boundary=" + boundaryString);

            // HEAD gets the status and headers only.
            if ( req.getMethod().equals("HEAD") )
            {
                return 0;
            }

            for (int n=0;n<rangesize;n++)
            {
                // Print boundary string

 
                StringBuffer tmpbuf = new StringBuffer();
                // Each part is CRLF "--" boundary CRLF, its own Content-Type and Content-Range, a
                // blank line, then the bytes. Ranges are inclusive, e.g. "bytes 0-499/1234" for
                // the first 500 bytes.
                tmpbuf.append("\r\n--");
                tmpbuf.append(boundaryString);
                tmpbuf.append("\r\n");

                writeOutput(out, tmpbuf);

                // output content-type
 
                StringBuffer contype = new StringBuffer(
                                "Content-Type: " + contentType);
                contype.append("\r\n");
                writeOutput(out, contype);

                //output content-range
 
                String rangeString="bytes " + hbr[n].getFirst()
                                +"-"+hbr[n].getLast() + "/" + length
                                + "\r\n\r\n"; 

                StringBuffer rangebuf = new StringBuffer("Content-Range: "
                                    + rangeString);

                writeOutput(out, rangebuf);
    
                copy(in,out, hbr[n].getFirst(), hbr[n].getSize(), file);

                out.flush();
            }

            // The closing delimiter carries a trailing "--".
            StringBuffer tmpbuf = new StringBuffer();
            tmpbuf.append("\r\n--");
            tmpbuf.append(boundaryString);
            tmpbuf.append("--\r\n");

            writeOutput(out, tmpbuf);

            retval= 0;
        }
        else
        {
            // only one range present
            resp.setContentLength(hbr[0].getSize());
            resp.setContentType(contentType);
            resp.setHeader("Content-Range", "bytes " + hbr[0].getFirst() + "-"
                           + hbr[0].getLast() + "/" + length);

            if ( req.getMethod().equals("HEAD") )
            {
                return 0;
            }

            copy(in,out, hbr[0].getFirst(), hbr[0].getSize(), file);
            retval=0;
        }
        return retval;
    }

    /**
    * Generate a random boundary string to identify a MIME block.
    */
    private String generateMimeBoundary()
    {
        StringBuffer rand=new StringBuffer();

        // The boundary is as long as MIMESTRING (62 characters), each picked at random from it.
        // floor(random*62) always falls in 0..61.
        for (int n=0;n<MIMESTRING.length();n++)
        {
        rand.append(MIMESTRING.charAt((short)java.lang.Math.floor(
        java.lang.Math.random() * MIMESTRING.length())));
        }
        return rand.toString();
    }

    /**
    * Write out a StringBuffer to the HttpOutputStream as raw bytes.
    * @param out The HttpOutputStream being written to
    * @param buff The StringBuffer being converted
    */
	private void writeOutput(HttpOutputStream out, StringBuffer buff) 
                throws IOException
    {
        String stuff=buff.toString();
        byte[] tmpstuff= new byte[stuff.length()];
        // This getBytes keeps the low 8 bits of each char, which is enough for ASCII header text.
        stuff.getBytes(0,stuff.length(),tmpstuff,0);
        out.writeRaw(tmpstuff, 0,stuff.length());
    }

      /**
     * Copy input to output.
     * It does not close streams.
     */
    private void copy(InputStream in, HttpOutputStream out, int pos, int len,
                        File file)
                    throws IOException
    {
        byte buf[]=BufferManager.alloc();
        int total=0;
        int maxsize=0;
        int readsize=0;

        RandomAccessFile rnd=null;
        // For file input, a fresh descriptor on the file is read from position 0 and skipped to
        // pos. Each range is therefore read independently of how far in has already been read.
        if (in instanceof FileInputStream)
        {
            rnd= new RandomAccessFile(file, "r");
            in=new FileInputStream(rnd.getFD());
            rnd.seek(0);
        }

        try
        {
        in.skip(pos);

        maxsize=len;

        while (total<maxsize)
        {           
            // Never reads more than the bytes still owed, so at most len bytes are written. Stops
            // early at end of stream.
            readsize=in.read(buf, 0, Math.min(buf.length, maxsize-total));
            if (readsize==-1)
                return;
            out.writeRaw(buf, 0, readsize);
            total+=readsize;
        }
        }
        finally
        {
            if (rnd!=null)
                rnd.close();
        }

        BufferManager.free(buf);
    }

}
