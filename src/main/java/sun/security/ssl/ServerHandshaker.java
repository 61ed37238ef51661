package sun.security.ssl;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.security.cert.X509Certificate;

import sun.security.AuthContext;
import sun.security.TrustDecider;
import sun.security.jsafe.Provider;
import sun.security.jsafe.RSAKey;
import sun.security.jsafe.RSAPublicKey;

final class ServerHandshaker extends Handshaker {

    // whether the client has to present a certificate
    private boolean requireClientCert;

    // is the session allowed to be changed for clients that renegotiate
    private boolean sessionChangeAllowed = false;

    // whether the client proved possession of its certificate's key
    private boolean clientCertVerified = false;

    // server's own certificates
    private X509Certificate[]   certs;

    // server's own private key
    private PrivateKey privateKey;

    // temporary RSA keypair for RSA export key exchange
    private PrivateKey          tempPrivateKey;
    private RSAPublicKey        tempPublicKey;

    // server diffie-hellman keypair for dh_anon and dhe ciphersuite
    private DHKeyExchange    dh;

    /*
     * Generate an ephemeral RSA keypair
     */
    private boolean getEphemeralRSAKeys(boolean export)
    {
        // Without the RSA provider no ephemeral key can be made, so the caller treats this
        // exchange as unusable.
        if (!Provider.isAvailable())
            return false;

        try {
            KeyPairGenerator key_gen = KeyPairGenerator.getInstance("RSA");
            // Export suites get a 512-bit temporary key; all others get 1024 bits.
            int bits = ((export == false) ? 1024 : 512);

            key_gen.initialize(bits, CipherSpec.generator);
            KeyPair kp = key_gen.generateKeyPair();
            tempPublicKey = (RSAPublicKey)kp.getPublic();
            tempPrivateKey = kp.getPrivate();
        } catch (Exception e) {
            // Any generation failure is reported as "cannot exchange" rather than thrown, so suite
            // selection just moves on.
            return false;
        }

        return true;
    }

    /*
     * Generate an ephemeral Diffie-Hellman keypair
     */
    private void getEphemeralDHKeys(boolean export)
    {
        if (export == false) {
            dh = new DHKeyExchange();
            // Non-export DH generates its own group with a 768-bit key; the export branch uses
            // fixed 512-bit parameters.
            dh.generateKeyPair(CipherSpec.generator, 768);
        } else {
            dh = new DHKeyExchange(DHKeyExchange.export512Modulus,
                                   DHKeyExchange.export512Base);
            dh.generateKeyPair(CipherSpec.generator, 512);
        }
    }

    ServerHandshaker(SSLSocketImpl socket, AuthContext context,
            boolean requireClientCerts)
    throws NoSuchAlgorithmException
    {
        super(socket, context, requireClientCerts);
        requireClientCert = requireClientCerts;
    }

    /*
     * Checks whether the configured certificates and keys support the
     * given key exchange, generating ephemeral keys where needed.
     */
    protected boolean canExchange(int exchLabel, boolean export)
    {
        // Cases 1, 2 and 5 need the RSA chain and key, 6 needs the DSS chain and key, and 7 needs
        // no certificate at all.
        switch (exchLabel) {
        case 1:
        case 2:
        case 5:
            certs = (X509Certificate[]) authContext.get(AuthKeys.chainRSA);
            privateKey = (PrivateKey) authContext.get(AuthKeys.privateRSA);
            if (certs == null)
                return false;

            boolean flag = true;
            RSAPublicKey key = (RSAPublicKey)
                certs[0].getPublicKey();
            // For exchange 2 a certificate key longer than 512 bits, and for exchanges 1 and 2 one
            // marked signing-only, cannot carry the pre-master secret, so a temporary RSA key is made instead.
            if ((exchLabel == 2 && key.getModulusLen() > 512) ||
                (exchLabel != 5 && key.isSigningOnly() == true))
                flag = getEphemeralRSAKeys(export);

            // Exchange 5 signs fresh DH parameters with the RSA key, so DH keys are made here as
            // well.
            if (exchLabel == 5)
                getEphemeralDHKeys(export);

            // The certificate check alone is not enough; a missing or non-RSA private key also
            // rules the suite out.
            if (!flag || privateKey == null || !(privateKey instanceof RSAKey))
                return false;
            return true;

        case 7:
            getEphemeralDHKeys(export);
            return true;

        case 6:
            certs = (X509Certificate[]) authContext.get(AuthKeys.chainDSS);
            privateKey = (PrivateKey) authContext.get(AuthKeys.privateDSS);
            if (certs == null)
                return false;

            // DH keys are generated before the private key is checked, so they may be made even
            // when this returns false.
            getEphemeralDHKeys(export);
            if (privateKey == null)
                return false;
            return true;

          default:
            return false;
        }
    }

    /*
     * See if we can use a ciphersuite given its name ...
     */
    protected boolean canUseCipherSuite(String suite)
    {
        // Only non-export suites are tried by name here; anything not matching these prefixes is
        // refused.
        if (suite.startsWith("SSL_RSA_"))
            return canExchange(1, false);
        if (suite.startsWith("SSL_DH_anon_"))
            return canExchange(7, false);
        if (suite.startsWith("SSL_DHE_DSS_"))
            return canExchange(6, false);
        return false;
    }

    /*
     * Dispatches a handshake message received from the client.
     */
    protected void processMessage(byte messageType, int messageLen)
    throws IOException, NoSuchAlgorithmException
    {
        // CertificateVerify (15) must directly follow ClientKeyExchange (16)
        if ((messageType == 15)
                ? (state != 16 || clientCertVerified)
                : (state > messageType))
            throw new SSLProtocolException("Handshake message sequence violation, "
                    + "state = " + state + ", type = " + messageType);

        // The check above lets each type arrive only once the state has not passed it, so messages
        // cannot go backwards.
        switch (messageType) {
        case 1:     // client hello
            clientHello(new HandshakeMessage.ClientHello
                    (input));
            break;
        case 11:    // certificate
            // An unrequested certificate chain is a fatal alert, so peerCertificate is reached
            // only when client auth is required.
            if (requireClientCert == false)
                conn.fatal((byte) 10,
                    "client sent unsolicited cert chain");
            peerCertificate(new HandshakeMessage.CertificateMsg
                    (input));
            break;
        case 16:    // client key exchange
            byte[] secret;

            // Codes 1 and 2 decrypt an RSA pre-master secret with privateKey, which may by now be
            // the temporary key; codes 3 to 7 read a DH public value.
            switch (key_exchange_algorithm) {
            case 1:
            case 2:
                secret = clientKeyExchange(
                    new PreMasterSecret(CipherSpec.generator,
                    input, messageLen, privateKey));
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                secret = clientKeyExchange(new ClientDiffieHellmanPublic
                    (input));
                break;
            default:
                throw new SSLProtocolException(
                    "unsupported key exchange algorithm = "
                    + key_exchange_algorithm);
            }
            // Keys are derived before the secret is wiped; reversing these steps would derive keys
            // from zeros.
            calculateKeys(secret);
            for (int i = 0; i < secret.length; i++)
                // wipe the pre-master secret
                secret[i] = 0;
            break;
        case 15:    // certificate verify
            clientCertificateVerify(new HandshakeMessage.CertificateVerify
                    (input));
            break;
        case 20:    // finished
            clientFinished(new HandshakeMessage.Finished(input));
            break;
        default:
            throw new SSLProtocolException("Illegal server handshake msg, "
                    + messageType);
        }
        // CertificateVerify (15) is numbered below ClientKeyExchange (16), so it must not move the
        // state back.
        if (state < messageType && messageType != 15)
            state = messageType;
    }

    /*
     * ClientHello presents the server with a bunch of options, to which the
     * server replies with a ServerHello listing the ones which this session
     * shall use.
     */
    private void clientHello(HandshakeMessage.ClientHello mesg)
    throws IOException
    {
        /*
         * Always make sure this entire record has been digested
         * before we start emitting output, to ensure correct
         * composition of the digests.
         */
        input.digestNow();
        HandshakeMessage.ServerHello m = new HandshakeMessage.ServerHello();
        byte cipherSuite [];

        /*
         * Record client info
         */
        if (mesg.v_major != 3) {
            throw new SSLProtocolException(
                "version mismatch, client is v"
                + mesg.v_major + "." + mesg.v_minor);
        }
        m.v_major = 3;
        // The client's major version is kept because the RSA pre-master secret must repeat it.
        v_major = mesg.v_major;     // Needed for premaster secret
        // Any minor version above 0 is answered with 0; the client's minor version is kept too, for
        // the same pre-master secret check.
        if (mesg.v_minor > 0)
            m.v_minor = 0;
        else
            m.v_minor = mesg.v_minor;
        v_minor = mesg.v_minor;
        clnt_random = mesg.clnt_random;
        // A fresh server random is made for every hello, resumed or not.
        svr_random = new RandomCookie(CipherSpec.generator);
        m.svr_random = svr_random;

        /*
         * Check if it's resuming a session ...
         */
        if (mesg.sessionId.length() != 0) {
            // client is trying to resume ..
            if (session != null &&
                    !sessionChangeAllowed &&
                    !mesg.sessionId.equals(session.getSessionId())) {
                // On renegotiation the client may only rejoin the session already in use unless a
                // change is allowed.
                throw new SSLException("Client cannot change existing session");
            } else {
                session = null;
                SSLSessionImpl previous = SSLSessionImpl.getServerSession
                                (mesg.sessionId, authContext);
                if (previous != null) {
                    // resume only if the cached session is rejoinable and
                    // the client still offers its cipher suite
                    cipherSuite = previous.getCipherSpec().getCipherSuite();
                    // A cached session is resumed only if it is still rejoinable and the client
                    // still offers its suite.
                    resumingSession = previous.isRejoinable();
                    if (resumingSession) {
                        resumingSession =
                                checkCipherSuite(mesg, cipherSuite);
                    }

                    // If client certificate authentication is being
                    // enforced, the cached session must have an
                    // authenticated peer.
                    if (resumingSession && requireClientCert) {
                        try {
                            // Throws when the cached session has no authenticated peer, which
                            // blocks resuming it under required client auth.
                            previous.getPeerCertificateChain();
                        } catch (SSLPeerUnverifiedException e) {
                            resumingSession = false;
                        }
                    }

                    if (resumingSession) {
                        session = previous;
                    }
                }
             }
         } else {
            // Client has not requested a session resume.
            if (session != null &&
                    !sessionChangeAllowed) {
                throw new SSLException("Client cannot change existing session");
            }
            session = null;
        }

       /*
         * If client hasn't specified a session we can resume, start a
         * new one and choose its cipher suite and compression options.
         * Unless new session creation is disabled for this connection!
         */
        if (session == null) {
            // A failed or absent resume needs a new session, which some connections forbid.
            if (!enableNewSession) {
                throw new SSLException ("Client did not resume a session");
            }
            // choose a new session
            session = new SSLSessionImpl(this, conn.getHost(),
                                         conn.getPort());
            // Sets key_exchange_algorithm and the session's cipher spec; ends with a fatal alert
            // if nothing is shared.
            chooseCipherSuite(mesg);
        }

        /*
         * Set up the combo we'll reuse for this session,
         * whether it's new or not.
         */
        cipherSuite = session.getCipherSpec().getCipherSuite();
        m.cipher_suite = cipherSuite;
        m.sessionId = session.getSessionId();
        m.compression_method = session.getCompression();
        // ServerHello must be sent before the resumed path's ChangeCipherSpec and Finished.
        m.write(output);

        if (resumingSession) {
            try {
                calculateConnectionKeys
                (session.getMasterSecret()
                );
            } catch (NoSuchAlgorithmException e) {
                throw new SSLException("Missing algorithm: "
                        + e.getMessage());
            }
            // For a resumed session the server speaks first with Finished and then waits for the
            // client's.
            sendChangeCipherAndFinish(true);
            return;
        }

        /*
         * If we're not resuming, then ciphersuite is known now.
         * Send information about our certificate (if we have one)
         * to the client, then KeyExchange info if needed. After
         * that is CertificateRequest (again, if client auth is
         * enabled), and finally ServerHelloDone.
         */
         if (key_exchange_algorithm != 7)
             if (certs != null)
                 (new HandshakeMessage.CertificateMsg(certs)).write(output);
             else
                 throw new SSLException("internal error, no certs!");

        /*
         * Send a ServerKeyExchange if the cert we sent doesn't
         * contain a public key suitable for the key exchange
         * algorithm that we negotiated.
         */
        boolean needKeyExchange = false;
        // Only anonymous DH (7) skips the certificate, so certs is null here only in that case.
        if (certs == null) {
            // this is for anonymous (unauthenticated) servers.
            needKeyExchange = true;
        } else {
            // check if the certs match
            switch (key_exchange_algorithm) {
            case 2:
            case 1:
                try {
                    // A signing-only key cannot decrypt the pre-master secret, so a signed
                    // temporary key must be sent.
                    if (((RSAKey) privateKey).isSigningOnly() == true) {
                        needKeyExchange = true;
                    } else if (key_exchange_algorithm == 2
                            && ((RSAKey) privateKey).getModulusLen() > 512) {
                        needKeyExchange = true;
                    }
                } catch (InvalidKeyException e){
                    throw new SSLException("RSA Private Key error:  " + e);
                }
                break;

            case 3:
            case 4:
                // Codes 3 and 4 use fixed DH values taken from the certificate, so no
                // ServerKeyExchange is sent.
                break;

            case 5:
            case 6:
            case 7:
                needKeyExchange = true;
                break;

            default:
                throw new SSLException("unsupported server key exchange "
                    + key_exchange_algorithm);
            }
        }

        HandshakeMessage msg;
        if (needKeyExchange) {
            switch (key_exchange_algorithm) {
            case 1:
            case 2:
                try {
                    if (certs == null)
                        throw new SSLException("Anonymous RSA not supported");
                    msg = new HandshakeMessage.RSA_ServerKeyExchange
                        (tempPublicKey, privateKey, clnt_random, svr_random);
                    // From here the temporary key decrypts the client's pre-master secret, since
                    // the client encrypts with the key just sent.
                    privateKey = tempPrivateKey;
                } catch (NoSuchAlgorithmException e) {
                    throw new SSLException("Algorithm missing, " + e);
                } catch (InvalidKeyException e) {
                    throw new SSLException("Bad RSA key, " + e);
                }
                break;

            case 5:
            case 6:
                try {
                    msg = new HandshakeMessage.DH_ServerKeyExchange(
                        dh, privateKey,
                        clnt_random.random_bytes, svr_random.random_bytes);
                } catch (SignatureException e) {
                    throw new SSLException("Internal error, " + e);
                } catch (InvalidKeyException e) {
                    throw new SSLException("Bad RSA or DSS key, " + e);
                } catch (NoSuchAlgorithmException e) {
                    throw new SSLException("Algorithm missing, " + e);
                }
                break;

            case 7:
                // Anonymous DH sends unsigned parameters.
                msg = new HandshakeMessage.DH_ServerKeyExchange(dh);
                break;

            default:
                throw new SSLException("unsupported server key exchange "
                    + key_exchange_algorithm);
            }
            msg.write(output);
        }

        if (requireClientCert == true) {
            TrustDecider trustDecider = authContext.getTrustDecider();
            if (trustDecider == null) {
                throw new SSLException("require client certs, but no trust "
                        + "decider is available");
            }
            // The CertificateRequest lists the CAs the trust decider accepts for this channel.
            X509Certificate[] acceptedAuthorities = trustDecider
                    .getAcceptedCAs("channel");
            msg = new HandshakeMessage.CertificateRequest(acceptedAuthorities,
                    key_exchange_algorithm);
            msg.write(output);
        }

        msg = new HandshakeMessage.ServerHelloDone();
        msg.write(output);

        // Nothing else is sent until the client replies, so the whole server flight is flushed
        // now.
        output.flush();
    }

    /*
     * Checks whether the client offers the given cipher suite and,
     * if so, tries to select it.
     */
    private boolean checkCipherSuite(HandshakeMessage.ClientHello mesg,
                                  byte[] cipherSuite)
    {
        boolean found = false;
        int i;

        // go through list one by one
        for (i = 0; i < mesg.cipher_suites.length; i += 2) {
            // Suites are two-byte codes stored back to back, so i steps by 2.
            if (cipherSuite[0] == mesg.cipher_suites[i]
                    && cipherSuite[1] == mesg.cipher_suites[i + 1]) {
                break;
            }
        }

        // Check to see if we found the cipher suite.  If not ...
        if (i < mesg.cipher_suites.length) {
            // Being offered is not enough; the suite must also be usable on this side.
            found = maybeSetCipherSuite(cipherSuite[0], cipherSuite[1]);
        }
        return found;
    }

    /*
     * Walk through the array of ciphers the client supports,
     * and pick the first one which this side can handle.
     */
    private void chooseCipherSuite(HandshakeMessage.ClientHello mesg)
    throws IOException
    {
        int i;

        // go through list one by one
        for (i = 0; i < mesg.cipher_suites.length; i += 2) {
            if (maybeSetCipherSuite(mesg.cipher_suites[i],
                        mesg.cipher_suites[i + 1])) {
                // client auth should not be anonymous ...
                if (requireClientCert && key_exchange_algorithm == 7)
                    continue;

                break;
            }
        }

        // If we didn't find one, we can't talk.
        if (i >= mesg.cipher_suites.length)
            conn.fatal((byte) 40,
                "no cipher suites in common");
    }

    /*
     * RSA key exchange message.  Checks the protocol version carried
     * in the pre-master secret and returns the secret.
     */
    private byte[] clientKeyExchange(PreMasterSecret mesg)
    throws IOException, NoSuchAlgorithmException
    {
        // The version inside the pre-master secret must match the one negotiated, which detects
        // version rollback.
        if (mesg.v_major == v_major && mesg.v_minor == v_minor) {
           return mesg.preMaster;
        } else {
            throw new SSLProtocolException("Incorrect RSA Key Exchange");
        }
    }

    /*
     * Diffie Hellman key exchange message.  Computes the shared secret
     * from the client's public value.
     */
    private byte[] clientKeyExchange(ClientDiffieHellmanPublic mesg)
    throws IOException, NoSuchAlgorithmException
    {
        return dh.getAgreedSecret(mesg.getClientPublicKey());
    }

    /*
     * Verify the client's CertificateVerify message against the public
     * key of its certificate.
     */
    private void clientCertificateVerify(
        HandshakeMessage.CertificateVerify mesg)
    throws IOException
    {
        boolean verified = false;
        try {
            PublicKey key = session.getPeerCertificateChain()[0].getPublicKey();

            try {
                // Cloned digests are used so the running handshake hashes keep going for the
                // Finished messages.
                verified = mesg.verify(key,
                            (MessageDigest) md5[0].clone(),
                            (MessageDigest) sha1[0].clone(),
                            session.getMasterSecret()
                        );

            } catch (CloneNotSupportedException e) {
                // Without cloning, spare digests in slot 2 are used once and then cleared so they
                // cannot be reused.
                verified = mesg.verify(key, md5[2], sha1[2],
                        session.getMasterSecret()
                        );
                md5[2] = null;
                sha1[2] = null;
            }
        } catch (NoSuchAlgorithmException e) {
            // Signature and key errors leave verified false and end in the fatal alert below.
            conn.fatal((byte) 43,
                "client cert type is unsupported");
        } catch (SignatureException e) {
        } catch (InvalidKeyException e) {
        }
        if (verified == false)
            conn.fatal((byte) 42,
                "client cert didn't verify");
        else
            clientCertVerified = true;
    }

    /*
     * Verify the client's Finished message, answer with our own
     * Finished for a new session, then cache the session.
     */
    private void clientFinished(HandshakeMessage.Finished mesg)
    throws IOException
    {
        boolean verified = false;

        try {
            // The client's Finished is checked against a copy of the running hashes; slot 1 is the
            // uncloneable fallback.
            verified = mesg.verify(
                            (MessageDigest) md5[0].clone(),
                            (MessageDigest) sha1[0].clone(),
                            HandshakeMessage.Finished.client,
                            session.getMasterSecret());
        } catch (CloneNotSupportedException e) {
            verified = mesg.verify(md5[1], sha1[1],
                            HandshakeMessage.Finished.client,
                            session.getMasterSecret()
                        );
            md5[1] = null;
            sha1[1] = null;
        }
        if (!verified)
            conn.fatal((byte) 40,
                "client 'finished' message doesn't verify");

        /*
         * A new session with client authentication requires the
         * client's certificate to have been verified.
         */
        if (requireClientCert && !resumingSession && !clientCertVerified)
            conn.fatal((byte) 40,
                "client certificate was not verified");

        /*
         * A resumed session already sent its Finished in clientHello.
         */
        if (!resumingSession) {
            // The client's Finished must be in the digest before the server's Finished is built
            // over it.
            input.digestNow();
            sendChangeCipherAndFinish(false);
        }
        // The session is cached only after the client's Finished verified.
        SSLSessionImpl.cacheServerSession(session, authContext);
    }

    /*
     * Create and send the ChangeCipherSpec and the server's
     * Finished message.
     */
    private void sendChangeCipherAndFinish(boolean finishedTag)
    throws IOException {
        // Pending handshake output must go out before the cipher change takes effect.
        output.flush();
        HandshakeMessage.Finished mesg;

        try {
            mesg = new HandshakeMessage.Finished(
                            (MessageDigest) md5[0].clone(),
                            (MessageDigest) sha1[0].clone(),
                            HandshakeMessage.Finished.server,
                            session.getMasterSecret());
        } catch (CloneNotSupportedException e) {
            // Without cloning, the slot 0 digests are used directly and cleared unless a resumed
            // session still needs them for checking the client's Finished.
            mesg = new HandshakeMessage.Finished(md5[0], sha1[0],
                            HandshakeMessage.Finished.server,
                            session.getMasterSecret());
            if (!finishedTag || !resumingSession) {
                md5[0] = null;
                sha1[0] = null;
            }
        }
        sendChangeCipherSpec(mesg);

        // Unless a resumed session still waits for the client's
        // Finished, the handshake is done.
        if (!finishedTag || !resumingSession)
            state = 20;
    }

    /*
     * Returns a server handshake message to kickstart new
     * handshaking.
     */
    protected HandshakeMessage getKickstartMessage()
    {
        return new HandshakeMessage.HelloRequest();
    }

    void handshakeAlert(byte description) throws SSLProtocolException {
        throw new SSLProtocolException("handshake alert not dealt with:  "
                + description);
    }

}
