/*
 * Server admin view that imports XML records from a JAR file into an RDB-based journal, permitted
 * only in dev mode with a current journal. For the "import" trigger, process checks admin rights
 * and the browser id and reads the form. modifyScopeOther then publishes the state and, when setup
 * succeeded, an "x2j.import" template. The import itself runs only when the SDL template evaluates
 * that variable, and its output streams into the page.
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

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.JournalRequest_;

public final class ImportX2J extends AdminView {
	
	public static final String TRIGGER_IMPORT = "import";
	public static final String FM_JAR_FILE_PATH = "jar_file_path";
	public static final String FM_TEST_MODE = "testmode";
	public static final String FM_STOP_ON_FATAL_ERROR = "stoponerror";
	
	public static final String VAR_ERRORS = "errors";
	
	/**
	 * checkOtherX calls this to refuse the view outside dev mode or without a current journal.
	 */
	public static final boolean isAllowed() { // only in dev mode with a current journal
		return (Engine.startup.getArguments().dev && ServerAdmin.hasCurrentJournal());
	}
	
	/**
	 * Template adapter that defers the import until rendering and writes to the same writer as the
	 * rest of the page.
	 */
	private final class ImportTemplate implements Template {
		@Override
		public final void eval(final Scope scope, final PrintWriter out) {
			doImport(out);
		}
	}
	
	public ImportX2J(final ViewAssembly assembly) {
		super(assembly);
	}
	
	@Override
	protected final AdminView.AdminType getAdminType() {
		return AdminView.AdminType.SERVER;
	}

	@Override
	protected String getDefaultTitle() {
		return "XML Jar Record to RDB Jouranl Import Utility";
	}

	@Override
	protected String getDefaultIconPath() {
		return "/images/modern/icons/ic_gear.png";
	}
	
	@Override
	protected String getDefaultSdlTemplate() {
		return "com.bralatix.sdl.admin.x2j";
	}
	
	private boolean processed = false; // has URL (form) processing occurred for this request?
	
	/**
	 * True only after an "import" trigger whose form gave a non-blank JAR path. By contrast,
	 * importing is set on every import attempt, including one that fails setup.
	 */
	private boolean readyToImport = false;
	private boolean importing = false; // have we started a full import?
	
	private ArrayList<String> errors;
	private String jarFilePath;
	private boolean stopOnFatalErrors;
	
	private final void requireRdbJournal() {
		if (! ServerAdmin.getJournalInfo().isRdb()) {
			throw new TractionRuntimeException("This utility is used to import XML records into RDB-based " + 
					"Traction TeamPage journals only.", 0);
		}
	}
	
	@Override
	protected void process(final String trigger) throws IOException {
		// Checked in both process and modifyScopeOther, so a non-RDB journal fails the request
		// with TractionRuntimeException at either stage.
		requireRdbJournal(); // do this each time
		
		// Each call to process starts with an empty list, so setupImport can append to it without
		// a null check.
		errors = new ArrayList<>();
		
		if (TRIGGER_IMPORT.equals(trigger)) {
			importing = true;
			readyToImport = setupImport();
		}
		
		processed = true;
	}
	
	private final void requireServerAdminAndBrowserId() {
		// require a server admin and the browser id; test mode does not change the import, so it skips neither
		try {
			context.getSecurityManager().checkServerAdminX();
		} catch (final AuthenticationException ae) {
			TractionSecurityException.sendLoginPrompt(ae, context);
		}
		
		ctx().checkBrowserIdX();
	}
	
	private final boolean setupImport() {
		final CTractionUrl formdata = context.getUrl();
		
		requireServerAdminAndBrowserId();
		
		// The stop-on-error flag is read before the path is validated, but it only matters once
		// the path check passes; a blank path adds an error and leaves readyToImport false.
		stopOnFatalErrors = SimpleProperties.loadBoolean(formdata, FM_STOP_ON_FATAL_ERROR);
		
		jarFilePath = SimpleProperties.loadString(formdata, FM_JAR_FILE_PATH);
		
		if (StringUtils.isBlank(jarFilePath)) {
			errors.add("You must specify a JAR file path.");
			return false;
		}
		
		return true;
	}
	
	private final void doImport(final PrintWriter out) {
		try {
			// The import receives a copy of the default journal request. Any exception is printed
			// into the page output and logged, so rendering continues after a failed import.
			Engine.admin.getJournalManager().importRecords(out, (JournalRequest_) context.getDefaultJournalRequest().copy(), 
					jarFilePath, stopOnFatalErrors);
		} catch (final Exception e) {
			out.println(e.getMessage());
			Debug.logError(e, "X2J processing failed");
		}
	}
	
	@Override
	protected void modifyScopeOther(final Scope scope) {
		requireRdbJournal(); 
		
		SimpleProperties.saveBoolean(scope, "importing", importing);
		// The errors variable stays unset when the list is empty or when process never ran.
		if (errors != null && ! errors.isEmpty()) {
			scope.setVariable(VAR_ERRORS, errors);
		}
		
		if (readyToImport) {
			scope.setVariable("x2j.import", new ImportTemplate());
		}
	}
	
	@Override
	protected void displayBody(final Scope scope, final PrintWriter out) throws IOException {
		final SdlFactory sdl = context.getSdlFactory();
		final CompiledTemplate template = sdl.getCompiledTemplate(getSdlTemplate());
		final Tag root = template.getRootBlock();
		// Evaluating the template root against the prepared scope is what can trigger "x2j.import"
		// and so run the import.
		root.eval(scope, out);
	}
	
	@Override
	protected void checkOtherX() {
		if (! isAllowed()) {
			throw new ConfigurationException("X2J import currently requires running TeamPage in dev mode.");
		}
	}
	
}
