package com.bralatix.sdk.file;

import com.bralatix.sdk.AuthenticationException;

public interface FileRef {

    /*
     * *******************************************************
     * GENERAL STUFF
     * *******************************************************
     */
    public String getUri();
    
    /*
     * *******************************************************
     * CRUD OPERATIONS
     * *******************************************************
     */
    /**
     * Returns whether the file exists.
     */
    public boolean exists() throws AuthenticationException;
    
    /**
     * Make directory.
     * @return  True if we did actually create the directory. 
     */
    public boolean mkdir() throws FileException, AuthenticationException;
    
    /**
     * Copies the file contents (actual binary data) to the server and updates 
     * the file properties.
     */
    public void put(FileInfo info) throws FileException, AuthenticationException;
    
    /**
     * Gets the file contents (actual binary data) from server.
     */
    public FileInfo get() throws FileException, AuthenticationException;
    
    /**
     * Deletes the file.
     */
    public void delete() throws FileException, AuthenticationException;
    
    /*
     * *******************************************************
     * MOVE OPERATIONS
     * *******************************************************
     */
    public FileRef rename(String newName) throws FileException, AuthenticationException;
    /**
     * May throw UnsupportedOperationException when this kind of reference cannot be moved.
     */
    public void move(FileRef dest) throws FileException, AuthenticationException, UnsupportedOperationException; 

}
