package tsi.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Base class for admin views that are related to managing settings
 * of a project. Supports an admin "delegation" mode, so that a project admin
 * can manage their own project. The access level to require depends on whether
 * a valid target project was specified.
 * 
 */
public abstract class ManageProject extends AdminView {
	
	/**
	 * Given the parameters for the request, load and return the selected Project.
	 * Returns null or a non-valid Project if no valid project was specified.
	 * 
	 * @param context Traction request context
	 * 
	 * @return Project from the request context, or null
	 */
	private final static Project loadTargetProject(final Context context) {
		final int projId = SimpleProperties.loadInt(context.getUrl(), PARAM_PROJID, -1);
		if (projId >= 0) {
			return Engine.atoms.getProject(projId);
		}
		return null;
	}
	
	protected Project target;

	/**
	 * Parameter names, used to load target and new project name
	 */
	public static final String PARAM_PROJID = "projid";
	public static final String PARAM_NEWNAME = "newname";
	public static final String PARAM_DISPLAYNAME = "displayname";
	
	protected ManageProject(final ViewAssembly assembly) {
		super(assembly);
		
		target = loadTargetProject(context);
		
		// if the project is being managed in delegated mode, update the DJR
		if (target != null) {
			JournalRequest jreq = context.getDefaultJournalRequest().copy();
			jreq.setProject(target);
			context.setDefaultJournalRequest(jreq);
		}
	}
	
	/**
	 * PROJECT access for a valid target project, otherwise SERVER
	 */
	@Override
	protected AdminType getAdminType(){
		return (target != null && target.isValid()) ? AdminType.PROJECT : AdminType.SERVER;
	}
	
	@Override
	protected String getDefaultTitle() {
		return "Manage Project";
	}
	
	@Override
	protected String getDefaultIconPath() {
		return "/images/modern/icons/ic_security.gif";
	}
	
	protected boolean processed = false; // has URL (form) processing occurred for this request?
	protected ArrayList<String> errorMessages = null;
	protected ArrayList<String> confirmationMessages = null;
	
	/**
	 * Process URL parameters for each request individually.
	 */
	@Override
	protected void process(final String trigger) throws IOException {
		processed = true; // (in this request) URL (form) parameters have been processed
		
		// ensure target project is available
		if (target == null || !target.isValid()) {
			addErrorMessage("No target project could be identified.");
		} 
		else if ("Apply".equals(trigger)) {
			apply();
		}
	}

	/** 
	 * Process apply submission
	 * @throws IOException 
	 */
	protected abstract void apply() throws IOException;
	
	/**
	 * By default we process the form - this is redundanct but ensures that during SDL template 
	 * processing, especially when a director-style module is used, that the change to the 
	 * project is saved before the SDL is processed.
	 */
	@Override
	protected void modifyScopeOther(final Scope scope) {
		if (!processed) {
			try {
				process("");
			} catch (final IOException e) {
				// ignore exception here
			}
		}
		
		if (target == null){
			scope.setVariable("notarget", "true");
		} else {
			scope.setVariable("current.Project", target);
		}		
	}

	/**
	 * Modified display since we have a custom, quite simple, modifyScope method
	 */
	@Override
	protected void display(final PrintWriter out) throws IOException {
		final SdlFactory sdl = context.getSdlFactory();
		final CompiledTemplate template = sdl.getCompiledTemplate(getSdlTemplate());
		final Tag disp = template.getRootBlock();
		final Scope scope = sdl.createGlobalScope(template, context, disp);

		modifyScopeOther(scope);

		disp.eval(scope, out);
	}
	
	/**
	 * Override since we have a custom, already completed modifyScope method
	 */
	@Override
	protected void displayBody(final Scope scope, final PrintWriter out) throws IOException {
		// leave me blank
	}

}
