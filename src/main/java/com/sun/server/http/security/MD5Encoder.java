package com.sun.server.http.security;

/**
 * Writes a digest as lowercase hexadecimal, two digits per byte, the form
 * digest authentication (RFC 2069) exchanges: the encoder of the admin
 * clients, so that both sides compute the same digests.
 */
class MD5Encoder extends com.sun.server.admin.toolkit.security.MD5Encoder {
}
