/*
 * Builds a link token string of the form "[[ /link ... ]]" and the URL it points to, from link
 * token properties selected by a "type" property. A caller passes its inputs through
 * RenderParameters, for example SimpleRenderParameters wrapping a Context, and calls render on the
 * shared instance from getInstance. The result is a Result holding the token, the URL and the
 * error messages joined by spaces. render builds the token in a fixed order: first the
 * type-specific target, then the link text, then a non-default target frame, then the closing
 * brackets. Whenever a branch records an error it leaves the URL null.
 */
package tsi.util;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsProcessor;
import tsi.rs.RsProjectEntryID;
import tsi.rs.RsResponse;
import tsi.sdk.Context_;
import tsi.sdk.RapidSelector_;
import tsi.sdk.SdkFactory_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLspec;

public class RsLinkTokenRenderer extends RsLinkTokenUtil
{

    /**
     * Same key that render reads literally from getOtherProperties() for the link text.
     */
    public static final String OTHER_PROP_NAME_LINK_TEXT = "linktext";

    /**
     * Used as the default when "target_frame_name" is absent; a frame equal to this value is left
     * out of the token.
     */
    public static final String DEFAULT_TARGET_FRAME_NAME = "_self";

    /**
     * Matches the attribute name render writes as " target='...'" for non-default frames.
     */
    public static final String TOKEN_ATTR_NAME_TARGET_FRAME_NAME = "target";

    /**
     * Matches the attribute name the wiki-link branch of render writes as " label='...'".
     */
    public static final String TOKEN_ATTR_NAME_WIKI_LINK_TEXT = "label";

    /**
     * render keeps all of its working state in locals, so concurrent calls on this one instance do
     * not share builders or error lists.
     */
    private static final RsLinkTokenRenderer instance =
            new RsLinkTokenRenderer();

    private RsLinkTokenRenderer()
    {
        // No instantiation.
    }

    public final static RsLinkTokenRenderer getInstance()
    {
        return instance;
    }

    /**
     * The result of rendering: the link token string, the Traction URL it
     * represents, and any applicable error messages.
     */
    public static final class Result
    {
        private final String expr;
        private final String url;
        private final String errors;

        public Result(String expr, String url, String errors)
        {
            this.expr = expr;
            this.url  = url;
            // errors is never null after construction, which lets equals and hashCode call
            // errors.equals and errors.hashCode directly; url may stay null and gets its own null
            // handling.
            this.errors = errors == null ? "" : errors;
        }
        public String getLinkTokenString() { return expr; }
        public String getUrl() { return url; }
        public String getErrors() { return errors; }

        public boolean equals(Object o)
        {
            if(o instanceof Result)
            {
                Result r = (Result)o;

                if(! expr.equals(r.expr))
                    return false;
                if(! errors.equals(r.errors))
                    return false;
                // Two null URLs count as equal; a null URL never equals a non-null one.
                if(url == null)
                {
                    if(r.url != null)
                        return false;
                }
                else
                {
                    if(! url.equals(r.url))
                        return false;
                }
                return true;
            }
            return false;
        }

        /**
         * Starts at 1 and multiplies by 31 before adding each field; a null url is skipped rather
         * than hashed, and this stays consistent with equals because equal results have both URLs
         * null or both equal.
         */
        public int hashCode()
        {
            int h = 1;
            h = h * 31 + expr.hashCode();
            if(url != null)
                h = h * 31 + url.hashCode();
            h = h * 31 + errors.hashCode();
            return h;
        }

        public String toString()
        {
            return "expr="+expr+"; errors="+errors+"; url="+url;
        }

    }

    /**
     * The parameters of {@link RsLinkTokenRenderer#render(RenderParameters)}.
     */
    public static interface RenderParameters
    {
        /**
         * Every URL that render produces comes from this generator.
         */
        public TractionUrlGenerator getUrlGenerator();
        /**
         * The token's own settings, such as "type", "external_url", "tractionid", "rs_expression"
         * and the show-flags.
         */
        public GetProperty getLinkTokenProperties();
        /**
         * render reads only "linktext" from this table.
         */
        public GetProperty getOtherProperties();
        public SdkFactory_ getSdkFactory();
        public TractionSecurityManager_ getSecurityManager();

        // The urlspec used for the RapidSelector lookups.
        public URLspec getUrlSpecForRsLookups();
    }

    /**
     * Each getter reads from the wrapped Context when it is called. The casts mean the Context
     * must really supply SdkFactory_, TractionSecurityManager_ and be a Context_, or a
     * ClassCastException follows.
     */
    public static class SimpleRenderParameters implements RenderParameters
    {
        private final Context context;
        private final GetProperty linkTokenProps;
        private final GetProperty otherProps;

        public SimpleRenderParameters(
                Context context,
                GetProperty linkTokenProps,
                GetProperty otherProps)
        {
            this.context = context;
            this.linkTokenProps = linkTokenProps;
            this.otherProps = otherProps;
        }

        public TractionUrlGenerator getUrlGenerator()
        {
            return context.getUrl().getUrlGenerator();
        }
        public GetProperty getLinkTokenProperties()
        {
            return linkTokenProps;
        }
        public GetProperty getOtherProperties()
        {
            return otherProps;
        }
        public SdkFactory_ getSdkFactory()
        {
            return (SdkFactory_)context.getSdkFactory();
        }
        public TractionSecurityManager_ getSecurityManager()
        {
            return (TractionSecurityManager_)context.getSecurityManager();
        }
        public URLspec getUrlSpecForRsLookups()
        {
            // The urlspec is only available on Context_.
            return ((Context_)context).urlspec;
        }
    }

    /**
     * Writes the type-specific part of the token and picks the URL, appends optional link text and
     * target frame, then closes the token. Errors are collected rather than thrown, so a Result is
     * always returned, even for an unusable type.
     */
    public final Result render(RenderParameters params)
    {
        // Take the 'type' property and build the token and the URL for that
        // link type.
        final StringBuilder expr = new StringBuilder("[[ /link");
        // Collects i18n messages from every failing check; they are joined with single spaces in
        // the returned Result.
        final List<String> errors = new ArrayList<>();
        String url = null;
        // The lookup may yield null; the "case null" branch of the switch below catches that,
        // where a plain switch would throw.
        final RsLinkTokenUtil.LinkType lt = RsLinkTokenUtil.LinkType.linkTypeNameToType(
                params.getLinkTokenProperties().getProperty("type"));
        switch(lt)
        {
        case EXTERNAL_URL:
            url = params.getLinkTokenProperties().getProperty("external_url");
            if (url != null)
            {
                expr.append(" ");
                // Only the token gets the selectively encoded URL; the Result's url keeps the raw
                // property value.
                UrlUtil.printSelectivelyEncodedUrlForRSTokenAttribute(expr, url);
            }
            else
            {
                errors.add(i18n.core("linktoken_error_message_url_no_url"));
            }
            break;

        case TRACTION_CONTENT:
            if( params.getLinkTokenProperties().getProperty("tractionid") != null )
            {
                // reparse the tractionid
                String idStr = params.getLinkTokenProperties().getProperty("tractionid");
                // The id string may name several entries; an empty or null list means nothing
                // valid was parsed.
                final List<RsProjectEntryID> recs =
                        RapidSelector_.loadRsProjectEntryIdList(idStr, params.getUrlSpecForRsLookups());
                if(CollectionsUtil.isNullOrEmpty(recs))
                {
                    errors.add(i18n.core("linktoken_error_message_tractionid_invalid_id_spec"));
                }
                else
                {
                    int sz = recs.size();
                    // With several records each id is appended in order, separated by spaces, and
                    // a single multipleEntries URL covers all of them. For three records, sz is 3
                    // and sizes the array handed to the generator.
                    if(sz > 1)
                    {
                        ArrayList<TractionId> validIDs = new ArrayList<>();
                        for(RsProjectEntryID o : recs)
                        {
                            TractionId_ target = Engine.atoms.getId(o);
                            validIDs.add(target);
                            expr.append(" ").append(target.toString());
                        }
                        url = params.getUrlGenerator().multipleEntries(validIDs.toArray(new TractionId[sz]));
                    }
                    else
                    {
                        RsProjectEntryID rsid = recs.getFirst();
                        expr.append(" ").append(rsid.toString());
                        // Types 2 and 4 link through the rapid selector, or to the visitor's start
                        // page when entry is -1. Every other type links to its single entry.
                        switch (rsid.type)
                        {
                        case 2:
                        case 4:
                        {
                            // Without an entry, link to the startpage of the
                            // visitor user.
                            if( rsid.entry == -1)
                                url = params.getUrlGenerator().startpage( Engine.atoms.getVisitorUser() );
                            else
                                url = params.getUrlGenerator().rapidSelector(rsid.toString());
                            break;
                        }
                        default:
                            url = params.getUrlGenerator().singleEntry(Engine.atoms.getId(rsid));
                            break;
                        }
                    }
                }
            }
            else
            {
                errors.add(i18n.core("linktoken_error_message_tractionid_invalid_id_spec"));
            }
            break;

        case TRACTION_VIEW:
            if (params.getLinkTokenProperties().getProperty("rs_expression") != null)
            {
                String finalRS = params.getLinkTokenProperties().getProperty("rs_expression");

                //  -- Add a "link " if necessary, since RS expressions in
                //     LinkTokens can have the optional "link" keyword.
                if (! finalRS.startsWith("link "))
                    finalRS = "link " + finalRS;
                // Only the ambiguity of the lookup matters here; the response is not otherwise
                // used to build the token or the URL.
                final RsResponse rs = RsProcessor.lookup(finalRS,
                        params.getUrlSpecForRsLookups(),
                        1,
                        1610612735);
                if(rs.isAmbiguous())
                {
                    errors.add(i18n.core("linktoken_error_message_rs_ambiguous_expression"));
                }
                else
                {
                    // Always true at this point, since the prefix was added above, so five
                    // characters are stripped. For example, "recent" is looked up as "link
                    // recent", then written as "recent" in both the token and the URL.
                    if (finalRS.startsWith("link "))
                        finalRS = finalRS.substring(5);
                    expr.append(" ").append(finalRS);
                    url = params.getUrlGenerator().rapidSelector(finalRS);
                }
            }
            else
            {
                errors.add(i18n.core("linktoken_error_message_rs_no_expression"));
            }
            break;

        case PROJECT_SHARED_FILE:
            final String shareURL = params.getLinkTokenProperties().getProperty("share_url");
            if (shareURL == null)
            {
                errors.add(i18n.core("linktoken_error_message_share_no_url"));
            }
            else
            {
                expr.append(" ");
                // The encoded form is computed once and used for both the token and the URL.
                final String tmp = UrlUtil.getSelectivelyEncodedUrlForRSTokenAttribute(shareURL);
                expr.append(tmp);
                url = tmp;
            }
            break;

        case WIKI_LINK:
            final String wikiName = params.getLinkTokenProperties().getProperty("wikiname");
            // isBlank treats null, empty and whitespace-only names alike as missing.
            if (StringUtils.isBlank(wikiName))
            {
                errors.add(i18n.core("linktoken_error_message_wikilink_no_name"));
            }
            else
            {
                final int pid;
                final Project p;
                final String proj = params.getLinkTokenProperties().getProperty("wikiname_proj");
                // A missing project or "*" means no project, so pid is -1, p stays null and the
                // token gets "::*". Otherwise the project is created through the SDK factory and
                // its name is written.
                if (proj == null || "*".equals(proj))
                {
                    pid = -1;
                    p = null;
                }
                else
                {
                    p = params.getSdkFactory().createProject(params.getSecurityManager(), proj);
                    pid = p.getId();
                }
                // The page name is resolved under the request's moderation parameters, with -1
                // standing for no project.
                final PageName_ pageName = Engine.atoms.getCurrentName(pid, wikiName, params.getSecurityManager().getRequestModerationParameters());
                url = params.getUrlGenerator().pageName(pageName);
                expr.append(" ");
                if (pid == -1)
                {
                    expr.append("::*");
                }
                else
                {
                    expr.append("::");
                    expr.append(p.getName());
                }
                // The wiki name is escaped as a link-text attribute value and wrapped in single
                // quotes.
                expr.append(" '");
                TokenRenderer.printLinkTokenLinkTextAttributeValue(expr, wikiName);
                expr.append("'");
            }
            break;

        case USER_PROFILE:
            // Integer.MIN_VALUE is the sentinel for an absent id, so that value can never be
            // rendered as a real user id.
            final int userId = SimpleProperties.loadInt(params.getLinkTokenProperties(), "userprofile_userid", Integer.MIN_VALUE);
            if (userId == Integer.MIN_VALUE)
            {
                errors.add(i18n.core("linktoken_error_message_userprofile_no_id"));
            }
            else
            {
                final User_ user = Engine.atoms.getUser(userId);
                // The offending id is passed as the message argument, so the error names it.
                if (! user.isValid())
                {
                    errors.add(i18n.core("linktoken_error_message_userprofile_invalid_id",
                            new String[]{String.valueOf(userId)}));
                }
                else
                {
                    expr.append(" userid ").append(userId);
                    url = params.getUrlGenerator().userDetails(user);
                }
            }
            break;

        // Catches both an unknown and a null link type; the token still gets closed below, with no
        // target and no URL.
        case null, default:
            errors.add(i18n.core("linktoken_error_message_no_type"));
            break;
        }

        // --------------------------------------------------------
        // * Add the link text.
        // --------------------------------------------------------

        if (lt != null && lt.isContent())
        {
            // For content types, title plus id writes '*', title alone writes '|' and id alone
            // writes '#'. Free link text is used only when neither flag is set.
            final boolean showTitle = SimpleProperties.loadBoolean(params.getLinkTokenProperties(), "tractionid_showtitle");
            final boolean showID = SimpleProperties.loadBoolean(params.getLinkTokenProperties(), "tractionid_showid");

            if(showTitle)
            {
                if(showID)
                    expr.append(" '*'");
                else
                    expr.append(" '|'");
            }
            else
            {
                if(showID)
                    expr.append(" '#'");
                else {
                    final String linkText = SimpleProperties.loadString(params.getOtherProperties(), "linktext");
                    if(StringUtils.isNotBlank(linkText))
                    {
                        expr.append(" '");
                        TokenRenderer.printLinkTokenLinkTextAttributeValue(expr, linkText);
                        expr.append("'");
                    }
                }
            }
        }
        else if(lt == RsLinkTokenUtil.LinkType.WIKI_LINK)
        {
            //  -- Wiki links take the link text as 'label'.
            if (! SimpleProperties.loadBoolean(params.getLinkTokenProperties(), "wikiname_showname", false))
            {
                // Link text is written only when the name itself is not shown; wikiname_showname
                // defaults to false here.
                final String linkText = SimpleProperties.loadString(params.getOtherProperties(), "linktext");
                if (StringUtils.isNotBlank(linkText))
                {
                    expr.append(" label='");
                    TokenRenderer.printLinkTokenLinkTextAttributeValue(expr, linkText);
                    expr.append("'");
                }
            }
        }
        else if(lt == RsLinkTokenUtil.LinkType.USER_PROFILE)
        {
            // The user profile link text follows the same rule, hidden when the user's name is
            // shown.
            if (! SimpleProperties.loadBoolean(params.getLinkTokenProperties(), "userprofile_showname"))
            {
                final String linkText = SimpleProperties.loadString(params.getOtherProperties(), "linktext");
                if (StringUtils.isNotBlank(linkText))
                {
                    expr.append(" '");
                    TokenRenderer.printLinkTokenLinkTextAttributeValue(expr, linkText);
                    expr.append("'");
                }
            }
        }
        else
        {
            // This branch also covers the external URL, view and shared-file types and a null
            // type, each getting plain quoted link text when it is not blank.
            final String linkText = SimpleProperties.loadString(params.getOtherProperties(), "linktext");
            if(StringUtils.isNotBlank(linkText))
            {
                expr.append(" '");
                TokenRenderer.printLinkTokenLinkTextAttributeValue(expr, linkText);
                expr.append("'");
            }
        }
        // --------------------------------------------------------
        // The target frame is only written when it is not the default.
        // --------------------------------------------------------
        final String targetFrameName = SimpleProperties.loadString(params.getLinkTokenProperties(), "target_frame_name", DEFAULT_TARGET_FRAME_NAME);
        // The default "_self" is not written, so leaving the frame out of the token and setting it
        // to "_self" render identically.
        if(! DEFAULT_TARGET_FRAME_NAME.equals(targetFrameName) )
        {
            expr.append(" target='");
            TokenRenderer.printTokenAttributeValue(expr, targetFrameName);
            expr.append("'");
        }

        // The token is closed even when errors were recorded, so the token string is always well
        // formed at the outer brackets.
        expr.append(" ]]");

        return new Result(expr.toString(), url, StringUtil.join(errors, ' '));
    }

}
