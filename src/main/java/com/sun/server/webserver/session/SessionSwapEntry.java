package com.sun.server.webserver.session;

/**
 * Encapsulates the information associating a SessionData instance with a 
 * currently swapped out SwapEntry instance.
 */
public class SessionSwapEntry {

    /**
     * The SessionData instance associated with a SwapEntry instance.
     */
    SessionData mSession;

    /**
     * The SwapFile instance holding the SwapEntry instance holding the swapped
     * out data for the SessionData instance associated with a SwapEntry instance.
     */
    SwapFile mSwapFile;

    /**
     * The SwapEntry instance belonging to a SwapFile instance holding the swapped
     * out data for the SessionData instance associated with a SwapEntry instance.
     */
    SwapEntry mSwapEntry;

    /**
     * Contructs an instance of this class.
     *
     * @param session The SessionData instance associated with a SwapEntry 
     * instance.
     * @param swapFile The SwapFile instance holding the SwapEntry instance 
     * holding the swapped out data for the SessionData instance associated with 
     * a SwapEntry instance.
     * @param swapEntry The SwapEntry instance belonging to a SwapFile instance 
     * holding the swapped out data for the SessionData instance associated 
     * with a SwapEntry instance.
     */
    public SessionSwapEntry(SessionData session,
                            SwapFile swapFile,
                            SwapEntry swapEntry) {

        // SwapManager keys these by session ID. The SwapFile reference lets swap-in and
        // invalidation reach the file that holds the record, even after the manager has moved on
        // to a newer current swap file.
        mSession = session;
        mSwapFile = swapFile;
        mSwapEntry = swapEntry;
    }

    /**
     * Returns the SessionData instance associated with a SwapEntry instance.
     * @return the SessionData instance associated with a SwapEntry instance.
     */
    public SessionData getSession() {
        return mSession;
    }

    /**
     * Returns the SwapFile instance holding the SwapEntry instance holding 
     * the swapped out data for the SessionData instance associated with a 
     * SwapEntry instance.
     *
     * @return the SwapFile instance holding the SwapEntry instance holding the 
     * swapped out data for the SessionData instance associated with a 
     * SwapEntry instance.
     */
    public SwapFile getSwapFile() {
        return mSwapFile;
    }

    /**
     * The SwapEntry instance belonging to a SwapFile instance holding the swapped
     * out data for the SessionData instance associated with a SwapEntry instance.
     */
    public SwapEntry getSwapEntry() {
        return mSwapEntry;
    }
}
