/*
 * Holds process-wide file locations and run-mode flags: a working directory fixed at construction,
 * a temp directory that is checked before it is accepted, and a server root with its src, test and
 * extensions subdirectories. createInstance builds the instance from user.dir and java.io.tmpdir,
 * then registers a listener so that each server-root-updated event recomputes the three
 * subdirectories under the new root. Until that happens, serverRoot is null and the subdirectories
 * are bare relative names. Mutable fields are volatile so that values written by one thread are
 * visible to others.
 */
package com.bralatix;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.ServerRootDirectoryUpdatedEvent;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public final class Environment {

    private static final String SYSTEM_PROPERTY_NAME_TEMP_DIRECTORY = "java.io.tmpdir";

    public static final String SHARE_DIRECTORY_PATH = "share";

    public static final String IMAGES_DIRECTORY_PATH = "images";

    public static final String SHARE_TSI_DIRECTORY_PATH = SHARE_DIRECTORY_PATH + File.separator + "tsi";

    public static final String DIRECTORY_NAME_HTML = "html";

    public static final String DIRECTORY_NAME_SRC = "src";

    public static final String DIRECTORY_NAME_TEST = "test";

    public static final String DIRECTORY_NAME_EXT = "extensions";



    /**
     * A missing or unusable default temp directory is only logged, and the instance is still
     * returned with both temp fields null.
     */
    public static final Environment createInstance() {
        final Environment env = new Environment( getDefaultWorkingDirectory() );

        final File tempDirectory = getDefaultTempDirectory();
        if (tempDirectory != null) {
            try {
                env.setTempDirectory(tempDirectory);
            } catch (final Exception e) {
                Debug.logSevere(e, "Failed to set temp directory to " + tempDirectory);
                //harmless to continue!
            }
        }

        // After this registration, server-root-updated events on Engine.events update this
        // instance through the listener field.
        Engine.events.register(env.listener);

        return env;
    }

    /**
     * Checks run in order: blank path, existence, directory, readable, writable. For example, a
     * path to a regular file passes exists and fails isDirectory. A SecurityException is rewrapped
     * so that callers only handle IllegalArgumentException, but a null argument throws
     * NullPointerException from getPath.
     */
    private static final void checkTempDirectoryX(File candidateTempDirectory) throws IllegalArgumentException {
        final String rawTempDirPathStr = candidateTempDirectory.getPath();
        if ( StringUtils.isBlank(rawTempDirPathStr) ) {
            throw new IllegalArgumentException("Missing or blank temp directory path.");
        }

        try {
            if ( !candidateTempDirectory.exists() ) {
                throw new IllegalArgumentException("Temp directory " + candidateTempDirectory +  " does not exist.");
            }

            if ( !candidateTempDirectory.isDirectory() ) {
                throw new IllegalArgumentException("Temp directory " + candidateTempDirectory +  " exists, but is a file.");
            }

            if ( !candidateTempDirectory.canRead() ) {
                throw new IllegalArgumentException("Can't read the temp directory " + candidateTempDirectory + ".");
            } else if ( !candidateTempDirectory.canWrite() ) {
                throw new IllegalArgumentException("Can't write in the temp directory " + candidateTempDirectory + ".");
            }
        } catch (SecurityException e) {
            throw new IllegalArgumentException("Not allowed to use this directory for temp files.", e);
        }
    }

    /**
     * Falls back to the relative path "." when user.dir is unset.
     */
    private static final File getDefaultWorkingDirectory() {
        String pathFromProperty = System.getProperty("user.dir");

        if ( pathFromProperty != null ) {
            return new File(pathFromProperty);
        } else {
            return new File(".");
        }
    }


    /**
     * Returns null when java.io.tmpdir is unset or blank, or when reading it throws a
     * RuntimeException, which is logged.
     */
    private static final File getDefaultTempDirectory() {
        try {
            final String defaultTempDirectoryPath = System.getProperty( SYSTEM_PROPERTY_NAME_TEMP_DIRECTORY );
            if ( !StringUtils.isNotBlank(defaultTempDirectoryPath) ) {
                return null;
            }
            return new File(defaultTempDirectoryPath);
        } catch (RuntimeException e_notAllowed) {
            Debug.logSevere(e_notAllowed, "Failed to retrieve default temporary directory");
            return null;
        }
    }

    /**
     * Anonymous subscriber, so only this instance's registration routes events to setServerRoot.
     */
    private final Object listener = new Object() {
        @Subscribe  public final void onServerRootDirectoryUpdated(ServerRootDirectoryUpdatedEvent event) {
            setServerRoot(event.getNewServerRootDirectory());
        }
    };

    private final File workingDirectory;

    /**
     * Computed once in the constructor, so it never tracks later changes to the file system.
     */
    private final File workingDirectoryCanonical;

    /**
     * Both temp fields stay null until a setTempDirectory call succeeds.
     */
    private volatile File tempDirectory = null;

    private volatile File tempDirectoryCanonical = null;

    private volatile boolean outsideTeamPageServerDirectory = false;

    private volatile boolean auxiliaryProgram = false;

    private volatile File serverRoot = null;

    /**
     * These defaults resolve against user.dir until setServerRoot replaces them; for example, root
     * /srv/tp gives /srv/tp/src.
     */
    private volatile File sourceDirectory = new File(DIRECTORY_NAME_SRC);

    private volatile File testDirectory = new File(DIRECTORY_NAME_TEST);

    private volatile File extensionsDirectory = new File(DIRECTORY_NAME_EXT);

    private Environment(File workingDirectory) {
        this.workingDirectory = workingDirectory;
        this.workingDirectoryCanonical = JavaFileUtil.getCanonicalFile(workingDirectory);
    }

    /**
     * A null root makes new File(null, name) behave like new File(name), giving back the bare
     * relative defaults.
     */
    private final void setServerRoot(File serverRoot) {
        this.serverRoot = serverRoot;
        sourceDirectory = new File(serverRoot, DIRECTORY_NAME_SRC);
        extensionsDirectory = new File(serverRoot, DIRECTORY_NAME_EXT);
        testDirectory = new File(serverRoot, DIRECTORY_NAME_TEST);
    }

    public final File getServerRoot() {
        return serverRoot;
    }

    public final File getSourceDirectory() {
        return sourceDirectory;
    }

    public final File getExtensionsDirectory(){
        return extensionsDirectory;
    }

    public final File getTestDirectory(){
        return testDirectory;
    }

    public final boolean isRunningOutsideTeamPageServerDirectory() {
        return outsideTeamPageServerDirectory;
    }

    public final void setRunningOutsideTeamPageServerDirectory(boolean outsideTeamPageServerDirectory) {
        this.outsideTeamPageServerDirectory = outsideTeamPageServerDirectory;
    }

    public final boolean isRunningAuxiliaryProgram() {
        return auxiliaryProgram;
    }

    public final void setRunningAuxiliaryProgram(boolean auxiliaryProgram) {
        this.auxiliaryProgram = auxiliaryProgram;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public File getWorkingDirectoryCanonical() {
        return workingDirectoryCanonical;
    }

    public final File getTempDirectory() {
        return tempDirectory;
    }

    public final File getTempDirectoryCanonical() {
        return tempDirectoryCanonical;
    }

    public final void setTempDirectory(final File tempDirectory) throws IllegalArgumentException {
        checkTempDirectoryX(tempDirectory);
        try {
            // The canonical form is computed first, so an IOException leaves both fields
            // unchanged; a reader that sees the new tempDirectory also sees its matching canonical
            // form.
            this.tempDirectoryCanonical = tempDirectory.getCanonicalFile();
            this.tempDirectory = tempDirectory; //only set this after we set the canonical
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to canonicalize the temp directory " + tempDirectory + ", suggesting that there is a problem with the host file system, or that the path is invalid.");
        }
        // Reached only after both fields are set, so any failure above leaves java.io.tmpdir as it
        // was.
        System.setProperty(SYSTEM_PROPERTY_NAME_TEMP_DIRECTORY, tempDirectory.getPath());
    }

}
