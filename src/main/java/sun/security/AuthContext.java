package sun.security;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The AuthContext interface is used to provide extra information to the SSL
 * system needed to authenticate users.  The AuthContext is a special Dictionary
 * which can provide extra information to the SSL system when it is requested
 * using a key.  Types of information that might be provided are things like
 * Private Key passphrases, alias choosers, or trust deciders.
 * 
 */
public
class AuthContext extends Dictionary {

    /**
     * The current process context being used by this VM.
     */
    private static AuthContext processContext = null;

    /**
     * Enforce singlton process classes
     */
    protected AuthContext() {}

    /**
     * Set a context.  Generally, this context should be set as early as
     * possible.
     */
    public static void setDefault(AuthContext context)
    {
	// Only the first default sticks. Any later call throws, even one passing the same context.
	if (processContext != null)
	    throw new SecurityException("AuthContext already set");
	// This check runs after the already-set test, so a null passed once a default exists raises
	// SecurityException instead.
	if (context == null)
	    throw new NullPointerException("AuthContext.setDefault");

	processContext = context;
    }

    /**
     * This method returns the current default implementation.
     */
    public static AuthContext getDefault() {

	// only trusted classes should getDefault() the sInstance
	SecurityManager security = System.getSecurityManager();

	// Callers without permission to access system properties are refused before the shared default
	// is returned.
	if (security != null) {
	    security.checkPropertiesAccess();
	}

	// With no default set, a plain AuthContext is created and kept, so any later setDefault call
	// throws.
	if (processContext == null) {
	    processContext = new AuthContext();
	}
	return processContext;
    }

    /**
     * The hashtable containing the key/values for this AuthContext
     */
    private Hashtable context = new Hashtable();

    /**
     * The current trustDecider for this AuthContext
     */
    private TrustDecider decider;

    /**
     * The current aliasChooser
     */
    private AliasChooser chooser;

    public int size() {
	return context.size();
    }

    public boolean isEmpty() {
	return context.isEmpty();
    }

    /**
     * Enumeration and removal are refused, so stored values such as passphrases cannot be listed
     * or cleared through the Dictionary interface.
     */
    public Enumeration keys() {
	throw new IllegalArgumentException("method unsupported");
    }

    public Enumeration elements() {
	throw new IllegalArgumentException("method unsupported");
    }

    public Object remove(Object key) {
	throw new IllegalArgumentException("method unsupported");
    }

    /**
     * Puts values into the context
     */
    public final Object put(Object key, Object value) {
	// The first value stored for a key wins, and a later put for that key is ignored. The return
	// is null whether or not anything was stored.
	Object old = context.get(key);
	if (old == null)
	    context.put(key, value);
	return null; // always return null;
    }

    //
    // Allow subclasses to over ride and provide the requested value.
    // In some cases, the requester can retry the get() at which point
    // this implemenation will provide a non-null value.  The retries
    // may happen many times if multiple passes are needed (ie: two trusted
    // CA's need to be supplied).
    //

    /**
     * Get the value for a key from the context
     */
    public final Object get(Object key) {
	// A non-null value from trustedGet is cached, so a prompt or file read runs once per key. A
	// null result is not cached, and the next get asks again.
	Object value = context.get(key);
	if (value == null) {
	    value = trustedGet(key);
	    if (value != null)
		context.put(key, value);
	}
	return value;
    }

    /**
     * Sets the trust decider to be used for the ssl library. Once this
     * variable is set, it may not be changed again.
     *
     * @param decider The trust decider to use.
     */
    public final void setTrustDecider(TrustDecider decider) {
	// Null is ignored and the first decider is kept. Later calls do nothing.
	if (decider != null && this.decider == null)
	    this.decider = decider;
    }

    /**
     * Get the current trustDecider for this AuthContext
     */
    public final TrustDecider getTrustDecider() {
	return decider;
    }

    /**
     * Sets the specified aliasChooser. Once this variable is set, it may not
     * be changed again.
     *
     * @param aliasChooser The AliasChooser to use.
     */
    public final void setAliasChooser(AliasChooser aliasChooser) {
	if (aliasChooser  != null && this.chooser == null)
	    this.chooser = aliasChooser;
    }

    /**
     * Get the current AliasChooser
     */
    public final AliasChooser getAliasChooser() {
	return chooser;
    }

    /**
     * Get the publically defined index for getting passphrase data
     */
    public static Object getPassphraseIndex() {
	SecurityManager security = System.getSecurityManager();
	// This is the same permission check as getDefault, so only callers allowed property access
	// obtain the passphrase key.
	if (security != null) {
	    security.checkPropertiesAccess();
	}
	return passphraseIndex; // can only be read by trusted classes
    }

    /**
     * An object used to index the private key passphrase.  It can only be
     * read from a call to a trusted class (ie: the AuthContext subclasses since
     * they are in the sun packages).
     */
    private static final Object passphraseIndex = new Object();

    /**
     * Set to true if we use the GUI for passphrase
     */
    private static boolean useGUI;

    ///////////////////////////////////////////////////////////////
    /////       It is this method that subclasses need to     /////
    /////       override in order to change behavior.         /////
    ///////////////////////////////////////////////////////////////

    /**
     * Obtain a key in a trusted way. If the requested value is not available,
     * return null rather then getting it from user.
     */
    protected Object trustedGet(Object key) {

	// Keys are compared by identity, so only the object returned by getPassphraseIndex matches,
	// not an equal one.
	if (key == passphraseIndex)
	    return ""; // no passphrase protection

	return null;
    }
} // class AuthContext
