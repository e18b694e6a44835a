package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserPrincipal;

import core.traction.journal.atom.Project_;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.sdk.props.Group_;

/**
 * Loop over the server and project groups the current user may administer.
 */
public final class GroupsTag extends LoopTag {

  public GroupsTag(Configuration config) {
    super(config);
  }

  /**
   * Set the current TractionGroup in the scope
   */
  public static final void setCurrentTractionGroup(Scope scope,
      TractionGroup group) {
    // Sets the loop scope variable. The caller binds the principal separately on the loop scope.
    scope.setVariable(VAR_TRACTIONGROUP, group);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Set up the following scope variable:
   * <ul>
   * <li> {@value #VAR_TRACTIONGROUP} - bound to the current TractionGroup
   * </ul>
   */
  @SuppressWarnings("boxing")
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    int loopcounter = 0;
    // set up loop scope
    Scope s = scope.create(this);

    Iterator<TractionGroup> iter = getGroups(scope).iterator();

    applySkipAttribute(scope, iter);

    int max = getMaxAttribute(scope);

    while (iter.hasNext()) {
      TractionGroup group = iter.next();
      // The principal and the group variable are both set on the loop scope.
      UserPrincipal.setCurrentPrincipal(s, group);
      setCurrentTractionGroup(s, group);

      // The counter is incremented even when the loop stops, so evalNones sees the number of items
      // reached.
      if (!shouldContinueLoop(loopcounter++, iter, s, max)) {
        break;
      }
      evalChildren(s, out);
    }

    evalNones(loopcounter, s, out);
  }

  /**
   * {@value} - the current TractionGroup from {@link #getGroups(Scope)}
   */
  public static final String VAR_TRACTIONGROUP = "current.TractionGroup";
  
  // -----------------------------------------------------------------------
  // protected methods
  // -----------------------------------------------------------------------

  /**
   * @return the server groups (if requested and the user is a server admin)
   *         followed by the groups of the requested projects the user may
   *         administer.
   */
  protected final List<TractionGroup> getGroups(Scope scope) {
    Configuration config = getConfiguration();
    Context context = scope.getContext();
    TractionSecurityManager security = context.getSecurityManager();
    // Server groups need both the "server" flag and server admin rights. Otherwise they are
    // silently left out.
    boolean serverAdmin = security.checkServerAdminQ();
    ArrayList<TractionGroup> groups = new ArrayList<TractionGroup>();
    {
      // server
      if (NativeTypeConversion.stringToBoolean(
          getAttributeValue(ATTR_SERVER, scope,
              SimpleProperties.loadString(config, ATTR_SERVER, null)), false) && serverAdmin) {
        Group_[] serverGroups = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty().getGroups();
        for (Group_ sg : serverGroups) {
          groups.add((TractionGroup) sg.getPrincipal());
        }
      }
    }

    // "*" means every project the user may administer. Any other value is parsed as a project
    // list, and each project is checked for admin rights.
    String projectNames = getAttributeValue(ATTR_PROJECTS, scope, SimpleProperties.loadString(config, ATTR_PROJECTS, ""));
    if ("*".equals(projectNames)) {
      for (Project p : context.getProjects().getAdminister()) {
        // The cast assumes every Project here is a Project_.
        addGroups((Project_) p, groups);
      }
    } else {
      // A null parse result means no project groups are added.
      Project[] parsedProjects = context.getSdkFactory().createProjects(context, projectNames, false);
      if (parsedProjects != null) {
        for (Project p : parsedProjects) {
          if (security.checkAdminQ(p)) {
            addGroups((Project_) p, groups);
          }
        }
      }
    }

    return groups;
  }

  public static final String ATTR_SERVER = "server";
  public static final String ATTR_PROJECTS = "projects";

  public static final void addGroups(Project_ p, List<TractionGroup> groups) {
    // Groups are appended in property order, and duplicates across calls are not removed.
    for (Group_ pg : p.getProjectDataInterpreter().getGroupsProperty().getGroups()) {
      groups.add((TractionGroup) pg.getPrincipal());
    }
  }
}
