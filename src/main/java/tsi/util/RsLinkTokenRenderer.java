package tsi.util;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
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
import core.traction.journal.RequestModerationParameters;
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
import tsi.view.URLspec;

/**
 * A class that turns the set of properties from a link token dialog into an RS expression and
 * optional URL using the standard Tractiontools engine routines.
 *
 * <p>The inputs are in the form of properties passed to the class via the link token properties,
 * "other" properties, and a {@link Context_} object.</p>
 *
 */
public class RsLinkTokenRenderer extends RsLinkTokenUtil
{
    public static final String OTHER_PROP_NAME_LINK_TEXT = "linktext";
    public static final String DEFAULT_TARGET_FRAME_NAME = "_self";
    public static final String TOKEN_ATTR_NAME_TARGET_FRAME_NAME = "target";
    public static final String TOKEN_ATTR_NAME_WIKI_LINK_TEXT = "label";

    private static final RsLinkTokenRenderer instance = new RsLinkTokenRenderer();

    private RsLinkTokenRenderer()
    {
    }

    /**
     * As singleton, this has no public constructors and the only way to get a reference is through
     * this static access point.
     *
     * @return the single instance of this class.
     */
    public static final RsLinkTokenRenderer getInstance()
    {
        return instance;
    }

    /**
     * This is a simple contained object returned by the main render method to indicate the result.
     * It contains both the (possibly-partial) RS expression and the URL, if available.
     *
     * @see #render(RenderParameters)
     */
    public static final class Result
    {
        private final String expr;
        private final String url;
        private final String errors;

        /**
         * Result constructed by the main renderer method.
         *
         * @param expr the RS expression
         * @param url the URL
         * @param errors errors encountered
         */
        public Result(String expr, String url, String errors)
        {
            this.expr = expr;
            this.url = url;
            // A null error string is stored as empty so equals and hashCode can call errors
            // methods without a null check; expr is not normalized and must be non-null for them.
            this.errors = (errors == null ? "" : errors);
        }

        public String getLinkTokenString()
        {
            return expr;
        }

        public String getUrl()
        {
            return url;
        }

        public String getErrors()
        {
            return errors;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object other)
        {
            if (other instanceof Result r)
            {
                if (!expr.equals(r.expr)) return false;
                if (!errors.equals(r.errors)) return false;
                // The URL is null whenever rendering failed to resolve one, so it is compared
                // null-safely unlike the other two fields.
                if (url == null)
                {
                    if (r.url != null) return false;
                }
                else if (!url.equals(r.url)) return false;
                return true;
            }
            return false;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            int hash = 1;
            hash = hash * 31 + expr.hashCode();
            // A null URL adds nothing to the hash, consistent with equals treating two null URLs
            // as equal.
            if (url != null) hash = hash * 31 + url.hashCode();
            hash = hash * 31 + errors.hashCode();
            return hash;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            return "expr=" + expr + "; errors=" + errors + "; url=" + url;
        }

    }

    /**
     * Internal interface used to dereference the various parameters needed to render RS properly
     * and therefore must be implemented by objects that will be passed to
     * {@link RsLinkTokenRenderer#render(RenderParameters)}.
     */
    public interface RenderParameters
    {
        /**
         * @return the context.
         */
        public abstract Context_ getContext();

        /**
         * @return the properties set in the RS link token dialog, except for remnants of the "other
         *         properties".
         */
        public abstract GetProperty getLinkTokenProperties();

        /**
         * @return properties relating to the link token that are not *just* RS properties. This is
         *         typically used to hold the "linktext" property set by certain editors for the
         *         "raw" HTML link text, whereas the standard rendering facilities produce a more
         *         sophisticated version that indicates the content being referred to.
         *         <p>
         *         This method can return null.
         *         </p>
         */
        public abstract GetProperty getOtherProperties();

        /**
         * @return the SdkFactory.
         *         <p>
         *         Default implementation, provided for convenience, delegates to
         *         {@link #getContext()}.
         *         </p>
         */
        public default SdkFactory getSdkFactory() {
            return getContext().getSdkFactory();
        }

        /**
         * @return the TractionUrlGenerator.
         *         <p>
         *         Default implementation, provided for convenience, delegates to
         *         {@link #getContext()}.
         *         </p>
         */
        public default TractionUrlGenerator getUrlGenerator() {
            return getContext().getUrl().getUrlGenerator();
        }

        /**
         * @return the RequestModerationParameters for looking up content atoms.
         *         <p>
         *         Default implementation, provided for convenience, delegates to
         *         {@link #getContext()}.
         *         </p>
         */
        public default RequestModerationParameters getRequestModerationParameters()
        {
            return getContext().security().getRequestModerationParameters();
        }

        /**
         * @return the URLspec specification.
         *         <p>
         *         Default implementation, provided for convenience, delegates to
         *         {@link #getContext()}.
         *         </p>
         */
        public default URLspec getUrlSpecForRsLookups()
        {
            return getContext().urlspec;
        }

    }

    /**
     * A trivial implementation of the {@link RenderParameters} interface.
     */
    public static class SimpleRenderParameters implements RenderParameters
    {
        private final Context_ ctx;
        private final GetProperty linkTokenProps;
        private final GetProperty otherProps;

        /**
         * Initializing constructor.
         *
         * @param ctx the context.
         * @param linkTokenProps the link token properties.
         * @param otherProps the other relevant properties.
         */
        public SimpleRenderParameters(Context_ ctx, GetProperty linkTokenProps, GetProperty otherProps)
        {
            this.ctx = ctx;
            this.linkTokenProps = linkTokenProps;
            this.otherProps = otherProps;
        }

        /*
         * (non-Javadoc)
         * @see tsi.util.RsLinkTokenRenderer.RenderParameters#getContext()
         */
        @Override
        public Context_ getContext()
        {
            return ctx;
        }

        /*
         * (non-Javadoc)
         * @see tsi.util.RsLinkTokenRenderer.RenderParameters#getLinkTokenProperties()
         */
        @Override
        public GetProperty getLinkTokenProperties()
        {
            return linkTokenProps;
        }

        /*
         * (non-Javadoc)
         * @see tsi.util.RsLinkTokenRenderer.RenderParameters#getOtherProperties()
         */
        @Override
        public GetProperty getOtherProperties()
        {
            return otherProps;
        }

    }

    /**
     * This is the main external access point for this class.
     * <p>
     * Builds the link token expression from the link token properties of the given parameters,
     * using the other properties for any custom link text, and resolves the matching URL where
     * possible.
     *
     * @param params the parameters to use.
     * @return the result.
     */
    public final Result render(RenderParameters params)
    {
        // Every branch below appends its own leading space, so the expression stays well formed as
        // "[[ /link x ... ]]" even when a branch adds nothing.
        final StringBuilder expr = new StringBuilder("[[ /link");
        final List<String> errors = new ArrayList<String>();
        String url = null;

        // An unknown or blank type name yields null, which the switch routes to the "no type"
        // error.
        LinkType lt = LinkType.linkTypeNameToType(params.getLinkTokenProperties().getProperty(LINK_PROP_NAME_TYPE));
        switch (lt)
        {
            case EXTERNAL_URL:
                url = params.getLinkTokenProperties().getProperty(LINK_PROP_NAME_EXTERNAL_URL);
                // An empty URL string is accepted here; only an absent property is reported.
                if (url != null)
                {
                    expr.append(" ");
                    UrlUtil.printSelectivelyEncodedUrlForRSTokenAttribute(expr, url);
                }
                else
                {
                    errors.add(i18n.core("linktoken_error_message_url_no_url"));
                }
                break;

            case TRACTION_CONTENT:
                String idStr = params.getLinkTokenProperties().getProperty(LINK_PROP_NAME_TRACTIONID);
                if (idStr != null)
                {
                    List<RsProjectEntryID> recs = RapidSelector_.loadRsProjectEntryIdList(idStr, params.getUrlSpecForRsLookups());
                    // An ID spec that resolves to nothing is reported, as is a missing tractionid
                    // property.
                    if (CollectionsUtil.isNullOrEmpty(recs))
                    {
                        errors.add(i18n.core("linktoken_error_message_tractionid_invalid_id_spec"));
                    }
                    else
                    {
                        int sz = recs.size();
                        // Several IDs produce one target per ID in the expression and a single URL
                        // covering all of them.
                        if (sz > 1)
                        {
                            ArrayList<TractionId> validIDs = new ArrayList<TractionId>();
                            for (RsProjectEntryID o : recs)
                            {
                                TractionId_ target = Engine.atoms.getId(o);
                                validIDs.add(target);
                                expr.append(" ").append(target.toString());
                            }
                            url = params.getUrlGenerator().multipleEntries(validIDs);
                        }
                        else
                        {
                            // With one record the record's own string form is written instead of
                            // the looked-up ID, so the expression keeps what the lookup parsed.
                            RsProjectEntryID rsid = recs.getFirst();
                            expr.append(" ").append(rsid.toString());
                            switch (rsid.type)
                            {
                                case 2:
                                case 4:
                                    // An entry of -1 under these types maps to the start page
                                    // rather than to a rapid selector URL.
                                    if (rsid.entry == -1)
                                    {
                                        url = params.getUrlGenerator().startpage(params.getContext());
                                    }
                                    else
                                    {
                                        url = params.getUrlGenerator().rapidSelector(rsid.toString());
                                    }
                                    break;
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

            case WIKI_LINK:
                String wikiName = params.getLinkTokenProperties().getProperty(LINK_PROP_NAME_WIKI_NAME);
                if (StringUtils.isBlank(wikiName))
                {
                    errors.add(i18n.core("linktoken_error_message_wikilink_no_name"));
                }
                else
                {
                    String proj = params.getLinkTokenProperties().getProperty(LINK_PROP_NAME_WIKI_NAME_PROJECT);
                    Project p;
                    int pid;

                    // A missing project or "*" means no particular project, carried as pid -1 and
                    // written as "::*".
                    if ((proj != null) && !"*".equals(proj))
                    {
                        p = params.getSdkFactory().createProject(proj);
                        pid = p.getId();
                    }
                    else
                    {
                        pid = -1;
                        p = null;
                    }

                    // fetch the active page name
                    PageName_ pageName = Engine.atoms.getCurrentName(pid, wikiName, params.getRequestModerationParameters());
                    // The URL points at the page name current for the moderation parameters, while
                    // the expression keeps the name as typed.
                    url = params.getUrlGenerator().pageName(pageName);

                    expr.append(" ");
                    if (pid == -1)
                    {
                        expr.append("::" + "*");
                    }
                    else
                    {
                        expr.append("::" + p.getName());
                    }
                    expr.append(" '");
                    TokenRenderer.printLinkTokenLinkTextAttributeValue(expr, wikiName);
                    expr.append("'");
                }
                break;

            case USER_PROFILE:
                // Integer.MIN_VALUE is the sentinel for a missing or unreadable ID, so that value
                // itself can never be linked.
                int userId = SimpleProperties.loadInt(params.getLinkTokenProperties(), LINK_PROP_NAME_USERPROFILE_ID, Integer.MIN_VALUE);
                if (userId == Integer.MIN_VALUE)
                {
                    errors.add(i18n.core("linktoken_error_message_userprofile_no_id"));
                }
                else
                {
                    User_ user = Engine.atoms.getUser(userId);
                    if (!user.isValid())
                    {
                        errors.add(i18n.core("linktoken_error_message_userprofile_invalid_id", new String[]{String.valueOf(userId)}));
                    }
                    else
                    {
                        expr.append(" userid ").append(userId);

                        url = params.getUrlGenerator().userDetails(user);
                    }
                }
                break;

            case PROJECT_SHARED_FILE:
                String shareURL = params.getLinkTokenProperties().getProperty(LINK_PROP_NAME_SHARE_URL);

                if (shareURL == null)
                {
                    errors.add(i18n.core("linktoken_error_message_share_no_url"));
                }
                else
                {
                    expr.append(" ");
                    // The encoded form is used both in the expression and as the URL, so the two
                    // always match.
                    shareURL = UrlUtil.getSelectivelyEncodedUrlForRSTokenAttribute(shareURL);
                    expr.append(shareURL);
                    url = shareURL;
                }
                break;

            case TRACTION_VIEW:
                String finalRS = params.getLinkTokenProperties().getProperty(LINK_PROP_NAME_RS_EXPRESSION);
                if (finalRS == null)
                {
                    errors.add(i18n.core("linktoken_error_message_rs_no_expression"));
                }
                else
                {
                    // The lookup below needs the "link " prefix; it is added only when absent so
                    // an expression that already has it is not doubled.
                    if (!finalRS.startsWith("link "))
                    {
                        finalRS = "link " + finalRS;
                    }

                    // an ambiguous expression is reported as an error
                    RsResponse rs = RsProcessor.lookup(finalRS, params.getUrlSpecForRsLookups(), 1, 1610612735);
                    if (rs.isAmbiguous())
                    {
                        errors.add(i18n.core("linktoken_error_message_rs_ambiguous_expression"));
                    }
                    else
                    {
                        // After the prefix was ensured above this always holds; the prefix is
                        // stripped because "/link" already opens the token.
                        if (finalRS.startsWith("link "))
                        {
                            finalRS = finalRS.substring(5);
                        }

                        expr.append(" ").append(finalRS);

                        url = params.getUrlGenerator().rapidSelector(finalRS);
                    }
                }
                break;

            // A null selector is handled here explicitly so that a switch over a null enum does
            // not throw.
            case null, default:
                errors.add(i18n.core("linktoken_error_message_no_type"));
                break;
        }

        // Only content types choose a display form through the show-title and show-ID flags; for
        // them the free link text is used only when both flags are off.
        if ((lt != null) && (lt.isContent()))
        {
            boolean showTitle = SimpleProperties.loadBoolean(params.getLinkTokenProperties(), LINK_PROP_NAME_TRACTIONID_SHOW_TITLE);
            boolean showID = SimpleProperties.loadBoolean(params.getLinkTokenProperties(), LINK_PROP_NAME_TRACTIONID_SHOW_ID);

            if (showTitle)
            {
                if (showID)
                {
                    // both -- titleID
                    // in this case, we don't care about what was passed in
                    expr.append(" '*'");
                }
                else
                {
                    // only show title -- titleOnly
                    // in this case, we don't care about what was passed in
                    expr.append(" '|'");
                }
            }
            else
            {
                if (showID)
                {
                    // only show ID -- idOnly
                    // in this case, we don't care about what was passed in
                    expr.append(" '#'");
                }
                else
                {
                    // neither -- append a custom name if it's there, if not, nothing
                    String linkText = SimpleProperties.loadString(params.getOtherProperties(), OTHER_PROP_NAME_LINK_TEXT);
                    if (StringUtils.isNotBlank(linkText))
                    {
                        expr.append(" '");
                        TokenRenderer.printLinkTokenLinkTextAttributeValue(expr, linkText);
                        expr.append("'");
                    }
                }
            }
        }
        else if (lt == LinkType.WIKI_LINK)
        {
            // Wiki links carry custom text as a named label attribute, unlike the positional
            // quoted text of the other types.
            if (!SimpleProperties.loadBoolean(params.getLinkTokenProperties(), LINK_PROP_NAME_WIKI_NAME_SHOW_NAME, false))
            {
                // we need to check for the override here, which is a strange little case
                String linkText = SimpleProperties.loadString(params.getOtherProperties(), OTHER_PROP_NAME_LINK_TEXT);
                if (StringUtils.isNotBlank(linkText))
                {
                    expr.append(" label='");
                    TokenRenderer.printLinkTokenLinkTextAttributeValue(expr, linkText);
                    expr.append("'");
                }
            }
        }
        else if (lt == LinkType.USER_PROFILE)
        {
            if (!SimpleProperties.loadBoolean(params.getLinkTokenProperties(), LINK_PROP_NAME_USERPROFILE_SHOW_NAME))
            {
                // we need to check for the override here, which is a strange little case
                String linkText = SimpleProperties.loadString(params.getOtherProperties(), OTHER_PROP_NAME_LINK_TEXT);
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
            // most other things, if there is a name
            String linkText = SimpleProperties.loadString(params.getOtherProperties(), OTHER_PROP_NAME_LINK_TEXT);
            if (StringUtils.isNotBlank(linkText))
            {
                expr.append(" '");
                TokenRenderer.printLinkTokenLinkTextAttributeValue(expr, linkText);
                expr.append("'");
            }
        }

        // The default "_self" is omitted from the expression, so only a non-default frame adds a
        // target attribute.
        String targetFrameName = SimpleProperties.loadString(
                params.getLinkTokenProperties(),
                "target_frame_name",
                DEFAULT_TARGET_FRAME_NAME);

        if (!DEFAULT_TARGET_FRAME_NAME.equals(targetFrameName))
        {
            expr
                .append(" ")
                .append(TOKEN_ATTR_NAME_TARGET_FRAME_NAME)
                .append("='");
            TokenRenderer.printTokenAttributeValue(expr, targetFrameName);
            expr.append("'");
        }

        expr.append(" ]]");

        // Errors are joined with single spaces; the expression is returned even when errors exist,
        // possibly incomplete.
        return new Result(expr.toString(), url, StringUtil.join(errors, ' '));
    }

}
