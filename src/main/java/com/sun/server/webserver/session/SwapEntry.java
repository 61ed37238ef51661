package com.sun.server.webserver.session;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Encapsulates the information describing the swapped out data for a SessionData
 * instance.
 */
public class SwapEntry {

    /**
     * The position of the entry within an entries file.
     */
    long mEntryPosition;

    /**
     * Session ID of the SessionData for which this class holds swap information.
     */
    String mSessionId;

    /**
     * The position of swapped-out data within a data file.
     */
    long mPosition;

    /**
     * The length of the swapped-out data within a data file.
     */
    long mLength;

    /**
     * True if this entry describes data swapped out and not swapped in.
     */
    boolean mActive;

    /**
     * Contructs an instance of this class.
     * Attributes set to default values.
     *
     * @param entryPosition The position of the entry within an 
     * entries file.
     */
    public SwapEntry(long entryPosition) {
        // Only the record offset is set here. read fills the remaining fields, as readAllEntries
        // does for each record.
        mEntryPosition = entryPosition;
    }

    /**
     * Contructs an instance of this class.
     *
     * @param entryPosition The position of the entry within an 
     * entries file.
     * @param sessionId the session ID for this swap entry.
     * @param position the position for this swap entry.
     * @param length the length for this swap entry.
     * @param active the active status of this swap entry.
     */
    public SwapEntry(long entryPosition,
                     String sessionId,
                     long position,
                     long length,
                     boolean active) {

        mEntryPosition = entryPosition;
        mSessionId = sessionId;
        mPosition = position;
        mLength = length;
        mActive = active;
    }

    /**
     * Returns the position of the entry within an entries file.
     * @return the position of the entry within an entries file.
     */
    public long getEntryPosition() {
        return mEntryPosition;
    }

    /**
     * Returns the ID of the SessionData instance for which this SwapEntry
     * describes data that have been swapped out.
     * @return the ID of the SessionData instance for which this SwapEntry
     * describes data that have been swapped out.
     */
    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Returns the position of the swapped out data corresponding to this
     * swap entry in a data file.
     * @return the position of the swapped out data corresponding to this
     * swap entry in a data file.
     */
    public long getPosition() {
        return mPosition;    
    }

    /**
     * Returns the length of the swapped out data corresponding to this
     * swap entry in a data file.
     * @return the length of the swapped out data corresponding to this
     * swap entry in a data file.
     */
    public long getLength() {
        return mLength;    
    }

    /**
     * Returns true if this swap entry describes data swapped out and not
     * swapped back in.
     * @return true if this swap entry describes data swapped out and not
     * swapped back in.
     */
    public boolean isActive() {
        return mActive;
    }

    /**
     * If set to false, this method specifies that this swap entry
     * describes data swapped out and swapped back in.
     * @param active true if this swap entry does not represent data which have
     * already been swapped back in.
     */
    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * Used to write a swap entry to a DataOutput instance.
     * @param output the DataOuput instance to write the swap entry to.
     */
    public void write(DataOutput output) throws IOException {

        // The layout is a writeUTF string (2-byte length plus the encoded bytes), two 8-byte longs
        // and a 1-byte boolean. Example: a 13-character ASCII id makes 2+13+8+8+1 = 32 bytes. The
        // entry position is not stored; it comes back from the file offset. Rewriting a record
        // with the same id keeps its length, so in-place updates do not overlap the next record.
        output.writeUTF(getSessionId());
        output.writeLong(getPosition());
        output.writeLong(getLength());
        output.writeBoolean(isActive());
    }

    /**
     * Used to read a swap entry from a DataInput instance.
     * @param input the DataInput instance to read the swap entry from.
     */
    public void read(DataInput input) throws IOException {

        // The fields must be read in the same order write emits them.
        mSessionId = input.readUTF();
        mPosition = input.readLong();
        mLength = input.readLong();
        mActive = input.readBoolean();
    }
}
