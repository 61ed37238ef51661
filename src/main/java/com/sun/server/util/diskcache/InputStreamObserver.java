package com.sun.server.util.diskcache;

import java.io.IOException;

/** interface contract of an observer on an ObservedInputStream.
    Essentially, anyone can be notified of a read,  an exception, 
    a close, or when the stream is totally empty...
    
    @see ObservedInputStream
*/
interface InputStreamObserver 
{
    /** notification that a byte of data was read.
     */
    public void observeRead(Object key, int i);
    
    /** notification that <int> bytes of data were read, along
        with the source byte[].
     */
    public void observeRead(Object key, byte[] plus, int amount);
    
    /** notification that <int> bytes of data were read, the offset
        into the array, along with the source byte[].
     */
    public void observeRead(Object key, byte[] plus, int amount, int offset);
    
    /** notification that the original stream the observer was watching
        hit an exception.
     */
    public void observeException(Object key, IOException e);
    
    /** notification that close has been called on the original stream
        the observer was watching.
     */
    public void observeCloseEvent(Object key);
    
    /** notification that no more data is available to be observed.
     */
    public void observeComplete(Object key);
}
