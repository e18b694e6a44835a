/*
 * Admin utility that exports a file-based journal, or its other data, into XML record files from a
 * form. The view is refused unless isAllowed holds, and both process and modifyScopeOther also
 * require a TsiDbFileJournalInfo. process picks the export kind from the trigger, checks
 * server-admin rights and, outside test mode, the browser id. It then validates the output path
 * and builds the exporter, recording problems in errors instead of throwing. modifyScopeOther
 * places the errors and a Template under "j2x.export". The export itself runs only when the page
 * template evaluates that variable, streaming its progress into the page output.
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.util.journal.Journal2XmlRecordLog;
import core.traction.util.journal.OtherData2XmlRecordLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbFileJournalInfo;
import tsi.admin.TsiDbJournalInfo;
import tsi.sdk.Context_;
import tsi.view.URLspec;

/**
 * Export journal.db from TeamPage, in XML record format.
 */
public final class ExportJ2X extends AdminView {

    /**
     * Both conditions must hold: dev mode in the startup arguments and a journal info of type
     * TsiDbJournalInfo.
     */
    public static final boolean isAllowed() {
        return (Engine.startup.getArguments().dev && (ServerAdmin.getJournalInfo() instanceof TsiDbJournalInfo));
    }

    /**
     * Trigger values matched in process; any other trigger leaves both ready flags false, so no
     * export template is exposed.
     */
    public static final String TRIGGER_EXPORT = "export";
    public static final String TRIGGER_EXPORT_OTHER = "exportother";

    /**
     * Form field names, read from the request URL by setupExport and setupExportOther.
     */
    public static final String FM_OUTPUT_PATH = "path";
    public static final String FM_RECORDS_PER_BATCH = "batchsize";
    public static final String FM_FIXCATS = "fixcats";
    public static final String FM_CHECKCATS = "checkcats";
    public static final String FM_DATA_FILE = "datafile";
    public static final String FM_TEST_MODE = "testmode";
    public static final String FM_UPDATE_SETTINGS = "update_settings";
    /**
     * Scope variable for the error list, set only when the list is non-empty.
     */
    public static final String VAR_ERRORS = "errors";

    /**
     * Runs the journal export.
     */
    private final class ExportTemplate implements Template {
        /**
         * Running doExport at template evaluation writes the export output into the page at the
         * point where the template uses j2x.export.
         */
        @Override
        public final void eval(final Scope scope, final PrintWriter out) {
            doExport(out);
        }
    }

    /**
     * Runs the export of other data.
     */
    private final class ExportOtherTemplate implements Template {
        @Override
        public final void eval(final Scope scope, final PrintWriter out) throws IOException {
            doExportOther(out);
        }
    }

    /**
     * Replaced with a new list on each process call and null before that, which modifyScopeOther
     * treats as no errors.
     */
    private ArrayList<String> errors;

    private boolean processed = false;

    /**
     * Assigned only when its constructor succeeds, so it is non-null whenever readyToExport is
     * true, the only case in which doExport runs.
     */
    private Journal2XmlRecordLog transcoder = null;

    private OtherData2XmlRecordLog otherExporter = null;

    /**
     * process runs only one setup, so at most one ready flag is true per call; if both were true,
     * modifyScopeOther would prefer readyToExport.
     */
    private boolean readyToExport = false;

    private boolean readyToExportOther = false;

    /**
     * True once an export trigger is seen, even if setup then fails; the template receives it as
     * "exporting".
     */
    private boolean exporting = false;

    public ExportJ2X(final ViewAssembly va) {
        super(va);
    }

    @Override
    protected final AdminType getAdminType() {
        return AdminType.SERVER;
    }

    @Override
    protected String getDefaultTitle() {
        return "Journal.db to XML Record Export Utility";
    }

    @Override
    protected String getDefaultIconPath() {
        return "/images/modern/icons/ic_gear.png";
    }

    @Override
    protected String getDefaultSdlTemplate() {
        return "com.bralatix.sdl.admin.j2x";
    }

    /**
     * Called first in process and in modifyScopeOther, so neither proceeds for a journal that is
     * not file based.
     */
    private void requireFileBasedJournal() {
        if (!(ServerAdmin.getJournalInfo() instanceof TsiDbFileJournalInfo)) {
            throw new TractionRuntimeException("This utility is used to transcode file-based Traction TeamPage journals only.", 0);
        }
    }

    @Override
    protected void process(final String trigger) throws IOException {
        requireFileBasedJournal();
        errors = new ArrayList<>();
        if (TRIGGER_EXPORT.equals(trigger)) {
            exporting = true;
            readyToExport = setupExport();
        } else if (TRIGGER_EXPORT_OTHER.equals(trigger)) {
            exporting = true;
            readyToExportOther = setupExportOther();
        }
        processed = true;
    }

    private void requireServerAdminAndBrowserId(final boolean testMode) {
        try {
            context.getSecurityManager().checkServerAdminX();
        } catch (final AuthenticationException ae) {
            TractionSecurityException.sendLoginPrompt(ae, context);
        }
        // Test mode skips only the browser-id check; the server-admin check above always runs.
        if (!testMode) {
            // if in run mode, check for valid "browserId" token
            ctx().checkBrowserIdX();
        }
    }

    private boolean setupExport() {
        final CTractionUrl formdata = context.getUrl();
        final boolean testMode = SimpleProperties.loadBoolean(formdata, FM_TEST_MODE);
        requireServerAdminAndBrowserId(testMode);
        // ================================ ERROR CHECKING
        final String outputPath = SimpleProperties.loadString(formdata, FM_OUTPUT_PATH);
        // isBlank rejects null, empty and whitespace-only paths; setupExportOther gets the same
        // effect from loadTrimmedOrEmpty followed by isEmpty.
        if (StringUtils.isBlank(outputPath)) {
            errors.add("You must specify an output path.");
            return false;
        }
        // ================================ SETUP TRANSCODER
        try {
            // When their fields are absent, batch size defaults to 500 records, settings update
            // defaults to on, category fixing and checking default to off, and the data file
            // defaults to "".
            transcoder = new Journal2XmlRecordLog(
                    /* dataFile */SimpleProperties.loadString(formdata, FM_DATA_FILE, ""),
                    /* fixCategories */SimpleProperties.loadBoolean(formdata, FM_FIXCATS, false),
                    /* checkCatTermPairs */SimpleProperties.loadBoolean(formdata, FM_CHECKCATS, false),
                    /* testMode */testMode,
                    /* reports out */getUrlspec().getUrlgen(),
                    /* outFilePath */outputPath,
                    /* writeBatchSize */SimpleProperties.loadInt(formdata, FM_RECORDS_PER_BATCH, 500),
                    /* updateSettings */SimpleProperties.loadBoolean(formdata, FM_UPDATE_SETTINGS, true));
            return true;
        } catch (final Exception e) {
            // A setup failure becomes an error entry and a false return rather than a thrown
            // exception, so the page still renders.
            e.printStackTrace(Debug.log);
            final String errMsg = e.getMessage();
            errors.add(errMsg);
            return false;
        }
    }

    private final URLspec getUrlspec() {
        // context must be a Context_ here; any other context type fails this cast with
        // ClassCastException.
        return ((Context_) context).getUrlspec();
    }

    private void doExport(final PrintWriter out) {
        try {
            // Exceptions are printed into the page output and logged, not rethrown, so the rest of
            // the template still renders.
            transcoder.process(out, getUrlspec());
        } catch (final Exception e) {
            out.println(e.getMessage());
            Debug.logError(e, "J2X processing failed");
        }
    }

    private boolean setupExportOther() {
        final CTractionUrl formdata = context.getUrl();
        final boolean testMode = SimpleProperties.loadBoolean(formdata, FM_TEST_MODE);
        requireServerAdminAndBrowserId(testMode);
        // ================================ ERROR CHECKING
        final String outputPath = SimpleProperties.loadTrimmedOrEmpty(formdata, FM_OUTPUT_PATH);
        if (outputPath.isEmpty()) {
            errors.add("You must specify an output path.");
            return false;
        }
        // ================================ SETUP TRANSCODER
        try {
            otherExporter = new OtherData2XmlRecordLog(
                    /* testMode */testMode,
                    /* xmlOutputPath */outputPath,
                    /* batchSize */SimpleProperties.loadInt(formdata, FM_RECORDS_PER_BATCH, 500));
            return true;
        } catch (final Exception e) {
            // Unlike setupExport, the error text is prefixed so the page shows where the failure
            // arose.
            errors.add("Transcoder failed due to: " + e.getMessage());
            Debug.logError(e, "J2X setup of 'other' data processor failed");
            return false;
        }
    }

    private void doExportOther(final PrintWriter out) {
        try {
            otherExporter.process(out);
        } catch (final Exception e) {
            out.println("Transcoder failed due to: " + e.getMessage());
            Debug.logError(e, "J2X 'other' processing failed");
        }
    }

    @Override
    protected void modifyScopeOther(final Scope scope) {
        requireFileBasedJournal();
        SimpleProperties.saveBoolean(scope, "exporting", exporting);
        // errors is null until process has run.
        if ((errors != null) && !errors.isEmpty()) {
            scope.setVariable(VAR_ERRORS, errors);
        }
        // At most one template goes under j2x.export, and none when setup failed or no export was
        // triggered.
        if (readyToExport) {
            scope.setVariable("j2x.export", new ExportTemplate());
        } else if (readyToExportOther) {
            scope.setVariable("j2x.export", new ExportOtherTemplate());
        }
    }

    @Override
    protected void displayBody(final Scope scope, final PrintWriter out) throws IOException {
        final SdlFactory sdl = context.getSdlFactory();
        final CompiledTemplate template = sdl.getCompiledTemplate(getSdlTemplate());
        final Tag root = template.getRootBlock();
        // The root block is evaluated with the scope prepared by modifyScopeOther, so the export
        // runs inside this evaluation if the template uses j2x.export.
        root.eval(scope, out);
    }

    /**
     * Allows access to this view only in dev mode.
     */
    @Override
    protected void checkOtherX() {
        // Refuses the view whenever isAllowed is false, before any form processing.
        if (!isAllowed()) {
            throw new ConfigurationException("J2X export currently requires running TeamPage in dev mode.");
        }
    }
}
