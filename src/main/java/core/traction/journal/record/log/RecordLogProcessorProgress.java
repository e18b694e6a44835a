/*
 * Serves a view that writes JSON holding two lists of per-type record counts, the expected totals
 * and the progress so far, for the journal manager's current import or index rebuild. The engine's
 * type decides which pair of stats is used; any other type yields no stats, and the view then
 * prints "nodata". A "test" URL flag replaces the real stats with random totals, each with
 * progress of one third, and suppresses the "nodata" text.
 */
package core.traction.journal.record.log;

import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.journal.record.JournalRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public final class RecordLogProcessorProgress extends TractionView {

	public RecordLogProcessorProgress(ViewAssembly assembly) {
		super(assembly);
	}

	@Override
	public final void generate() throws IOException {
		// The "test" flag defaults to false when the URL does not carry it.
		printData(context.getOutputStream(), SimpleProperties.loadBoolean(context.getUrl(), "test", false));
	}

	public static final void printData(TractionWriter writer, boolean testing) throws IOException {
		final var stats = getStats(testing);
		if (stats == null) {
			if (!testing) writer.print("nodata");
		} else {
			// The JSON object has exactly two keys, "totals" and "progress", each holding the list
			// from getCounts.
			final var data = new HashMap<String, List<Integer>>(2);
			data.put("totals", stats.totals.getCounts());
			data.put("progress", stats.progress.getCounts());
			
			writer.print(JSONUtil.toJson(data));
		}
		
	}
	
	public static final class Stats {
		public final RecordLogStats totals;
		public final RecordLogStats progress;
		
		public final String type;
		
		private Stats(String type, RecordLogStats totals, RecordLogStats progress) {
			this.type = type;
			this.totals = totals;
			this.progress = progress;
		}
	}
		
	public static final Stats getStats(boolean testing) {
		if (testing) {
			var debug = Debug.log;
			debug.println("Testing import progress.");
			var totals = new RecordLogStats();
			var progress = new RecordLogStats();
			for (var t: JournalRecord.Type.values()) {
				// Each record type gets a random total from 0 to 99999, and its progress is the
				// integer third, so 100 gives 33.
				int n = (int) (Math.random() * 100000);
				int h = n / 3;
				totals.countType(t, n);
				progress.countType(t, h);
			}
			var stats = new Stats("Testing", totals, progress);
			return stats;
		}

		final Stats stats;
		// Import and the three rebuild types each take their stats from the journal manager; every
		// other engine type yields null.
		switch (Engine.traction.getType()) {
			case IMPORT_RECORDS:
				stats = new Stats("Import", Engine.admin.getJournalManager().getImportRecordsStats(), Engine.admin.getJournalManager().getImportProgressStats());
				break;
			case INDICES_REBUILD_CONFIGURED:
			case INDICES_REBUILD_REQUESTED:
			case TEST_INDICES_REBUILD_REQUESTED:
				stats = new Stats("Rebuild", Engine.admin.getJournalManager().getRebuildRecordsStats(), Engine.admin.getJournalManager().getRebuildProgressStats());
				break;
			default:
				stats = null;
				break;
		}
		
		return stats;	
	}

	@Override
	public final int getVolumeIndex() {
		return 0;
	}
	
}
