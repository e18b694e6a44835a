package tsi.sdk.data;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;

/**
 * Copy and Delete form populates a target entry ID and defaults the project when possible
 * based on the current URL (if any).
 */
public class CopyAndDeleteForm extends Form {
	//#####################################################################
	// methods
	//#####################################################################
	
	public CopyAndDeleteForm(Context context, FormDefinition definition) {
		super(context, definition);
	}
	
	@Override
	public void onBeforeCreateSources(GetPutProperty formValues) {
		// target id is required, and will fall back to current entry
		TractionId id = setValidAndAllowedTarget();
		
		// the target id is required, though it might not be valid
		if (id == null) {
			// Thrown when neither the saved fqid nor the current URL entry passes the read and
			// erase-all checks.
			throw new IllegalArgumentException("No valid target id (by fqid= property or current URL entry).");
		}
		
		// default project will try the following, in order:
		// 1) properties (based on saved custom default project value)
		// 2) current journal request (from the current url entry)
		// default project will fail if the project is the same as the source project
		setValidAndAllowedDefaultProject(id, formValues);
		
		// set a flag to load all relationships on the template
		SimpleProperties.saveBoolean(formProperties(), "template_loadRelationships", true);
	}
	
	/**
	 * The saved fqid is tried first and the current URL entry second; only the URL entry is
	 * written back to the properties. When neither is allowed, the URL entry (possibly null) is
	 * returned, not null.
	 */
	private final TractionId setValidAndAllowedTarget() {
		// -1 stands in for a missing saved fqid.
		TractionId id = context.getSdkFactory().createTractionId(context,
				SimpleProperties.loadLong(copyAndDeleteFormProperties(), "fqid", -1L));
		if (targetAllowed(id)) {
			return id;
		} else {
			id = context.getUrl().getCurrentEntry();
			if (targetAllowed(id)) {
				// set the properties
				setTargetProperties(id);
				// return the id
				return id;
			}
		}
		return id;
	}
	
	private final GetPutProperty copyAndDeleteFormProperties() {
		return formProperties().getNamespace("copyanddelete");
	}
	
	// only allowed when read and erase-all authorization is met
	private final boolean targetAllowed(TractionId id) {
		if (id == null) {
			return false;
		} else {
			// Both read and erase-all rights are needed, because the template is copied and then
			// erased.
			if (id.isValid() && context.getSecurityManager().checkReadQ(id) && 
					context.getSecurityManager().checkEraseAllQ(id)) { 
				return true;
			}
			return false;
		}
	}
	
	private final void setTargetProperties(TractionId id) {
		SimpleProperties.saveLong(copyAndDeleteFormProperties(), "fqid", id.getFqid());
	}
	
	/**
	 * Get and clear default project from previously saved properties. Note that
	 * sometimes 2 different values may be set, so we accept both and check for a valid project.
	 */
	private final Project getAndClearDefaultProjectFromProperties() {
		// look via project id first
		int projId = SimpleProperties.loadInt(formProperties(), "projid", SimpleProperties.loadInt(formProperties(), "default_projid", -1));
		// The project id is read from "projid", falling back to "default_projid", then -1.
		Project proj = Engine.atoms.getProject(projId);
		if (proj.isValid()) {
			// The saved project keys are cleared on both paths, so a saved default is used at most
			// once.
			clearProjectProperties();
			return proj;
		} else {
			String projName = SimpleProperties.loadString(formProperties(), "proj", SimpleProperties.loadString(formProperties(), "default_proj", null));
			clearProjectProperties();
			if (projName != null) {
				proj = Engine.atoms.getProjectFromIdOrName(projName);
				if (proj.isValid()) {
					return proj;
				}
			}
		}
		return null;
	}
	
	private final void clearProjectProperties() {
		formProperties().putProperty("projid", null);
		formProperties().putProperty("default_projid", null);
		formProperties().putProperty("proj", null);
		formProperties().putProperty("default_proj", null);
	}
	
	/**
	 * Setting the default project is a little tricky when it's based on a form history, since it needs to be valid.
	 * The order for selecting a default project:
	 * 
	 * 1) "project" property value
	 * 2) "projid" or "default_projid" property value
	 * 3) project related to the template journal request (from the url)
	 */
	private final void setValidAndAllowedDefaultProject(TractionId id, GetPutProperty values) {
		
		Project targetProj = id.getProject();
		Project selectedProj = null;
		
		// look for a selected project
		String selectedProjIdOrName = SimpleProperties.loadString(values, "project", null);
		if (selectedProjIdOrName != null) {
			selectedProj = Engine.atoms.getProjectFromIdOrName(selectedProjIdOrName);
			// A chosen project equal to the target's own project is rejected, because the copy
			// must go to a different project.
			if (!selectedProj.isValid() || targetProj.equals(selectedProj)) {
				// invalid
				selectedProj = null;
				// clear it since we're unsetting it
				SimpleProperties.saveString(values, "project", null);;
			}
			// a project was selected, so no default is applied
			return;
		}
		
		// then: look for a default project
		Project defaultProj = getAndClearDefaultProjectFromProperties();
		// An accepted default is written to the form properties, not to the passed values.
		if (defaultProj != null && defaultProj.isValid() && !defaultProj.equals(targetProj)) {
			// we're using this one once we clear out the current setting
			SimpleProperties.saveString(formProperties(), "project", defaultProj.getName());
			return;
		}
		
		// finally: save one related to the default journal request, if valid
		CJournalRequest jreq = context.getDefaultJournalRequest();
		if (!jreq.includesAllProjects()) {
			selectedProj = jreq.getProject();
			// note the selectedProj might be null
			if (!targetProj.equals(selectedProj) && context.getSecurityManager().checkAuthorQ(selectedProj)) {
				SimpleProperties.saveString(formProperties(), "project", selectedProj.getName());
			}
		}
	}

}
