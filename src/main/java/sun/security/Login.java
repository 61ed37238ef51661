package sun.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.NoSuchAlgorithmException;

import javax.security.cert.X509Certificate;

import sun.security.jsafe.Provider;
import sun.security.ssl.SSLSocketImpl;

/**
 * This class provides a main function which is a wrapper around
 * main functions of classes that require Java security-specific
 * parameters.  Such values include security providers to be
 * used for encryption services, and objects used to control
 * interaction with end users.
 *
 * @see    AuthContext
 * @see    SimpleTrustDecider (example module)
 */
public final class Login {

    private static AuthContext defaultContext;
    private static Object keystoreIndex = new Object();

    /**
     * Returns the class or null. A non-null type makes a missing class fatal: the process exits
     * with status 1. A null type returns null without printing anything.
     */
    private static Class getClass(String c, String type) {
	try {
	    return Class.forName(c);
	} catch (ClassNotFoundException e) {
	    //
	    // Caller either asked for something, or accepted defaults.
	    // If it was the latter, we won't bleat
	    //
	    if (type != null) {
		System.err.println("Class '" + c + "' not found.");
		System.err.println("No " + type + " is available.");
		System.exit(1);
	    }
	}
	return null;
    }

    /* NOT CREATABLE */
    private Login() { }


    // 
    // Create a particular kind of AuthContext given its classname,
    // and make it the default context.
    //
    private static void setupAuthContext(String c) {
	try {
	    Object				obj;

	    // getClass exits rather than return null when a type is passed, so newInstance always gets
	    // a class. Only a no-argument constructor is used.
	    obj = (getClass(c, "AuthContext subclass")).newInstance();
	    if (obj instanceof AuthContext) {
		defaultContext = (AuthContext) obj;
		// This must happen before the keystore and trust decider are set up. Both read the default
		// context, and SimpleTrustDecider fetches it through AuthContext.getDefault().
		AuthContext.setDefault(defaultContext);
	    } else {
		System.err.println("Can't set passphase prompter, '" +
		    c +
		    "' is not a subclass of AuthContext");
		System.exit(1);
	    }
	} catch (InstantiationException e) {
	    System.err.println("Can't instantiate '" + c + "'.");
	    System.exit(1);
	} catch (IllegalAccessException e) {
	    System.err.println("Can't call '" + c + "' constructor.");
	    System.exit(1);
	}
    }

    //
    // If it's present, get and index the user's keystore,
    // so that crypto support in Java infrastructure can
    // make use of it.  (File is "user.keystore").
    //
    private static void maybeSetupKeystore() {
	sun.security.ssl.KeyStore	store;
	String				file;

	// A null type makes an absent KeyStore class skip keystore setup quietly.
	if (getClass("sun.security.ssl.KeyStore", null) == null)
	    return;
	    
	// The default is user.home plus "keys", for example "/home/u" becomes "/home/u/keys". It is
	// written back so later readers of the property see the same path.
	if ((file = System.getProperty ("user.keystore")) == null) {
	    file = System.getProperty ("user.home");
	    file += File.separatorChar + "keys";
	    System.getProperties().put ("user.keystore", file);
	}

	// FileNotFoundException is an IOException, so its catch must come first. A missing file is
	// tolerated, while any other read error exits.
	try {
	    store = new sun.security.ssl.KeyStore(defaultContext,
				     AuthContext.getPassphraseIndex());
	    store.load(new FileInputStream(file));
	    // setupTrustDecider reads the store back under this same key, so this method must run
	    // before it.
	    defaultContext.put(keystoreIndex, store);
	} catch (NoSuchAlgorithmException e) {
	    System.err.println("Can't parse file '" + file + "'.");
	    System.err.println(e.getMessage());
	    System.exit(1);
	} catch (FileNotFoundException e) {
	    /* KEYSTORE FILE IS OPTIONAL */
	} catch (IOException e) {
	    System.err.println("Can't read file '" + file + "'.");
	    System.err.println(e.getMessage());
	    System.exit(1);
	}
	// The index is handed over even when no file was loaded. Lookups by it then find nothing.
	SSLSocketImpl.setKeystoreIndex(keystoreIndex);
    }

    //
    // Initialize whatever trust decider is in use.  If it is also
    // an AliasChooser, it is used to figure out what certificate
    // chain to associate with a given session.
    //
    private static void setupTrustDecider() {
	String				tdclass;
	String				cafile;

	tdclass = System.getProperty("user.trust-decider");
	cafile = System.getProperty ("user.trusted_CA_certs");
	if (cafile == null) {
	    cafile = System.getProperty ("user.home");
	    // Same pattern as the keystore: user.home plus "CAstore" is stored back into the property.
	    cafile += File.separatorChar + "CAstore";
	    System.getProperties().put ("user.trusted_CA_certs", cafile);
	}

	
	if (tdclass == null)
	    tdclass = "sun.security.SimpleTrustDecider";
	try {
	    Class			tdc;
	    TrustDecider		td;

	    tdc = getClass(tdclass, "TrustDecider class");

	    Object			tmp = null;

	    // SimpleTrustDecider is built with the CA file rather than via newInstance. Its
	    // no-argument constructor would hold only the built-in roots.
	    if (tdclass.equals("sun.security.SimpleTrustDecider")
		    && cafile != null) {
		Provider.install();
		tmp = new SimpleTrustDecider(new File(cafile));
	    } else {
		tmp = tdc.newInstance();
	    }

	    if (tmp instanceof SimpleTrustDecider) {
		X509Certificate[]		chain;
		SimpleTrustDecider	sltd = (SimpleTrustDecider)tmp;
		KeyStore		ks;

		//
		// Auto trust self-signed cert in keystore, unless
		// already trusted somehow -- e.g. by CA store.
		//
		ks = (KeyStore) defaultContext.get(keystoreIndex);
		// The store is null when no keystore file was found. In that case nothing is added.
		if (ks != null) {
		    chain = ks.getCertificateChain("ssl-RSA-default");
		    // chain[0] is the first certificate of the alias's chain. declareDefaultTrustFor only
		    // records it while the decider is on built-in defaults.
		    if (chain != null)
			sltd.declareDefaultTrustFor(chain [0], "channel");
		    chain = ks.getCertificateChain("ssl-DSA-default");
		    if (chain != null)
			sltd.declareDefaultTrustFor(chain [0], "channel");
		}
	    }	    

	    if (tmp instanceof TrustDecider) {
		td = (TrustDecider) tmp;
		defaultContext.setTrustDecider(td);
	    } else {
		System.err.println("Can't get Trust Decider, '"
			+ tdclass
			+ "' is not a subclass of TrustDecider");
		System.exit(1);
	    }
	    // AliasChooser is optional. A decider that lacks it is still accepted.
	    if (tmp instanceof AliasChooser)
		defaultContext.setAliasChooser((AliasChooser)tmp);

	} catch (Exception e) {
	    // Any failure here exits with status 1, including errors from the decider's constructor or
	    // file load.
	    System.err.println("Error calling '"
		    + tdclass
		    + "' constructor:");
	    System.err.println(e.getMessage());
	    System.exit(1);
	}
    }

    /**
     * Sets up the authentication context, keystore and trust decider,
     * then starts the requested application.
     *
     * <P>Parameters to this program are:
     * <UL>
     * <LI> Classname for desired &AuthContext; subclass, which is
     *	    created without parameters and made the default context.
     * <LI> Classname for desired main class of user's program.
     * <LI> Any further parameters, which are passed to that
     *	    program's main method.
     * </UL>
     */
    public static void main(String argv[]) {
	//
	// must have at least two arguments, to determine which authcontext
	// the user wants, and what program to run.
	//
	if (argv.length < 2) {
	    System.err.println("Login parameters:  authcontext main params-to-main...");
	    System.exit(1);
	}

	//
	// Create the auth context that will be used for most of this user
	// interaction.  This will interact with the user as needed.
	//
	setupAuthContext(argv[0]);

	// The keystore must be indexed before the trust decider reads it.
	maybeSetupKeystore();
	setupTrustDecider();
	
	
	Class mainClass = getClass(argv[1], " program main class");
	String mainParams [];

	//
	// create the params to main.
	//
	mainParams	= new String [argv.length - 2];
	// Everything after the two class names goes to the program, for example 5 arguments give 3.
	for (int i = 2; i < argv.length; i++)
	    mainParams [i - 2] = argv [i];


	//
	// Look for the canonical "public static void main (String[])" method.
	// Return type, access modifiers, and signature must match, and there
	// should be only one matching method.
	//
	Method m = null;

	// getMethods lists public methods, inherited ones included.
	Method all [] = mainClass.getMethods ();
	for (int i = 0; i < all.length; i++) {
	    if (!all [i].getName().equals("main"))
		continue;
	    int mods	= all [i].getModifiers();

	    if (!Modifier.isPublic (mods) || !Modifier.isStatic (mods))
		continue;
	    // A main that declares any thrown exception is not matched.
	    if (all [i].getExceptionTypes().length != 0)
		continue;

	    Class		clazz [] = all [i].getParameterTypes();

	    if (clazz.length != 1)
		continue;
	    if (!all [i].getReturnType().equals (Void.TYPE))
		continue;
	    // A second match stops the launch and returns without an exit status.
	    if (m != null) {
		System.err.println ("There are multiple 'public static void main (param)' methods ...");
		return;
	    }
	    m = all [i];
	}

	// If nothing matched, m is null and invoke throws. That is reported as an exception starting
	// the application.
	try {
	    Object		margs [] = new Object [1];

	    // The array is wrapped so invoke passes it as the single argument instead of spreading its
	    // elements.
	    margs [0] = mainParams;
	    m.invoke (null, margs);
	} catch (InvocationTargetException e) {
	    // The wrapper holds what the application's main threw. Only that cause is printed.
	    System.err.println ("** Exception in application:");
	    (e.getTargetException ()).printStackTrace ();
	} catch (Exception e) {
	    System.err.println ("** Exception starting application:");
	    e.printStackTrace (System.err);
	}
    }
}
