package com.bralatix.sdk.file;

import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;

import java.io.Closeable;

/**
 * A lightweight file reference, identified by a URI, supporting lookup, creation, deletion, renaming and moving.
 */
public interface FileRef extends Closeable {

	/**
	 * @return the String URI that identifies this file.
	 */
	public String getUri();
	
	/**
	 * @return <code>true</code> if this resource exists
	 */
	public boolean exists() throws AuthenticationException;
	
	/**
	 * @return the underlying {@link File}
	 */
	public File get() throws AuthenticationException, DocumentLoadFailedException;

	/**
	 * @return the underlying {@link File}
	 */
	public File get(CJournalRequest jrequest) throws AuthenticationException, DocumentLoadFailedException;
	
	/**
	 * Replaces the element referred to by this reference with the provided <code>content</code>, overwriting in place if it exists, otherwise creating it.
	 * 
	 * @throws FileException if the content can't be stored
	 */
	public void put(FileInfo content) throws AuthenticationException, FileException;
	
	/**
	 * Creates the directory named by this reference.
	 * 
	 * @return <code>true</code> if and only if the directory was created; <code>false</code> otherwise
	 * @throws AuthenticationException if this operation is not permitted
	 * @throws FileException if an IO error occurs
	 */
	@CanIgnoreReturnValue
	public boolean mkdir() throws AuthenticationException, FileException;
	
	/**
	 * Creates the directory named by this reference, including any necessary but nonexistent parent directories.
	 * 
	 * @return <code>true</code> if and only if the directory was created, along with all necessary parent directories; <code>false</code> otherwise
	 * @throws AuthenticationException if this operation is not permitted
	 * @throws FileException if an IO error occurs
	 */
	@CanIgnoreReturnValue
	public boolean mkdirs() throws AuthenticationException, FileException;
	
	/**
	 * Deletes the element identified by this reference from the underlying store.
	 * 
	 * @throws AuthenticationException if this operation is not permitted
	 * @throws FileException if the element can't be deleted
	 */
	public void delete() throws AuthenticationException, FileException;
	
	/**
	 * Attempts to rename this resource.
	 * 
	 * @return the new FileRef
	 * @throws AuthenticationException if this operation is not permitted
	 * @throws FileException if the element can't be renamed
	 */
	public FileRef rename(String targetName) throws AuthenticationException, FileException;
	
	/**
	 * Moves the source resource to this location.
	 * 
	 * @param sourceRef the resource to move
	 * @throws AuthenticationException if this operation is not permitted
	 * @throws UnsupportedOperationException if moving between certain sources is not implemented
	 * @throws FileException if the element can't be moved
	 */
	public void moveFrom(FileRef sourceRef) throws AuthenticationException, FileException, UnsupportedOperationException;
	
	/** Closes and flushes streams if any. */
	@Override
	void close();	
}
