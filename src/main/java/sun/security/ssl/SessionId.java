/*
 * Holds a session id's bytes (random, empty or caller-supplied) and gives its length, a copy, a
 * decimal listing, and byte-by-byte equality with a matching hash.
 */
package sun.security.ssl;

/*
 * An SSL session ID: an opaque byte string used to key a resumable
 * authenticated session.
 */
final class SessionId {
    private byte sessionId[];

    /*
     * Either creates a new random id, or an empty one.
     */
    SessionId(boolean generate) {
        if (generate) {
            sessionId = new RandomCookie(CipherSpec.generator).random_bytes;
        } else {
            sessionId = new byte[0];
        }
    }

    /**
     * Keeps the caller's array itself, so later changes the caller makes to it show up in this id.
     */
    SessionId(byte[] sessionId) {
        this.sessionId = sessionId;
    }

    int length() {
        return sessionId.length;
    }

    /**
     * Hands out a copy so callers cannot alter the stored id.
     */
    byte[] getId() {
       return (byte[])sessionId.clone();
    }

    public String toString() {
        int length = sessionId.length;
        StringBuffer s = new StringBuffer(10 + 2 * length);
        s.append("{");
        for (int i = 0; i < length; i++) {
            // Masking gives the unsigned value 0 to 255, so byte -1 prints as 255.
            s.append(0x00FF & sessionId[i]);
            if (i != length - 1) {
                s.append(", ");
            }
        }
        s.append("}");
        return s.toString();
    }

    public int hashCode() {
        int sum = 0;
        for (int i = 0; i < sessionId.length; i++) {
            // Adds the signed bytes, so equal ids always hash alike; for example, {1, -1} sums to
            // 0.
            sum += sessionId[i];
        }
        return sum;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SessionId)) {
            return false;
        }
        byte[] sid = ((SessionId)obj).getId();
        // Ids of different lengths never match; otherwise every byte must agree.
        if (sid.length != sessionId.length) {
            return false;
        }
        for (int i = 0; i < sessionId.length; i++) {
            if (sid[i] != sessionId[i]) {
                return false;
            }
        }
        return true;
    }
}
