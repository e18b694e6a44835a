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

import org.apache.commons.lang3.StringUtils;

/**
 * Build a {@link UserSet} from a variable allowing for filtering or sorting of the object
 */
public final class UserSetVariableTag extends AbstractUserSetTag
{
    /**
     * Attribute specifying a list of user ids. If this attribute is provided, the variable is ignored.
     */
    private static final String ATTR_IDS = "ids";

    /**
     * Attribute or configuration property specifying the variable to use to look up the user list
     */
    private static final String ATTR_VAR = "variable";

    /**
     * Attribute specifying how to interpret the element type within the list e.g., "id", "User", "com.bralatix.sdk.User".
     * Any other value treats the elements as user names.
     */
    private static final String ATTR_LIST_ELEMENT_TYPE = "listElementType";

    /**
     * Attribute specifying whether to omit duplicates from collections
     */
    private static final String ATTR_OMIT_DUPLICATES = "omitDuplicates";

    /**
     * a {@link UserSet} backed by the value of an SDL variable
     */
    private static final class SdlVariableUserSet extends AbstractUserSet implements UserSet
    {
        private final Context context;
        private final Object variableValue;
        private final boolean omitDuplicates;
        private final String listElementType;

        private SdlVariableUserSet(Context context, Object variableValue, boolean omitDuplicates,
                String listElementType)
        {
            this.context = context;
            this.variableValue = variableValue;
            this.omitDuplicates = omitDuplicates;
            this.listElementType = listElementType;
        }

        /**
         * Check order matters. A UserIterator is used directly and a Collection is converted. A
         * Supplier is evaluated on each call, and its result must itself be an iterator or
         * collection. Any other value, including null or a supplier returning something else,
         * yields an empty iterator.
         */
        @Override
        protected final UserIterator getFilteredSortedResults(ActiveStatusFilter state, SortOrder sort)
        {
            if (variableValue instanceof UserIterator)
                return state.getFilteredIterator((UserIterator) variableValue);
            else if (variableValue instanceof Collection<?>)
                return state.getFilteredIterator(getIteratorFromCollection((Collection<?>) variableValue));
            else if (variableValue instanceof Supplier<?>)
            {
                Object result = ((Supplier<?>) variableValue).get();
                if (result != null)
                {
                    if (result instanceof UserIterator)
                        return state.getFilteredIterator((UserIterator) result);
                    else if (result instanceof Collection<?>)
                        return state.getFilteredIterator(getIteratorFromCollection((Collection<?>) result));
                }
            }

            // Fall back to EMPTY
            return UserIterator.EMPTY;
        }

        /**
         * There is no search source, so results come only from getFilteredSortedResults.
         */
        @Override
        protected final UnifiedSearchSource<User> searchSource()
        {
            return null;
        }

        /**
         * Sets are passed through unchanged. A LinkedHashSet removes repeats from other
         * collections while keeping first-seen order, so [a, b, a] becomes [a, b]. This relies on
         * User equality.
         */
        private final UserIterator getIteratorFromCollection(Collection<?> collection)
        {
            Collection<? extends User> userCollection = getUserCollection(collection);
            if (userCollection == null)
            {
                return UserIterator.EMPTY;
            } else if (omitDuplicates && !(userCollection instanceof Set))
            {
                // Drop duplicates while keeping the original order
                return new CollectionUserIterator(new LinkedHashSet<>(userCollection));
            } else
            {
                return new CollectionUserIterator(userCollection);
            }
        }

        /**
         * The listElementType value selects the conversion. "User" or the full class name means
         * elements are cast without checking each one. "id" means ids, and anything else,
         * including null, means user names. A null collection yields null, which the caller turns
         * into an empty iterator.
         */
        private final Collection<? extends User> getUserCollection(Collection<?> collection)
        {
            if (collection == null)
                return null;
            // The cast is unchecked. A non-User element would only fail later, when it is read as
            // a User.
            if (StringUtils.equalsAny(listElementType, User.class.getName(), User.class.getSimpleName()))
            {
                @SuppressWarnings("unchecked")
                Collection<? extends User> userCollection = (Collection<? extends User>) collection;
                return userCollection;
            } else
            {
                SdkFactory sdk = context.getSdkFactory();

                if ("id".equals(listElementType))
                {
                    // Elements are user ids, either as Integer or in string form
                    List<User> users = new ArrayList<>();
                    // Users that are not valid are dropped, so the result can be shorter than the
                    // input.
                    for (Object o : collection)
                    {
                        if (o == null)
                            continue; // NULL objects in the list are skipped

                        if (o instanceof Integer)
                        {
                            User u = sdk.createUser(((Integer) o).intValue());
                            if (u.isValid())
                                users.add(u);
                        } else
                        {
                            // Non-Integer elements are parsed from their string form. Text that
                            // cannot be parsed becomes Integer.MIN_VALUE, and that user is kept
                            // only if isValid accepts it.
                            User u = sdk.createUser(NativeTypeConversion.stringToInt(o.toString(), Integer.MIN_VALUE));
                            if (u.isValid())
                                users.add(u);
                        }
                    }
                    return users;
                } else
                {
                    List<User> users = new ArrayList<>();
                    // Elements are converted with toString, so any object type is accepted as a
                    // name. Invalid users are skipped.
                    for (Object o : collection)
                    {
                        if (o == null)
                            continue; // NULL objects in the list are skipped

                        // Elements are treated as user names
                        User u = sdk.createUser(o.toString());

                        if (u.isValid())
                            users.add(u);
                    }
                    return users;
                }
            }
        }
    }

    /**
     * the default variable name for this tag
     */
    private volatile String configVariableName;

    @Override
    public final void setConfiguration(Configuration config)
    {
        super.setConfiguration(config);
        // When no variable property is configured, the variable name defaults to the
        // configuration's own name.
        configVariableName = SimpleProperties.loadString(config, ATTR_VAR, config.getName());
    }

    @Override
    protected final UserSet getUserSet(Scope scope)
    {
        // The ids attribute overrides the variable entirely. Its users are copied into an
        // immutable set, which also removes repeats.
        String ids = getAttributeValue(ATTR_IDS, scope);
        if (ids != null)
            return CollectionUserSet.getUserSet(ImmutableSet.copyOf(scope.getContext().getSdkFactory().createUsersFromIds(ids)));
        else
        {
            // Look up the value of the variable associated with this tag
            Object object = VariableUtil.getValueFromVariable(this, scope,
                    VariableTag.getVariableName(this, scope, configVariableName), "index");

            // If we're dealing with a UserSet instance, then we can simply pass
            // along the value of the variable as-is
            if (object instanceof UserSet)
            {
                // An existing UserSet is returned unchanged, so omitDuplicates and listElementType
                // have no effect on it.
                return (UserSet) object;
            } else
            {
                // Otherwise wrap the value, which may be an iterator, a collection or a supplier of either
                return new SdlVariableUserSet(scope.getContext(), object, omitDuplicates(scope),
                        getListElementType(scope));
            }
        }
    }

    /**
     * Anything other than a value that converts to true, including an absent attribute, means
     * duplicates are kept.
     */
    private final boolean omitDuplicates(Scope scope)
    {
        // Default to false
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_OMIT_DUPLICATES, scope, null), false);
    }

    private final String getListElementType(Scope scope)
    {
        // Null is the default here
        return getAttributeValue(ATTR_LIST_ELEMENT_TYPE, scope, null);
    }

}
