/*
 * Migrates the attachment store to WebDAV on a background thread and then restarts the server. A
 * first traversal of the attachment directory only counts attachments and non-directory share
 * files into total. After /db/attachments/ and /db/share/ are created, a second traversal with a
 * Migrator does the work while the static counters feed a throttled progress line. The journal
 * property attachmentstore is set to webdav only after that pass finishes, and any exception stops
 * the run, prints a banner and shuts the engine down.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;
import core.traction.util.bootstrap.BootstrapUtil;

import java.io.File;
import java.io.IOException;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.auth.AuthProviderSet;
import tsi.auth.pluggable.PluggableAuth;
import tsi.file.FileManager;
import tsi.sdk.UserContext_;
import tsi.sdk.admin.AdminRecord_;
import tsi.util.ConsoleUtil;

public class MigrateFilesToWebdav {
	
	/**
	 * Set only by doMigrationAndRestartInSeparateThread and never reset in this class, so
	 * inMigration stays true for the rest of the process once a migration starts.
	 */
	private static volatile MigrateFilesToWebdav instance = null;
	
	/**
	 * @return true if we are currently converting attachments.
	 */
	public static final boolean inMigration() {
		return instance != null;
	}
	
	/**
	 * Progress counters shared by the status methods: total is filled by the counting pass and
	 * current by incrementCompletedCounter.
	 */
	private static long total = 0l;
	private static long current = 0l;
	private static long startTime = 0l;
	private static long lastPrintStatusTime = 0l;
	
	protected static final int getPercentComplete() {
		// An empty store counts as fully done, which also avoids dividing by zero; otherwise 25 of
		// 200 gives 2500/200 = 12, truncated.
		if (total == 0l) {
			return 100;
		}
		return (int)((current*100)/total);
	}
	
	protected static final void incrementCompletedCounter() {
		current++;
		printStatusIfTime();
    }
	
	private static final void printStatusIfTime() {
		long now = System.currentTimeMillis();
		// Prints only when more than a second has passed; because lastPrintStatusTime starts at 0,
		// the first call always prints.
		if (now > lastPrintStatusTime + 1000) {
			printStatus();
			lastPrintStatusTime = now;
		}
	}
	
	public static final void printStatus() {
        // The leading carriage return rewrites the same console line each time, and elapsed time
        // is whole seconds since startTime.
        Debug.err.print("\rWebDAV Attachment Migration Progress:  [" + 
        		current + "/" + 
        		total + "] " + 
        		getPercentComplete() + "% (" + 
        		ConsoleUtil.fmtTime((System.currentTimeMillis()-startTime)/1000) + 
        		" elapsed)");
	}
	    
    /**
     * synchronized makes the check and the assignment of instance one step, so a second caller
     * gets IllegalStateException instead of starting a parallel run.
     */
    public static final synchronized void doMigrationAndRestartInSeparateThread() {
    	if (instance != null) {
    		Debug.err.println("Migration already in progress.");
    		throw new IllegalStateException("Migration already in progress.");
    	}
    	instance = new MigrateFilesToWebdav();
	    Thread thread = new Thread(getRunnable(), "migrate2webdav");
	    thread.start();
	}
    
    private static final Runnable getRunnable() {
    	return new Runnable() {
    		public void run() {
		    	try {
		    		instance.migrate();
		    		// Reached only when migrate returns normally.
		    		ServerAdmin.restart(false);
		    	} catch(Exception e) {
		    		instance.handleExceptionAndShutDown(e);
		    	}
    		}
    	};
    }
    
    private final void migrate() throws SettingsChangeException, IOException {
    	AuthProvider ap = AuthProviderSet.getCurrentProvider();
    	try {
    		// Any provider other than PluggableAuth fails this cast and is reported as a
    		// MessageException.
    		PluggableAuth pa = (PluggableAuth) ap;
    		pa.configureLoginForWebdavMigration();
    	} catch(ClassCastException e) {
    		throw new MessageException("For WebDAV to work, PluggableAuth must be enabled."); // TODO: i18n
    	}
	    Debug.err.println("Starting WebDAV Attachment Migration...");
        FileAttachmentStoreTraverser traverser = new FileAttachmentStoreTraverser(new File(FileManager.getAttachmentDir()));
        // first pass only counts the files to migrate
        traverser.traverse(new Visitor() {
			public final boolean visitAttachment(TractionId_ attachId, boolean firstInProject, boolean firstInEntry) {
				total++;
				return true;
			}
			// Share roots themselves add nothing to total.
			public final boolean visitEntryShareRoot(TractionId_ entryId, boolean firstInProject, boolean firstInEntry, File file) {
				return true;
			}
			public final boolean visitEntryShareFile(TractionId_ entryId, boolean firstInDirectory, File file) {
				if (!file.isDirectory()) total++; // don't count directories in our total
				return true;
			}
		});
        // The clock starts after counting, so elapsed time covers only the migration pass.
        startTime = System.currentTimeMillis();
        printStatus();
        UserContext_ visitorUserContext = UserContext_.forUser(Engine.atoms.getVisitorUser());
		try {
		    Migrator.mkdir("/db/attachments/",visitorUserContext);
		    Migrator.mkdir("/db/share/",visitorUserContext);
		} catch (Exception e) {
			throw new MessageException(e);
		}
        traverser.traverse(new Migrator());
        // after migrating, mark the journal as using the WebDAV attachment store
        PropStore journalProps = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());
        // Set only after the whole second pass, so a failed run leaves this property unchanged.
        journalProps.putProperty("attachmentstore", "webdav");
        journalProps.commitChanges(AdminRecord_.createInstance());
        printStatus();
        // Ends the carriage-return progress line before the final message.
        System.err.println();
        Debug.err.println("\nMigration Complete.");
    }
    
    private final void handleExceptionAndShutDown(Exception e) {
    	e.printStackTrace(Debug.err);
    	Debug.err.println("+-------------------------------------------------------------+");
    	Debug.err.println("| Because of the above error, WebDAV migration was unable to  |");
    	Debug.err.println("| complete and your journal was left in a transitional state. |");
    	Debug.err.println("|                                                             |");
    	Debug.err.println("| Please report this error to support@vendor.example and      |");
    	Debug.err.println("| restore the journal from your backup.                       |");
    	Debug.err.println("+-------------------------------------------------------------+");
    	// The engine is shut down here, and the restart in the runnable is not reached.
    	Engine.shutdown.shutdown(false);
    }
}
