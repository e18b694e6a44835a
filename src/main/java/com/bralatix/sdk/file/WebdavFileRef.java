/*
 * Adds WebDAV-style operations to a file reference: locking, check-in and check-out versioning,
 * property updates, search and uploading content. Each operation can fail with FileException or
 * AuthenticationException.
 */
package com.bralatix.sdk.file;

import com.bralatix.sdk.AuthenticationException;

public interface WebdavFileRef 
extends FileRef 
{

    /**
     * Lock the file for the given number of seconds.
     * @param timeout
     * @throws FileException
     * @throws AuthenticationException
     */
    
    public void lock(int timeout) throws FileException, AuthenticationException;
    
    public void unlock(boolean force) throws FileException, AuthenticationException;
        
    /**
     * Releases the lock with force set to true, then takes a new lock for the timeout. If the
     * unlock throws, no lock is attempted.
     */
    public default void stealLock(final int timeout) throws FileException, AuthenticationException {
        this.unlock(true);
        this.lock(timeout);
    }
    
    /**
     * Delegates with a null changelog, so callers with no change note need not pass one.
     */
    public default void checkin() throws FileException, AuthenticationException {
        this.checkin(null);
    }
    
    public void checkin(final String changelog) throws FileException, AuthenticationException;
    
    public void checkout() throws FileException, AuthenticationException;
    
    public void uncheckout() throws FileException, AuthenticationException;
    
    public void proppatch(final String updatedName, final String updatedDescription) throws FileException, AuthenticationException;
    
    public void updateDescription(final String description) throws FileException, AuthenticationException; 
    
    public void versionControl() throws FileException, AuthenticationException;
    
    public void search(final String term) throws FileException, AuthenticationException;
    
    public boolean put(final FileInfo fileInfo, final boolean versionControl, final boolean checkout, final String name) throws FileException, AuthenticationException;
    
}
