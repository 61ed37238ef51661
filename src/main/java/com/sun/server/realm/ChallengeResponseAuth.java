package com.sun.server.realm;

/**
 * Implemented by modules which implement a particular challenge/response authentication scheme.
 *
 */
public interface ChallengeResponseAuth {

    public String getChallenge() throws NoAuthenticationException;

    /**
     * Returns whether the response satisfies the challenge for this user.
     */
    public boolean authenticate(String user, String response) throws BadRealmException, NoSuchUserException;

    public String getChallengeType();
}
