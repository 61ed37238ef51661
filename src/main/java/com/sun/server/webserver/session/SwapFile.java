package com.sun.server.webserver.session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Abstraction of a class which holds a file containing swapped out session
 * data.
 */
public class SwapFile {

    /**
     * The base name of the swap file.
     * Both the data swap file and the entries swap file are prefixed by 
     * this name.
     */
    String mBaseName;

    /**
     * The total quantity of swap entry records held by this SwapFile instance.
     */
    int mEntryCount;

    /**
     * The quantity of active swap entry records held by this SwapFile instance.
     */
    int mActiveEntryCount;

    /**
     * File holding swapped out session data.
     */
    File mDataFile;

    /**
     * File holding swap entries describing swap file entries holding swapped 
     * out session data.
     */
    File mEntriesFile;

    /**
     * RandomAccessFile for access to data swap file.
     */
    RandomAccessFile mDataRAFile;

    /**
     * InputStream for access to data swap file.
     */
    InputStream mDataInputStream;

    /**
     * OutputStream for access to data swap file.
     */
    OutputStream mDataOutputStream;

    /**
     * RandomAccessFile for access to entries swap file.
     */
    RandomAccessFile mEntriesRAFile;

    /**
     * Constructs an instance of this class.
     *
     * @param baseName the base name for the SwapFile instance.
     * @param dataFile the File instance holding the swapped out session
     * data corresponding to the SwapFile instance.
     * @param entriesFile the File instance holding the swap entries 
     * corresponding to the SwapFile instance.
     * @throws IOException if an IO error is encountered.
     */
    public SwapFile(String baseName, File dataFile, File entriesFile)
        throws IOException {

        mBaseName = baseName;
        mDataFile = dataFile;
        mEntriesFile = entriesFile;

        // Mode "rw" creates either file when it is absent. The seek calls in the swap methods
        // position the data file before these streams are used.
        mDataRAFile = new RandomAccessFile(mDataFile, "rw");
        mDataInputStream = new RandomAccessInputStream(mDataRAFile);
        mDataOutputStream = new RandomAccessOutputStream(mDataRAFile);
        mEntriesRAFile = new RandomAccessFile(mEntriesFile, "rw");
    }

    /**
     * Synchronously closes the SwapFile instance.
     */
    public synchronized void close() {

        // Close errors are ignored.
        try {
            mDataRAFile.close();
            mEntriesRAFile.close();
        } catch (IOException exception) {
            ;
        }
    }

    /**
     * Synchronously closes (if open) and deletes both the swap file holding 
     * session data and the swap file holding swap entries describing the infor-
     * mation about what session data is held in the swap file holding session 
     * data.
     */
    public synchronized void delete() throws IOException {
        // The results of delete are not checked.
        close();
        mDataFile.delete();
        mEntriesFile.delete();
    }

    /**
     * Synchronously swaps out the data of a SessionData instance.
     * The method is invoked by SwapManager
     *
     * @param session The SessionData instance to swap out.
     * @return the SessionSwapEntry instance describing 
     * the swap entry and the SessionData instance.
     * @throws IOException if an IO error is encountered.
     */
    public synchronized SessionSwapEntry swapSessionDataOut(SessionData session) 
        throws IOException {

        String sessionId = session.getId();

        // move to end of data swap file
        mDataRAFile.seek(mDataRAFile.length());
        // Data is only ever appended. Regions of deactivated records are never reused.
        long pos1 = mDataRAFile.getFilePointer();

        // write out the data using java externalization
        BufferedOutputStream boutput = new BufferedOutputStream(mDataOutputStream);
        // A new ObjectOutputStream per swap-out writes its own stream header, so each record can
        // be read back alone by a new ObjectInputStream at its offset.
        ObjectOutputStream output = new ObjectOutputStream(boutput);

        session.writeExternal(output);
        // Flushing pushes the buffered bytes into the file before the pointer is measured, so the
        // length covers the whole record.
        output.flush();

        // Example: a record starting at 4096 with the pointer at 4350 afterwards gives a length of
        // 254.
        long length = mDataRAFile.getFilePointer() - pos1;

        // create and insert new swap entry record
        long pos = mEntriesRAFile.length();
        mEntriesRAFile.seek(pos);

        // The record's own offset is kept so deactivateSwapEntry can rewrite it in place.
        SwapEntry swapEntry = new SwapEntry(pos, sessionId, pos1, length, true);
        swapEntry.write(mEntriesRAFile);

        SessionSwapEntry sessionSwapEntry = new SessionSwapEntry(session, this, swapEntry);

        // mEntryCount counts every record ever written to this file, active or not. SwapManager
        // compares it against the maximum.
        mEntryCount++;
        mActiveEntryCount++;

        return sessionSwapEntry;
    }

    /**
     * Synchronously swaps in the data of a SessionData instance previously
     * associated with the SessionSwapEntry instance.
     * The method is invoked by SwapManager
     *
     * @param sessionSwapEntry The SessionSwapEntry describing the SessionData
     * instance to swap in.
     * @throws IOException if an IO error is encountered.
     * @throws ClassNotFoundException if a class is not found while reading
     * externalized (java serialized) data.
     */
    public synchronized void swapSessionDataIn(SessionSwapEntry sessionSwapEntry)
        throws IOException, ClassNotFoundException {

        SwapEntry swapEntry = sessionSwapEntry.getSwapEntry();

        // move to location of data swap file
        mDataRAFile.seek(swapEntry.getPosition());

        // read in the data using java externalization
        BufferedInputStream binput = new BufferedInputStream(mDataInputStream);
        // BufferedInputStream may read past the end of this record. That is harmless, because
        // every later operation seeks first.
        ObjectInputStream input = new ObjectInputStream(binput);

        SessionData session = sessionSwapEntry.getSession();

        // The entry is deactivated only after the read returns. If readExternal throws, the record
        // stays active and the exception propagates.
        session.readExternal(input);

        // remove the swap entry
        deactivateSwapEntry(swapEntry);
    }

    /**
     * Synchronously inactivates the SwapEntry instance.
     * This is done when when SwapEntry instance is swapped in (becomes no longer
     * active) or the SwapEntry instance's SessionData instance is invalidated.
     * The method is invoked by SwapManager.
     *
     * @param swapEntry The SwapEntry instance to inactivate.
     * @throws IOException if an IO error is encountered.
     */
    public synchronized void deactivateSwapEntry(SwapEntry swapEntry)
        throws IOException {

        // mark entry as inactive
        swapEntry.setActive(false);

        // update entry in entries swap file
        mEntriesRAFile.seek(swapEntry.getEntryPosition());
        swapEntry.write(mEntriesRAFile);

        // Only the active count drops. The file is deletable once it reaches zero.
        mActiveEntryCount--;

        // NOTE: data is now stored as free space not associated with
        // any sessions
    }

    /**
     * Synchronously reads all of the SwapEntry records from the swap entries 
     * file and registers a SessionSwapEntry with the SwapManager for each
     * active record, creating a swapped out SessionData instance for it.
     * The method is invoked by SwapManager.
     *
     * @param sessionManager The SessionContexImpl instance managing SessionData
     * instances.
     * @param swapManager The SwapManager instance managing SwapFile instances and
     * associating SwapEntry records with their SessionData instances.
     */
    public synchronized void readAllEntries(SessionContextImpl sessionManager,
                                            SwapManager swapManager) {

        try {

            mEntriesRAFile.seek(0);
            long length = mEntriesRAFile.length();
            long pos;
    
            // Records sit back to back from offset 0, and each one's offset is captured before it
            // is read. Any IOException, such as a truncated last record, ends the scan, and the
            // entries read so far stay registered.
            while ((pos = mEntriesRAFile.getFilePointer()) < length) {
    
                SwapEntry entry = new SwapEntry(pos);
                entry.read(mEntriesRAFile);
    
                ++mEntryCount;
    
                if (entry.isActive()) {

                    SessionData session = sessionManager.
                        createSwappedSessionData(entry.getSessionId());

                    swapManager.addSessionSwapEntry(
                        new SessionSwapEntry(session, this, entry));

                    // Both counters are rebuilt from disk, because they are not persisted.
                    ++mActiveEntryCount;
                }
            }

        } catch (IOException exception) {
            ;
        }
    }

    /**
     * Returns the base name shared by the swap file holding session data and
     * the swap file holding swap entries describing the information about
     * what session data is held in the swap file holding session data. 
     * @return the base name shared by the swap file holding session data and
     * the swap file holding swap entries describing the information about
     * what session data is held in the swap file holding session data. 
     */
    public String getBaseName() {
        return mBaseName;
    }

    /**
     * Returns the total quantity of swap entry records held by this SwapFile
     * instance.
     * @return the total quantity of swap entry records held by this SwapFile
     * instance.
     */
    public int getEntryCount() {
        return mEntryCount;
    }

    /**
     * Returns the quantity of active swap entry records held by this SwapFile 
     * instance.
     * @return the quantity of active swap entry records held by this SwapFile 
     * instance.
     */
    public int getActiveEntryCount() {
        return mActiveEntryCount;
    }
}
