package com.sun.server.log;

import java.io.OutputStream;

// Dummy OutputStream that doesn't do anything.
class NullOutputStream extends OutputStream {
    /**
     * Discards every byte, and inherited array writes route here and are discarded too.
     */
    public void write(int b) {
    }
}
