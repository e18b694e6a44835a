package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Loop over the insert widget groups available, optionally restricted and
 * ordered by the "include" attribute.
 * 
 */
public final class InsertWidgetGroupsTag extends LoopTag {

  public InsertWidgetGroupsTag(Configuration config) {
    super(config);
  }
  private static final String VAR_GROUP = "current.InsertWidgetTag.Group";
  private static final String VAR_GROUP_NAME = "insertwidget.group.name";
  private static final String VAR_GROUP_DISPLAY_NAME = "insertwidget.group.displayname";

  private static final String ATTR_INCLUDE = "include";

  /**
   * Set the current {@value #VAR_GROUP} in the scope, along with a few other
   * things which may help with rendering to HTML.
   */
  public static final void setCurrentGroup(Scope scope, InsertWidgetTag.Group group) {
    scope.setVariable(VAR_GROUP, group);
    // The group must be non-null, because its name is read directly.
    scope.setVariable(VAR_GROUP_NAME, group.getWidgetGroupInfo().getName());
    scope.setVariable(VAR_GROUP_DISPLAY_NAME, group.getWidgetGroupInfo().getDisplayName());
  }

  /**
   * @return the current {@value #VAR_GROUP} in the scope.
   */
  public static final InsertWidgetTag.Group getCurrentGroup(Scope scope) {
    return scope.getVariable(VAR_GROUP, InsertWidgetTag.Group.class);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Set up the following scope variables:
   * <ul>
   * <li> {@value #VAR_GROUP} - the Group for this iteration
   * <li> {@value #VAR_GROUP_NAME} - the group name
   * <li> {@value #VAR_GROUP_DISPLAY_NAME} - the displayable, possibly
   * translated, name of the group
   * </ul>
   */
  @SuppressWarnings("boxing")
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    int loopCounter = 0;

    // set up loop scope
    Scope s = scope.create(this);

    Iterator<? extends InsertWidgetTag.Group> iter = getGroups(scope);
    if (iter != null) {
      applySkipAttribute(scope, iter);

      int max = getMaxAttribute(scope);

      while (iter.hasNext()) {
        // The group is set on the outer scope, not the loop scope s, so the variables outlive the
        // loop.
        setCurrentGroup(scope, iter.next());

        if (!shouldContinueLoop(loopCounter++, iter, s, max)) {
          break;
        }
        evalChildren(s, out);
      }
    }

    evalNones(loopCounter, s, out);
  }

  /**
   * @return the iterator over the groups to use in the loop
   */
  private final Iterator<? extends InsertWidgetTag.Group> getGroups(Scope scope) {
    List<? extends InsertWidgetTag.Group> all = InsertWidgetTag.getCurrentGroups(scope);

    String include = getAttributeValue(ATTR_INCLUDE, scope, null);

    // A blank "include" keeps every group in its original order.
    if (StringUtils.isBlank(include)) {
      return all.iterator();
    } else {
      Map<String, InsertWidgetTag.Group> name2group = new LinkedHashMap<String, InsertWidgetTag.Group>();
      for (InsertWidgetTag.Group g : all) {
        // If two groups share a name, the later one wins.
        name2group.put(g.getWidgetGroupInfo().getName(), g);
      }

      // A LinkedHashSet keeps the include order and drops repeated names.
      Set<String> names = new LinkedHashSet<String>();
      NativeTypeConversion.stringToList(include, names);

      // For example, "a,*,b" gives a, then the unnamed groups in their original order, then b.
      if (names.contains("*")) {
        // named groups go before or after "*", all remaining groups take its place
        List<InsertWidgetTag.Group> before = new ArrayList<InsertWidgetTag.Group>();
        List<InsertWidgetTag.Group> after = new ArrayList<InsertWidgetTag.Group>();

        Iterator<String> namesIter = names.iterator();
        boolean star = false;
        while (namesIter.hasNext()) {
          String name = namesIter.next();
          if ("*".equals(name)) {
            star = true;
          } else {
            // remove() keeps a named group from appearing again in the "*" part. Unknown names are
            // skipped.
            CollectionsUtil.addIfNotNull(name2group.remove(name), star ? after : before);
          }
        }

        List<InsertWidgetTag.Group> ret = new ArrayList<InsertWidgetTag.Group>();
        ret.addAll(before);
        ret.addAll(name2group.values());
        ret.addAll(after);
        return ret.iterator();
      } else {
        List<InsertWidgetTag.Group> ret = new ArrayList<InsertWidgetTag.Group>();
        for (String name : names) {
          // Without "*", only the named groups are returned, in include order.
          CollectionsUtil.addIfNotNull(name2group.get(name), ret);
        }

        return ret.iterator();
      }

    }
  }
}
