/*
 * Exposes one project's settings as a setting container. The constructor resolves the project from
 * URL parameters, whose names come from the configuration, and then caches that project's data
 * interpreter. getPropertyStore checks that the user administers the project before it hands out
 * the project's read-write property store. With no resolvable project, the interpreter stays null
 * and the store is null. A resolved but invalid project makes construction fail with a
 * MessageException.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingType;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import tsi.sdk.Context_;

public class ProjectSettings extends SettingContainer {
    
    public static final String PARAM_PROJ = "proj"; // URL param for the project name
    public static final String PARAM_PROJID = "projid"; // URL param for the project id
    
    protected final ProjectDataInterpreter projData;
    protected final Project_ proj;

    
    public ProjectSettings(Context context, Configuration config) {
        super(context, config);
        
        // Must run before getProjectDataInterpreter, which reads this.proj.
        this.proj = getMyProject(config, context);
        this.projData = getProjectDataInterpreter();
    }
    
    @Override
    public SettingType getDefaultSettingType() {
        return getSettingFactory().getProjectSettingType();
    }
    
    private ProjectDataInterpreter getProjectDataInterpreter() {
        if (this.proj != null) {
            if (this.proj.isValid()) {
                return this.proj.getProjectDataInterpreter();
            } else {
                throw new MessageException("Sorry, but there is no valid " + "project" + " specified.");
            }
        } else {
            return null;
        }
    }

    @Override
    public Project getProject() {
        return this.proj;
    }

    /*
     * Get the project for the given configuration, based on the projid, proj, or current project.
     */
    public static final Project_ getMyProject(GetProperty config, Context context) {
        
        // The configuration supplies only the names of the URL parameters to read, defaulting to
        // "projid" and "proj"; the values themselves come from the request URL.
        String projid = SimpleProperties.loadString(config, PARAM_PROJID, "projid");
        String proj = SimpleProperties.loadString(config, PARAM_PROJ, "proj");
        int pid = SimpleProperties.loadInt(context.getUrl(), projid, -1);
        // A numeric id wins over a name: for example, ?projid=3 looks up project 3 and the name
        // parameter is never read. The id is narrowed to short for the lookup.
        if (pid != -1) {
            return Engine.atoms.getProject((short) pid);
        }
        String p = SimpleProperties.loadString(context.getUrl(), proj, null);
        if (p != null) {
            return Engine.atoms.getProject(p);
        }
        // With neither parameter present, this falls back to the project of the request's default
        // journal.
        return (Project_) context.getDefaultJournalRequest().getProject();
    }

    @Override
    public PropStore getPropertyStore() throws AuthenticationException {
        if (this.projData == null) {
            return null;
        } else {
            // Throws AuthenticationException unless the current user administers this project, so
            // no store is returned without that right.
            this.context.getSecurityManager().checkAdminX(this.proj);
    
            return this.projData.getPropStoreForReadWrite(ctx().getUserContext());
        }
    }
    
    @Override
    public void notifyApplyChanges(GetProperty result) {
    }
    
    private final Context_ ctx() {
        return (Context_) this.context;
    }

}
