/*
 * Loop tag over the login methods published by the authenticator of the current user directory.
 * The list can be narrowed to the roles named in the "roles" attribute. getValues builds the
 * sequence, and modifyScope exposes each item as the current PublishedDetails so nested tags can
 * read it. Role names that match no Role constant are dropped.
 */
package core.traction.sdk.view.tag.login;

import com.google.common.annotations.Beta;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.EnumSet;
import java.util.Set;

import tsi.auth.AuthProvider;

/**
 * <p>
 * An iterable tag that iterates over the list of published login methods, optionally filtered by role.
 * </p>
 */
@Beta
public final class LoginMethods extends SimpleIteratorLoopTag<LoginMethod.PublishedDetails> {

    /**
     * The attribute is read as a set of role names through SimpleProperties.
     */
    public final static String ATTR_ROLES = "roles";

    @Override
    protected final Iterable<? extends LoginMethod.PublishedDetails> getValues(Scope _currentScope,
            Scope _rootScope) {
        Iterable<? extends LoginMethod.PublishedDetails> all =
                AuthProvider.getCurrentUserDirectory()  // current user directory
                    .getAuthenticator()                 // user directory-specific authenticator
                    .getPublishedLoginMethods(_currentScope.getContext());

        // filter by role if appropriate
        Set<LoginMethod.Role> requestedRoles = getRequestedRoles(_currentScope);
        // An empty set, from a missing attribute or from names that all failed to parse, means no
        // filtering.
        if (requestedRoles.isEmpty()) {
            return all;
        } else {
            // Iterables.filter returns a lazy view, so the role test runs as the loop iterates.
            // For example, two valid role names keep methods whose role is either one.
            return Iterables.filter(all, _input->requestedRoles.contains(_input.getRole()));
        }
    }

    @Override
    protected final void modifyScope(Scope _scope,
            Iterable<? extends LoginMethod.PublishedDetails> _values,
            LoginMethod.PublishedDetails _newValue,
            int _loopCount) {
        // Only the current item is exposed; the loop count and the full sequence are not used.
        _scope.setCurrent(LoginMethod.PublishedDetails.class, _newValue);
    }

    private final Set<LoginMethod.Role> getRequestedRoles(Scope _scope) {
        // EnumSet keeps roles unique and starts empty.
        EnumSet<LoginMethod.Role> enums = EnumSet.noneOf(LoginMethod.Role.class);
        for (String s : SimpleProperties.loadSet(getAttributesAsGetProperty(_scope), ATTR_ROLES)) {
            // enumFromString gets null as its default, so unknown names become null and
            // addIfNotNull skips them.
            CollectionsUtil.addIfNotNull(ObjectsUtil.enumFromString(LoginMethod.Role.class, s, null), enums);
        }
        return enums;
    }

}
