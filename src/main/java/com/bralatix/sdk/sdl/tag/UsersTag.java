package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Abstract superclass of Users tags.  Handles all loop structure, subclasses
 * must implement only getUserSet() to provide a UserSet from which the
 * iterator will be created.
 */
public abstract class UsersTag extends LoopTag {
    protected UsersTag(Configuration config) {
        super(config);
    }

  /**
   * The "status" attribute names the filter; "active" gives it as a numeric code.
   */
  public static final String ATTR_STATUS = "status";
  public static final String ATTR_ACTIVE = "active";
  public static final String ATTR_SORT = "sort";

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    UserIterator iter = getUserIterator(scope);
    Scope s = scope.create(this);

    // Post-increment hands shouldContinueLoop a zero-based index, so after a break the counter
    // also includes the user that ended the loop.
    int loopcounter = 0;

    // Skipping happens on the iterator itself, so skipped users never reach the loop counter or
    // the max check.
    applySkipAttribute(scope, iter);
    
    int max = getMaxAttribute(scope);
    
    while (iter.hasNext()) {
      // The user is placed in the scope before the continue check, so that check can see it.
      s.setCurrentUser(iter.nextUser());
      
      if (!shouldContinueLoop(loopcounter++, iter, s, max)) break;
      
      evalChildren(s, out);
    }
    
    // do the nones clause at the end
    evalNones(loopcounter, s, out);
  }

  /**
   * Provides the UserSet from which the iterator will be created.
   */
  protected abstract UserSet getUserSet(Scope scope);

  /**
   * Combination of all the attributes into a UserIterator
   */
  private final UserIterator getUserIterator(Scope scope) {
    UserSet users = getUserSet(scope);
    UserSet.SortOrder sort = getRequestedSortOrder(scope);
    
    // Any filter other than ACTIVE or INACTIVE falls through to all users.
    switch (getRequestedUserStatus(scope)) {
        case ACTIVE:
            {
                return users.getActive(sort);
            }
        case INACTIVE:
            {
                return users.getInactive(sort);
            }
        default:
            {
                return users.getAll(sort);
            }
    }
  }

  /**
   * Determines whether the user requested ALL, just ACTIVE or just INACTIVE users
   * from the ActiveStatusFilter attribute.
   */
  private final ActiveStatusFilter getRequestedUserStatus(Scope scope) {
    ActiveStatusFilter fromName = ObjectsUtil.enumFromString(
            ActiveStatusFilter.class,
            getAttributeValue(ATTR_STATUS, scope, null),
            null);

    // A recognised "status" name wins; otherwise the numeric "active" code is used, and it becomes
    // 0 when missing or unparsable.
    return fromName == null
            ? ActiveStatusFilter.fromCode(NativeTypeConversion.string2int(getAttributeValue(ATTR_ACTIVE, scope, null), 0))
            : fromName;
  }

  /**
   * Determines the requested sort order from the sort attribute.
   */
  private final UserSet.SortOrder getRequestedSortOrder(Scope scope) {
    return UserSet.SortOrder.getByName(getAttributeValue(ATTR_SORT, scope, null));
  }
}
