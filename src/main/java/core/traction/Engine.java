/*
 * Holds the engine's shared components as static fields. The final fields are built once, when the
 * class is initialized. The volatile fields start null and are assigned elsewhere, and volatile
 * makes each new assignment visible to other threads. useServer installs the server once, and
 * hasJournal reports whether a journal has been assigned.
 */
package core.traction;

import com.bralatix.Environment;
import com.bralatix.sdk.util.log.Debug;

import core.traction.event.InternalEventService;
import core.traction.journal.Meta;
import core.traction.journal.admin.AdminFactory;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.journal.file.FileFactory;
import core.traction.journal.record.processor.ProcessorFactory;
import core.traction.sdk.AbstractEntry;
import core.traction.server.background.BackgroundTaskManager;
import core.traction.server.background.DefaultBackgroundTaskManager;
import core.traction.util.bootstrap.StartupManager;
import core.traction.util.bootstrap.TractionServer;
import core.traction.util.shutdown.ShutdownManager;

import java.util.Objects;

import tsi.config.ConfigurationSystem;
import tsi.sdk.ReferenceType_;

/**
 *
 * Engine, which acts as a container for the major engine components.
 *
 */
public class Engine {

    public static final InternalEventService events = InternalEventService.createInstance();
	public static final Environment env = Environment.createInstance();

	/**
	 * Only useServer in this class assigns this field, and it refuses a second assignment.
	 */
	public static volatile TractionServer traction;
	public static volatile JournalInfo<?> journal;
	public static volatile JournalInfo<?> newJournal;
	public static volatile AtomFactory<? extends Project_, ? extends User_, ? extends TractionId_, ? extends LabelName_, ? extends ReferenceType_, ? extends PageName_> atoms;
	public static volatile AdminFactory<?,? extends User_, ? extends Project_, ? extends LabelName_, ? extends JournalInfo<?>> admin;
	public static volatile Meta<? extends JournalInfo<?>, ? extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>, ?, ? extends TractionId_, ? extends PageName_, ? extends AtomFactory<?,?,?,?,?,?>> meta;
	public static volatile FileFactory files;
	public static volatile ProcessorFactory<?> processors;
	
	public static final StartupManager startup = StartupManager.getInstance();
	public static final ShutdownManager shutdown = ShutdownManager.getInstance();
	public static final BackgroundTaskManager tasks = DefaultBackgroundTaskManager.getInstance();
	public static final ConfigurationSystem config = ConfigurationSystem.createDefaultInstance();

	/**
	 * A null argument fails through requireNonNull with the message "TractionServer", and a second
	 * call throws IllegalStateException.
	 */
	public static final void useServer(TractionServer tc) {
		Objects.requireNonNull(tc, "TractionServer");

		if (traction != null) {
			throw new IllegalStateException("The TractionServer instance has already been created.");
		}

		traction = tc;
		Debug.log.println("Running in mode: " + tc.getRequestedMode());
	}

	/**
	 * Reads the volatile journal field, returning true as soon as any assignment has made it
	 * non-null.
	 */
	public final static boolean hasJournal() {
		if (journal == null) {
			return false;
		}
		return true;
	}

}
