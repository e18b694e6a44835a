/*
 * Builds a ListContext from an explicit list name, or from a list type keyed by the current entry,
 * project selection or user. It stores the result as the scope's current ListContext and reports
 * whether one was built. The "name" attribute takes precedence, and "type" is read only when no
 * name is given.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * Sets the current <code>ListContext</code>, chosen by list name or by list type, and is true if one was created.
 * </p>
 */
public class ListTag extends BooleanScopeTag {

  public ListTag(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    ListContext list = null;
    SdkFactory sdk = scope.getContext().getSdkFactory();

    String name = getAttributeValue("name", scope);
    if (name != null) {
      list = sdk.createListContext(name);
    } else {
      String typeName = getAttributeValue("type", scope);
      ListType type = ListType.fromName(typeName);
      // When fromName returns null, no list is built and the tag is false.
      if (type != null) {
        switch (type) {
          case GOAL:
          case GOAL_MILESTONES:
          case MILESTONE: {
            Entry entry = scope.getCurrentEntry();
            if (entry != null) {
              list = sdk.createListContext(type, String.valueOf(entry.getTractionId().getFqid()));
            }
            break;
          }
          case GOALS: {
            CJournalRequest jreq = scope.getCurrentJournalRequest();
            // All projects are keyed as "-1". Otherwise only a non-null result from getOnlyProject
            // produces a list, keyed by that project's id.
            if (jreq.includesAllProjects()) {
              list = sdk.createListContext(type, "-1");
            } else {
              Project project = jreq.getOnlyProject();
              if (project != null) {
                list = sdk.createListContext(type, String.valueOf(project.getId()));
              }
            }
            break;
          }
          case WORKLIST: {
            User user = scope.getCurrentUser();
            // Visitors get no worklist, so for them the tag is false.
            if (!user.isVisitor()) {
              list = sdk.createListContext(type, String.valueOf(user.getId()));
            }
            break;
          }
          default:
            break;
        }
      }
    }

    // This is stored even when list is null, so a failed lookup leaves null as the current
    // ListContext.
    scope.setCurrent(ListContext.class, list);
    return list != null;
  }
}
