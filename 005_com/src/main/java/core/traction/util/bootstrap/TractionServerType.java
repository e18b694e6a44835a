/*
 * Lists the run modes a TractionServer can have, with predicates that group them into normal,
 * rebuild and import modes.
 */
package core.traction.util.bootstrap;

public enum TractionServerType {

	IMPORT_RECORDS,

	MIGRATE_TO_SLIDE,

	IMPORT_MAILBOX,

	INDICES_REBUILD_CONFIGURED,

	INDICES_REBUILD_REQUESTED,

	TEST_INDICES_REBUILD_REQUESTED,

	NORMAL,

	FAKE;

	public final boolean isNormal() {
		return this == NORMAL;
	}

	public final boolean isRebuildOrImport() {
		// FAKE counts as rebuild-or-import here, although isRebuild and isImport both return false
		// for it.
		return this != NORMAL && this != MIGRATE_TO_SLIDE;
	}

	public final boolean isRebuild() {
		// Lists every constant with no default, so adding a constant breaks compilation until it
		// is classified here.
		return switch (this) {
			case INDICES_REBUILD_CONFIGURED,
					INDICES_REBUILD_REQUESTED,
					TEST_INDICES_REBUILD_REQUESTED ->
				true;
			case IMPORT_RECORDS,
					IMPORT_MAILBOX,
					MIGRATE_TO_SLIDE,
					NORMAL,
					FAKE ->
				false;
		};
	}

	public final boolean isImport() {
		return switch (this) {
			case IMPORT_RECORDS,
					IMPORT_MAILBOX ->
				true;
			case NORMAL,
					FAKE,
					INDICES_REBUILD_CONFIGURED,
					INDICES_REBUILD_REQUESTED,
					TEST_INDICES_REBUILD_REQUESTED,
					MIGRATE_TO_SLIDE ->
				false;
		};
	}

}
