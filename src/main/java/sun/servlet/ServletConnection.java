package sun.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection a servlet request arrives on, as seen by the request and
 * response objects.  A connection handler implements it for the socket it
 * serves: it names the server and the client, maps virtual paths to files
 * and hands out the two streams of the connection.
 */
public interface ServletConnection {

    /**
     * Returns the host name of the server that received the request.
     */
    public String getServerName();

    /**
     * Returns the port number on which the request was received.
     */
    public int getServerPort();

    /**
     * Returns the IP address of the client.
     */
    public String getRemoteAddr();

    /**
     * Returns the host name of the client.
     */
    public String getRemoteHost();

    /**
     * Maps a virtual path to a file system path, or returns null if it
     * cannot be mapped.
     */
    public String getRealPath(String path);

    /**
     * Returns the stream the requests are read from.
     */
    public InputStream getInputStream() throws IOException;

    /**
     * Returns the stream the responses are written to.
     */
    public OutputStream getOutputStream() throws IOException;
}
