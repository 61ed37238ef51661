package com.sun.server.realm;

/**
 * Defines the authentication method for simple passphrase authentication.
 *
 */
public interface PassphraseAuth {

    /**
     * Returns whether the passphrase is accepted.
     */
    public boolean authenticate(String passphrase)
                       throws NoSuchUserException, NoAuthenticationException;
}
