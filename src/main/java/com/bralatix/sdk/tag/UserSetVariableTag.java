package com.bralatix.sdk.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.CollectionUserIterator;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.Strings;

/**
 * Provides a UserSet for the object in the local or global variable provided in
 * configuration.
 */
public final class UserSetVariableTag extends AbstractUserSetTag {
  
  // -- main UserSet impl --------------------------------------------
  
  private final static class SdlVariableUserSet extends AbstractUserSet implements UserSet {
    private final Context context;
    private final Object variableValue;
    private final boolean omitDuplicates;
    private final String listElementType;
    
    private SdlVariableUserSet(Context context, Object variableValue, boolean omitDuplicates, String listElementType) {
      this.context = context;
      this.variableValue = variableValue;
      this.omitDuplicates = omitDuplicates;
      this.listElementType = listElementType;
    }

    @Override
    public com.bralatix.sdk.Entry.UserRole getAssociatedRole() {
      // A set read from an SDL variable stands for no role.
      return null;
    }
    
    @Override
    protected final UserIterator getFilteredSortedResults(ActiveStatusFilter state, SortOrder sort) {
      // Pattern checks run in order: an iterator, then a collection, then a supplier whose result
      // gets the same two checks. Any other value, including null, gives an empty iterator.
      if (variableValue instanceof UserIterator iter) {
        return state.getFilteredIterator(iter);
      }
      
      if (variableValue instanceof Collection<?> coll) {
        return state.getFilteredIterator(getIteratorFromCollection(coll));
      }
      
      // The supplier is called again on every request for results, so its result is not cached.
      if (variableValue instanceof Supplier<?> supplier) {
        Object result = supplier.get();
        if (result != null) {
          if (result instanceof UserIterator resultIter) {
            return state.getFilteredIterator(resultIter);
          }
          
          if (result instanceof Collection<?> resultColl) {
            return state.getFilteredIterator(getIteratorFromCollection(resultColl));
          }
        }
      }
      
      return UserIterator.EMPTY;
    }

    @Override
    protected final UnifiedSearchSource<User> searchSource() {
      // this is a static collection of users, there is no search source
      return null;
    }
    
    private final UserIterator getIteratorFromCollection(Collection<?> collection) {
      Collection<? extends User> userCollection = getUserCollection(collection);
      if (userCollection == null) {
        return UserIterator.EMPTY;
      }
      
      // With omitDuplicates set, a non-Set collection is copied into a LinkedHashSet. That removes
      // equal users and keeps first-seen order, at the cost of a copy on each call.
      if (omitDuplicates) {
        if (!(userCollection instanceof Set<? extends User>)) {
          userCollection = new LinkedHashSet<>(userCollection);
        }
      }
      
      return new CollectionUserIterator(userCollection);
    }
    
    private final Collection<? extends User> getUserCollection(Collection<?> collection) {
      if (collection == null) {
        return null;
      }
      
      // If listElementType is set to "com.bralatix.sdk.User" or "User" assume list is already a list of User objects
      if (Strings.CS.equalsAny(listElementType, User.class.getName(), User.class.getSimpleName())) {
        return (Collection<? extends User>)collection;
      }
      
      // otherwise listElementType is "id" (int), or the elements are treated as names
      SdkFactory sdk = context.getSdkFactory();
      if ("id".equals(listElementType)) {
        // while the SDK does have a createUsersFromIds, there may not be an ID in the
        // list returned by the provider, so filter by checking isValid()
        List<User> users = new ArrayList<>();
        
        for (Object o : collection) {
          if (o == null) {
            continue; // skip null elements
          } else if (o instanceof Integer) {
            User u = sdk.createUser((Integer)o);
            // Users that fail isValid are dropped, so unknown IDs shrink the result instead of
            // adding invalid entries.
            if (u.isValid()) users.add(u);
          } else {
            // Non-Integer elements are parsed from their string form. Unparsable text becomes
            // Integer.MIN_VALUE, which is then dropped if it is not a valid user.
            User u = sdk.createUser(NativeTypeConversion.stringToInt(o.toString(), Integer.MIN_VALUE));
            if (u.isValid()) users.add(u);
          }
        }
        
        return users;
        
      } else { // default: each element's string form is passed to createUser
        // This branch covers a null element type and any value other than the User names and "id".
        List<User> users = new ArrayList<>();
        for (Object o : collection) {
          if (o == null) {
            continue;
          }
          
          User u = sdk.createUser(o.toString());
          if (u.isValid()) users.add(u);
        }
        
        return users;
      }
    }
    
  }
  
  // -- attributes ---------------------------------------------------
  
  /**
   * The Object or Collection of Users in the variable.
   */
  private final static String ATTR_VAR = "variable";
  
  /**
   * The list element type.
   */
  private final static String ATTR_LIST_ELEMENT_TYPE = "listElementType";
  
  /**
   * A value of true means any duplicate users should be removed.
   * This can slow things down since, if the collection does not implement
   * the Set interface, it is copied into a set.
   */
  private final static String ATTR_OMIT_DUPLICATES = "omitDuplicates";
  
  /**
   * If a comma-separated list of IDs is passed in the 'ids' attribute,
   * create the Set from these and return it.
   */
  private final static String ATTR_IDS = "ids";
  
  private final String configVariableName;
  
  /**
   * Sole constructor.
   */
  public UserSetVariableTag(Configuration config) {
    super(config);
    // Without a variable property, the "variable" attribute and then the tag's own name give the variable.
    configVariableName = SimpleProperties.loadString(config, ATTR_VAR, null);
  }

  /**
   * Returns the correct UserSet for the current information.
   *
   * @param scope not null
   * @return UserSet not null
   */
  @Override
  protected final UserSet getUserSet(Scope scope) {
    // check for ids attribute
    String ids = getAttributeValue(ATTR_IDS, scope);
    // A present ids attribute takes precedence over the variable entirely, even when it is empty.
    if (ids != null) {
      return CollectionUserSet.getUserSet(ImmutableSet.copyOf(scope.getContext().getSdkFactory().createUsersFromIds(ids)));
    }
    
    String varName = VariableTag.getVariableName(this, scope, configVariableName);
    Object object = VariableUtil.getValueFromVariable(this, scope, varName, "index");
    
    // the simplest case is it's a UserSet to start with
    if (object instanceof UserSet set) {
      return set;
    }
    
    // return an SDL-based UserSet implementation
    return new SdlVariableUserSet(scope.getContext(), object, omitDuplicates(scope), getListElementType(scope));
  }
  
  private final boolean omitDuplicates(Scope scope) {
    return NativeTypeConversion.stringToBoolean(
        getAttributeValue(ATTR_OMIT_DUPLICATES, scope, null), false);
  }
  
  private final String getListElementType(Scope scope) {
    return getAttributeValue(ATTR_LIST_ELEMENT_TYPE, scope, null);
  }
  
}
