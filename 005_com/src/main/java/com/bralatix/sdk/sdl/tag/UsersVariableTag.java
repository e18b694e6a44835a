/*
 * Loops over users taken from a template variable, or from an "ids" attribute when one is given,
 * by supplying the UserSet that the inherited UsersTag loop filters and iterates. With ids, the
 * SDK factory builds the users directly. Otherwise the variable's value is wrapped in a lazy inner
 * UserSet that turns an iterator or collection into a UserIterator when the loop asks for results.
 * Collection elements are read as users, ids or usernames, depending on the listElementType
 * attribute, and can be deduplicated. Invalid users are dropped.
 */
package com.bralatix.sdk.sdl.tag;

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
import com.bralatix.sdk.sdl.RetrievalTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * <users> tag that loops over the users held in a variable.
 */
public final class UsersVariableTag extends UsersTag implements RetrievalTag {
  private static final String ATTR_IDS                   = "ids";
  private static final String ATTR_VAR                   = "variable";
  private static final String ATTR_LIST_ELEMENT_TYPE     = "listElementType";
  private static final String ATTR_OMIT_DUPLICATES       = "omitDuplicates";
   
  /**
   * Default variable name, read once from the configuration's "variable" property or else the
   * tag's configured name; a "variable" attribute at evaluation time overrides it.
   */
  private volatile String configVariableName;
  
  /**
   * Override here so that we can cache the variable name.
   */
  public UsersVariableTag(Configuration config) {
    super(config);
    this.configVariableName = SimpleProperties.loadString(config, ATTR_VAR, config.getName());
  }
  
  /**
   * Reads the variable from the current scope.
   */
  @Override
  public final Object get(Scope scope, String name) {
    return scope.getVariable(name);
  }

  /**
   * Takes an "ids" attribute of user IDs by which to construct User objects.
   * If we receive this attribute we skip checking for a variable value entirely.
   */
  @Override
  protected final UserSet getUserSet(Scope scope) {
    // The ids attribute takes precedence, so when it is present the variable is never read, even
    // if one is named.
    String ids = getAttributeValue(ATTR_IDS, scope);
    
    if (ids != null) {
      // The factory's result is copied into an array and wrapped again with Arrays.asList, so the
      // CollectionUserSet holds a fixed-size list.
      User[] users = scope.getContext().getSdkFactory().createUsersFromIds(ids).toArray(new User[0]);
      return new CollectionUserSet(Arrays.asList(users));
    } else {
      // Every attribute is resolved now against this scope, but the value is only turned into
      // users when the loop asks for active, inactive or all results.
      return new SdlVariableUserSet(scope.getContext(),
                                    getVariableValue(scope),
                                    omitDuplicates(scope),
                                    getListElementType(scope));
    }
  }

  private final Object getVariableValue(Scope scope) {
    // Retrieves through this tag, whose get reads the current scope, and passes "index", the name
    // the other variable tags use for their index attributes.
    return VariableLocalGet.retrieve(scope, this, getVariableName(scope), "index");
  }

  private final String getVariableName(Scope scope) {
    return getAttributeValue(ATTR_VAR, scope, configVariableName);
  }

  private final boolean omitDuplicates(Scope scope) {
    // A missing or unparsable omitDuplicates attribute falls back to false, so duplicates are kept
    // by default.
    return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_OMIT_DUPLICATES, scope, null), false);
  }

  private final String getListElementType(Scope scope) {
    return getAttributeValue(ATTR_LIST_ELEMENT_TYPE, scope, null);
  }

  /**
   * UserSet over a captured variable value. Only getFilteredSortedResults is implemented;
   * searchSource always throws UnsupportedOperationException.
   */
  private final class SdlVariableUserSet extends AbstractUserSet implements UserSet {
    private final Context context;
    private final Object variableValue;
    private final boolean omitDuplicates;
    private final String listElementType;

    private SdlVariableUserSet(Context context,
                        Object variableValue,
                        boolean omitDuplicates,
                        String listElementType) {
      this.context = context;
      this.variableValue = variableValue;
      this.omitDuplicates = omitDuplicates;
      this.listElementType = listElementType;
    }

    @Override
    protected final UserIterator getFilteredSortedResults(ActiveStatusFilter state,
                                                          SortOrder sort) {
      // Neither branch applies sort; users come out in the order the iterator or collection yields
      // them, and only the active-status filter is applied.
      if (variableValue instanceof UserIterator) {
        // sort order will be ignored on iterators
        return state.getFilteredIterator((UserIterator)variableValue);
        
      } else if (variableValue instanceof Collection) {
        return state.getFilteredIterator(getIteratorFromCollection((Collection)variableValue));
        
      } else {
        // Any other value, including null when the variable is unset, yields no users, so the loop
        // body never runs.
        return UserIterator.EMPTY;
      }
    }

    @Override
    protected final UnifiedSearchSource<User> searchSource() {
        throw new UnsupportedOperationException();
    }

    private final UserIterator getIteratorFromCollection(Collection<?> collection) {
      Collection<? extends User> userCollection = getUserCollection(collection);

      if (userCollection == null) {
        return UserIterator.EMPTY;

      } else if (omitDuplicates && !(userCollection instanceof Set)) {
        // A LinkedHashSet keeps the first occurrence of each user by equals and hashCode, in
        // original order; a collection that is already a Set is used as it is.
        return new CollectionUserIterator(new LinkedHashSet<User>(userCollection));

      } else {
        return new CollectionUserIterator(userCollection);
      }
    }

    private final Collection<? extends User> getUserCollection(Collection<?> collection) {
      if (collection == null) {
        return null;
      } else if ("com.bralatix.sdk.User".equals(listElementType) ||
                 "User".equals(listElementType)) {

        // just assume this is the right type and cast away.
        return (Collection<? extends User>)collection;
      } else {
        // A listElementType of null or any value other than the user type names reaches this
        // branch.
        SdkFactory sdk = context.getSdkFactory();
      
        // Example: the list [12, null, "7", "x"] skips null, creates users 12 and 7, and turns "x"
        // into Integer.MIN_VALUE; each result is kept only if isValid.
        if ("id".equals(listElementType)) {
          List<User> users = new ArrayList<User>();
          
          for (Object o : collection) {
            if (o == null) {
              continue;
            } else if (o instanceof Integer) {
              // special shortcut for Integers
              User u = sdk.createUser(((Integer)o).intValue());
              
              if (u.isValid()) users.add(u);
              
            } else {
              User u = sdk.createUser(NativeTypeConversion.stringToInt(o.toString(), Integer.MIN_VALUE));
              
              if (u.isValid()) users.add(u);
            }
          }
          
          return users;

        } else {
          // assume everything else is a username
          List<User> users = new ArrayList<User>();

          for (Object o : collection) {
            if (o == null) {
              continue;
            } else {
              // Each non-null element is converted with toString and looked up as a username;
              // users that are not valid are dropped silently.
              User u = sdk.createUser(o.toString());
              
              if (u.isValid()) users.add(u);
            }
          }
          
          return users;
        }
      }
    }
  }
}
