/*
 * Serves record-processing progress as JSON for an import or an index rebuild, chosen by the
 * engine's current traction type. generate reads a "test" URL flag and passes it to printData.
 * printData asks getStats for a Stats pair and writes either "nodata" or a map whose "totals" and
 * "progress" keys hold per-type count lists, each indexed by type ordinal. With the test flag,
 * getStats fills both sides with random counts instead of reading the journal manager.
 */
package core.traction.journal.record.log;

import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.AjaxUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import core.traction.Engine;
import core.traction.journal.record.Record;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * This class implements a view of record processing progress.
 * <p>
 * The information shown therein includes the current progress of any data
 * import or index rebuild, as well as the totals for that operation.
 */
public final class RecordLogProcessorProgress extends TractionView
{
    @Override
    public final void generate() throws IOException
    {
        // The "test" parameter defaults to false, so only an explicit flag switches to random
        // data.
        printData(context.getOutputStream(), SimpleProperties.loadBoolean(context.getUrl(), "test", false));
    }


    public static final void printData(final TractionWriter writer, final boolean testing) throws IOException
    {
        final Stats stats = getStats(testing);

        // getStats returns null only on the non-testing path, for a traction type that is neither
        // an import nor a rebuild; testing always yields a Stats, so the else branch never gets
        // null.
        if (stats == null && !testing)
        {
            writer.print("nodata");
        }

        else
        {
            final HashMap<String,List<Integer>> data = new HashMap<String,List<Integer>>(2);
            data.put("totals", stats.totals.getCounts());
            data.put("progress", stats.progress.getCounts());
            writer.print(AjaxUtil.toJson(data));
        }
    }


    public static final class Stats
    {
        public final RecordLogStats totals;
        public final RecordLogStats progress;

        public final String type;

        private Stats(final String type, final RecordLogStats totals, final RecordLogStats progress)
        {
            this.type = type;
            this.totals = totals;
            this.progress = progress;
        }
    }


    public static final Stats getStats(final boolean testing)
    {
        if (testing)
        {
            Debug.log.println("Testing import progress.");
            final RecordLogStats totals = new RecordLogStats();
            final RecordLogStats progress = new RecordLogStats();
            for (final Record.Type t: Record.Type.values())
            {
                // Each type gets n from 0 to 99999, and progress gets a third of it by integer
                // division; for example, n = 100 gives h = 33.
                final int n = (int)(Math.random() * 100000);
                final int h = (n / 3);
                totals.countType(t, n);
                progress.countType(t, h);
            }

            return new Stats("Testing", totals, progress);
        }

        else switch (Engine.traction.getType())
        {
            case IMPORT_RECORDS:
                return new Stats("Import", Engine.admin.getJournalManager().getImportRecordsStats(), Engine.admin.getJournalManager().getImportProgressStats());

            // The three rebuild types share the same rebuild totals and progress stats.
            case INDICES_REBUILD_CONFIGURED:
            case INDICES_REBUILD_REQUESTED:
            case TEST_INDICES_REBUILD_REQUESTED:
                return new Stats("Rebuild", Engine.admin.getJournalManager().getRebuildRecordsStats(), Engine.admin.getJournalManager().getRebuildProgressStats());

            default:
                return null;
        }
    }


    @Override
    public final int getVolumeIndex()
    {
        return 0;
    }
}
