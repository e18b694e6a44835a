package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.edit.EntryFilter;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.mail.input.AliasLabelRule;
import com.bralatix.sdk.mail.input.HeaderLabelRule;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.Section;

import core.traction.Engine;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.admin.principal.Principal_;

/**
 * {@link ProjectSettings} implementation
 * backed by a {@link ProjectDataInterpreter}
 */
public final class ProjectSettings_ extends AbstractNamedAtomDataGetProperty<ProjectDataInterpreter> implements ProjectSettings {
    //----------------------------------------------------------------------------------------------------------------
    //Population
    /**
     * Creates an instance with default settings
     * @return the new instance
     */
    public final static ProjectSettings_ forDefaults() {
        // Wraps the shared project defaults interpreter, so isDefault() holds and logo lookups
        // skip the access check.
        return new ProjectSettings_(defaultProjectDataInterpreter());
    }

    /**
     * Creates an instance using the input {@link ProjectDataInterpreter}
     * @param projectData the {@link ProjectDataInterpreter}
     * @return the new instance
     */
    public final static ProjectSettings_ forProjectDataInterpreter(ProjectDataInterpreter projectData) {
        return new ProjectSettings_(projectData);
    }

    /*
     * Return the project data interpreter for the project defaults.
     */
    private final static ProjectDataInterpreter defaultProjectDataInterpreter() {

        // Used both by forDefaults and as the fallback logo source when the caller lacks access.
        return ProjectDataInterpreter.getInstanceForProjectDefaults();
    }

    private ProjectSettings_(ProjectDataInterpreter projectData) {
        super(projectData);

    }

    /**
     * {@inheritDoc}
     * @return the project of the enclosing {@link ProjectDataInterpreter}
     */
    @Override
    public final Project getProject() {
        return dataInterpreter.getProject();
    }

    /**
     * Returns the default or project-specific logo
     * @return the project-specific logo, or the default one if the requesting
     * user can't access the project
     */
    @Override
    public final Logo getLogo(Context cntxt) {
        // Default settings are public; otherwise a caller without access sees the default logo,
        // which hides the project's own.
        if (dataInterpreter.isDefault()           ||
            ((Context_) cntxt).security().checkAccessQ(getProject())) {
            return LogoFromLogoImageProperty.getInstance(dataInterpreter.getLogoImageProperty());
        } else {
            return LogoFromLogoImageProperty.getInstance(defaultProjectDataInterpreter().getLogoImageProperty());
        }
    }

    /**
     * Returns the logo image URL, or the default one if the requesting user can't access the project.
     * @param cntxt the target context
     * @return the logo image URL, or the default one if the requesting user can't access the project.
     */
    @Override
    public final String getLogoURL(Context cntxt) {
        // Same access rule as getLogo, applied to the raw image URL.
        if (dataInterpreter.isDefault()        ||
            ((Context_) cntxt).security().checkAccessQ(getProject())) {
            return dataInterpreter.getLogoImageProperty().getImage();
        } else {
            return defaultProjectDataInterpreter().getLogoImageProperty().getImage();
        }
    }

    /**
     * Returns true if there is a project-specific skin set, false if
     * the default skin (probably instance-specific) should be used
     * @return true if there is a project-specific skin set, false if
     * the default skin (probably instance-specific) should be used
     * @see #getSkin(Context)
     */
    @Override
    public final boolean isSkinOverride() {
        return dataInterpreter.isSkinOverride();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Skin getSkin(Context context) {
        return dataInterpreter.getSkin((Context_) context);
    }

    /**
     * Return the sidebar entry
     * @param cntxt the target context
     * @return the sidebar entry, or {@code null} if the requesting user doesn't have permission to read it
     */
    @Override
    public final TractionId getSidebarEntryId(Context cntxt) {
        TractionId id = dataInterpreter.getSidebarEntryId();
        // The sidebar id is hidden by returning null when the caller cannot read the entry.
        if (cntxt.getSecurityManager().checkReadQ(id)) return id;
        else return null;
    }

    /**
     * {@inheritDoc}
     * @see #getRoots(Context)
     */
    @Override
    public final boolean hasRoots() { return dataInterpreter.hasRoots(); }

    /**
     * {@inheritDoc}
     * The roots are read from the project's own <code>roots</code> property:
     * <ol>
     *   <li>Returns only those roots that the requesting principal
     *   can read.
     *   <li>Non-valid roots are skipped.
     *   <li>Duplicates are removed.
     * </ol>
     */
    @Override
    public final TractionId[] getRoots(Context context) {
        // Reads without defaults, so roots configured on the defaults never leak into a project.
        String roots = dataInterpreter.getPropertiesNoDefaults().getProperty("roots");
        // A missing or blank property gives an empty array, not null.
        if(StringUtils.isBlank(roots)) return new TractionId[0];
        TractionSecurityManager_ security = ((Context_) context).security();
        // Example: "12, 12, 7" yields at most two ids, with 12 kept once. Unreadable or invalid
        // ids are dropped, and order follows first occurrence.
        return StringUtil.getTrimmedNonEmptyListElements(roots).
                    map(NativeTypeConversion.STRING2LONG).
                    map(Engine.atoms::getEntryId).
                    filter(TractionId::isValid).
                    filter(eId -> security.checkReadQ(eId, PermissionsTestModerationMode.PERMISSION)).
                    distinct().
                    toArray(TractionId[]::new);
    }

    /**
     * Returns the list of sections that comprise the newspage view for the project.
     * @param cntxt the target context
     * @return The list of page sections for this project.
     */
    @Override
    public final List<? extends Section> getNewspageSections(Context cntxt) {
        return ((ProjectDataInterpreter) dataInterpreter).getNewspageSections((Context_) cntxt);
    }

    /**
     * Returns the URL name of this project's newspage
     * @return the URL name of this project's newspage
     */
    @Override
    public final String getNewspageName() { return dataInterpreter.getNewspageName(); }

    /**
     * Returns the title of this project's newspage
     * @return the title of this project's newspage
     */
    @Override
    public final String getNewspageTitle() { return dataInterpreter.getNewspageTitle(); }

    /**
     * Returns whether the title of this project's newspage should be shown
     * @return whether the title of this project's newspage should be shown
     */
    @Override
    public final boolean getShowNewspageTitle() { return dataInterpreter.getShowNewspageTitle(); }

    /**
     * {@inheritDoc}
     * This implementation returns <code>false</code> if the requesting principal can't
     * read the project.
     * @param cntxt the target {@link Context}
     * @return <code>false</code> if the requesting principal can't
     * read the project, the property's value otherwise
     */
    @Override
    public final boolean hasMembers(Context cntxt) {
        // Membership is only revealed to callers who can read the project.
        if(!cntxt.getSecurityManager().checkReadQ(getProject())) return false;
        else return dataInterpreter.hasMembers();
    }

    /**
     * Returns the Principal encoding for the group, if any, associated
     * with this project's membership.
     * @param cntxt the target context
     * @return the Principal encoding for the group, if any, associated
     * with this project's membership, <code>null</code> if the requesting user
     * can't administer the project or the property's value is <code>null</code>.
     */
    @Override
    public final String getMembersGroupPrincipalEncoding(Context cntxt) {
        // The group encoding is only revealed to project administrators.
        if(!cntxt.getSecurityManager().checkAdminQ(getProject())) return null;
        else return dataInterpreter.getMembersPrincipalGroupEncoding();
    }

    /**
     * Returns {@link Principal} group, if any, associated
     * with this project's membership.
     * @param cntxt the target context
     * @return the {@link Principal} group, if any, associated
     * with this project's membership,  <code>null</code> if the requesting user
     * can't administer the project or the property's value is <code>null</code>.
     */
    @Override
    public final Principal getMembersGroup(Context cntxt) {
        String encoding = getMembersGroupPrincipalEncoding(cntxt);
        // Admin gating is inherited from getMembersGroupPrincipalEncoding, so non-admins get null
        // here too.
        if(encoding == null) return null;
        else return Principal_.create(encoding);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean requiresNamedArticles() { return dataInterpreter.requiresNamedArticles(); }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean nameArticlesByDefault() { return dataInterpreter.nameArticlesByDefault(); }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean publishEntriesByDefault() { return dataInterpreter.publishEntriesByDefault(); }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean authorsCanChangePublishStatus() { return dataInterpreter.authorsCanChangePublishStatus(); }

    /**
     * Returns the default style for entries in this forum
     * @return the entry style name
     */
    @Override
    public final String getDefaultEntryStyle() { return dataInterpreter.getDefaultEntryStyle(); }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public final String getDefaultEmailReplySubject() { return dataInterpreter.getDefaultEmailReplySubject(); }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public final String getDefaultEmailReplyFromAddress(Context cntxt) {
        return dataInterpreter.getDefaultEmailReplyFromAddress(cntxt);
    }

    /**
     * Returns the entry filters of this project, if any
     * @return the entry filters of this project, if any
     * @see #getMailFilters()
     */
    @Override
    public final EntryFilter[] getEntryFilters() {
        return dataInterpreter.getEntryFilters();
    }

    /**
     * Returns <code>true</code> if the project has an enabled and published mailbox,
     * <code>false</code> otherwise.
     * @return <code>true</code> if the project has an enabled and published mailbox,
     * <code>false</code> otherwise.
     */
    @Override
    public final boolean getMailboxEnabled() {
        return dataInterpreter.hasEnabledAndPublishedMailbox();
    }

    /**
     * Returns mailbox address for this project.
     * @param cntxt the target context
     * @return mailbox address for this project.
     */
    @Override
    public final String getMailboxAddress(Context cntxt) {
        return dataInterpreter.getMailboxAddress();
    }

    /**
     * Returns alternate administrative mailbox address for this project.
     * @param cntxt the target context
     * @return alternate administrative mailbox address for this project.
     */
    @Override
    public final String getMailboxAdminAddress(Context cntxt) {
        return dataInterpreter.getMailboxAdminAddress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<HeaderLabelRule> getHeaderLabelRules() {
        return ((ProjectDataInterpreter) dataInterpreter).getHeaderLabelRules();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<AliasLabelRule> getAliasLabelRules() {
        return ((ProjectDataInterpreter) dataInterpreter).getAliasLabelRules();
    }

    /**
     * Returns the mail filters specified for the project.
     * @return the mail filters specified for the project.
     */
    @Override
    public final MailFilter[] getMailFilters() {
        return dataInterpreter.getMailFilters();
    }

    /**
     * Returns whether this project is a suitable destination
     * project for mail that doesn't have a destination project
     * specified.
     * @return whether this project is a suitable destination
     * project for mail that doesn't have a destination
     * project specified
     */
    @Override
    public final boolean isSuitableCatchAllProject() {
        return dataInterpreter.isSuitableCatchAllProject();
    }

    /**
     * Returns the access control list for this project.
     * @return the access control list for this project.
     * @see #getProject()
     */
    @Override
    public final Acl getAccessControlList() { return dataInterpreter.getAccessControlList(); }

    /**
     * {@inheritDoc}
     * @see #getProject()
     * @see ProjectDataInterpreter#getPrincipalGroups(Context)
     * @throws AuthenticationException if the principal groups can't be obtained
     * for the requesting user
     */
    @Override
    public final List<Principal> getPrincipalGroups(Context cntxt) throws AuthenticationException {
        return ((ProjectDataInterpreter) dataInterpreter).getPrincipalGroups(cntxt);
    }

    /**
     * {@inheritDoc}
     * @see #getProject()
     * @see Entry#getIntrinsicDateType()
     * @see Entry#getAttributionDisplayType()
     */
    @Override
    public final Entry.StandardIntrinsicDateType getDefaultEntryDateDisplayType() {
        return dataInterpreter.getDefaultEntryDateDisplayType();
    }

    /**
     * {@inheritDoc}
     * @see #getProject()
     * @see Entry#getIntrinsicDateType()
     * @see Entry#getAttributionDisplayType()
     */
    @Override
    public final Entry.AttributionDisplayType getDefaultEntryAttributionDisplayType() {
        return dataInterpreter.getDefaultEntryAttributionDisplayType();
    }

    /**
     * Whether the entries in this project are included in
     * external search engine indexes, read from the
     * <code>extsearch_include</code> property: <code>false</code>
     * excludes them, <code>track_status</code> follows the project's
     * active status and any other value includes them.
     * <p>{@inheritDoc}
     * <em>Note: companion method to {@link #getShareFileSearchEngineIndexIncludeMode()}
     */
    @Override
    public final boolean includeInExternalSearchEngineIndex() {
        // Matching ignores case, so "FALSE" and "False" both exclude the project.
        String override = SimpleProperties.loadString(this, "extsearch_include");
        // The case null label makes an unset property reach the default branch; otherwise a switch
        // on null would throw.
        switch (StringUtils.lowerCase(override)) {
            case "false": return false;
            // Tracks the project's current active state, so deactivating the project drops it from
            // external indexing.
            case "track_status": return getProject().isActive();
            // Any unrecognized value, including typos, means include.
            case null, default: return true;
        }
    }

    /**
     * {@inheritDoc}
     * Read from the <code>extsearch_share_include</code> property.
     */
    @Override
    public final SearchEngine.IndexIncludeMode getShareFileSearchEngineIndexIncludeMode() {
        String override = SimpleProperties.loadString(this, "extsearch_share_include");
        switch (StringUtils.lowerCase(override)) {
            case "false": return SearchEngine.IndexIncludeMode.EXCLUDE;
            case "metadata_only": return SearchEngine.IndexIncludeMode.METADATA_ONLY;
            // Unset or unrecognized values give full INCLUDE, matching
            // includeInExternalSearchEngineIndex.
            case null, default: return SearchEngine.IndexIncludeMode.INCLUDE;
        }
    }
}
