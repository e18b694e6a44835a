/*
 * Loop tag that finds users matching its user attribute and evaluates its body once per hit in a
 * child scope. Each pass sets name, id, email and score variables and makes the hit's user the
 * child scope's current user. It also sets a details link built from the nexttype URL parameter.
 * Skip and max attributes bound the passes through the LoopTag helpers, and evalNones runs after
 * the loop. Without the visibility permission or with a blank query, nothing is evaluated.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.sdk.view.EmailCompleter;
import tsi.sdk.view.UserCompleter;

/**
 * Searches user profiles based on the user attribute
 *
 *
 */
public final class UserProfileSearchTag extends LoopTag
{

  public UserProfileSearchTag(Configuration config) {
    super(config);
  }

    public static final String PARAM_USER = "user";
    public static final String PARAM_INACTIVE = "inactive";

    /** <UserProfileSearchTag max="3" skip="0" user="some name">*	</UserProfileSearchTag>
*/
    @Override
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        TractionSecurityManager security =
            scope.getContext().getSecurityManager();
        if(security.checkPermissionQ(Permission.VISIBILITY))
        {
            int loopcounter = 0;
            // One child scope serves every pass, so each hit overwrites the previous hit's
            // variables.
            Scope s = scope.create(this);

            String q = getAttributeValue(PARAM_USER, scope, null);

            if (q != null)
            {
                q = q.trim();

                // A blank or whitespace-only attribute outputs nothing, and evalNones is not
                // reached either.
                if(q.length() > 0)
                {
                    SdkFactory sdk = scope.getContext().getSdkFactory();
                    TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
                    boolean inactive = NativeTypeConversion.string2boolean(getAttributeValue(PARAM_INACTIVE, scope, null), 
                    		false);
                    EmailCompleter.Hit[] hits = UserCompleter.findUsers(scope.getContext(), q, inactive);
                    // A null hit array counts as zero hits, so the loop is skipped and evalNones
                    // sees a counter of 0.
                    int len = hits != null ? hits.length : 0;

                    int max = getMaxAttribute(scope);

                    // Starts at the skip index, e.g. skip 2 with 5 hits visits indices 2 to 4; the
                    // counter counts visited passes, not indices.
                    for(int i = getSkipAttribute(scope); i < len; i++)
                    {
                        EmailCompleter.Hit hit = hits[i];

                        // shouldContinueLoop gets the count before this pass, whether more hits
                        // follow, and max.
                        if(!shouldContinueLoop(loopcounter++,i+1<len, s, max)) break;

                        // Assumes every hit's match is a user completion; another type throws
                        // ClassCastException.
                        UserCompleter.UserCompletion completion = (UserCompleter.UserCompletion) hit.match;

                        s.setVariable("displayname", completion.getCompletionDisplay());
                        s.setVariable("userid", String.valueOf(completion.getUserId()));
                        // String.valueOf turns a null field into the text "null" rather than
                        // leaving the variable unset.
                        s.setVariable("username", String.valueOf(completion.getUsername()));
                        s.setVariable("fullname", String.valueOf(completion.getFullname()));
                        s.setVariable("email", String.valueOf(completion.getEmail()));
                        s.setVariable("score", hit.score);

                        User user = sdk.createUser(completion.getUserId());
                        s.setCurrentUser(user);

                        // link to the requested next type, or else to the user details
                        String detailsurl;

                        CTractionUrl url = scope.getContext().getUrl();
                        String nexttype = url.getParameter("nexttype");
                        // A nexttype other than userprofile links to a copy of the request URL
                        // with that type and the user id as rec, e.g. nexttype foo and id 42 give
                        // type foo, rec 42.
                        if(nexttype != null && !nexttype.equals("userprofile"))
                        {
                            TractionUrl mod = url.copy();
                            mod.setType(nexttype);
                            mod.setRec(String.valueOf(completion.getUserId()));
                            detailsurl = mod.toString();
                        }
                        else
                        {
                            detailsurl = urlgen.userDetails(user);
                        }

                        s.setVariable("detailsurl", detailsurl);

                        evalChildren(s, out);
                    }

                    // Runs even when no pass happened, with the counter showing how many did.
                    evalNones(loopcounter, s, out);
                    return;
                }
            }
        }
    }
}
