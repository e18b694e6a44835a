/*
 * Exposes an entry's contributors as a filterable, renderable field. getValue renders their user
 * ids as a sorted comma-separated list. modifyScopeForRendererCustom, called by the base
 * modifyScopeForRenderer after any form field setup, puts the contributor users and an optional
 * user decorator include into the renderer scope. matches accepts an entry only when every user
 * named in the filter term is among its contributors. Filter terms are canonicalised and displayed
 * through UsersEntryPropertyEntryField helpers, and differences are switched off.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

final public class ContributorUsersEntryField extends EntryField {

    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        return false;
    }

    // maps a user to its id, Integer.MIN_VALUE for a null user
    public static final Function<User, Integer> USER2ID = new Function<User, Integer>() {
        @Override
        final public Integer apply(final User user) {
            return user == null ? Integer.MIN_VALUE : user.getId();
        }
    };

    @Override
    public String getValue(Context context, Entry entry) {
        // Ids are collected and sorted numerically so the result does not depend on iteration
        // order, e.g. contributors 7 and 3 give "3,7"; a null user maps to Integer.MIN_VALUE and
        // sorts first.
        List<Integer> contributorIds = new ArrayList<>();
        CollectionsUtil.addConvertedFromIterator(entry.getContributors().getAll(), contributorIds, USER2ID);
        Collections.sort(contributorIds);

        StringBuilder ret = new StringBuilder();
        for (Integer i : contributorIds) {
            // The comma goes only between ids, with no spaces; no contributors yield the empty
            // string.
            if (ret.length() > 0) ret.append(",");
            ret.append(i.toString());
        }

        return ret.toString();
    }

    

    /**
     * Modify the scope directly before the renderer model is rendered
     * 
     * @param renderer The generic renderer for the set that is used to render the field
     * value
     */
    @Override
    final protected void modifyScopeForRendererCustom(final Scope scope, 
                                                      final Entry entry, 
                                                      final EntryFieldRenderer renderer,
                                                      final GetProperty props) {
        // Templates receive the contributor iterator under the name "users".
        scope.setVariable("users", entry.getContributors().getAll());
        final String userDecoratorFunctionSpec = SimpleProperties.loadString(renderer.getConfiguration(), 
                                                                             "sdl_user_decorator", 
                                                                             (String)null);                                            
        // "*user-link" is set only when the sdl_user_decorator property is non-blank and names a
        // defined template; otherwise this method leaves that variable alone.
        if (!StringUtils.isBlank(userDecoratorFunctionSpec) 
                && scope.getContext().getSdlFactory().isTemplateDefined(userDecoratorFunctionSpec)) {
            scope.setVariable("*user-link", 
                              scope.getContext().getSdlFactory().createInclude(userDecoratorFunctionSpec));
        }
    }
    
    
    @Override
    public boolean matches(Context context, Entry entry, String filterSearchTermValue) {
        if (!matchesRequiredCustomType(entry)) {
            return false;
        }

        // Ids in the filter term become a set, so duplicate ids collapse to one required user.
        Set<User> requiredUsers = new HashSet<>();
        for (User user : context.getSdkFactory().createUsersFromIds(filterSearchTermValue)) {
            requiredUsers.add(user);
        }

        Set<User> actualUsers = new HashSet<>();
        // For entry type 1 only the update author is compared, not the contributor list.
        if (entry.getEntryType() == 1) {
            actualUsers.add(entry.getUpdateAuthor());
        }
        else {
            for (UserIterator contributors = entry.getContributors().getAll(); contributors.hasNext(); ) {
                actualUsers.add(contributors.next());
            }
        }

        // Every required user must be present, compared by User equals and hashCode; an empty
        // filter term matches any entry that passed the custom type check.
        if (actualUsers.containsAll(requiredUsers)) return true;

        return false;
    }

    @Override
    public String getCanonicalFilterSearchTermValue(Context context, String filterSearchTermValue) {
        return UsersEntryPropertyEntryField.getCanonicalUserFilterSearchTermValue(context, filterSearchTermValue);
    }

    @Override
    public String getFilterSearchTermDisplayValue(Context context, String filterSearchTermValue) {
        return UsersEntryPropertyEntryField.getUserFilterSearchTermDisplayValue(context, filterSearchTermValue);
    }
    
    /**
     * Overrides the diff_supported property, so getDifference always returns null for this field.
     */
    @Override
    final protected boolean supportsDifference() {
        return false;
    }
}
