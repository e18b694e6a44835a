/*
 * Lists every mode a server can run in, plus predicates that group them: the three rebuild
 * variants, the two imports (records and mailbox), and normal with testing.
 */
package core.traction.util.bootstrap;

public enum TractionServerType {
	
	IMPORT_RECORDS, MIGRATE_TO_SLIDE, IMPORT_MAILBOX,
	
	INDICES_REBUILD_CONFIGURED, INDICES_REBUILD_REQUESTED,
	TEST_INDICES_REBUILD_REQUESTED,
	
	NORMAL, TESTING;
	
	public final boolean isNormal() {
		return this == NORMAL;
	}
	
	public final boolean isTesting() {
		return this == TESTING;
	}
	
	public final boolean isNormalOrTesting() {
		return switch (this) {
			case NORMAL, TESTING -> true;
			default -> false;
		};
	}
	
	/**
	 * MIGRATE_TO_SLIDE is neither a rebuild nor an import, so this returns false for it.
	 */
	public final boolean isRebuildOrImport() {
		return isRebuild() || isImport();
	}
	
	public final boolean isRebuild() {
		return switch (this) {
			case INDICES_REBUILD_CONFIGURED, INDICES_REBUILD_REQUESTED,
					TEST_INDICES_REBUILD_REQUESTED -> true;
			default -> false;
		};
	}
	
	public final boolean isImport() {
		return switch (this) {
			case IMPORT_RECORDS, IMPORT_MAILBOX -> true;
			default -> false;
		};
	}
}
