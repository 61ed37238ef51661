package com.sun.server.webserver.session;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Management class for swap files.
 */

public class SwapManager {

    /**
     * Directory where swap files are created.
     */
    File mSessionSwapDirectory;

    /**
     * Maximum quantity of swap entry records in any one swap file.
     */
    int mMaximumSwapFileEntryCount = 1024;

    /**
     * SessionContextImpl instance managing SessionData instances associated
     * with this SwapManager instance. 
     */
    SessionContextImpl mSessionManager;

    /**
     * Table of SwapFile instances managed by this instance.
     */
    Hashtable mSwapFiles = new Hashtable();

    /**
     * Table of active SessionSwapEntry instances associating SessionData
     * instances with their SwapEntry instances.
     */
    Hashtable mSessionSwapEntries = new Hashtable();

    /**
     * SwapFile instance used for swap out operations.
     */
    SwapFile mCurrentSwapFile;

    /**
     * Closes open SwapFile instances.
     */
    public synchronized void close() {

        for (Enumeration e = mSwapFiles.elements(); e.hasMoreElements();) {
            ((SwapFile)e.nextElement()).close();
        }
    }

    /**
     * Synchronously swaps out the data of a SessionData instance.
     * The method is invoked by SessionData to swap out session data.
     *
     * @param session The SessionData instance to swap out.
     * @throws IOException if an IO error is encountered.
     */
    public synchronized void swapSessionDataOut(SessionData session)
        throws IOException {

        // The lock is taken on this manager, then on the SwapFile.
        SwapFile swapFile = getCurrentSwapFile();

        SessionSwapEntry sessionSwapEntry = swapFile.swapSessionDataOut(session);
        // The mapping is keyed by session ID, and a later swap-out of the same ID replaces it.
        mSessionSwapEntries.put(session.getId(), sessionSwapEntry);

        // Example: with the default 1024, the 1024th record clears the current file and the next
        // swap-out creates a new one. Because the full file is no longer current,
        // checkForEmptySwapFile can delete it once its active count reaches zero.
        if (swapFile.getEntryCount() >= getMaximumSwapFileEntryCount()) {
            mCurrentSwapFile = null;
        }
    }

    /**
     * Synchronously swaps in the data of a SessionData instance.
     * The method is invoked by SessionData to swap in session data.
     *
     * @param session The SessionData instance to swap in.
     * @throws IOException if an IO error is encountered.
     * @throws ClassNotFoundException if a class is not found while reading
     * externalized (java serialized) data.
     */
    public synchronized void swapSessionDataIn(SessionData session)
        throws IOException, ClassNotFoundException {

        SessionSwapEntry sessionSwapEntry = (SessionSwapEntry)
            mSessionSwapEntries.get(session.getId());

        // A session with no registered entry is left untouched.
        if (sessionSwapEntry == null) {
            return;
        }

        SwapFile swapFile = sessionSwapEntry.getSwapFile();

        swapFile.swapSessionDataIn(sessionSwapEntry);

        // The mapping is removed only after a successful read. If the read throws, it stays.
        mSessionSwapEntries.remove(session.getId());

        // delete file if it has no active entries
        checkForEmptySwapFile(swapFile);
    }

    /**
     * Synchronously inactivates the swap entry corresponding to a session that
     * has been invalidated.
     * The method is invoked by SessionData.
     *
     * @param sessionId The session ID for SessionData instance to invalidate.
     * @throws IOException if an IO error is encountered.
     */
    public synchronized void invalidateSession(String sessionId) 
        throws IOException {

        SessionSwapEntry sessionSwapEntry = (SessionSwapEntry)
            mSessionSwapEntries.get(sessionId);

        // not found
        if (sessionSwapEntry == null) {
            return;
        }

        SwapFile swapFile = sessionSwapEntry.getSwapFile();

        swapFile.deactivateSwapEntry(sessionSwapEntry.getSwapEntry());

        mSessionSwapEntries.remove(sessionId);

        // delete file if it has no active entries
        checkForEmptySwapFile(swapFile);
    }

    /**
     * Synchronously deletes all existing swap files in the swap directory.
     */
    public synchronized void deleteSwapFiles() throws IOException {

        // create directory if necessary
        createSessionSwapDirectory();

        // construct a file name filter to select all swap entry files
        FilenameFilter entryFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // This matches the names createSwapFile produces. Example: "Swap5.entries" gives
                // base "Swap5" and data file "Swap5.data".
                if (name.startsWith("Swap") && name.endsWith(".entries")) {
                    return true;
                } else {
                    return false;
                }
            }
        };
  
        // createSessionSwapDirectory has just ensured a writable directory, which list needs to
        // return an array instead of null.
        String[] files = getSessionSwapDirectory().list(entryFilter);
        String entryName, baseName, dataName;
  
        // delete all swap files
        for (int i = 0; i < files.length; i++) {
  
            entryName = files[i];
            baseName = entryName.substring(0, entryName.length() - ".entries".length());
            dataName = baseName + ".data";
  
            File entryFile = new File(getSessionSwapDirectory(), entryName);
            File dataFile = new File(getSessionSwapDirectory(), dataName);
  
            // delete the existing files
            entryFile.delete();
            // The results of delete are not checked.
            dataFile.delete();
        }
    }

    /**
     * Synchronously reads all of the swap files in existence and reconstitutes
     * SwapFile instances and SwapEntry instances from the information in 
     * the entries files.
     */
    public synchronized void readSwapFiles() 
        throws IOException {

        // create directory if necessary
        createSessionSwapDirectory();

        // construct a file name filter to select all swap entry files
        FilenameFilter entryFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.startsWith("Swap") && name.endsWith(".entries")) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        String[] files = getSessionSwapDirectory().list(entryFilter);
        String entryName, baseName, dataName;

        // construct and read all swap files
        for (int i = 0; i < files.length; i++) {

            entryName = files[i];
            baseName = entryName.substring(0, entryName.length() - ".entries".length());
            dataName = baseName + ".data";

            File entryFile = new File(getSessionSwapDirectory(), entryName);
            File dataFile = new File(getSessionSwapDirectory(), dataName);

            // Mode "rw" recreates a missing data file as empty.
            SwapFile swapFile = new SwapFile(baseName, dataFile, entryFile);
            mSwapFiles.put(baseName, swapFile);

            // Active records are registered as swapped sessions. This never sets mCurrentSwapFile,
            // so new swap-outs after recovery go to a new file.
            swapFile.readAllEntries(getSessionManager(), this);

            // delete file if it has no active entries
            checkForEmptySwapFile(swapFile);
        }
    }

    /**
     * Creates session swap directory.
     */
    void createSessionSwapDirectory() throws IOException {

        File dir = getSessionSwapDirectory();

        // An existing path must be a writable directory. Otherwise the path is created along with
        // any missing parents.
        if (dir.exists()) {
            if (!dir.canWrite() || !dir.isDirectory()) {
                throw new IOException("Swap directory " + 
                                      getSessionSwapDirectory() +
                                      " exists but is not a writeable directory");
            }
        } else {
            if (!dir.mkdirs()) {
                throw new IOException("Cannot create swap directory " + 
                                       getSessionSwapDirectory());
            }
        }
    }

    /**
     * Adds a SessionSwapEntry instance to the collection of SessionSwapEntry 
     * instances managed by this SwapManager instance.
     * The method is invoked by SwapFile.
     *
     * @param sessionSwapEntry The SessionSwapEntry instance to add.
     */
    public void addSessionSwapEntry(SessionSwapEntry sessionSwapEntry) {
        // This method is unsynchronized. It is reached from readAllEntries while readSwapFiles
        // holds this manager's lock.
        mSessionSwapEntries.put(sessionSwapEntry.getSession().
                                getId(), sessionSwapEntry);
    }

    /**
     * Deletes files if they contain no active entries.
     */
    synchronized void checkForEmptySwapFile(SwapFile swapFile)
        throws IOException {

        // The current file is kept even when empty, because swap-outs still append to it.
        if (swapFile.getActiveEntryCount() <= 0) {
            if (swapFile != mCurrentSwapFile) {
                mSwapFiles.remove(swapFile.getBaseName());
                swapFile.delete();
            }
        }
    }

    /**
     * Creates a new SwapFile instance based on the current time.
     */
    synchronized SwapFile createSwapFile() throws IOException {

        // The "Swap" prefix and the ".data" and ".entries" suffixes are what readSwapFiles and
        // deleteSwapFiles select on. Changing them means existing files are no longer found.
        String baseName = "Swap" + System.currentTimeMillis();
        File dataFile = new File(getSessionSwapDirectory(), baseName + ".data");
        File entriesFile = new File(getSessionSwapDirectory(), baseName + 
                                    ".entries");

        SwapFile swapFile = new SwapFile(baseName, dataFile, entriesFile);
        mSwapFiles.put(baseName, swapFile);

        return swapFile;
    }

    /**
     * Returns the SwapFile instance used for swap out operations, creating
     * one if necessary.
     */
    synchronized SwapFile getCurrentSwapFile() throws IOException {

        if (mCurrentSwapFile == null) {
            mCurrentSwapFile = createSwapFile();
        }

        return mCurrentSwapFile;
    }

    /**
     * Returns the directory used for swap file storage.
     * @return the directory used for swap file storage.
     */
    public File getSessionSwapDirectory() {
        return mSessionSwapDirectory;
    }

    /**
     * Sets the Directory for swap file storage.
     * @param sessionSwapDirectory the Directory for swap file storage.
     */
    public void setSessionSwapDirectory(File sessionSwapDirectory) {
        mSessionSwapDirectory = sessionSwapDirectory;
    }

    /**
     * Returns the quantity of swap entries permitted in a SwapFile instance 
     * prior to creating a new SwapFile instance for subsequent swap entries.
     * @return the quantity of swap entries permitted in a SwapFile instance 
     * prior to creating a new SwapFile instance for subsequent swap entries.
     */
    public int getMaximumSwapFileEntryCount() {
        return mMaximumSwapFileEntryCount;
    }

    /**
     * Sets the quantity of swap entries permitted in a SwapFile instance 
     * prior to creating a new SwapFile instance for subsequent swap entries.
     * @param count the quantity of swap entries permitted in a SwapFile instance 
     * prior to creating a new SwapFile instance for subsequent swap entries.
     */
    public void setMaximumSwapFileEntryCount(int count) {
        // There is no range check. With a count of 1 or less, every swap-out starts a new file.
        mMaximumSwapFileEntryCount = count;
    }

    /**
     * Returns the SessionContextImpl instance managing SessionData instances 
     * associated with this SwapManager instance. 
     * @return the SessionContextImpl instance managing SessionData instances 
     * associated with this SwapManager instance. 
     */
    public SessionContextImpl getSessionManager() {
        return mSessionManager;
    }

    /**
     * Sets the SessionContextImpl instance managing SessionData instances 
     * associated with this SwapManager instance. 
     * @param sessionManager the SessionContextImpl instance managing 
     * SessionData instances associated with this SwapManager instance. 
     */
    public void setSessionManager(SessionContextImpl sessionManager) {
        mSessionManager = sessionManager;
    }
}
