/*
 * Holds process-wide paths and mode flags. The working directory is fixed at construction from
 * user.dir; the temp directory is optional and is checked and canonicalized before use. Two
 * volatile booleans record auxiliary mode and running outside the server directory.
 * createInstance() builds the object and tries to adopt java.io.tmpdir; if that fails, the error
 * is logged and the temp directory stays null instead of failing construction. A successful
 * setTempDirectory() also writes the chosen path back into the java.io.tmpdir system property.
 */
package com.bralatix;

import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public final class Environment {

	private static final String SYSTEM_PROPERTY_NAME_TEMP_DIRECTORY = "java.io.tmpdir";

	public static final String SHARE_DIRECTORY_PATH = "share";
	public static final String IMAGES_DIRECTORY_PATH = "images";
	public static final String SHARE_TSI_DIRECTORY_PATH = SHARE_DIRECTORY_PATH + File.separator + "tsi";

	public static final Environment createInstance() {
		final Environment env = new Environment(getDefaultWorkingDirectory());
		final File tempDirectory = getDefaultTempDirectory();
		if (tempDirectory != null) {
			try {
				env.setTempDirectory(tempDirectory);
			} catch (Exception e) {
				Debug.logSevere(e, "Failed to set temp directory to " + tempDirectory);
			}
		}
		return env;
	}

	/**
	 * Throws on the first check that fails, in this order: blank path, missing, not a directory,
	 * unreadable, unwritable. For example, an existing plain file passes the first two checks and
	 * fails the third. A SecurityException from the file probes is rewrapped, so callers only ever
	 * see IllegalArgumentException.
	 */
	private static final void checkTempDirectoryX(final File candidateTempDirectory) throws IllegalArgumentException {
		if (StringUtils.isBlank(candidateTempDirectory.getPath())) {
			throw new IllegalArgumentException("Missing or blank temp directory path.");
		}
		try {
			if (!candidateTempDirectory.exists()) {
				throw new IllegalArgumentException("Temp directory " + candidateTempDirectory + " does not exist.");
			} else if (!candidateTempDirectory.isDirectory()) {
				throw new IllegalArgumentException("Temp directory " + candidateTempDirectory + " exists, but is a file.");
			} else if (!candidateTempDirectory.canRead()) {
				throw new IllegalArgumentException("Can't read the temp directory " + candidateTempDirectory + "."); 
			} else if (!candidateTempDirectory.canWrite()) {
				throw new IllegalArgumentException("Can't write in the temp directory " + candidateTempDirectory + ".");
			}
		} catch (SecurityException e) {
			throw new IllegalArgumentException("Not allowed to use this directory for temp files.", e);
		}
	}

	private static final File getDefaultWorkingDirectory() {
		final String pathFromProperty = System.getProperty("user.dir");
		if (pathFromProperty != null) {
			return new File(pathFromProperty);
		}
		// Falls back to the relative current directory when user.dir is unset.
		return new File(".");
	}

	private static final File getDefaultTempDirectory() {
		try {
			final String defaultTempDirectoryPath = System.getProperty(SYSTEM_PROPERTY_NAME_TEMP_DIRECTORY);
			// A missing or blank property gives null, so createInstance() skips setting a temp
			// directory.
			if (!StringUtils.isNotBlank(defaultTempDirectoryPath)) {
				return null;
			}
			return new File(defaultTempDirectoryPath);
		} catch (RuntimeException e) {
			// System.getProperty can throw a SecurityException when a security manager denies
			// access; this is logged and treated like an unset property.
			Debug.logSevere(e, "Failed to retrieve default temporary directory");
			return null;
		}
	}

	private final File workingDirectory;
	private final File workingDirectoryCanonical;

	/**
	 * Volatile so that a directory set on one thread is seen by others. Both fields stay null
	 * until setTempDirectory() succeeds.
	 */
	private volatile File tempDirectory = null;
	private volatile File tempDirectoryCanonical = null;

	private volatile boolean outsideTeamPageServerDirectory = false;
	private volatile boolean auxiliaryProgram = false;

	private Environment(final File workingDirectory) {
		this.workingDirectory = workingDirectory;
		this.workingDirectoryCanonical = JavaFileUtil.getCanonicalFile(workingDirectory);
	}

	public final boolean isRunningOutsideTeamPageServerDirectory() {
		return this.outsideTeamPageServerDirectory;
	}
	
	public final void setRunningOutsideTeamPageServerDirectory(boolean outsideTeamPageServerDirectory) {
		this.outsideTeamPageServerDirectory = outsideTeamPageServerDirectory;
	}

	public final boolean isRunningAuxiliaryProgram() {
		return this.auxiliaryProgram;
	}
	
	public final void setRunningAuxiliaryProgram(final boolean auxiliaryProgram) {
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
			// The canonical form is computed before either field is assigned, so an IOException
			// leaves both fields unchanged.
			this.tempDirectoryCanonical = tempDirectory.getCanonicalFile();
			this.tempDirectory = tempDirectory;
		}
		catch (IOException e) {
			throw new IllegalArgumentException("Failed to canonicalize the temp directory " +
					tempDirectory + ", suggesting that there is a problem with the host file system, " +
							"or that the path is invalid."
					);
		}
		// Only reached after both fields are set, so the system property matches
		// getTempDirectory().
		System.setProperty(SYSTEM_PROPERTY_NAME_TEMP_DIRECTORY, tempDirectory.getPath());
	}

}
