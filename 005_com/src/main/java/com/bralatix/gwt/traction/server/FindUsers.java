/*
 * Builds a user search from RPC query parameters and runs it against the local users source,
 * optionally merged with directory principals. get puts the sources into a UnifiedSearchQuery,
 * with search options served by an anonymous GetProperty2 that turns each parameter flag into the
 * string the sources read. allMatches then takes one of two paths: local users only, or local and
 * directory results merged by score. Both paths are capped at the query's maximum result count.
 * Local hits are converted with a bonus of 5, while directory hits get 0.
 */
package com.bralatix.gwt.traction.server;

import com.google.common.annotations.Beta;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.rpc.UserQueryParameters;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.unified.MergedScoredResultsIterator;
import com.bralatix.sdk.search.unified.ScoredResultIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResultConvertingIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.tractionsoftware.commons.util.ArraysUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Beta
public final class FindUsers implements GwtUnifiedSearch<User> {
    /**
     * Passed as the score bonus when converting local user results; the directory path passes 0
     * instead, so local and directory results are scored differently in the merged path.
     */
    private static final int EXISTING_USER_MATCH_BONUS = 5;

    private final UnifiedSearchQuery query;
    /**
     * Taken from the same params that chose the query's sources, so allMatches only merges
     * directory results when the directory source was actually added to the query.
     */
    private final boolean includeDirectoryUsers;

    private static final UnifiedSearchQuery getUnifiedSearchQuery(Context context, UserQueryParameters params) {
        // LinkedHashSet keeps insertion order, so the users source always comes before the
        // directory source, and the same source cannot be added twice.
        Set<UnifiedSearchSource<?>> sourceSet = new LinkedHashSet<UnifiedSearchSource<?>>();
        sourceSet.add(search().getUsersSearchSource());
        if (params.includeDirectoryUsers) {
            sourceSet.add(search().getDirectoryUsersSearchSource());
        }

        return new QueryParametersToUnifiedSearchQueryAdapter(context, params,
                sourceSet,
                getQueryParametersGetProperty2(params));
    }

    /**
     * The returned object reads the params fields on every getProperty call rather than copying
     * them when it is created.
     */
    private static final GetProperty2 getQueryParametersGetProperty2(final UserQueryParameters params) {
        return new GetProperty2() {
            @Override
            public final String[] getPropertyNames() {
                return 
                        new String[] {
                                "users_include",
                                "users_fields",
                                "users_require_email_address",
                                "users_matchtype",
                                "users_project_members_scope",
                                "directory_users_lookup_type",
                                "directory_users_require_email_address",
                                "directory_users_exclude_existing_accounts"
                        };
            }
            @Override
            public final String getProperty(String name) {
                // A switch on a null String throws NullPointerException, so a null name is
                // answered with null first.
                if (name == null) {
                    return null;
                }

                switch (name) {
                case "users_include":
                    // Inactive accounts are searched only on request: true gives "all", false
                    // gives "active".
                    if (params.includeInactive) {
                        return "all";
                    } else {
                        return "active";
                    }
                case "users_fields":
                    // Widens the matched fields from the preferred address alone to every email
                    // address of the account.
                    if (params.searchOtherEmailAddresses) {
                        return "username,displayname,emailaddresses";
                    } else {
                        return "username,displayname,preferredemailaddress";
                    }
                case "users_require_email_address":
                    return NativeTypeConversion.booleanToString(params.requireEmailAddress);
                case "users_matchtype":
                    return "containsinorder";
                case "users_project_members_scope":
                    {
                        // A null scope yields no value at all, while an empty array yields "". For
                        // example, projects with ids 3 and 7 give "3,7", with no trailing comma
                        // because the first id is written before the loop.
                        if (params.projectMembersScope == null) {
                            return null;
                        } else {
                            StringBuilder ret = new StringBuilder();
                            Iterator<Project> iter = ArraysUtil.iterator(params.projectMembersScope);
                            if (iter.hasNext()) {
                                ret.append(iter.next().getId());
                                while (iter.hasNext()) {
                                    ret.append(",");
                                    ret.append(iter.next().getId());
                                }
                            }
                            return ret.toString();
                        }
                    }
                case "users_goal_members_scope":
                    if (params.goalMembersScope == null) {
                        return null;
                    } else {
                        return ((params.goalMembersScope.getId()).getFqid());
                    }
                case "directory_users_lookup_type":
                    // Email lookup is chosen only when directory users and other addresses are
                    // both requested; every other combination falls back to User.
                    if (params.includeDirectoryUsers) {
                        if (params.searchOtherEmailAddresses) {
                            return PrincipalType.LookupType.Email.name();
                        } else {
                            return PrincipalType.LookupType.User.name();
                        }
                    } else {
                        return PrincipalType.LookupType.User.name();
                    }
                case "directory_users_exclude_existing_accounts":
                    // Fixed to true, whatever the params say.
                    return NativeTypeConversion.booleanToString(true);
                case "directory_users_require_email_address":
                    return NativeTypeConversion.booleanToString(params.requireEmailAddress);
                // Any name not handled above yields null.
                default:
                    return null;
                }
            }
        };
    }

    /**
     * The only way to build an instance, because the constructor is private; query and flag
     * therefore always come from the same params.
     */
    public static final FindUsers get(Context context, UserQueryParameters params) {
        return new FindUsers(getUnifiedSearchQuery(context, params), params.includeDirectoryUsers);
    }

    /**
     * Looked up from the server configuration on every call rather than stored in a field.
     */
    private static final SearchFactory search() {
        return ServerConfiguration.getInstance().getSearchFactory();
    }

    private FindUsers(UnifiedSearchQuery query, boolean includeDirectoryUsers) {
        this.query = query;
        this.includeDirectoryUsers = includeDirectoryUsers;
    }

    @Override
    public final Iterator<User> allMatches() {
        if (includeDirectoryUsers) {
            return mergedMatches();
        } else {
            return userMatches();
        }
    }

    private final Iterator<User> userMatches() {
        // Truncates the converted results to the query's maximum, so the caller never sees more
        // than that many users.
        return CollectionsUtil.boundedIterator(allUserMatches(), query.getMaxResults());
    }

    private final ScoredResultIterator<User> allUserMatches() {
        // Runs the query on the local users source and converts each raw result to an RPC User
        // with a converter bound to the query.
        return new UnifiedSearchResultConvertingIterator<User>(
                search().getUsersSearchSource()
                        .find(query),
                UnifiedSearch2GwtUtil.userSearchResult2User(query),
                EXISTING_USER_MATCH_BONUS);
    }

    /**
     * Uses the directory source and the principal converter, with no score bonus.
     */
    private final ScoredResultIterator<User> allDirectoryUserMatches() {
        return new UnifiedSearchResultConvertingIterator<User>(
                search().getDirectoryUsersSearchSource()
                        .find(query),
                UnifiedSearch2GwtUtil.principalSearchResult2User(query),
                0);
    }

    /**
     * Each source is searched and converted separately. The cap is applied after merging, so the
     * limit covers the combined stream and not each source on its own.
     */
    private final Iterator<User> mergedMatches() {
        List<ScoredResultIterator<User>> resultIterators = new ArrayList<ScoredResultIterator<User>>();
        resultIterators.add(allUserMatches());
        resultIterators.add(allDirectoryUserMatches());

        return CollectionsUtil.boundedIterator(new MergedScoredResultsIterator<User>(resultIterators), query.getMaxResults());
    }
}
