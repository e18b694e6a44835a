/*
 * Builds a tag's user set from one group's membership. The journal property supplies a group name,
 * and the group's principal fills a list of member principals. Each principal is then converted to
 * its Traction user through the shared conversion function, and the users form the returned set.
 */
package com.ralvelin.pm.sdl.tag;

import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserSetTag;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import tsi.sdk.props.GroupProperty;

/**
 * The members of the group named by the {@code alcoapm_spa_group}
 * journal property.
 */
public final class SPAUsers extends AbstractUserSetTag {
    
    public SPAUsers(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected final UserSet getUserSet(Scope scope) {
        String spaGroup = SimpleProperties.loadTrimmedOrEmpty(
                scope.getContext().getJournal().getJournalProperties(),
                PROP_NAME_SPA_GROUP
        );
        // A missing or blank property yields an empty set instead of a group lookup.
        if (spaGroup.isEmpty()) {
            return AbstractUserSet.empty();
        }
        
        GroupProperty spas = GroupProperty.findGroup(spaGroup);
        // A name that matches no group also yields an empty set rather than an error.
        if (spas == null) {
            return AbstractUserSet.empty();
        }
        
        List<Principal> spaMembers = new ArrayList<>();
        // The members are collected into the list passed in, so it must be created first.
        spas.getPrincipal().getMembers(scope.getContext(), spaMembers);
        
        List<User> spaMemberUsers = new ArrayList<>();
        CollectionsUtil.addConvertedFromIterable(spaMembers, spaMemberUsers, PRINCIPAL_TO_USER);
        
        return CollectionUserSet.getUserSet(spaMemberUsers);
    }
    
    private static final String PROP_NAME_SPA_GROUP = "alcoapm_spa_group";
    
    /**
     * Shared function converting a principal to its Traction user.
     */
    private static final Function<Principal, User> PRINCIPAL_TO_USER =
        new Function<Principal, User>() {
            public final User apply(Principal principal) {
                return principal.getTractionUser();
            }
        };

}
