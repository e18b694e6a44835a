/*
 * Holds process-wide Traction services in static fields so any code can reach them through the
 * class name. The volatile fields are not assigned here and stay null until some caller sets them;
 * volatile makes a write from one thread visible to readers on other threads. The final fields are
 * created once, in declaration order, when the class is first initialized. Two volatile boolean
 * switches, each with a getter and a toggle method, start out false and can be flipped at runtime
 * without locking.
 */
package core.traction;

import com.bralatix.Environment;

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

import tsi.config.ConfigurationSystem;
import tsi.sdk.ReferenceType_;

/**
 * Provides global access to information about the Traction system, its journal and
 * other shared services.
 */
public class Engine
{
	/**
	 * Null until assigned; callers reading these should expect null before setup has stored a
	 * value.
	 */
	public static volatile TractionServer traction;
	public static volatile JournalInfo<?> journal;
	public static volatile AtomFactory<? extends Project_, ? extends User_, ? extends TractionId_, ? extends LabelName_, ? extends ReferenceType_, ? extends PageName_> atoms;
	public static volatile AdminFactory<?, ? extends User_, ? extends Project_, ? extends LabelName_, ? extends JournalInfo<?>> admin;
	public static volatile Meta<? extends JournalInfo<?>, ? extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>, ?, ? extends TractionId_, ? extends PageName_, ? extends AtomFactory<?, ?, ?, ?, ?, ?>> meta;
	public static volatile FileFactory files;
	public static volatile ProcessorFactory<?> processors;
	/**
	 * Each singleton or default instance is obtained during class initialization, so merely
	 * touching Engine creates all five.
	 */
	public static final StartupManager startup = StartupManager.getInstance();
	public static final ShutdownManager shutdown = ShutdownManager.getInstance();
	public static final BackgroundTaskManager tasks = DefaultBackgroundTaskManager.getInstance();
	public static final Environment env = Environment.createInstance();
	public static final ConfigurationSystem config = ConfigurationSystem.createDefaultInstance();

	/**
	 * Plain volatile flags with no locking: concurrent toggles simply leave whichever write came
	 * last.
	 */
	private static volatile boolean requiresTokenization_;
	private static volatile boolean canFulfillArbitraryIndexEntryTypeQuery_;

	/**
	 * Reads the volatile flag, so a caller sees the latest toggle from any thread; false if never
	 * toggled.
	 */
	public static final boolean requiresTokenization() {
		return requiresTokenization_;
	}

	/**
	 * Provides the ability to toggle the requirement that tokenization of index data to remain on or
	 * not.
	 *
	 * @param requiresTokenization A boolean that indicates whether tokenization is required or not.
	 */
	public static final void toggleRequiresTokenization( final boolean requiresTokenization ) {
		// The volatile write takes effect for every later requiresTokenization() call on any
		// thread.
		Engine.requiresTokenization_ = requiresTokenization;
	}

	/**
	 * Provides access to the canFulfillArbitraryIndexEntryTypeQuery_ switch.
	 */
	public static final boolean canFulfillArbitraryIndexEntryTypeQuery() {
		return canFulfillArbitraryIndexEntryTypeQuery_;
	}

	/**
	 * Sets the flag returned by canFulfillArbitraryIndexEntryTypeQuery(); passing the current
	 * value leaves it unchanged.
	 */
	public static final void toggleCanFullfillArbitraryIndexEntryTypeQuery(
		final boolean canFulfillArbitraryIndexEntryTypeQuery
	) {
		// Like the tokenization switch, this volatile write is seen at once by readers on other
		// threads.
		Engine.canFulfillArbitraryIndexEntryTypeQuery_ = canFulfillArbitraryIndexEntryTypeQuery;
	}
}
