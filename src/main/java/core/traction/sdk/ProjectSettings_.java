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
import com.bralatix.sdk.util.SequencedSetUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.SectionList;

import core.traction.Engine;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.admin.principal.Principal_;

/**
 * Traction's internal Project Settings implementation.
 */
public final class ProjectSettings_ extends AbstractNamedAtomDataGetProperty<ProjectDataInterpreter>
                                     implements ProjectSettings {

    /**
     * Constructs a ProjectSettings with default values
     * 
     * @return a ProjectSettings object containing default values
     */
    public static final ProjectSettings_ forDefaults() {
        return new ProjectSettings_(defaultProjectDataInterpreter());
    }

    /**
     * Constructs a new Project Settings instance from the given interpreter.
     * 
     * @param projectData   an instance of {@link ProjectDataInterpreter}.
     * @return a settings instance backed by {@code projectData}
     */
    public static final ProjectSettings_ forProjectDataInterpreter(ProjectDataInterpreter projectData) {
        return new ProjectSettings_(projectData);
    }

    /**
     * Returns the data interpreter instance for the default project.
     */
    private static final ProjectDataInterpreter defaultProjectDataInterpreter() {
        return ProjectDataInterpreter.getInstanceForProjectDefaults();
    }

    /**
     * Constructs an instance of ProjectSettings_ from an instance of
     * ProjectDataInterpreter.
     * @param dataInterpreter   a project data interpreter
     */
    private ProjectSettings_(ProjectDataInterpreter dataInterpreter) {
        super(dataInterpreter);
    }

    // --------------------------------------------------------------
    // ProjectSettings public interface methods
    // --------------------------------------------------------------

    @Override
    public final Project getProject() {
        return dataInterpreter.getProject();
    }

    @Override
    public final Logo getLogo(Context c) {
        // for default settings, always use the default logo image property
        if (dataInterpreter.isDefault() || ((Context_) c).security().checkAccessQ(getProject())) {
            return LogoFromLogoImageProperty.getInstance(dataInterpreter.getLogoImageProperty());
        } else {
            // if we don't have permission to read the data in this project, 
            // return a default logo rather than a null value
            return LogoFromLogoImageProperty.getInstance(defaultProjectDataInterpreter().getLogoImageProperty());
        }
    }

    @Override
    public final String getLogoURL(Context c) {
        // for default settings, always use the default logo image property
        if (dataInterpreter.isDefault() || ((Context_) c).security().checkAccessQ(getProject())) {
            // The logo URL follows the same access rule as getLogo, so a user without access never
            // gets a project's image URL.
            return dataInterpreter.getLogoImageProperty().getImage();
        } else {
            // if we don't have permission to read the data in this project, 
            // return a default logo rather than a null value
            return defaultProjectDataInterpreter().getLogoImageProperty().getImage();
        }

    }

    @Override
    public final boolean isSkinOverride() {
        return dataInterpreter.isSkinOverride();
    }

    @Override
    public final Skin getSkin(Context c) {
        return dataInterpreter.getSkin((Context_) c);
    }

    @Override
    public final TractionId getSidebarEntryId(Context c) {
        TractionId id = dataInterpreter.getSidebarEntryId();
        // The sidebar id is returned only if readable in the current mode; otherwise null, which
        // looks the same as no sidebar.
        if (c.getSecurityManager().checkReadInModeQ(id)) {
            return id;
        } else {
            return null;
        }
    }

    @Override
    public final boolean hasRoots() {
        return dataInterpreter.hasRoots();
    }

    @Override
    public final SequencedSet<? extends TractionId> getRoots(Context c) {

        // the roots are persistently stored as a character-delimited
        // string of TractionId long values, so we need to:
        //
        // 1. get the delimited string of TractionId long values
        // 2. split the string on its delimiter to get the element strings
        // 3. convert each element to a corresponding Java long value
        // 4. convert each Java long value to a TractionId value
        // 5. filter those TractionId values that don't have read access mode
        // 6. return the resulting filtered values as a SequencedSet<TractionId>

        String roots = dataInterpreter.getPropertiesNoDefaults().getProperty("roots");
        // A null, empty or whitespace-only "roots" value gives an empty set.
        if (StringUtils.isBlank(roots)) {
            return SequencedSetUtil.emptySequencedSet();
        } else {
            // get the security manager, so we can double-check the user's view
            // status for each of the roots; we don't want, for instance,
            // to show the sidebar to someone who can't see the entries it contains
            TractionSecurityManager_ security = ((Context_) c).security();

            // Example: " 12, 7,12 " gives 12 and 7 in that order; the second 12 is dropped by the
            // LinkedHashSet, which keeps first-seen order.
            return StringUtil.getTrimmedNonEmptyListElements(roots).stream() // get the root ID strings
                             .mapToLong(NativeTypeConversion.STRING2L) // convert to longs
                             .mapToObj(Engine.atoms::getEntryId) // convert to TractionId values
                             .filter(TractionId::isValid) // filter out invalid ID values
                             .filter((TractionId id) -> {
                                // Roots are checked with a permission test, not the session's mode
                                // check used for the sidebar id.
                                return security.checkReadQ(id, PermissionsTestModerationMode.PERMISSION);
                            }) // filter down to only those roots that are in READ status for the session user
                             .collect(Collectors.toCollection(LinkedHashSet::new)); // convert to SequencedSet<TractionId>
        }
    }

    @Override
    public final SectionList getNewspageSections(Context c) {
        return dataInterpreter.getNewspageSections((Context_) c);
    }

    @Override
    public final String getNewspageName() {
        return dataInterpreter.getNewspageName();
    }

    @Override
    public final String getNewspageTitle() {
        return dataInterpreter.getNewspageTitle();
    }

    @Override
    public final boolean getShowNewspageTitle() {
        return dataInterpreter.getShowNewspageTitle();
    }

    @Override
    public final boolean hasMembers(Context c) {
        // Without read access hasMembers returns false, so a caller cannot tell "no members" from
        // "not allowed to see".
        if (c.getSecurityManager().checkReadQ(getProject()) == false) {
            // if the current user cannot read the project
            // then it has no members
            return false;
        } else {
            // if the current user can read the project
            // then the member state of the project is reportable
            return dataInterpreter.hasMembers();
        }
    }

    @Override
    public final String getMembersGroupPrincipalEncoding(Context c) {
        // if the current user does not have project
        // administrative permission for the specified
        // project, then the identity of the members
        // group principal is not reportable
        if (!c.getSecurityManager().checkAdminQ(getProject())) {
            return null;
        } else {
            return dataInterpreter.getMembersPrincipalGroupEncoding();
        }
    }

    @Override
    public final Principal getMembersGroup(Context c) {
        // Going through the checked getter makes getMembersGroup follow the same admin rule and
        // return null in the same cases.
        String encoding = getMembersGroupPrincipalEncoding(c);
        if (encoding == null) {
            return null;
        } else {
            return Principal_.create(encoding);
        }
    }

    @Override
    public final boolean requiresNamedArticles() {
        return dataInterpreter.requiresNamedArticles();
    }

    @Override
    public final boolean nameArticlesByDefault() {
        return dataInterpreter.nameArticlesByDefault();
    }

    @Override
    public final boolean publishEntriesByDefault() {
        return dataInterpreter.publishEntriesByDefault();
    }

    @Override
    public final boolean authorsCanChangePublishStatus() {
        return dataInterpreter.authorsCanChangePublishStatus();
    }

    @Override
    public final String getDefaultEntryStyle() {
        return dataInterpreter.getDefaultEntryStyle();
    }

    @Override
    public final Set<EntryFilter> getEntryFilters() {
        return dataInterpreter.getEntryFilters();
    }

    @Override
    public final boolean getMailboxEnabled() {
        return dataInterpreter.hasEnabledAndPublishedMailbox();
    }

    @Override
    public final String getMailboxAddress(Context c) {
        // The context is not used, so the mailbox addresses come back without any access check.
        return dataInterpreter.getMailboxAddress();
    }

    @Override
    public final String getMailboxAdminAddress(Context c) {
        return dataInterpreter.getMailboxAdminAddress();
    }

    @Override
    public final List<HeaderLabelRule> getHeaderLabelRules() {
        return dataInterpreter.getHeaderLabelRules();
    }

    @Override
    public final List<AliasLabelRule> getAliasLabelRules() {
        return dataInterpreter.getAliasLabelRules();
    }

    @Override
    public final Set<MailFilter> getMailFilters() {
        return dataInterpreter.getMailFilters();
    }

    @Override
    public final boolean isSuitableCatchAllProject() {
        return dataInterpreter.isSuitableCatchAllProject();
    }

    @Override
    public final Acl getAccessControlList() {
        return dataInterpreter.getAccessControlList();
    }

    @Override
    public final List<Principal> getPrincipalGroups(Context c) throws AuthenticationException {
        return dataInterpreter.getPrincipalGroups(c);
    }

    @Override
    public final Entry.StandardIntrinsicDateType getDefaultEntryDateDisplayType() {
        return dataInterpreter.getDefaultEntryDateDisplayType();
    }

    @Override
    public final Entry.AttributionDisplayType getDefaultEntryAttributionDisplayType() {
        return dataInterpreter.getDefaultEntryAttributionDisplayType();
    }

    @Override
    public final boolean includeInExternalSearchEngineIndex() {
        String val = SimpleProperties.loadString(this, "extsearch_include");
        // StringUtils.lowerCase returns null for null, and case null sends an unset property to
        // the default instead of throwing.
        return switch (StringUtils.lowerCase(val)) {
            case "false" ->
                // don't include ever
                false;
            case "track_status" ->
                // include track active status
                getProject().isActive();
            // Any value other than "false" or "track_status", in any letter case, counts as
            // included.
            case null, default ->
                // everything else is included
                true;
        };
    }

    @Override
    public final SearchEngine.IndexIncludeMode getShareFileSearchEngineIndexIncludeMode() {
        String val = SimpleProperties.loadString(this, "extsearch_share_include");
        // Matching ignores case; an unset or unknown value means the share files are fully
        // indexed.
        return switch (StringUtils.lowerCase(val)) {
            case "false" ->
                SearchEngine.IndexIncludeMode.EXCLUDE;
            case "metadata_only" ->
                SearchEngine.IndexIncludeMode.METADATA_ONLY;
            case null, default ->
                SearchEngine.IndexIncludeMode.INCLUDE;
        };
    }

}
