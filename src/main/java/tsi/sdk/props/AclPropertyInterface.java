package tsi.sdk.props;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.props.AbstractPropEditingInterface;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropEditingErrors;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.acl.AclEntry_;

/**
 * Handles the UI side of a {@link AclProperty}.
 * 
 */
public class AclPropertyInterface extends AbstractPropEditingInterface {
  /**
   * The property whose ACL entries are edited; both parsing and scope building read and write
   * through it.
   */
  private final AclProperty property;

  /**
   * The keys in the data map, and the columns for datatables, etc.
   */
  private static final List<String> getKeys() {
    // The order matters: the template reads the data map and datatable columns by these positions.
    return ImmutableList.of("principal", "display",
        "allow", "deny", "v");
  }

  /**
   * Extracts the permission data (char, display name, description) for
   * display when editing.
   */
  public static final List<String> getPermissionData(Permission perm) {
    // Always three elements in this order, char first, so the template can index each permission
    // row by position.
    return ImmutableList.of(String.valueOf(perm.getChar()),
        perm.getDisplayName(),
        perm.getDescription());
  }

  /**
   * Create a new instance with the given property.
   */
  public AclPropertyInterface(AclProperty property) {
    this.property = property;
  }

  @Override
  public final void parseFormComponent(GetProperty formParameters,
      GetPutProperty namespace, PropEditingErrors errors) {
    HashMap<String, String> map = new HashMap<>();
    // Nothing is parsed or saved when no "data" map was submitted.
    if (SimpleProperties.loadMap(formParameters, "data", map)) {
      // maps the strings into what we need to save... and validate
      // while we are doing it
      ArrayList<AclEntryProperty> acls = property.map2acls(map);
      for (AclEntryProperty cur : acls) {
        // Validation stops at the first invalid entry, so at most one entry reports errors per
        // submit.
        if (!cur.isValid(errors)) {
          break;
        }
      }
      // we return the list because then we get safe clean up, even if
      // there was invalid data...
      SimpleProperties.saveMap(namespace, "data", property.acls2map(acls), true);
    }
  }

  @Override
  protected final String getFormComponentSdlTemplateSpec() {
    return "com.bralatix.sdl.admin.acl";
  }

  @Override
  public final void modifyScope(Scope scope, GetProperty namespace) {
    List<AclEntry_> entries = property.getAclEntriesForEditing();
    List<String[]> acls = entries.stream()
        .map(AclEntry_::toArray)
        .collect(Collectors.toList());

    // Used only to see which permissions already have an entry when the page first loads.
    Acl acl = property.getPropBasedAcl();

    // determine which permission are not present on initial
    // load (ONLY, it doesn't count as we add them in the UI)
    StringBuilder warnNone = new StringBuilder();

    List<List<List<Character>>> dependencies = new ArrayList<>();
    List<List<String>> permGrid = new ArrayList<>();
    // Each permission adds one row to permGrid and one list to dependencies, so the two lists stay
    // index-aligned.
    for (Permission perm : Permission.getPermissions(property.getPermissions())) {
      permGrid.add(getPermissionData(perm));

      if (!acl.hasEntry(perm))
        warnNone.append(perm.getChar());

      final List<List<Character>> dependencyList = new ArrayList<>();
      // Each dependency set becomes a list of permission chars, giving a list of alternatives per
      // permission.
      for (Set<Permission> permSet : perm.getDependencies()) {
        dependencyList.add(permSet.stream().map(
            Permission::getChar).collect(Collectors.toList()));
      }
      dependencies.add(dependencyList);
    }

    scope.setVariable("warnNone", warnNone.toString());

    scope.setVariable("keys", getKeys());
    scope.setVariable("acls", acls);
    scope.setVariable("perms", permGrid);
    scope.setVariable("datahidden", namespace.fullyQualify("data"));
    scope.putBooleanProperty("isForProject", property.isForProject());
    scope.putBooleanProperty("isForDefaults", property.isForDefaults());

    // Read from the original URL, so a principal preselected by a link survives; null becomes the
    // empty string.
    String selectedPrincipal = scope.getContext().getOriginalUrl().getParameter(namespace.fullyQualify("principals"));
    scope.setVariable("selectedPrincipal", StringUtils.defaultString(selectedPrincipal));

    // this holds the permission dependencies that are used to automatically
    // map the additional checks to run
    scope.setVariable("dependencies", dependencies);
  }
}
