/*
 * Server-admin view that exports a file-based journal, or its other data, into batches of XML
 * records. process runs on a trigger and builds either a Journal2XmlRecordLog or an
 * OtherData2XmlRecordLog from form fields, collecting any errors. modifyScopeOther then puts a
 * Template under "j2x.export" whose eval runs that exporter, so the export itself happens only if
 * the page template evaluates that variable during displayBody. checkOtherX refuses the view
 * unless the server runs in dev mode with a TsiDb journal, and process and modifyScopeOther also
 * require a file-based journal.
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

/** Provides a way to export a Journal.db file into a collection
 * of XML records.
 * THIS CLASS IS NOT INTENDED FOR PRODUCTION USE.
 *
 */
public final class ExportJ2X
extends AdminView {
	
	//process flags
	public static final String TRIGGER_EXPORT = "export";
	public static final String TRIGGER_EXPORT_OTHER = "exportother";
	
	//form fields
	public static final String FM_OUTPUT_PATH = "path";
	public static final String FM_RECORDS_PER_BATCH = "batchsize";
	public static final String FM_FIXCATS = "fixcats";
	public static final String FM_CHECKCATS = "checkcats";
	public static final String FM_DATA_FILE = "datafile";
	public static final String FM_TEST_MODE = "testmode";
	public static final String FM_UPDATE_SETTINGS = "update_settings";

	public static final String VAR_ERRORS = "errors";
	
	/**
	 * True only when the server was started with the dev argument and its journal info is a
	 * TsiDbJournalInfo.
	 */
	public static final boolean isAllowed() {
		boolean allowed = false;
		if (Engine.startup.getArguments().dev) {
			if (ServerAdmin.getJournalInfo() instanceof TsiDbJournalInfo) {
				allowed = true;
			}
		}
		return allowed;
	}

	/**
	 * These are inner classes so that eval can reach this view's exporter. Each is only placed in
	 * the scope after its setup returned true, so the exporter is non-null when eval runs.
	 */
	private final class ExportTemplate
	implements Template {
		@Override
		public final void eval(Scope scope, PrintWriter out) {
			doExport(out);
		}
	}
	
	private final class ExportOtherTemplate
	implements Template {
		@Override
		public final void eval(Scope scope, PrintWriter out)
		throws IOException {
			doExportOther(out);
		}
	}
	
	/**
	 * Describes the minimum administrative privileges required 
	 * to be able to invoke this view.
	 */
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
	
	//internal state
	
	private boolean processed = false;
	private Journal2XmlRecordLog transcoder = null;
	private OtherData2XmlRecordLog otherExporter = null;
	private boolean readyToExport = false;
	private boolean readyToExportOther = false;
	private boolean exporting = false;
	private ArrayList<String> errors;
	
	
	private void requireFileBasedJournal() {
		if (!(ServerAdmin.getJournalInfo() instanceof TsiDbFileJournalInfo)) {
			// Both process and modifyScopeOther call this, so no other journal type gets the page
			// or an export.
			throw new TractionRuntimeException("This utility is used to transcode file-based Traction TeamPage journals only.", 0);
		}
	}
	
	/**
	 * Performing the appropriate processing action triggered by a given trigger name
	 * @param trigger trigger name
	 */
	@Override
	protected void process(String trigger)
	throws IOException {
		requireFileBasedJournal();
		// errors is rebuilt on every process call and stays null until then, a case
		// modifyScopeOther allows for.
		errors = new ArrayList<String>();
		
		// Any other trigger leaves exporting false and prepares no exporter.
		if (TRIGGER_EXPORT.equals(trigger)) {
			exporting = true;
			readyToExport = setupExport();
		} else if (TRIGGER_EXPORT_OTHER.equals(trigger)) {
			exporting = true;
			readyToExportOther = setupExportOther();
		}
		
		processed = true;
	}

	private void requireServerAdminAndBrowserId(boolean testMode) {
		try {
			context.getSecurityManager().checkServerAdminX();
		} catch (AuthenticationException ae) {
			// A failed admin check sends a login prompt. Test mode skips only the browser ID
			// check.
			TractionSecurityException.sendLoginPrompt(ae, context);
		}

		if (!testMode) {
			ctx().verifyBrowserIdX();
		}
	}
	
	private boolean setupExport() {
		CTractionUrl formdata = context.getUrl();
		boolean testMode = SimpleProperties.loadBoolean(formdata, FM_TEST_MODE);
		requireServerAdminAndBrowserId(testMode);
		boolean ok = false;
		String outputPath = SimpleProperties.loadString(formdata, FM_OUTPUT_PATH);
		// A null, empty or whitespace-only path is reported as an error, and no transcoder is
		// built.
		if (StringUtils.isBlank(outputPath)) {
			errors.add("You must specify an output path.");
			//return to instruction page
			return false;
		}
		try {
			// The form defaults are an empty data file, fixcats and checkcats off, 500 records per
			// batch, and settings updates on.
			transcoder = new Journal2XmlRecordLog(
					SimpleProperties.loadString(formdata, FM_DATA_FILE, ""),
					SimpleProperties.loadBoolean(formdata, FM_FIXCATS, false),
					SimpleProperties.loadBoolean(formdata, FM_CHECKCATS, false),
					testMode,
					getUrlspec().getUrlgen(),
					outputPath,
					SimpleProperties.loadInt(formdata, FM_RECORDS_PER_BATCH, 500),
					SimpleProperties.loadBoolean(formdata, FM_UPDATE_SETTINGS, true));
			//all set, initialized
			ok = true;
		} catch (Exception e) {
			e.printStackTrace(Debug.log);
			// If construction throws, its message (possibly null) goes into errors and ok stays
			// false, so no export template is offered.
			String errMsg = e.getMessage();
			errors.add(errMsg);
		}
		return ok;
	}
	
	private final URLspec getUrlspec() {
		return ((Context_)context).getUrlspec();
	}
	
	private void doExport(PrintWriter out) {
		try {
			// Export failures are written into the page output and logged rather than thrown,
			// because this runs inside template evaluation.
			transcoder.process(out, getUrlspec());
		} catch (Exception e) {
			//error msg
			out.println(e.getMessage());
			Debug.logError(e, "J2X processing failed");
		}
	}

	private boolean setupExportOther() {
		CTractionUrl formdata = context.getUrl();
		boolean testMode = SimpleProperties.loadBoolean(formdata, FM_TEST_MODE);
		requireServerAdminAndBrowserId(testMode);
		
		boolean ok = false;
		// Trimming makes a whitespace-only path empty, matching the blank check in setupExport.
		String outputPath = SimpleProperties.loadTrimmedOrEmpty(formdata, FM_OUTPUT_PATH);
		if (outputPath.isEmpty()) {
			errors.add("You must specify an output path.");
			//return to instruction page
			return false;
		}
		
		try {
			otherExporter = new OtherData2XmlRecordLog(
					testMode,
					outputPath,
					SimpleProperties.loadInt(formdata, FM_RECORDS_PER_BATCH, 500));
			//all set, initialized
			ok = true;
		} catch (Exception e) {
			errors.add("Transcoder failed due to: "+e.getMessage());
			Debug.logError(e, "J2X setup of 'other' data processor failed");
		}
		return ok;
	}
	
	private void doExportOther(PrintWriter out) {
		try {
			otherExporter.process(out);
		} catch (Exception e) {
			//error msg
			out.println("Transcoder failed due to: "+e.getMessage());
			Debug.logError(e, "J2X 'other' processing failed");
		}
	}
	
	@Override
	protected void modifyScopeOther(Scope scope) {
		requireFileBasedJournal();
		SimpleProperties.saveBoolean(scope, "exporting", exporting);
		if (errors != null && !errors.isEmpty()) {
			scope.setVariable(VAR_ERRORS, errors);
		}
		// Each request has one trigger, so at most one of these flags is set; if both were set,
		// the journal export would win.
		if (readyToExport) {
			scope.setVariable("j2x.export", new ExportTemplate());
		} else if (readyToExportOther) {
			scope.setVariable("j2x.export", new ExportOtherTemplate());
		}
	}

	@Override
	protected void displayBody(Scope scope, PrintWriter out)
	throws IOException {
		SdlFactory sdl = context.getSdlFactory();
		// The root block of the configured template is evaluated with the scope that
		// modifyScopeOther filled, including "j2x.export" when an exporter is ready.
		CompiledTemplate template = sdl.createTemplate(getSdlTemplate());
		Tag root = template.getRootBlock(sdl);
		root.eval(scope, out);
	}
	
	@Override
	protected void checkOtherX() {
		if (!isAllowed()) {
			// Thrown when isAllowed fails, which covers both the dev-mode and the journal-type
			// requirements.
			throw new ConfigurationException("J2X export currently requires running TeamPage in dev mode.");
		}
	}
}
