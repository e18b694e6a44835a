/*
 * Streams a CSV report of search-index document statuses for one search engine as a file download.
 * The constructor resolves the engine from the "engine" URL parameter and gets its document
 * tracker, so both fields are set before generate runs. generate writes the report into a
 * transient temp file through export, sends that file to the browser, and then deletes it. The
 * statuses to include come from the repeated "status" URL parameter, and each value can be a
 * numeric status code or an enum name.
 */
package com.bralatix.search.shared.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.process.ResultSender;
import com.bralatix.sdk.util.process.TempFileResult;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class ExtSearchIndexStatusReportCsv extends TractionView {
    private final SearchEngine engine;
    private final DocumentTracker tracker;

    /**
     * Fails with a user-facing MessageException when the parameter is blank or names no known
     * engine, and checkConfiguredX runs before the engine is returned.
     */
    private static final SearchEngine getSearchEngine(Context context) {
        final String engineName = context.getUrl().getParameter("engine");
        if (StringUtils.isBlank(engineName)) {
            throw new MessageException("No search engine specified.");
        }

        final SearchEngine ret = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
        if (ret == null) {
            throw new MessageException("Unrecognized search engine '" + engineName + "'.");
        }

        ret.checkConfiguredX();

        return ret;
    }

    public ExtSearchIndexStatusReportCsv(ViewAssembly assembly) {
        super(assembly);

        // An AuthenticationException from getting the tracker sends a login prompt, then ends the
        // view through ViewCompleteException so that no report is produced.
        this.engine = getSearchEngine(context);
        try {
            this.tracker = this.engine.getDocumentTracker(context);
        } catch (final AuthenticationException e) {
            TractionSecurityException.sendLoginPrompt(e, context);
            throw new ViewCompleteException();
        }

        forceAllProjects(this);
    }

    /**
     * Builds the set in an EnumSet, so repeated values collapse into one entry. Values that match
     * neither a code nor a name are dropped, which means no error is raised.
     */
    private final Set<DocumentStatus> getStatuses() {
        final Set<DocumentStatus> ret = EnumSet.noneOf(DocumentStatus.class);
        for (final String statusSpec : SimpleProperties.loadList(context.getUrl(), "status")) {
            // A value that is not numeric becomes Integer.MIN_VALUE and is still looked up as a
            // code. If that lookup returns null, the raw value is tried as an enum name.
            final int code = NativeTypeConversion.stringToInt(statusSpec, Integer.MIN_VALUE);
            final DocumentStatus fromCode = DocumentStatus.fromCode(code);
            if (fromCode != null) {
                ret.add(fromCode);
                continue;
            }

            final DocumentStatus fromName = ObjectsUtil.enumFromString(DocumentStatus.class, statusSpec, null);
            if (fromName != null) {
                ret.add(fromName);
                continue;
            }

            // otherwise, just ignore it
        }
        return ret;
    }

    @Override
    public final void generate() throws IOException {
        context.getResponse().setHeader("Cache-Control", null);

        TempFile temp = null;
        try {
            // IOExceptions from creating or sending the file are wrapped as
            // TractionRuntimeException, while export wraps its own write errors as
            // MessageException.
            temp = context.getSdkFactory().tryToCreateNewEmptyTransientTempFile(FileData.createFromFileName("extsearch-index-status-report.csv"), Debug.extsearch);
            // export closes its writer before returning, so the file is complete before it is
            // handed to the sender.
            export(temp, this.tracker);

            ResultSender.sendHttpDownload(context, TempFileResult.getInstanceForExistingTempFile(temp, Debug.extsearch), "text/csv", "report.csv");
        } catch (final IOException e) {
            throw new TractionRuntimeException("Failed to create a temporary file for the report ", e);
        } finally {
            // The delete runs whether sending succeeded or failed, but it is skipped when the temp
            // file was never created.
            if (temp != null) {
                temp.delete();
            }
        }
    }

    private final void export(TempFile temp, DocumentTracker tracker) {
        try (Writer tempFileOut = IOUtil.getBufferedUtf8Writer(temp.getTractionOutputStream())) {
            tracker.exportToCsv(tempFileOut, this.getStatuses());
        } catch (final IOException e) {
            throw new MessageException("There was a problem trying to create the report.", e);
        }
    }

    @Override
    public final int getVolumeIndex() {
        return 0;
    }
}
