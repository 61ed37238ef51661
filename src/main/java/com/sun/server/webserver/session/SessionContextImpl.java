package com.sun.server.webserver.session;

import com.sun.server.ServerParameters;
import com.sun.server.Session;
import com.sun.server.util.ErrorMessages;
import com.sun.server.webserver.HttpServiceRequest;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * The session manager of the web server: one instance per server process,
 * shared by all its HttpServices (ServerProcess keeps it and calls
 * saveAllSessions at exit).
 *
 * It hands out SessionData instances under new session ids, keeps them in
 * two lists (all valid sessions and those whose swappable data is in
 * memory, each most recently accessed first), and runs a background thread
 * that invalidates sessions idle longer than session.invalidationtime and
 * swaps out the least recently used sessions beyond session.maxresidents.
 * Swap files live in session.swapdirectory; a relative directory is taken
 * below the server root, in a subdirectory named after the server. With
 * session.persistence on, the sessions are swapped out at exit and read
 * back (as swapped out sessions) at the next start; otherwise old swap files
 * are deleted at start.
 *
 * The context never calls a SessionData method while it holds its own lock,
 * since SessionData calls the notify methods while holding the session's.
 */
public class SessionContextImpl extends Session implements HttpSessionContext {

    /**
     * Length of the specifier ";$sessionid$" that precedes a session id in
     * a rewritten URL.
     */
    public static final int URL_SESSIONID_SPECIFIER_LENGTH = 12;

    /**
     * Characters used to write session ids, 5 bits each.
     */
    private static final char[] sBitChars =
    { 'A','B','C','D','E','F','G','H',
      'I','J','K','L','M','N','O','P',
      'Q','R','S','T','U','V','W','X',
      'Y','Z','0','1','2','3','4','5'
    };

    /**
     * Source of the unpredictable part of session ids.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    boolean mSessionsEnabled;
    boolean mCookiesEnabled;
    boolean mUrlRewritingEnabled;
    boolean mProtocolSwitchRewriting;
    boolean mPersistenceActive;

    String mCookieName;
    String mCookieComment;
    String mCookieDomain;
    String mCookiePath;
    int mCookieMaxAge;
    boolean mCookieSecure;

    long mInvalidationCheckPollInterval;
    long mSwapCheckPollInterval;
    long mInvalidationTime;
    int mResidentSessionCount;

    /**
     * Table of the valid sessions by session id.
     */
    Hashtable mSessions = new Hashtable();

    /**
     * Head and tail markers of the list of valid sessions.
     */
    SessionDataList mValidHead = new SessionDataList();
    SessionDataList mValidTail = new SessionDataList();

    /**
     * Head and tail markers of the list of sessions whose swappable
     * data is in memory.
     */
    SessionDataList mResidentHead = new SessionDataList();
    SessionDataList mResidentTail = new SessionDataList();

    /**
     * Number of entries in the resident list.
     */
    int mResidentCount;

    /**
     * Counter mixed into the session ids.
     */
    int mSessionIdCounter;

    SwapManager mSwapManager = new SwapManager();

    /**
     * Constructs the session manager from the server parameters. When
     * sessions are enabled, prepares the swap directory (reading back or
     * deleting old swap files) and starts the background thread.
     *
     * @param params the parameters of the server.
     */
    public SessionContextImpl(ServerParameters params) {
        mSessionsEnabled = params.getEnableSessions();
        mCookiesEnabled = params.getEnableCookies();
        mUrlRewritingEnabled = params.getEnableUrlRewriting();
        mProtocolSwitchRewriting = params.getEnableUrlProtocolSwitchRewriting();
        mPersistenceActive = params.getSessionPersistenceActive();

        mCookieName = params.getSessionCookieName();
        mCookieComment = params.getSessionCookieComment();
        mCookieDomain = params.getSessionCookieDomain();
        mCookiePath = params.getSessionCookiePath();
        mCookieMaxAge = params.getSessionCookieMaxAge();
        mCookieSecure = params.getSessionCookieSecure();

        mInvalidationCheckPollInterval = params.getInvalidationCheckPollInterval();
        mSwapCheckPollInterval = params.getSwapCheckPollInterval();
        mInvalidationTime = params.getSessionInvalidationTime();
        mResidentSessionCount = params.getResidentSessionCount();

        mValidHead.setNext(mValidTail);
        mValidTail.setPrev(mValidHead);
        mResidentHead.setNext(mResidentTail);
        mResidentTail.setPrev(mResidentHead);

        if (!mSessionsEnabled) {
            return;
        }

        File dir = new File(params.getSessionSwapDirectory());
        if (!dir.isAbsolute()) {
            dir = new File(new File(ServerParameters.getRootDir(), 
                                    params.getSessionSwapDirectory()),
                           params.getServerName());
        }
        mSwapManager.setSessionSwapDirectory(dir);
        mSwapManager.setSessionManager(this);

        try {
            if (mPersistenceActive) {
                mSwapManager.readSwapFiles();
            } else {
                mSwapManager.deleteSwapFiles();
            }
        } catch (IOException exception) {
            ErrorMessages.error("Session swap directory " + dir + ": " +
                                exception.getMessage());
        }

        Thread thread = new Thread("SessionManager") {
            public void run() {
                checkSessions();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    //-------------------------------------------------------
    // Configuration
    //-------------------------------------------------------

    /**
     * Returns true if sessions are enabled (enable.sessions).
     */
    public boolean isSessionTrackingActive() {
        return mSessionsEnabled;
    }

    /**
     * Returns true if session ids are carried in cookies (enable.cookies).
     */
    public boolean isUsingCookies() {
        return mCookiesEnabled;
    }

    /**
     * Returns true if session ids are carried in rewritten URLs
     * (enable.urlrewriting).
     */
    public boolean isUsingURL() {
        return mUrlRewritingEnabled;
    }

    public String getSessionCookieName() {
        return mCookieName;
    }

    public String getSessionCookieComment() {
        return mCookieComment;
    }

    public String getSessionCookieDomain() {
        return mCookieDomain;
    }

    public String getSessionCookiePath() {
        return mCookiePath;
    }

    public int getSessionCookieMaxAge() {
        return mCookieMaxAge;
    }

    public boolean getSessionCookieSecure() {
        return mCookieSecure;
    }

    /**
     * Returns the SwapManager holding the swapped out session data.
     */
    public SwapManager getSwapManager() {
        return mSwapManager;
    }

    //-------------------------------------------------------
    // HttpSessionContext
    //-------------------------------------------------------

    /**
     * Returns the valid session with the given id, or null.
     *
     * @param sessionId the session id.
     */
    public HttpSession getSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        SessionData session = (SessionData) mSessions.get(sessionId);
        if ((session != null) && session.isValid()) {
            return session;
        }
        return null;
    }

    /**
     * Returns an Enumeration of the ids of the valid sessions.
     */
    public Enumeration getIds() {
        return mSessions.keys();
    }

    //-------------------------------------------------------
    // Session creation
    //-------------------------------------------------------

    /**
     * Creates a new resident session under a new id.
     *
     * @return the new SessionData instance.
     */
    public SessionData createNewSessionData() {
        SessionData session = new SessionData(this, generateSessionId(), false);
        synchronized (this) {
            mSessions.put(session.getId(), session);
            session.getValidList().insertAfter(mValidHead);
            session.getResidentList().insertAfter(mResidentHead);
            mResidentCount++;
        }
        return session;
    }

    /**
     * Creates a session whose data is in a swap file; used by SwapFile when
     * reading the swap files at start.
     *
     * @param sessionId the id of the swapped out session.
     * @return the new SessionData instance.
     */
    public SessionData createSwappedSessionData(String sessionId) {
        SessionData session = new SessionData(this, sessionId, true);
        synchronized (this) {
            mSessions.put(sessionId, session);
            session.getValidList().insertAfter(mValidHead);
        }
        return session;
    }

    /**
     * Returns a new session id not used by a valid session: 8 random
     * bytes and a 4-byte counter.
     */
    synchronized String generateSessionId() {
        String id;
        do {
            byte[] bytes = new byte[12];
            sRandom.nextBytes(bytes);
            int count = mSessionIdCounter++;
            bytes[8] = (byte) (count >> 24);
            bytes[9] = (byte) (count >> 16);
            bytes[10] = (byte) (count >> 8);
            bytes[11] = (byte) count;
            id = toSessionId(bytes);
        } while (mSessions.get(id) != null);
        return id;
    }

    /**
     * Writes the bytes 5 bits per character; 12 bytes give 20 characters.
     */
    static String toSessionId(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        int bits = 0;
        int nbits = 0;
        for (int i = 0; i < bytes.length; i++) {
            bits = (bits << 8) | (bytes[i] & 0xff);
            nbits += 8;
            while (nbits >= 5) {
                nbits -= 5;
                buffer.append(sBitChars[(bits >> nbits) & 0x1f]);
            }
        }
        if (nbits > 0) {
            buffer.append(sBitChars[(bits << (5 - nbits)) & 0x1f]);
        }
        return buffer.toString();
    }

    //-------------------------------------------------------
    // Notifications from SessionData
    //-------------------------------------------------------

    /**
     * Moves the session to the front of the lists.
     */
    public synchronized void notifySessionAccessed(SessionData session) {
        SessionDataList entry = session.getValidList();
        if (entry.getPrev() != null) {
            entry.insertAfter(mValidHead);
        }
        entry = session.getResidentList();
        if (entry.getPrev() != null) {
            entry.insertAfter(mResidentHead);
        }
    }

    /**
     * Forgets the invalidated session and unbinds its values.
     */
    public void notifySessionInvalidated(SessionData session) {
        synchronized (this) {
            mSessions.remove(session.getId());
            session.getValidList().remove();
            if (session.getResidentList().getPrev() != null) {
                session.getResidentList().remove();
                mResidentCount--;
            }
        }
        session.sessionUnbound(this);
    }

    /**
     * Puts the session at the front of the resident list.
     */
    public synchronized void notifySessionSwappedIn(SessionData session) {
        if (session.getResidentList().getPrev() == null) {
            mResidentCount++;
        }
        session.getResidentList().insertAfter(mResidentHead);
    }

    /**
     * Takes the session off the resident list.
     */
    public synchronized void notifySessionSwappedOut(SessionData session) {
        if (session.getResidentList().getPrev() != null) {
            session.getResidentList().remove();
            mResidentCount--;
        }
    }

    /**
     * Reports an error met while working with a session.
     */
    public void reportSessionDataError(SessionData session, String message) {
        ErrorMessages.error("Session " + session.getId() + ": " + message);
    }

    /**
     * Reports an error met while working with a session.
     */
    public void reportSessionDataError(SessionData session, Throwable throwable) {
        ErrorMessages.error("Session " + session.getId() + ": " + throwable, 
                            throwable);
    }

    //-------------------------------------------------------
    // URL rewriting
    //-------------------------------------------------------

    /**
     * Returns true if the session id should be put into the URL (a link or
     * a redirect): URL
     * rewriting is on, the client is not known to return the session
     * cookie, and the URL is relative or names this server (another scheme
     * only with enable.protocolswitchrewriting).
     *
     * @param url the URL to encode.
     * @param session the session of the request.
     * @param request the request the URL is written for.
     */
    public boolean shouldEncodeURL(String url, SessionData session,
                                   HttpServiceRequest request) {
        if (!isSessionTrackingActive() || !isUsingURL()) {
            return false;
        }
        if (isUsingCookies() && session.isCookieSupportDetermined() &&
            session.isCookieSupported()) {
            return false;
        }
        if (!isAbsoluteURL(url)) {
            return true;
        }
        URL target;
        try {
            target = new URL(url);
        } catch (MalformedURLException exception) {
            return false;
        }
        if (!target.getHost().equalsIgnoreCase(request.getServerName())) {
            return false;
        }
        if (target.getProtocol().equalsIgnoreCase(request.getScheme())) {
            int port = target.getPort();
            if (port == -1) {
                port = target.getDefaultPort();
            }
            return port == request.getServerPort();
        }
        return mProtocolSwitchRewriting;
    }

    /**
     * Returns true if the URL starts with a scheme ("name:" before any
     * '/', '?' or '#').
     */
    static boolean isAbsoluteURL(String url) {
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == ':') {
                return i > 0;
            }
            if (c == '/' || c == '?' || c == '#') {
                return false;
            }
        }
        return false;
    }

    //-------------------------------------------------------
    // Background checks, shutdown
    //-------------------------------------------------------

    /**
     * Body of the background thread: every session.invalidationinterval
     * invalidates idle sessions, every session.swapinterval swaps out
     * sessions beyond session.maxresidents.
     */
    void checkSessions() {
        long now = System.currentTimeMillis();
        long nextInvalidation = now + mInvalidationCheckPollInterval;
        long nextSwap = now + mSwapCheckPollInterval;
        while (true) {
            long wait = Math.min(nextInvalidation, nextSwap) - 
                System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException exception) {
                    return;
                }
            }
            now = System.currentTimeMillis();
            if (now >= nextInvalidation) {
                invalidateIdleSessions();
                nextInvalidation = now + mInvalidationCheckPollInterval;
            }
            if (now >= nextSwap) {
                swapOutSessions(mResidentSessionCount);
                nextSwap = now + mSwapCheckPollInterval;
            }
        }
    }

    /**
     * Invalidates the sessions idle longer than session.invalidationtime.
     */
    void invalidateIdleSessions() {
        Vector idle = new Vector();
        long oldestTime = System.currentTimeMillis() - mInvalidationTime;
        synchronized (this) {
            for (SessionDataList entry = mValidTail.getPrev(); 
                 entry != mValidHead; entry = entry.getPrev()) {
                if (entry.getSessionData().getLastAccessedTime() < oldestTime) {
                    idle.addElement(entry.getSessionData());
                }
            }
        }
        for (int i = 0; i < idle.size(); i++) {
            ((SessionData) idle.elementAt(i)).invalidateSession(mInvalidationTime);
        }
    }

    /**
     * Swaps out the least recently accessed sessions until at most
     * maxResidents remain in memory.
     */
    void swapOutSessions(int maxResidents) {
        Vector victims = new Vector();
        synchronized (this) {
            int count = mResidentCount - maxResidents;
            for (SessionDataList entry = mResidentTail.getPrev(); 
                 count > 0 && entry != mResidentHead; 
                 entry = entry.getPrev(), count--) {
                victims.addElement(entry.getSessionData());
            }
        }
        for (int i = 0; i < victims.size(); i++) {
            ((SessionData) victims.elementAt(i)).swapOut();
        }
    }

    /**
     * Called at server exit: with session.persistence on, swaps all
     * sessions out so the next start reads them back; then closes the
     * swap files (deleting them when persistence is off).
     */
    public void saveAllSessions() {
        if (!mSessionsEnabled) {
            return;
        }
        if (mPersistenceActive) {
            swapOutSessions(0);
        }
        mSwapManager.close();
        if (!mPersistenceActive) {
            try {
                mSwapManager.deleteSwapFiles();
            } catch (IOException exception) {
                ErrorMessages.error("Session swap directory: " + 
                                    exception.getMessage());
            }
        }
    }
}
