/*
 * Deprecated loop tag that searches user profiles and iterates over the scored hits. getValues
 * returns no hits when the caller lacks address-book access or the "user" attribute is blank;
 * otherwise it runs the search, including inactive users when the "inactive" attribute says so.
 * Each iteration exposes the hit's fields as scope variables, makes the user current and builds a
 * details URL. Fast mode is held during the search and again across the whole loop, opened in
 * onBeforeLoop and closed in onAfterLoop.
 */
package core.traction.sdk.view.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.UserCompletion;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.ThreadLocalData;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.view.Completer;
import tsi.sdk.view.UserCompleter;

@Deprecated
public final class UserProfileSearchTag extends SimpleIteratorLoopTag<Completer.Hit<UserCompletion>> {

    public static final String PARAM_USER = "user";
    public static final String PARAM_INACTIVE = "inactive";


    public UserProfileSearchTag(final Configuration confg)
    {
        super(confg);
    }

    @Override
    protected Iterable<Completer.Hit<UserCompletion>> getValues(final Scope scope, final Scope local_scope) {
        if(!scope.getContext().getSecurityManager().checkAccessAddressBookQ())
            return null;

        // trimToNull turns both a missing and a whitespace-only attribute into null, so neither
        // runs a search.
        final String query = StringUtils.trimToNull(getAttributeValue(PARAM_USER, scope));
        if(query == null)
            return null;

        final Context context = scope.getContext();

        // try-with-resources closes the fast-mode resource as soon as the search returns.
        try (Resource fastmode_stop = ThreadLocalData.startFastMode()) {
            return UserCompleter.findUsers(context, query, includeInactive(scope));
        }
    }

    @Override
    protected final void modifyScope(final Scope scope,
                                         final Iterable<? extends Completer.Hit<UserCompletion>> values,
                                         final Completer.Hit<UserCompletion> hit,
                                         final int loop_counter)
    {
        final Context context = scope.getContext();
        final TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();

        final UserCompletion completion = hit.match;

        // The display name is HTML produced by the completion, while the other text fields pass
        // through String.valueOf, so a null value becomes the text "null".
        scope.setVariable("displayname"
                          , completion.getCompletionDisplayHtml());
        scope.setVariable("userid"
                          , String.valueOf(completion.getUserId()));
        scope.setVariable("username"
                          , String.valueOf(completion.getUsername()));
        scope.setVariable("fullname"
                          , String.valueOf(completion.getFullname()));
        scope.setVariable("email"
                          , String.valueOf(completion.getEmailAddress()));
        scope.setVariable("score"
                          , hit.score);

        // Making the hit's user current lets nested tags in the loop body act on that user.
        final User user = context.getSdkFactory().createUser(completion.getUserId());
        scope.setCurrentUser(user);

        final CTractionUrl url = context.getUrl();
        final String nexttype = url.getParameter("nexttype");
        String detailsurl;
        // Any nexttype other than "userprofile" reuses a copy of the current URL with a new type
        // and record. Example: nexttype "x" for user 42 gives the current URL with type "x" and
        // rec "42". No nexttype, or "userprofile", uses the standard user details link.
        if(nexttype != null && !nexttype.equals("userprofile"))
        {
            final TractionUrl mod = url.copy();
            mod.setType(nexttype);
            mod.setRec(String.valueOf(completion.getUserId()));
            detailsurl = mod.toString();
        }
        else
            detailsurl = urlgen.userDetails(user);

        scope.setVariable("detailsurl", detailsurl);
    }

    @Override
    protected final void onBeforeLoop(final Scope scope, final Iterable<? extends Completer.Hit<UserCompletion>> values)
    {
        // onAfterLoop closes the resource stored under this variable name, so the two names must
        // stay the same.
        scope.setVariable("__fast_mode_stop", ThreadLocalData.startFastMode());
    }

    @Override
    protected final void onAfterLoop(final Scope scope, final Iterable<? extends Completer.Hit<UserCompletion>> values, final int loop_counter)
    {
        IOUtil.close(scope.getVariable("__fast_mode_stop", Resource.class));
    }

    private final boolean includeInactive(final Scope scope) {
        // Missing or unparsable values count as false, which leaves inactive users out of the
        // search.
        return NativeTypeConversion.string2boolean(getAttributeValue(PARAM_INACTIVE, scope), false);
    }
}
