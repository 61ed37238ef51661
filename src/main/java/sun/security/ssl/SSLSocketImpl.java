package sun.security.ssl;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import sun.security.AuthContext;
import sun.security.jsafe.Provider;

/**
 * This class implements the SSL Version 3 protocol on a socket.
 */
public final class
SSLSocketImpl extends SSLSocket implements Debugging {

    /* Connection states */

    static private final int cs_START = 0;
    static private final int cs_HANDSHAKE = 1;
    static private final int cs_DATA = 2;
    static private final int cs_RENEGOTIATE = 3;
    static private final int cs_ERROR = 4;
    static private final int cs_CLOSED = 5;

    /*
     * The underlying socket (this one, or a layered one), the state
     * of the connection and the reason it was closed, if any.
     */
    private Socket                      self;
    private int                         connectionState;
    private SSLException                closeReason;

    /*
     * Whether client authentication is requested, and whether this
     * end acts as the server.
     */
    private boolean                     wantClientCert;
    private boolean                     roleIsServer;

    /*
     * Cipher suite and session configuration.
     */
    private String[]                    enabledCipherSuites;
    private boolean                     enableSessionCreation = true;
    private boolean                     enableSessionCaching = true;

    /* We only have basic configuration info, other data in SSLsession */
    private String                      host;
    private int                         port;

    /*
     * READLOCK is held throughout the reading of an SSL Record.
     * This keeps other threads from adding anything to the pipe.
     */
    private Object                      readLock;

    /*
     * WRITELOCK is held while a record is written to the socket.
     */
    Object                              writeLock;

    /*
     * Crypto state that's reinitialized when the session changes.
     */
    private MAC                 readMAC, writeMAC;
    private CipherBox           readCipher, writeCipher;

    /*
     * Authentication context used by the handshakers.
     */
    private AuthContext authContext;

    private SSLSessionImpl sess;

    /* session we're constructing ... */
    private Handshaker pendingSession;

    /* Listeners notified when a handshake completes */
    private Vector                      handshakeListeners;

    private static class
    NotifyHandshakeThread extends Thread {
        private SSLSocketImpl           owner;
        private Enumeration             targets;
        private HandshakeCompletedEvent event;

        NotifyHandshakeThread(SSLSocketImpl o, Enumeration v,
            HandshakeCompletedEvent e)
        {
            owner = o;
            owner = o;
            targets = v;
            event = e;
        }
        public void run() {
            while (targets.hasMoreElements()) {
                HandshakeCompletedListener obj;

                obj = (HandshakeCompletedListener)targets.nextElement();
                obj.handshakeCompleted(event);
            }
        }
    }

    static {
        // The provider is installed once, when the class loads, before any constructor can need
        // cryptographic algorithms.
        Provider.install();
    }

    /*
     *  Construct an SSL connection.
     */
    public SSLSocketImpl(AuthContext context, String host, int port)
	    throws IOException, UnknownHostException
    {
	super(host, port);
	this.host = host;
	this.port = port;
        // When self is this socket, it carries the traffic itself. Otherwise SSL is layered over
        // another socket, and the socket methods below delegate to it.
        self = this;
	authContext = context;
        sess = SSLSessionImpl.nullSession;
	init(false);
	doneConnect();
    }

    /*
     * Construct an SSL connection to the specified address.
     */
    public SSLSocketImpl(AuthContext context, InetAddress address, int port)
	    throws IOException, UnknownHostException
    {
	super(address, port);
	host = address.getHostName();
	this.port = port;
        self = this;
	authContext = context;
        sess = SSLSessionImpl.nullSession;
	init(false);
	doneConnect();
    }

    /*
     * Construct an SSL connection.
     */
    public SSLSocketImpl(AuthContext context,
	    String host, int port, InetAddress clientAddress, int clientPort)
	    throws IOException, UnknownHostException
    {
	super(host, port, clientAddress, clientPort);
	this.host = host;
	this.port = port;
        self = this;
	authContext = context;
        sess = SSLSessionImpl.nullSession;
	init(false);
	doneConnect();
    }

    /*
     * Construct an SSL connection.
     */
    public SSLSocketImpl(AuthContext context,
	    InetAddress address, int port, InetAddress clientAddress, int clientPort)
	    throws IOException, UnknownHostException
    {
	super(address, port, clientAddress, clientPort);
	host = address.getHostName();
	this.port = port;
        self = this;
	authContext = context;
        sess = SSLSessionImpl.nullSession;
	init(false);
	doneConnect();
    }

    /*
     * Package-private constructor for a server-side socket that is not
     * connected yet.
     */
    SSLSocketImpl(AuthContext context, boolean clientMode)
						throws IOException
    {
        authContext = context;
        wantClientCert = clientMode;
        sess = SSLSessionImpl.nullSession;

        self = this;
	init(true);
    }

    /*
     * Package-private constructor for a client-side socket that is not
     * connected yet.
     */
    SSLSocketImpl(AuthContext context) throws IOException {
        authContext = context;
        sess = SSLSessionImpl.nullSession;
        self = this;
	init(false);
    }

    public SSLSocketImpl(Socket sock,
	AuthContext context, String host, int port) throws IOException
    {
        this.host = host;
        this.port = port;
	authContext = context;
        sess = SSLSessionImpl.nullSession;
	self = sock;
	init(false);
	doneConnect();
    }

    public SSLSocketImpl(Socket ssl,
	AuthContext context, boolean clientMode)
    throws IOException
    {
	host = ssl.getInetAddress().getHostName();
	port = ssl.getPort();
	authContext = context;
        sess = SSLSessionImpl.nullSession;

	wantClientCert = clientMode;

        self = ssl;
	init(true);
	doneConnect();
    }

    
    /**
     * Common initialization.
     */
    private void init(boolean atServer)
    {
	roleIsServer = atServer;
	connectionState = cs_START;

	try {
            readCipher = new CipherBox.CipherNULL();
            // The initial null MAC and null cipher let the first handshake records go out in the
            // clear. The arguments 3 and 0 match the SSL 3.0 version these records carry.
            readMAC = new MAC(0, (byte) 3, (byte) 0);
	    writeCipher = new CipherBox.CipherNULL();
            writeMAC = new MAC(0, (byte) 3, (byte) 0);
	} catch (Exception e) {
	    // "can't" happen in this case...
	}
        // The default list leaves out null-encryption and anonymous suites (see enableByDefault).
        enabledCipherSuites = getDefaultSuites();
	readLock = new Object();
	writeLock = new Object();
    }

    public String[] getSupportedCipherSuites() {
        return CipherSpec.getSupportedCipherSuites();
    }

    /*
     * Null-encryption and anonymous suites are not enabled by default.
     */
    private static boolean enableByDefault(String cipher)
    {
	if (cipher.startsWith("SSL_RSA_WITH_NULL_")
		|| cipher.startsWith("SSL_DH_anon_"))
	    return false;
	return true;
    }

    /*
     * Shared constructor logic ... we've created the socket; now
     * tie up the I/O streams.
     */
    void doneConnect() throws IOException
    {
	// create handshake vector, we handshake very soon !
	getHandshaker();
        // These are the raw transport streams used for records. They are not the application
        // streams returned by this class's getInputStream() and getOutputStream().
        if (self == this) {
            sockInput = super.getInputStream();
            sockOutput = super.getOutputStream();
        } else {
            sockInput = self.getInputStream();
            sockOutput = self.getOutputStream();
        }
    }

    /**
     * Returns true iff sessions for this connection should be added
     * (or removed) from sessions cache.
     */
    boolean getEnableSessionCaching()
    {
	return enableSessionCaching;
    }

    // internal routine writes buf fragments and application data.
    void write(OutputRecord record) throws IOException
    {
	// Only application data (type 23) waits for the handshake. Handshake and alert records pass
	// straight to the write below, which is what lets the handshaker and sendAlert write in any
	// state.
	if (record.contentType() == 23) {	// application data
	    while (true) {
		switch (getConnectionState()) {
		case cs_DATA:
		    break;

		case cs_HANDSHAKE:
		    synchronized (readLock) {
			if (getConnectionState() == cs_HANDSHAKE) {
			    handshake();
			    // Here needAppData is false, so the pipeline returns as soon as the handshake
			    // reaches cs_DATA. Application data that arrives before that makes it throw
			    // "Discarding app data".
			    clearPipeline(new InputRecord(), false);
			    getInputStream();
			    input.disableFormatChecks();
			}
		    }
		    // Loops to check the state again. handshake() and clearPipeline may have moved to
		    // cs_DATA, or an error may have ended in cs_ERROR or cs_CLOSED.
		    continue;

		case cs_ERROR:
		    close();
		    continue;

		case cs_RENEGOTIATE:
		    break;
		    
		case cs_CLOSED:
		    if (closeReason != null) {
		    	throw closeReason;
		    } else {
		    	throw new SocketException ("Socket closed");
		    }

		default:
		    throw new SSLProtocolException(
			"State error, send app data");
		}
		break;
	    }
	}

	// Empty records are never sent. This is what makes the zero-length write in getSession() start
	// a handshake and send nothing.
	synchronized (writeLock) {
	    if (! record.isEmpty()) {
		record.addMAC(writeMAC);
		record.encrypt(writeCipher);
		record.write(sockOutput);
	    }
	}
    }

    /*
     * Read records off this connection until application data is
     * available, handshaking first if a client handshake is pending.
     */
    void read(InputRecord inrec) throws IOException
    {
	synchronized (readLock) {
	    // Only a client starts the handshake from a read. A server waits in clearPipeline for the
	    // peer's hello, which creates the handshaker on demand when pendingSession is null.
	    if (getConnectionState() == cs_HANDSHAKE && !roleIsServer) {
		handshake();
		clearPipeline(inrec, true);
		getInputStream();
		input.disableFormatChecks();
	    } else {
		clearPipeline(inrec, true);
	    }
	}
    }

    /*
     * Process incoming handshake, change cipher spec and alert records
     * until application data arrives, the handshake completes without
     * application data being wanted, or the connection ends.
     */
    private void clearPipeline(InputRecord inputRecord, boolean needAppData)
    throws IOException
    {
	int state;

	state = getConnectionState();
	while (state != cs_CLOSED && state != cs_ERROR) {
	    try {
		inputRecord.read(sockInput, sockOutput);
	    } catch (SSLProtocolException e) {
		try {
		    fatal(alert_unexpected_message, e.toString ());
		} catch (IOException ee) {
		}
		throw e;
	    } catch (EOFException eof) {
		setConnectionState(cs_ERROR);
		inputRecord.close();
		return;
	    }
	    //
	    // decrypt just will do the right thing
	    //
	    inputRecord.decrypt(readCipher);

	    // The MAC is checked after decryption. fatal() always throws, so a record with a bad MAC
	    // is never dispatched.
	    if (!inputRecord.checkMAC(readMAC)) {
		if (inputRecord.contentType() == 22)	// handshake
		    fatal(alert_handshake_failure,
			"bad handshake record MAC");
		else
		    fatal(alert_bad_record_mac, "bad record MAC");
	    }

	    // The record is dispatched under this object's lock, the same lock held by close(),
	    // fatal() and the state accessors, so state changes here do not interleave with them.
	    synchronized (this)
	    {
	    switch (inputRecord.contentType()) {
	    
	    case 23:	// application data
		if (connectionState != cs_DATA
		    && connectionState != cs_RENEGOTIATE) {
		    throw new SSLProtocolException(
			"Data received in non-data state");
		}
		if (!needAppData)
		    throw new SSLException("Discarding app data");
		return;

	    case 22:	// handshake
		    // The first handshake record a server receives arrives with no pending handshaker, so
		    // one is created here from cs_START, or from cs_DATA when the peer asks to
		    // renegotiate.
		    if (pendingSession == null) {
			try {
			  getHandshaker();
			} catch (SSLException e) {
			    // illegal handshake state
			  fatal(alert_handshake_failure, e.toString ());
			}
		    }

		    try {
			pendingSession.process_record(inputRecord);
		    } catch (NoSuchAlgorithmException e) {
		    	fatal(alert_handshake_failure, e.toString ());
		    } catch (SSLException e) {
			// Don't send an alert if we've closed the connection.
			if (connectionState != cs_CLOSED) {
			    try {
			    	fatal(alert_handshake_failure, "");
			    } catch(Throwable ignored) {
			    }
			}
			throw e;
		    }
		    if (pendingSession.isDone()) {

		        /*
			 * Handshake finishing, we can start
			 * exchange data.
		         */
			sess = pendingSession.getSession();
			pendingSession = null;
			connectionState = cs_DATA;

			// see if there are any listeners ...
			if (handshakeListeners != null) {
			    HandshakeCompletedEvent event;

			    event = new HandshakeCompletedEvent(this, sess);
			    // Listeners run on a separate thread so that their callbacks do not run while this
			    // thread holds readLock and this object's lock. The enumeration reads the live
			    // listener Vector.
			    new NotifyHandshakeThread(this, 
				handshakeListeners.elements(), event).start();
			}
		    }

		    /*
		     * Once in the data state, stop here unless we
		     * are willing to read application data.
		     */
                    if (!needAppData && connectionState == cs_DATA) {
                        return;
                    }
		break;

	    case 20:	// change cipher spec
		// A valid change_cipher_spec body is exactly one byte with value 1, and it is only legal
		// while a handshake is in progress.
		if ((connectionState != cs_HANDSHAKE
			&& connectionState != cs_RENEGOTIATE)
		    || inputRecord.available() != 1
		    || inputRecord.read() != 1) {
		    fatal(alert_unexpected_message,
			"illegal change cipher spec msg, state = "
			+ connectionState);
		}
		
		/*
		 * The first message after a change_cipher_spec
		 * record must be a "Finished" handshake record,
		 * so the state goes back to handshaking.
		 */
		changeReadCiphers();
		// After change_cipher_spec only the read side has switched keys. The state returns to
		// cs_HANDSHAKE so that the following Finished message goes to the handshaker, and any
		// application data is refused until isDone() moves the state to cs_DATA.
		connectionState = cs_HANDSHAKE;
		break;

	    case 21:	// alert
		recvAlert(inputRecord);
		break;

	    default:
		//
		// unknown content type, ignored
		//
		break;
	    }
	    }
	} // while

	inputRecord.close();
    }

    ///////////////// client side stuff ///////////////

    /*
     * Client handshake of this connection, start it up.
     */
    private void clntHandshakeInit()
    throws SSLProtocolException, NoSuchAlgorithmException
    {
	switch (connectionState) {
	    case cs_START:
		connectionState = cs_HANDSHAKE;
		break;
	    case cs_DATA:
		connectionState = cs_RENEGOTIATE;
		break;
	    default:
		throw new SSLProtocolException("State "+ connectionState
		    + " in client handshake init");
	}

	pendingSession = new ClientHandshaker(this, authContext);
	pendingSession.setEnabledCipherSuites(enabledCipherSuites);
	pendingSession.enableNewSession = enableSessionCreation;
    }


    ////////////////// server side stuff /////////////////

    /*
     * Server handshake of this connection, set it up.
     */
    private void svrHandshakeInit(boolean clntAuthRequest)
    throws SSLProtocolException, NoSuchAlgorithmException
    {
	switch (connectionState) {
	    case cs_START:
		connectionState = cs_HANDSHAKE;
		break;
	    case cs_DATA:
		connectionState = cs_RENEGOTIATE;
		break;
	    default:
		throw new SSLProtocolException("State "+ connectionState
		    + " in server handshake init");
	}

	pendingSession = new ServerHandshaker(this, authContext,
	    clntAuthRequest);
	pendingSession.setEnabledCipherSuites(enabledCipherSuites);
	pendingSession.enableNewSession = enableSessionCreation;
    }


    ///////////////////// shared stuff ///////////////////////

    /*
     * Change to the next read cipher state.
     */
    private void changeReadCiphers()
    throws SSLException
    {
	if (connectionState != cs_HANDSHAKE
		&& connectionState != cs_RENEGOTIATE) {
	    throw new SSLProtocolException(
		"State error, change cipher specs");
	}

	try {
	    if (roleIsServer) {
		// Each direction is keyed by its sender. A server reads with the client's cipher and MAC
		// and writes with its own, and a client does the reverse.
		readCipher = pendingSession.newClntCipher();
		readMAC = pendingSession.newClntMAC();
	    } else {		// CLIENT
		readCipher = pendingSession.newSvrCipher();
		readMAC = pendingSession.newSvrMAC();
	    }
	} catch (NoSuchAlgorithmException e) {
	    // "can't" happen
	    throw new SSLException("Algorithm missing:  " + e);
	}
    }

    /*
     * Change to the next write cipher state.
     */
    void changeWriteCiphers() throws SSLException
    {
	if (connectionState != cs_HANDSHAKE
		&& connectionState != cs_RENEGOTIATE) {
	    throw new SSLProtocolException(
		"State error, change cipher specs");
	}

	try {
	    if (roleIsServer) {
		writeCipher = pendingSession.newSvrCipher();
		writeMAC = pendingSession.newSvrMAC();
	    } else {		// CLIENT
		writeCipher = pendingSession.newClntCipher();
		writeMAC = pendingSession.newClntMAC();
	    }
	} catch (NoSuchAlgorithmException e) {
	    // "can't" happen
	    throw new SSLException("Algorithm missing:  " + e);
	}
    }


    /*
     * Returns true iff the connection is closed.
     */
    boolean isClosed()
    {
	return connectionState == cs_CLOSED || connectionState == cs_ERROR;
    }


    /*
     * Whether new sessions may be created.
     */
    synchronized public void setEnableSessionCreation(boolean flag)
    {
	enableSessionCreation = flag;
    }

    synchronized public boolean getEnableSessionCreation()
    {
	return enableSessionCreation;
    }


    ////////////// ALERT protocol support //////////////////

    static final byte alert_warning = 1;
    static final byte alert_fatal = 2;
    static final byte alert_close_notify = 0;
    static final byte alert_unexpected_message = 10;
    static final byte alert_bad_record_mac = 20;
    static final byte alert_decompression_failure = 30;
    static final byte alert_handshake_failure = 40;
    static final byte alert_no_certificate = 41;
    static final byte alert_bad_certificate = 42;
    static final byte alert_unsupported_certificate = 43;
    static final byte alert_certificate_revoked = 44;
    static final byte alert_certificate_expired = 45;
    static final byte alert_certificate_unknown = 46;
    static final byte alert_illegal_parameter = 47;

    /**
     * Receive an alert & handle it according to its severity.
     */
    private void recvAlert(InputRecord inrec)
    throws IOException
    {
	byte	level;
	byte	description;

	level = (byte) inrec.read();
	// An alert body is two bytes: the level first, then the description.
	description = (byte) inrec.read();
	if (level == alert_fatal) {
	    connectionState = cs_ERROR;
	    // A fatal alert from the peer invalidates the session, so it cannot be resumed.
	    sess.invalidate ();

	    if (self == this)
	    	super.close();
	    else
	    	self.close();

	    String s = "Received fatal alert: "
	    		+ alertDescription(description);
	    if (description == alert_handshake_failure) {
		s += " (no cipher suites in common)";
	    }
	    // The stored reason is thrown by later application writes once the state is cs_CLOSED.
	    closeReason = new SSLException(s);
	    
	} else if (level == alert_warning) {


	    if (description == alert_close_notify) {
		    // A close_notify warning is answered with this end's own close_notify through close().
		    close();
	    } else {
		if (pendingSession != null)
		    pendingSession.handshakeAlert(description);
	    }

	} else
	    fatal(alert_unexpected_message,
		"illegal alert level " + level);
    }


    
    /**
     * Returns a descriptive name for the alert type, as a String.
     */
    private static String alertDescription(byte type)
    {
	switch (type) {
	case alert_close_notify:
	    return "close_notify";
	case alert_unexpected_message:
	    return "unexpected message";
	case alert_bad_record_mac:
	    return "bad_record_mac";
	case alert_decompression_failure:
	    return "decompression_failure";
	case alert_handshake_failure:
	    return "handshake_failure";
	case alert_no_certificate:
	    return "no_certificate";
	case alert_bad_certificate:
	    return "bad_certificate";
	case alert_unsupported_certificate:
	    return "unsupported_certificate";
	case alert_certificate_revoked:
	    return "certificate_revoked";
	case alert_certificate_expired:
	    return "certificate_expired";
	case alert_certificate_unknown:
	    return "certificate_unknown";
	case alert_illegal_parameter:
	    return "illegal_parameter";
	}
	// The byte is masked so it prints as unsigned, for example a byte of -1 prints as 255.
	return "<UNKNOWN ALERT: " + (type & 0x0FF) + ">";
    }

    /*
     * Sends the alert if the connection isn't already closed.
     */
    private void sendAlert(byte level, byte description)
    throws IOException
    {
	// Once the connection is closed, alerts are silently dropped.
	if (connectionState == cs_CLOSED)
	    return;

	/*
	 * Create and dispatch the alert record.
	 */
	OutputRecord r = new OutputRecord((byte) 21);

	r.write(level);
	r.write(description);

	/*
	 * write() will automagically encrypt if necessary.
	 */
	write(r);
    }

    /**
     * Sends a warning alert.
     */
    void warning(byte description)
    throws IOException
    {
	sendAlert(alert_warning, description);
    }

    /**
     * Fatal error handling: send a fatal alert, close the connection,
     * invalidate the session and throw an SSLException.
     */
    synchronized void fatal(byte description, String diagnostic)
    throws IOException
    {
	// The state is cs_ERROR, not cs_CLOSED, while the alert is sent, because sendAlert drops
	// alerts only in cs_CLOSED. An alert record (type 21) also skips the application-data state
	// loop in write().
	connectionState = cs_ERROR;

	sendAlert(alert_fatal, description);

	if (self == this)
	    super.close();
	else
	    self.close();

	// The state is set to cs_CLOSED only after the alert and the socket close, so alerts raised
	// later on this connection are not sent. The method always ends by throwing.
	connectionState = cs_CLOSED;
	sess.invalidate ();
	throw new SSLException(diagnostic);
    }
    
    ///////////////////// socket model methods ///////////////////

    /** Current connectionState defines what state the connection
     * is in during the various protocol exchanges.
     */
    private synchronized int getConnectionState()
    {
	return connectionState;
    }
    
    private synchronized void setConnectionState(int newState)
    {
	connectionState = newState;
    }


    /**
     * Sets whether the server requires client authentication.
     */
    synchronized public void setNeedClientAuth(boolean b)
    {
	wantClientCert = b;
    }

    synchronized public boolean getNeedClientAuth()
    {
	return wantClientCert;
    }

    /**
     * Selects client or server mode; only effective before the
     * handshake has started.
     */
    synchronized public void setUseClientMode(boolean b)
    {
	// This call is ignored once a handshake has started, so the role cannot change mid-connection.
	if (connectionState == cs_START)
	    roleIsServer = !b;
    }

    /**
     * Returns true if in client mode.
     */
    synchronized public boolean getUseClientMode()
    {
	return roleIsServer ? false : true;
    }

    /**
     * Closes this socket.
     */
    synchronized public void close() throws IOException
    {
	switch (connectionState) {

	/*
	 * If we haven't connected, we can safely skip the close
	 * handshake and go straight to the closed state.
	 */
	case cs_START:
	    connectionState = cs_CLOSED;
	    break;

	case cs_ERROR:
	    if (self == this)
	    	super.close();
	    else
	    	self.close();
	    connectionState = cs_CLOSED;
	    break;

	case cs_CLOSED:
	    break;

	/*
	 * Otherwise we send a close_notify alert first.
	 */
	default:
	    try {
		warning(alert_close_notify);
	    } catch(IOException e) { }
	    connectionState = cs_CLOSED;
	    if (self == this)
	    	super.close();
	    else
	    	self.close();
	    
	    break;
	}
    }

    protected void finalize() {
    	try {
    		close ();
    	} catch (IOException e) {
    		try {
    			if (self != this)
    				return;
			super.close();
		} catch (IOException e1) {}
    	}
    }

    /** Returns the names of the default cipher suites. */
    static public String[] getDefaultSuites()
    {
	// Suites are filtered in two passes, first counting and then filling, keeping their order. For
	// example, 5 supported suites with 1 null-encryption suite give an array of 4.
	String[] full = CipherSpec.getSupportedCipherSuites();
        int nsuites = full.length;

	for (int i = 0; i < full.length; i++)
	    if (enableByDefault(full[i]) == false)
		nsuites--;

	String[] retval = new String[nsuites];
	for (int i = 0, j = 0; i < full.length; i++)
	    if (enableByDefault(full[i]))
		retval[j++] = full[i];
	return retval;
    }

    /** Returns the names of the enabled cipher suites. */
    synchronized public String[] getEnabledCipherSuites()
    {
        // A copy is returned, so callers cannot change the enabled list in place.
        return (String[]) enabledCipherSuites.clone();
    }

    /**
     *  Returns the (host) address to which this socket is
     * connected.
     */
    public InetAddress getInetAddress()
    {
	if (self == this)
	    return super.getInetAddress();
	return self.getInetAddress();
    }

    String getHost () {
	if (host == null) {
	    // The host name is resolved lazily from the connected address when no host was given at
	    // construction.
	    host = getInetAddress ().getHostName (); 
	}
	return host;
    }
    
    /*
     * Stream related
     */
    private InputStream   sockInput;
    private OutputStream  sockOutput;
    private AppInputStream   input;
    private AppOutputStream  output;

    /**
     * Returns the application data InputStream.
     */
    synchronized public InputStream getInputStream()
    {
	if (input == null)
	    input = new AppInputStream(this);
	return input;
    }

    /**
     * Returns the local port of this socket.
     */
    public int getLocalPort()
    {
	if (self == this)
	    return super.getLocalPort();
	return self.getLocalPort();
    }

    /**
     * Returns the application data OutputStream.
     */
    synchronized public OutputStream getOutputStream()
    {
	if (output == null)
	    output = new AppOutputStream(this);
	return output;
    }

    /**
     * Returns the port number of the server to which this socket
     * is connected.
     */
    public int getPort() {
	if (self == this)
	    return super.getPort();
	return self.getPort();
    }

    /**
     * Gets the SSL session in use by this connection
     */
    public SSLSession getSession() {
	// force a handshake to make sure there's a session
	try {
	    // A zero-length write runs the state loop in write(), which performs the handshake. An I/O
	    // failure leaves the previous session, possibly the null session, as the result.
	    if (getConnectionState() == cs_HANDSHAKE) {
		getOutputStream().write(new byte[0]);
	    }
	} catch (IOException e) {
	    // ignored; the current session is returned anyway
	}
	synchronized (this) {
	    return sess;
	}
    }

    synchronized public void addHandshakeCompletedListener(
				    HandshakeCompletedListener listener)
    {
	if (handshakeListeners == null) {
	    // The Vector starts with room for one listener and grows by two.
	    handshakeListeners = new Vector(1, 2);
	}
	handshakeListeners.addElement(listener);
    }

    synchronized public void removeHandshakeCompletedListener(
				    HandshakeCompletedListener listener)
    {
	if (handshakeListeners == null) {
	    throw new IllegalArgumentException("no listeners");
	}
	if (handshakeListeners.removeElement(listener) == false) {
	    throw new IllegalArgumentException("listener not registered");
	}
	// The list goes back to null when it is empty, so clearPipeline creates no event and starts no
	// thread.
	if (handshakeListeners.isEmpty()) {
	    handshakeListeners = null;
	}
    }



    ///////// other methods (which just call through to "self") /////////


    /**
     * Returns the value of the SO_LINGER socket option.
     */
    public int getSoLinger() throws SocketException
    {
	if (self == this)
	    return super.getSoLinger();
	return self.getSoLinger();
    }

    /**
     * Returns the value of the SO_TIMEOUT socket option.
     */
    public int getSoTimeout() throws SocketException
    {
	if (self == this)
	    return super.getSoTimeout();
	return self.getSoTimeout();
    }

    /**
     * Retuns the value of the TCP_NODELAY socket option.
     */
    public boolean getTcpNoDelay() throws SocketException
    {
	if (self == this)
	    return super.getTcpNoDelay();
	return self.getTcpNoDelay();
    }


    /**
     * Sets the enabled cipher suites for this connection; unsupported
     * suites are rejected.
     */
    synchronized public void setEnabledCipherSuites(String suites[])
	throws IllegalArgumentException
    {
        enabledCipherSuites = filterEnabledCipherSuites(suites);
	// A handshake already in progress receives the new list too.
	if (pendingSession != null)
	    pendingSession.setEnabledCipherSuites(enabledCipherSuites);
    }

    /**
     * Sets the keystore index used by AuthKeys.
     */
    static public void setKeystoreIndex(Object index)
    {
	AuthKeys.setKeyStoreIndex(index);
    }

    /**
     * Sets the value of the SO_LINGER socket option.
     */
    public void setSoLinger(boolean on, int number) throws SocketException
    {
	if (self == this)
	    super.setSoLinger(on, number);
	else
	    self.setSoLinger(on, number);
    }

    /**
     * Sets the value of the SO_TIMEOUT socket option.
     */
    synchronized public void setSoTimeout(int timeout) throws SocketException
    {
	if (self == this)
	    super.setSoTimeout(timeout);
	else
	    self.setSoTimeout(timeout);
    }

    /**
     * Sets the value of the TCP_NODELAY option.
     */
    public void setTcpNoDelay(boolean on) throws SocketException
    {
	if (self == this)
	    super.setTcpNoDelay(on);
	else
	    self.setTcpNoDelay(on);
    }


    /**
     * Starts an SSL handshake on this connection.
     */
    public void startHandshake() throws IOException {
	handshake ();
    }

    synchronized public void startHandshake(boolean clientAuth)
	    throws IOException
    {
	if (!roleIsServer)
	    throw new IllegalArgumentException("not in server role");
	wantClientCert = clientAuth;
	handshake ();
    }
    
    private synchronized void handshake() throws IOException
    {
	switch (connectionState) {
            case cs_HANDSHAKE:
		// this is just the first write, OK
                break;
                
            case cs_DATA:
		// get a pending session object ready, to do
		// a fresh handshake
		getHandshaker ();
                break;
                
	    case cs_RENEGOTIATE:
	        // A renegotiation is already in progress, so there is nothing to start.
	        return;
                
	    default:
                throw new IOException("connection is closed");
	}

	// kickstart() runs only once per handshaker. After it, a server replaces the handshaker (see
	// below), and a client's was already set up by clntHandshakeInit().
	if (!pendingSession.started()) {
	    pendingSession.kickstart();
	    if (roleIsServer) {
		// A server must not keep the handshaker made earlier, so the state drops back to cs_START
		// only so that svrHandshakeInit will accept it. That call moves the state to cs_HANDSHAKE
		// again and builds a new ServerHandshaker with the current wantClientCert, which
		// startHandshake(boolean) may have just changed.
		connectionState = cs_START;
		try {
	    	    svrHandshakeInit(wantClientCert);
		} catch (NoSuchAlgorithmException e) {
		    throw new IOException(e.getMessage());
		}
	    } // else clntHandshakeInit() was already called
	}
    }
    
    /**
     * Each name must exactly equal (case-sensitive) a supported suite, or the call throws with
     * that name. Duplicates are kept and order is preserved, and an empty input gives an empty
     * array. A null element throws NullPointerException.
     */
    static String[] filterEnabledCipherSuites(String[] inSuites)
	throws IllegalArgumentException
    {
        // Check each argument to see if it's ok to enable.
        String[] knownSuites = CipherSpec.getSupportedCipherSuites();
        // A new array is returned, so later changes to the caller's array do not affect the
        // enabled suites.
        String[] outSuites = new String[inSuites.length];

	int i, j;
        for (i = 0; i < inSuites.length; i++) {
            for (j = 0; j < knownSuites.length; j++)
                if (inSuites[i].equals(knownSuites[j]))
                    break;

            // Not in list?  Punt.
            if (j == knownSuites.length)
                throw new IllegalArgumentException( inSuites[i] );

	    outSuites[i] = inSuites[i];
        }

	return outSuites;
    }

    /**
     * A new handshaker is created only from cs_START or cs_DATA. During a handshake or
     * renegotiation the existing one is returned, and in cs_ERROR or cs_CLOSED the call fails.
     */
    Handshaker getHandshaker() throws SSLException {

        try {

            switch (connectionState) {
            case cs_START:
	    case cs_DATA:
	        if (roleIsServer) {
		    svrHandshakeInit(wantClientCert);

	        } else {
		    clntHandshakeInit();
	        }
	        break;
    
	    case cs_HANDSHAKE:
	    case cs_RENEGOTIATE:
	        break;

            default:
	        throw new SSLException("Internal error");
            }

        } catch (NoSuchAlgorithmException e) {
	    throw new SSLException(e.toString());
        }
	return pendingSession;
    }


    /**
     * Returns the session's cipher suite and the underlying socket.
     */
    public String toString() {
	StringBuffer buf = new StringBuffer (80);
	buf.append ("[");
	// sess starts as the null session and is never set to null by the code shown, so the first
	// branch is the one normally taken.
	if (sess != null)
	    buf.append (sess.getCipherSuite ());
	else
	    buf.append ("(no SSL session yet)");
	buf.append (": ");
	if (self == this)
	    buf.append(super.toString());
	else
	    buf.append(self.toString());

	buf.append ("]");
	return buf.toString ();
    }
}
