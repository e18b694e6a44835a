/*
 * Produces a CSV download of a search engine's document indexing status. init resolves the engine
 * named by the "engine" URL parameter, and that engine's DocumentTracker, into fields. It stops
 * the request early when the parameter is blank, the name is unknown or the user must log in.
 * generate writes the tracker's CSV, filtered by the statuses parsed from the "status" parameters,
 * into a transient temp file, sends that file as "report.csv" and deletes it afterwards. The
 * fields are set only in init, so generate relies on init having completed first.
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
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This view generates an indexing status report, in CSV format, for the search engine
 * indicated by the request parameter "engine".
 * <p>
 * If the request also includes the parameter "status", only documents with that status
 * are included in the report.
 */
public final class ExtSearchIndexStatusReportCsv extends TractionView {
    
    /**
     * Engine resolved from the "engine" parameter; it is non-null whenever init returns normally.
     */
    private SearchEngine<?,?> engine;
    /**
     * Tracker obtained from the engine for this request's context; export reads the report rows
     * from it.
     */
    private DocumentTracker tracker;
    
    //
    // init
    /////////////////////////////////////

    @Override
    protected void init(Context context) {
        // super.init must run first because initSearchEngine reads the request URL through
        // context.
        super.init(context);
        initSearchEngine();
        // Reached only with a non-null engine, since initSearchEngine throws for a blank or
        // unknown name.
        engine.checkConfiguredX();
        forceAllProjects(this);
    }

    private final void initSearchEngine() {
        final String engineName = context.getUrl().getParameter("engine");
        if (StringUtils.isBlank(engineName)) {
            throw new MessageException("No search engine specified.");
        }
        engine = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
        if (engine == null) {
            throw new MessageException("Unrecognized search engine '" + engineName + "'.");
        }
        try {
            tracker = engine.getDocumentTracker(context);
        } catch (AuthenticationException e) {
            // After the login prompt is sent, ViewCompleteException ends the view, so generate
            // never runs with a null tracker.
            TractionSecurityException.sendLoginPrompt(e, context);
            throw new ViewCompleteException();
        }
    }

    private final Set<DocumentStatus> getStatuses() {
        Set<DocumentStatus> ret = EnumSet.noneOf(DocumentStatus.class);
        
        // each status may be given either by numeric code or by enum name
        for (String statusId : SimpleProperties.loadList(context.getUrl(), "status")) {
            // Text that doesn't parse as an integer falls back to Integer.MIN_VALUE, which is then
            // passed to fromCode.
            int c = NativeTypeConversion.stringToInt(statusId, Integer.MIN_VALUE);
            DocumentStatus status = DocumentStatus.fromCode(c);
            if (status != null) {
                ret.add(status);
            } else {
                // When fromCode finds no status for the code, the raw text is tried as an enum
                // constant name. Text matching neither is dropped, and repeated statuses collapse
                // in the EnumSet.
                status = ObjectsUtil.enumFromString(DocumentStatus.class, statusId, null);
                if (status != null) {
                    ret.add(status);
                }
            }
        }

        return ret;
    }

    @Override
    public final void generate() throws IOException {
        context.getServletResponse().setHeader("Cache-Control", null);
        TempFile temp = null;
        try {
            temp = context.getSdkFactory().createNewTransientTempFile(context, null, 
                        FileData.createFromFileName("extsearch-index-status-report.csv"), 
                        Debug.extsearch);
            
            // export must finish, which closes and flushes its writer, before the file is handed
            // to sendHttpDownload.
            export(temp, tracker);
            
            ResultSender.sendHttpDownload(
                    context,
                    TempFileResult.getInstanceForExistingTempFile(temp, Debug.extsearch),
                    "text/csv",
                    "report.csv");
            
        } catch (IOException e) {
            // Covers failures in creating or sending the temp file; write errors inside export
            // arrive as MessageException instead.
            throw new TractionRuntimeException("Failed to create a temporary file for the report ", e);
        } finally {
            // temp stays null when creation itself failed, so there is nothing to delete.
            // Otherwise the file is removed whether or not the send succeeded.
            if (temp != null) {
                temp.delete();
            }
        }
    }

    private final void export(TempFile temp, DocumentTracker tracker) {
        // try-with-resources closes the UTF-8 writer, which flushes its buffer into the temp file
        // before export returns.
        try (Writer out = IOUtil.getBufferedUtf8Writer(temp.getTractionOutputStream())) {
            tracker.exportToCsv(out, getStatuses());
        } catch (IOException e) {
            throw new MessageException("There was a problem trying to create the report.", e);
        }
    }

    @Override
    public final int getVolumeIndex() {
        return 0;
    }
}
