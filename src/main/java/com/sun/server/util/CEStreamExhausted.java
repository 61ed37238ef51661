/*
 * An IOException subtype with no message and no added fields.
 */
package com.sun.server.util;

import java.io.IOException;

public class CEStreamExhausted extends IOException {
}
