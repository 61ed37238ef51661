package sun.security;

import java.util.Date;

import javax.security.cert.X509Certificate;

/**
 * Implementations of this interface decide whether or not a given
 * certificate should be trusted, and return a list of certificates
 * from which it's reasonable to collect the chains of signatures
 * that will establish such trust.
 *
 * <P>Each trust decider used in your certificate-handling request
 * processing code should represent the views of a single individual.
 * Such individuals might be system administrators or persons using
 * machines as clients.
 *
 * <P>The two basic functions of a decider are:
 *
 * <OL>
 * <LI>Whether it trusts a given key to correctly represent a given
 * person.  Keys that were once trusted (i.e. they <EM>may have been
 * compromised</EM>) may no longer be trusted.
 * <LI>Returning the set of signing authorities it accepts.
 * </OL>
 */
public interface TrustDecider {
    /**
     * Returns true if decider accepts the certificate; given
     * the purpose and the time to use for comparison.
     *
     * @param chain The certificate or certificates to check against
     * the decider's trust information.
     * @param purpose The purpose for which trust is requested;
     * for example, "channel" for SSL sockets, "codesigning"
     * for signed applet code.
     * @param date Validate the certificate as if it is this date.
     *
     * @return true if the certificate should be trusted.
     */
    boolean isTrustedFor(X509Certificate chain [], String purpose, Date date);
    
    /**
     * Returns an array of signing authorities, each of which is trusted
     * for signing keys for the designated purpose.
     *
     * @param purpose The purpose for which trust is requested;
     * for example, "channel" for SSL sockets, "codesigning"
     * for signed applet code.
     * @return array of pre-trusted certificates
     */
    X509Certificate [] getAcceptedCAs(String purpose);
}
