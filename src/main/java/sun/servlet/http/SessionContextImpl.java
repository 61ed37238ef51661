package sun.servlet.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Session ids are 26 bytes: 4 random/hash bytes, 4 counter bytes, 4 IP bytes, 2 zero port
 * bytes and 12 random bytes, encoded 5 bits per character.
 */
public class SessionContextImpl implements HttpSessionContext {

    // This value is used as the basis for handing out unique session IDs.
    private int mSessionIdCounter;

    // Session IDs hold the 4 byte IP address of the host running the
    // servlet engine followed by a 2 byte server port field (always zero).
    private InetAddress mLocalHost;    
    /**
     * Bytes 8 to 13 are fixed for the life of this context; bytes 0 to 7 and 14 to 25 are
     * overwritten for each id.
     */
    private byte[] mSessionIdTemplate;

    // Source of the unpredictable part of each session ID.
    private static final SecureRandom sRandom = new SecureRandom();
    
    // Make session IDs more aesthetically pleasing.
    private static final char[] sBitChars=
    { 'A','B','C','D','E','F','G','H',
      'I','J','K','L','M','N','O','P',
      'Q','R','S','T','U','V','W','X',
      'Y','Z','0','1','2','3','4','5' 
    };

    private static final int[] sSecondByteMasks = {
        0, 
        1, 
        3, 
        7, 
        15
    };
    
    public SessionContextImpl() {
	initializeSessionIdTemplate();
    }
    
    
    //name to session hashtable
    private Hashtable sessions= new Hashtable();
    
    public HttpSession getSession(String sessionId)
    {
	return (HttpSession)sessions.get(sessionId);
    }

    
    public Enumeration getIds()
    {
	return sessions.keys();
    }
    
    
    /**
     * Synchronized so that id generation and insertion happen together for concurrent callers.
     */
    public synchronized String setSession(HttpSessionImpl sess) {
	String id=generateSessionId();
	sessions.put(id,sess);
	return id;
    }
    
    
    
    public void removeSession(String id)
    {
	if(getSession(id) != null)
	    sessions.remove(id);
    }

    // We will cache the local host info instead of having the JDK
    // InetAddress class compute it every time.  This is an inherently 
    // expensive operation.
    public InetAddress getLocalHost()
    {
	if (mLocalHost == null)
	    synchronized (this) {
		// Falls back to the loopback address if the local host cannot be resolved. If that also
		// fails, null is returned and the template setup would fail.
		if (mLocalHost == null) { // Double-checked locking circumvents synch.
		    try {
			mLocalHost  = InetAddress.getLocalHost(); 
		    }
		    catch (UnknownHostException e) {
			try {
			    mLocalHost  = InetAddress.getByName("127.0.0.1"); //if local network is down
			}
			catch (UnknownHostException e2) {}
		    }
		}
	    }
	
	return mLocalHost;
    }

    
    /**
     * Only the first 4 address bytes are copied, into positions 8 to 11.
     */
    protected void initializeSessionIdTemplate() {
	int index = 8;
	mSessionIdTemplate = new byte[4 + 2 + 8 + 12]; // 2 ints for rand. number + IP + ServerPort + random bytes. 

	// Get the IP address of the server
	System.arraycopy(getLocalHost().getAddress(), 0, mSessionIdTemplate, 
			 index, 4);
	index += 4;
		
	int serverPort = 0;
	mSessionIdTemplate[index++] = (byte)((serverPort >> 8) & 0xff);
	mSessionIdTemplate[index++] = (byte)(serverPort & 0xff);
    }

    // Synchronized to guarantee unique ids
    synchronized int generateSessionIdCount() {
	// Wraps to negative after Integer.MAX_VALUE; uniqueness only holds within 2^32 ids.
	return mSessionIdCounter++;
    }
	

    String generateSessionId() 
    {
	byte[] sessionId = new byte[mSessionIdTemplate.length];
	System.arraycopy(mSessionIdTemplate, 0, sessionId, 0, 
			 mSessionIdTemplate.length);

	int index = 0;

	// Get a barely random number and place it at the start
	int id = generateSessionIdCount();
    // Use System.currentTimeMillis to get a different value each time
    int hash;
    int barely = id;
    long curTime = System.currentTimeMillis();
    long bottomBits = curTime & 0xffffffffL;
    long topBits = (curTime >> 32) & 0xffffffffL;
    // Spread the value out. Multiplication by 39 is a cheap prime number
    // multiplication that will spread out the bytes to give better distribute
    // when converting to our "number space".  The secure random value makes
    // the result unpredictable.
    hash = ((barely * 39 + (int) topBits) * 39 + (int) bottomBits) ^ sRandom.nextInt();
    sessionId[index++] = (byte)((hash >> 24) & 0xff);
    sessionId[index++] = (byte)((hash >> 16) & 0xff);
    sessionId[index++] = (byte)((hash >> 8) & 0xff);
    sessionId[index++] = (byte)(hash & 0xff);

    // Second, get the incrementing ID and add that
    sessionId[index++] = (byte)((id >> 24) & 0xff);
    sessionId[index++] = (byte)((id >> 16) & 0xff);
    sessionId[index++] = (byte)((id >> 8) & 0xff);
    sessionId[index++] = (byte)(id & 0xff);

    // Last, the random bytes that make the id hard to guess
    byte[] random = new byte[12];
    sRandom.nextBytes(random);
    System.arraycopy(random, 0, sessionId, 14, random.length);
    
    //Serialize it to string
    return convertSessionIdBytesToSessionId(sessionId);
    }

    String convertSessionIdBytesToSessionId(byte[] sessionIdBytes) {

	// First create a char array large enough to hold the 5 bit to char 
	// conversion of the raw byte array.
	int nbrChars = (sessionIdBytes.length * 8) / 5;
	// 26 bytes give 208 bits, so 208/5 = 41; 41 is not a multiple of 5, so this becomes 42, which
	// matches the 42 five-bit groups the loop emits (the last one partial).
	if ((nbrChars % 5) != 0)
	    nbrChars++;
	char[] sessionIdChars = new char[nbrChars];

	int byteIndex = 0;
	int bitIndex = 0;
	int charIndex = 0;
	while (byteIndex < sessionIdBytes.length) {
	    int currentCharBits = 0;
	    // With the bit offset at 0 to 3, the 5-bit group fits inside the current byte. Otherwise
	    // it straddles into the next byte.
	    if (bitIndex <= 3)
		currentCharBits = (int)(sessionIdBytes[byteIndex] >> 
				(3 - bitIndex) & 0x1f);
	    else {
		// Move least sig. values up until all 5 bits are full.  Then mask
		// out any unneeded bits.
		currentCharBits = sessionIdBytes[byteIndex] << 
		    (5 - (8 - bitIndex));
		// In the last byte the group is short, so the missing low bits stay zero.
		if ((byteIndex + 1) < sessionIdBytes.length) {
		    // Move the most sig. values down until all 5 bits are full.  Then
		    // mask out any unneeded bits.
		    int rightSide = (sessionIdBytes[byteIndex + 1] >> 
				     (8 - (5 - (8 - bitIndex)))) & 
			sSecondByteMasks[5 - (8 - bitIndex)];
		    currentCharBits |= rightSide;
		}
		currentCharBits &= 0x1f;
	    }
	    sessionIdChars[charIndex++] = sBitChars[currentCharBits];

	    bitIndex += 5;
	    // Advances 5 bits. For example, offset 6 becomes 11, which moves to the next byte at
	    // offset 3.
	    if (bitIndex >= 8) {
		byteIndex++;
		bitIndex -= 8;
	    }
	}

	// Make sure to return the new String made from the char array.
	return new String(sessionIdChars);
    }    
}
