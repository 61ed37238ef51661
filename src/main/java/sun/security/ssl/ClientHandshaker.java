package sun.security.ssl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;
import javax.security.cert.X509Certificate;

import sun.security.AliasChooser;
import sun.security.AuthContext;
import sun.security.jsafe.Provider;
import sun.security.jsafe.RSAPrivateKey;
import sun.security.jsafe.RSAPublicKey;
import sun.security.ssl.HandshakeMessage.CertificateMsg;
import sun.security.ssl.HandshakeMessage.CertificateRequest;
import sun.security.ssl.HandshakeMessage.CertificateVerify;
import sun.security.ssl.HandshakeMessage.ClientHello;
import sun.security.ssl.HandshakeMessage.DH_ServerKeyExchange;
import sun.security.ssl.HandshakeMessage.Finished;
import sun.security.ssl.HandshakeMessage.HelloRequest;
import sun.security.ssl.HandshakeMessage.RSA_ServerKeyExchange;
import sun.security.ssl.HandshakeMessage.ServerHello;
import sun.security.ssl.HandshakeMessage.ServerHelloDone;
import sun.security.x509.X500Name;
import sun.security.x509.X509Key;

final class ClientHandshaker extends Handshaker
{
    // key from the server's certificate, or the RSA key
    // from its key exchange message
    private PublicKey		serverKey;
    private byte		preMasterSecret [];

    // serverDH is only used with Diffie-Hellman key exchange
    private BigInteger		serverDH;
    private DHKeyExchange	dh;

    private CertificateRequest	certRequest;

    ClientHandshaker(SSLSocketImpl socket, AuthContext ac)
    throws NoSuchAlgorithmException
    {
	// The third argument marks this handshaker as the client side.
	super(socket, ac, true);
    }

    ClientHandshaker(SSLSocketImpl socket)
    throws NoSuchAlgorithmException
    {
	this(socket, null);
    }

    protected void processMessage(byte type, int len)
	throws IOException, NoSuchAlgorithmException
    {
	// Reject messages that go back in the sequence, except
	// hello requests and anything arriving while state is 1.

	if (state > type
		&& (type != 0 && state != 1)) {
	    String reason = "Handshake message sequence violation, " + type; 
	    throw new SSLProtocolException (reason);
	}
	
	switch (type) {

	case 0: // hello request
	    serverHelloRequest(new HelloRequest(input));
	    break;

	case 2: // Server hello
	    serverHello(new ServerHello(input));
	    break;

	case 11: // Server certificate
			// Anonymous exchange has no server certificate; serverKey is taken from the first
			// certificate of the chain.
			if (key_exchange_algorithm ==  kea_dh_anon) {
			    // anonymous exchange must not carry a certificate
			    conn.fatal ((byte)10, "unexpected server cert chain");
			}
		    CertificateMsg certmsg = new CertificateMsg(input);
		    peerCertificate(certmsg);
		    serverKey = session.getPeerCertificateChain()[0].
			    getPublicKey();
		    break;

	case 12: // Server Key Exchanage Message
	    switch (key_exchange_algorithm) {
               case kea_dh_anon:
                   serverKeyExchange(new DH_ServerKeyExchange(input));
                   break;
	    case kea_rsa:
	    case kea_rsa_export:
		try {
		    // The length is passed through so the message knows how many bytes it spans.
		    serverKeyExchange(
			new RSA_ServerKeyExchange(input, len));
		} catch (InvalidKeyException e) {
		    throw new SSLException ("Server key, " + e);
		}
		break;

	    case kea_dhe_rsa:
		/*
		 * The server's certificate is used to sign the
		 * key exchange parameters.
		 */
		try {
		    // The signature covers both hello randoms and is checked with the certificate key, so
		    // the certificate must already have been processed.
		    serverKeyExchange(
			new DH_ServerKeyExchange (input,
						     serverKey, clnt_random.random_bytes,
						     svr_random.random_bytes, len));
		} catch (SignatureException e) {
		    throw new SSLException ("Server key, " + e);
		} catch (InvalidKeyException e) {
		    throw new SSLException ("Server key, " + e);
		}
		break;
		
	    case kea_dhe_dss:
		try {
		    serverKeyExchange(
			new DH_ServerKeyExchange (input,
						     serverKey, clnt_random.random_bytes,
						     svr_random.random_bytes, len));
		} catch (SignatureException e) {
		    throw new SSLException ("Server key, " + e);
		} catch (InvalidKeyException e) {
			throw new SSLException ("Server key, " + e);
		}
		break;
		
		default:
			throw new SSLProtocolException (
			    "unsupported key exchange algorithm = " + key_exchange_algorithm);
		}
		break;

	case 13: // Server Certifcate Request;
	    certRequest = new CertificateRequest(input);
	    break;

	case 14: // Server hello done
	    serverHelloDone(new ServerHelloDone(input));
	    break;

	case 20:
	    // Verify the server's Finished message
	    serverFinished(new Finished(input));
	    break;

	default:
	    throw new SSLProtocolException (
		"Illegal client handshake msg, " + type);
	}
	
	/*
	 * Move state machine forward if the server hasn't
	 * done so.
	 */
	if (state < type)
	    state = type;
    }

    protected boolean canExchange (
			   int alg,
			   boolean isExportable)
    {
	switch (alg) {
	case kea_dh_anon:
	    return true;

	case kea_rsa_export:
	    // RSA exchanges depend on the provider; DSS and anonymous ones do not.
	    return Provider.isAvailable();
	    
	case kea_rsa:
	case kea_dhe_rsa:
	    return Provider.isAvailable();
	    
	case kea_dhe_dss:
	    return true;

	default:
	   return false;
	}
    }

    
    protected boolean canUseCipherSuite (String cipherSuite)
    {
	return isEnabled (cipherSuite);
    }

    
    /*
     * Server asks for renegotiation; start a new handshake
     * unless one is already under way.
     */
    private void serverHelloRequest(HelloRequest mesg)
	throws IOException
    {
	// A hello request during a handshake in progress is ignored.
	if (state < 1)
	    kickstart();
    }

    // Validate ServerHello: try to recover session, check that
    // options are correct.
    private void serverHello(ServerHello mesg)
	throws IOException
    {
	// Only protocol 3.0 is accepted; any higher minor version or other major version is refused.
	if (mesg.v_major != 3
		|| mesg.v_minor > 0) {
	    throw new SSLProtocolException ("version mismatch, "
		    + "server is v" + mesg.v_major + "." + mesg.v_minor);
	}
    
	v_major = mesg.v_major;
	v_minor = mesg.v_minor;
	svr_random = mesg.svr_random;

	if (session != null) {
	    // A different ID means the server will not resume, so the cached session is dropped. That
	    // is an error only when new sessions are disabled.
	    if (!session.getSessionId().equals(mesg.sessionId)) {
		session = null;
		if (!enableNewSession)
		    throw new SSLException ("New session creation was disabled");
	    } else {
		CipherSpec	cs = session.getCipherSpec ();
		byte[]		cipher_suite = cs.getCipherSuite ();

		/*
		 * "server sends a session ID and the client
		 * finds a matching session ID with which
		 * to resume a session ... use the previously
		 * negotiated cipher suite when resuming 
		 * and proceed directly to the finished messages"
		 */
		if (mesg.cipher_suite [0] != cipher_suite [0]
		    || mesg.cipher_suite [1] != cipher_suite [1]
		    || mesg.v_major != cs.v_major
		    || mesg.v_minor != cs.v_minor) {
		    throw new SSLProtocolException(
			"Server returned wrong cipher suite for session");
		}
		resumingSession = true;
		// Jumps straight to waiting for the server's Finished.
		state = 19;
	    }
	}

	 // The suite the server chose must be one this client can accept; compression other than none
	 // is refused.
	 if (!maybeSetCipherSuite (mesg.cipher_suite[0],
				  mesg.cipher_suite[1])) {
	     conn.fatal((byte)47, "Can't support cipher suite "
			+ "[" + mesg.cipher_suite[0] + ", "
			+ mesg.cipher_suite[1] + "]");
	 }

	 else if (mesg.compression_method != 0) {

	     conn.fatal((byte)47,
			"compression type not supported, "
			+ mesg.compression_method);
	 }
		
	if (session == null) {
	    // A new session is created only once resumption has been ruled out.
	    session = new SSLSessionImpl(this, mesg.sessionId,
					 conn.getHost(), conn.getPort());
	} else  {

	    // Resumed session: derive the connection keys from the
	    // session's master secret and the new random values.
	    
	    try {
		// A resumed session has no key exchange, so the keys come straight from the stored master
		// secret.
		calculateConnectionKeys(session.getMasterSecret());
	    } catch (NoSuchAlgorithmException  e) {
		throw new SSLException(
		    "Missing algorithm: " + e.getMessage());
	    }
	}

    }

    
    /*
     * Server's RSA key exchange message: verify it against the
     * certificate key and take the key it carries.
     */
    
    private void serverKeyExchange(RSA_ServerKeyExchange mesg)
	throws IOException, NoSuchAlgorithmException, InvalidKeyException
    {
	// The signature is checked with the certificate key, which therefore must be RSA.
	if (!(serverKey instanceof RSAPublicKey))
	    throw new InvalidKeyException("server key not an RSA key");
	
	// check the signature
	
	if (!mesg.verify((RSAPublicKey)serverKey, clnt_random, svr_random))
	    conn.fatal((byte)40, "server key exchange invalid");
	
	// set up "our" RSA key from the exchange
	
	serverKey = mesg.getPublicKey();
    }
    
    private void getDHephemeral ( BigInteger modulus, BigInteger base)
    {

	dh = new DHKeyExchange (modulus, base);

	// The same size is used for every group the server sends.
	int keysize = 768;
		
	dh.generateKeyPair (generator, keysize);
    }
    
    private void serverKeyExchange(DH_ServerKeyExchange mesg)
	throws IOException, NoSuchAlgorithmException
    {
	//
	// Store the server's Diffie-Hellman public key
	// and set up our ephemeral key pair.
	//

	if (key_exchange_algorithm ==  kea_dh_dss
	||  key_exchange_algorithm == kea_dh_rsa) {
		conn.fatal ((byte)10, "not supporting DH certs for key exchange now");
		}

	// Our ephemeral pair is created with the server's modulus and base, so both sides agree on the
	// group.
	getDHephemeral (mesg.getModulus(), mesg.getBase());

	serverDH = mesg.getServerPublicKey();
    }

    /*
     * Answer the server's hello-done: send our certificate chain if one
     * was requested (or a warning if we have none), then the key exchange,
     * an optional certificate verify, and the finished message.
     */
    private void serverHelloDone (ServerHelloDone mesg)
	throws IOException, NoSuchAlgorithmException
    {
			// Called before any client message is written, so that the server's messages are part
			// of the handshake hashes.
			input.digestNow ();
		
			CertificateMsg		certMsg = null;
			/*
			 * Process the certificate request.  Collect the keystore
			 * aliases whose chain has an issuer and a key type the
			 * server accepts, and let the alias chooser pick one.
			 */
			PrivateKey			key = null;
		
			if (certRequest != null) {
				KeyStore ks = AuthKeys.getKeyStore(authContext);
				Hashtable	keymap = new Hashtable();
				Enumeration	aliases = null;
				
				if (ks != null) {
					aliases = ks.listAliases();
				}
			
				// An alias qualifies only when its chain's issuer is among the server's
				// authorities and its key type is one the server listed.
				while (aliases != null && aliases.hasMoreElements()) {
					String		alias = (String)aliases.nextElement();
					X509Certificate chain[] =
						ks.getCertificateChain(alias);
					X500Name authority = (X500Name)
						chain[0].getIssuerDN();

					int i = 0;
					while (i < certRequest.authorities.length) {
						try {

							// A comparison that throws counts as no match.
							if (certRequest.authorities[i].equals(authority)) {
								break;
							}
						} catch (IOException e) {
						}
						i++;
					}
					if (i != certRequest.authorities.length) {
						String algName = ((X509Key)
							chain[0].getPublicKey()).getAlgorithmId().getName();
					
						i = 0;
						while (i < certRequest.types.length) {
							// Type 1 pairs with RSA keys and type 2 with DSA keys.
							if (certRequest.types[i] == 1
								&& algName.equals("RSA")) {
								break;
							}
							if (certRequest.types[i] == 2
								&& algName.equals("DSA")) {
								break;
							}
							i++;
						}
						if (i != certRequest.types.length) {
							keymap.put(alias, chain.clone());
						}
					}
				}
				String alias = null;
				
				if (keymap.size() != 0) {
					AliasChooser aliasChooser = authContext.getAliasChooser();

					if (aliasChooser != null) {
						alias = aliasChooser.chooseCertificateAlias("channel", keymap,
							session.getPeerCertificateChain());
					} else {
						// With no chooser, the first key Hashtable enumeration yields is taken;
						// that order is not defined.
						alias = (String)keymap.keys().nextElement();
					}
				}
				if (alias != null) {
					X509Certificate chain[] =
						ks.getCertificateChain(alias);

					certMsg = new CertificateMsg(chain);
					key = ks.getPrivateKey(alias);
				} else {
					// With no usable alias, a 3.0 peer gets a warning instead of a certificate
					// message.
					if (v_minor > 0) {
						X509Certificate chain[] =
							new X509Certificate[0];
						certMsg = new CertificateMsg(chain);
					} else {
						conn.warning((byte)41);
					}
				}
				if (certMsg != null) certMsg.write(output);
			}
		
			HandshakeMessage	msg;
			
			// depending on the cipher suite, send the key exchange
	    	switch (key_exchange_algorithm) {
			case kea_rsa_export:
			case kea_rsa:
				{ // Client Key Exchange being sent
					// For RSA the secret is generated here and sent encrypted under serverKey.
					PreMasterSecret pms = new PreMasterSecret(generator, serverKey);
					
					preMasterSecret = pms.preMaster;
					msg = pms;
				}
				break;
			case kea_dh_rsa:
			case kea_dh_dss:
				// empty client public value
				msg = new ClientDiffieHellmanPublic();
				break;

			case kea_dhe_dss:
				// Send our Diffie-Hellman public key
				msg = new ClientDiffieHellmanPublic(dh.getPublicKey());
				break;
			
			case kea_dh_anon:
				msg = new ClientDiffieHellmanPublic (dh.getPublicKey());
				break;
		
			default:
				throw new SSLProtocolException (
					"unsupported key exchange algorithm = " + key_exchange_algorithm);
			}

			// The key exchange goes out and is hashed before the agreed secret is used.
			msg.write(output);
		
			output.doHashes();
			output.flush();

			// derive the pre-master secret
	    	switch (key_exchange_algorithm)
			{
			case kea_rsa_export:
			case kea_rsa:
				break;
			case kea_dh_rsa:
			case kea_dh_dss:
			case kea_dhe_rsa:
			case kea_dhe_dss:
			case kea_dh_anon:
				// Every Diffie-Hellman variant derives the secret from our pair and the server's
				// public value.
				preMasterSecret = dh.getAgreedSecret(serverDH);
				break;
			default:
				throw new SSLProtocolException (
							"unsupported key exchange algorithm = " + key_exchange_algorithm);
			}
		
			calculateKeys (preMasterSecret);
			
			// Wipes the secret once the keys exist. For RSA this array is pms.preMaster itself, so
			// that copy is wiped too.
			for (int i = 0; i < preMasterSecret.length; i++)
	    		preMasterSecret [i] = 0;

			if (key != null) {
				HandshakeMessage verifyMsg = null;
				MessageDigest md5clone, sha1clone;

				try {
					// Clones let the running hashes carry on for the Finished messages. If cloning
					// fails, spare slot 2 is used once and then cleared.
					md5clone = (MessageDigest)md5 [0].clone ();
					sha1clone = (MessageDigest)sha1 [0].clone ();
				}
				catch (CloneNotSupportedException e) {
					md5clone = md5 [2];
					sha1clone = sha1 [2];
		    		md5 [2] = null;
		    		sha1 [2] = null;
				}

				try {
					// RSA keys sign both digests; any other key signs only the SHA digest.
					if (key instanceof RSAPrivateKey) {
						verifyMsg = new CertificateVerify(
								(RSAPrivateKey)key, md5clone, sha1clone, session.getMasterSecret());
					} else {
						verifyMsg = new CertificateVerify (key, sha1clone, session.getMasterSecret());
					}
				} catch (InvalidKeyException e) {
		    		conn.fatal ((byte)40, "Invalid private key");
				} catch (SignatureException e) {
		    		conn.fatal ((byte)40, "DSS/DSA signature failure");
				} catch (NoSuchAlgorithmException e) {
		    		conn.fatal ((byte)40, "No DSS/DSA implementation");
				}
				verifyMsg.write (output);
				// The verify message must enter the hashes before Finished is computed.
				output.doHashes ();
			}
			sendChangeCipherAndFinish();
    }

    
    private void serverFinished(Finished mesg)
	throws IOException
    {
	// verify if server sent the correct "finished" message

	try {
	    // Verifies using clones so that index 0 stays usable. On the fallback path index 0 is
	    // consumed and then cleared.
	    if (!mesg.verify ((MessageDigest)md5 [0].clone (),
			      (MessageDigest)sha1 [0].clone (),
			      Finished.server,
			      session.getMasterSecret()))
		conn.fatal ((byte)47, "server 'finished' message doesn't verify");
	} catch (CloneNotSupportedException e) {
	    if (!mesg.verify (md5 [0], sha1 [0],
		    Finished.server, session.getMasterSecret()))
		conn.fatal ((byte)47, "server 'finished' message doesn't verify");
		md5 [0] = null;
		sha1 [0] = null;
	}

	if (resumingSession) {
	    // When resuming, the server's Finished comes first and must be hashed before the client's
	    // Finished is built.
	    input.digestNow ();
	    sendChangeCipherAndFinish ();
	}

	if (conn.getEnableSessionCaching ())
		SSLSessionImpl.cacheClientSession(session, authContext);
	
    }

    
    private void sendChangeCipherAndFinish()
	throws IOException
    {

	Finished		mesg;
	
	try {
	    // fall back to the spare digests if the primary ones are gone
	    if (md5 [0] == null)
		throw new CloneNotSupportedException ("minor hack");
	    mesg = new Finished (
			   (MessageDigest)md5 [0].clone (),
		           (MessageDigest)sha1 [0].clone (),
			   Finished.client,
			   session.getMasterSecret());

	} catch (CloneNotSupportedException e) {
	    mesg = new Finished (md5 [1], sha1 [1],
			   Finished.client, session.getMasterSecret());

	    // The spares are used only once.
	    md5 [1] = null;
	    sha1 [1] = null;
	}
	sendChangeCipherSpec (mesg);
	state = 19;
    }

    
    /*
     * Generate the first handshake message.
     */
    
    protected HandshakeMessage getKickstartMessage ()
		throws SSLException
    {
	ClientHello message = new ClientHello (generator);
	int counter = 0;

	// Set client hello random, used later
	// (when checking server hello ...)

	clnt_random = message.clnt_random;

	/*
	 * Include a session ID iff we're allowed to try resuming
	 * this session.
	 */
	session = SSLSessionImpl.getClientSession(conn.getHost(),
												conn.getPort(), authContext);
	if (session != null) {
		// A cached session whose suite is no longer enabled is not offered.
		if (!isEnabled(session.getCipherSuite()))
			session = null;
		else
			message.sessionId = session.getSessionId ();
		if (!enableNewSession) {
			if (session == null)
				throw new SSLException ("Can't reuse existing SSL client session");
			// Restrict suite to the same as in the session, if available
			message.cipher_suites = session.getCipherSpec ().getCipherSuite ();
			return message;
		}
	}
	if (session == null) {
	if (enableNewSession == false) {
	    // Probably shouldn't ever get to here ...
	    throw new SSLException ("No existing session to resume.");
	}
	message.sessionId = SSLSessionImpl.nullSession.getSessionId ();
	}
	
    // Two bytes per enabled name is the most that can be written.
    message.cipher_suites = new byte [2 * enabledCipherSuites.length];

    // The innermost call runs first, so RC4_128_SHA is listed first and the outermost pair last.
    // Each call returns the next free offset; with only RC4_128_SHA and NULL_MD5 enabled the bytes
    // are {0,5,0,1}.
    cipherSuiteHelper (message, 0, 25,
				   cipherSuiteHelper (message, 0, 23,
							cipherSuiteHelper (message, 0, 27,
								 cipherSuiteHelper (
										message, 0, 26,
										cipherSuiteHelper (message,
											 0, 24,
											 cipherSuiteHelper (message, 0,
											 1,
											 cipherSuiteHelper (
												message, 0, 2,
												cipherSuiteHelper (message, 0, 17,
													cipherSuiteHelper (message,
																0, 3,
																cipherSuiteHelper (
																		 message,
																		 0, 19,
																		 cipherSuiteHelper (
																				message,
																				0, 18,
																				cipherSuiteHelper (
																						 message, 0, 10,
																						 cipherSuiteHelper (
																								message,
																								0, 9,
																								cipherSuiteHelper (
																										message,
																										0, 4,
																										cipherSuiteHelper (
																												message,
																												0, 5,
																												counter,
																												"SSL_RSA_WITH_RC4_128_SHA"),
																										"SSL_RSA_WITH_RC4_128_MD5"),
																								"SSL_RSA_WITH_DES_CBC_SHA"),
																						 "SSL_RSA_WITH_3DES_EDE_CBC_SHA"),
																				"SSL_DHE_DSS_WITH_DES_CBC_SHA"),
																		 "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA"),
																		 "SSL_RSA_EXPORT_WITH_RC4_40_MD5"),
																"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA"),
														"SSL_RSA_WITH_NULL_SHA"),
												 "SSL_RSA_WITH_NULL_MD5"),
											 "SSL_DH_anon_WITH_RC4_128_MD5"),
										"SSL_DH_anon_WITH_DES_CBC_SHA"),
								 "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA"),
							 "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5"),
						 "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA");

	return message;
    }

    private int cipherSuiteHelper(ClientHello ch, int b1, int b2, int counter, String cipherSuiteName)
	{
	int offset = counter;

		// Disabled suites leave the offset unchanged, so the enabled ones stay packed together.
		if (isEnabled (cipherSuiteName)) {
			ch.cipher_suites [offset++] = (byte)b1;
			ch.cipher_suites [offset++] = (byte)b2;
		}
	return offset;
}
			
    // message on alert unhandled by ssl package
    void handshakeAlert (byte description)
	throws SSLProtocolException
    {
	// Any alert reaching this point ends the handshake with an exception.
	System.out.println ("SSL -- handshake alert not dealt with, "+ description);
	throw new SSLProtocolException ("handshake alert not dealt with:  " + description);
    }
}
