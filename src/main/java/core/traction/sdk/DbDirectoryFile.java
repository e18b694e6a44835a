/*
 * Presents /db as a directory whose listing is built from the journal: getChildren loads the
 * attachments and share folders, skips any that fail to load and filters them with the request's
 * search. The reported size is zero, it reports itself valid, and its modified date is the current
 * journal's creation date.
 */
package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.file.FileSearchExpression;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

public final class DbDirectoryFile extends LocalFile {
    public DbDirectoryFile(Context_ ctx) {
        super(ctx, null, false, Engine.config.getMappedSystemFile(getFilePathForUrlPath("/db")),
                true, false, "/db");
    }

    @Override
    public final FileIterator getChildren(FileRequest<File> request) throws FileLoadFailedException {
        final Context context = getContext();
        final CJournalRequest jrequest = context.createCleanJournalRequest();
        // Each child load fails independently and is only logged, so the listing holds between
        // zero and two files.
        final List<File> files = new ArrayList<File>(2);
        try {
            files.add(context.getJournal().getFile("/db/attachments", jrequest));
        } catch (AuthenticationException | DocumentLoadFailedException e) {
            Debug.logInfo(Debug.file, e, "Failed to load /db/attachments");
        }
        try {
            files.add(context.getJournal().getFile("/db/share", jrequest));
        } catch (AuthenticationException | DocumentLoadFailedException e) {
            Debug.logInfo(Debug.file, e, "Failed to load /db/share");
        }

        // get the search and apply it to the final iterator
        final FileSearchExpression search = request.getSearch();
        // A search is turned into a predicate added to a copy of the request before the iterator
        // is built.
        if (search != null) {
            request = request.copy();
            request.addConjunctionOrSetCustomFilter(search.asPredicate());
        }
        return createFileIterator(files, request);
    }

    @Override
    public final boolean isValid() {
        return true;
    }

    @Override
    public final Date getLastModified() {
        // Returns null when no journal is current.
        return ServerAdmin.hasCurrentJournal() ? ServerAdmin.getJournalInfo().getCreationDetails().getDate() : null;
    }

    @Override
    public final long getByteSize() {
        return 0;
    }
}
