/*
 * Builds, for each kind of found object (named entries, files, label names, principals, admin
 * objects and view actions), a function that turns one object into the list of CandidateHit
 * instances scoring each of its searchable fields against the query. Each provider takes the
 * query's context and its simple and advanced text-matching scorers when created through the
 * static getters at the end. Within these providers the advanced scorer handles names and
 * identifiers, and the simple scorer handles free text such as snippets, descriptions and tips.
 * The field name stored in each hit, such as "rs" or "otheremail2", records which property
 * matched. Several providers skip a field whose text equals an earlier one, ignoring case and
 * whitespace, so the same text is not scored twice.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.NamedEntry;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Common functions to help with {@link CandidateHit} instances for sources that return a single object type.
 */
final class CandidateHits {

  /**
   * Source query property; when true, page names equal to the entry's title are left out. It
   * defaults to false.
   */
  private final static String NAMED_ENTRY_SOURCE_CONFIG_PROP_NAME_OMIT_TITLE_NAMES = "omit_names_matching_title";

  private static final class NamedEntryCandidateHitProvider extends SuggestionCandidateHitProvider<NamedEntry> {

    private final boolean omitNamesMatchingTitle;

    static final NamedEntryCandidateHitProvider createInstance(UnifiedSearchQuery query, GetProperty sourceQueryProps) {
      query.getContext().getDefaultJournalRequest();
      // The omit flag is read once here, so it applies to every entry this provider handles.
      return new NamedEntryCandidateHitProvider(query.getContext(), query.getSimpleTextMatchingScorer(), query.getAdvancedTextMatchingScorer(), sourceQueryProps.getBooleanProperty(NAMED_ENTRY_SOURCE_CONFIG_PROP_NAME_OMIT_TITLE_NAMES, false));
    }

    private NamedEntryCandidateHitProvider(Context context, SearchResultScorer<? super NamedEntry> simpleScorer, SearchResultScorer<? super NamedEntry> advScorer, boolean omitNamesMatchingTitle) {
      super(context, simpleScorer, advScorer);
      this.omitNamesMatchingTitle = omitNamesMatchingTitle;
    }

    @Override
    public final Collection<CandidateHit<NamedEntry>> apply(NamedEntry entry) {
      List<CandidateHit<NamedEntry>> candidates = new ArrayList<>(3);

      PageNameIterator names = entry.getPageNames();
      // A null title, whether omitting is off or the entry has no title text, keeps every name.
      String omitMatchedTitleText = omitNamesMatchingTitle ? entry.getTitleText() : null;
      // The counter advances only for kept names, so field names stay contiguous: with names A,
      // Title and B and omitting on, A and B become pagename1 and pagename2.
      int nameNumber = 1;
      while (names.hasNext()) {
        PageName name = names.next();
        // The title is matched against the current name, while the hit records the display name.
        if (omitMatchedTitleText == null || !omitMatchedTitleText.equalsIgnoreCase(name.getCurrentName())) {
          candidates.add(CandidateHit.createStandardScoredInstance(advScorer, entry, "pagename" + nameNumber, name.getDisplayName()));
          nameNumber++;
        }
      }

      return candidates;
    }

  }

  private static final class FileSuggestionCandidateHitProvider extends SuggestionCandidateHitProvider<File> {

    static final FileSuggestionCandidateHitProvider createInstance(UnifiedSearchQuery query, GetProperty sourceQueryProps) {
      return new FileSuggestionCandidateHitProvider(query.getContext(), query.getSimpleTextMatchingScorer(), query.getAdvancedTextMatchingScorer());
    }

    public FileSuggestionCandidateHitProvider(Context context, SearchResultScorer<? super File> simpleScorer, SearchResultScorer<? super File> advScorer) {
      super(context, simpleScorer, advScorer);
    }

    @Override
    public final Collection<CandidateHit<File>> apply(File file) {
      List<CandidateHit<File>> candidates = new ArrayList<>();

      // Filename and extension are added for every file; only the snippet depends on being
      // present.
      candidates.add(CandidateHit.createStandardScoredInstance(advScorer, file, "name", file.getFilename()));
      candidates.add(CandidateHit.createStandardScoredInstance(advScorer, file, "extension", file.getExtension()));

      String snippet = file.getSnippetText();
      if (snippet != null) {
        candidates.add(CandidateHit.createStandardScoredInstance(simpleScorer, file, "snippet", snippet));
      }

      return candidates;
    }

  }

  private static final class LabelNameSuggestionCandidateHitProvider extends SuggestionCandidateHitProvider<LabelName> {

    public final static LabelNameSuggestionCandidateHitProvider createInstance(UnifiedSearchQuery query) {
      return new LabelNameSuggestionCandidateHitProvider(query.getContext(), query.getSimpleTextMatchingScorer(), query.getAdvancedTextMatchingScorer());
    }

    private LabelNameSuggestionCandidateHitProvider(Context context, SearchResultScorer<? super LabelName> simpleScorer, SearchResultScorer<? super LabelName> advScorer) {
      super(context, simpleScorer, advScorer);
    }

    @Override
    public final Collection<CandidateHit<LabelName>> apply(LabelName labelName) {
      List<CandidateHit<LabelName>> candidates = new ArrayList<>();

      Project labelNameProj = labelName.getProject();

      String shortName = labelName.getShortName(labelNameProj);

      candidates.add(CandidateHit.createStandardScoredInstance(advScorer, labelName, "name", shortName));

      String rs = labelName.getRapidSelectorFormat(labelNameProj);

      // The compact form is only considered when the rapid-selector form differs from the short
      // name, and it is then compared with the rapid-selector form, not the short name. If the
      // short name equals the rapid-selector text, neither "rs" nor "compactrs" is added.
      if (!StringUtil.equalsIgnoreCaseAndWhitespace(shortName, rs)) {
        candidates.add(CandidateHit.createStandardScoredInstance(advScorer, labelName, "rs", rs));

        String compactRs = labelName.getCompactRapidSelectorFormat(labelNameProj);
        if (!StringUtil.equalsIgnoreCaseAndWhitespace(rs, compactRs)) {
          candidates.add(CandidateHit.createStandardScoredInstance(advScorer, labelName, "compactrs", compactRs));
        }
      }

      // Blank or null descriptions add no hit; others use the simple scorer on the description
      // scale.
      String desc = labelName.getDescription(context.getDefaultJournalRequest());
      if (StringUtils.isNotBlank(desc)) {
        candidates.add(CandidateHit.createInstance(simpleScorer, labelName, "description", desc, CommonScoring.DESCRIPTION_SCORING_SCALE));
      }

      return candidates;
    }

  }

  private static final class PrincipalSuggestionCandidateHitProvider extends SuggestionCandidateHitProvider<Principal> {
    /**
     * Both flags come from the security manager once at creation, so they hold for every principal
     * scored by this provider.
     */
    private final boolean admin;
    private final boolean addressBook;

    static final PrincipalSuggestionCandidateHitProvider createInstance(UnifiedSearchQuery query) {
      Context context = query.getContext();
      return new PrincipalSuggestionCandidateHitProvider(context, query.getSimpleTextMatchingScorer(), query.getAdvancedTextMatchingScorer(), context.getSecurityManager().checkAdminQ(null), context.getSecurityManager().checkAccessAddressBookQ());
    }

    private PrincipalSuggestionCandidateHitProvider(Context context, SearchResultScorer<? super Principal> simpleScorer, SearchResultScorer<? super Principal> advScorer, boolean admin, boolean addressBook) {
      super(context, simpleScorer, advScorer);
      this.admin = admin;
      this.addressBook = addressBook;
    }

    @Override
    public final Collection<CandidateHit<Principal>> apply(Principal principal) {
      List<CandidateHit<Principal>> candidates = new ArrayList<>();

      // The encoding is only searchable by administrators.
      if (admin) {
        candidates.add(CandidateHit.createStandardScoredInstance(advScorer, principal, "encoding", principal.getEncoding()));
      }

      String displayName = principal.getDisplayName();
      candidates.add(CandidateHit.createStandardScoredInstance(advScorer, principal, "displayname", displayName));

      String name = principal.getName();
      // The login name is scored only when it differs from the display name.
      if (!StringUtil.equalsIgnoreCaseAndWhitespace(displayName, name)) {
        candidates.add(CandidateHit.createStandardScoredInstance(advScorer, principal, "name", name));
      }

      if (addressBook) {
        // The first address is the preferred one; the rest are scored on a smaller scale.
        Set<String> emailAddresses = principal.getEmailAddresses(context);
        // A null or empty set adds no email hits.
        if (emailAddresses != null) {
          Iterator<String> iter = emailAddresses.iterator();
          if (iter.hasNext()) {
            candidates.add(CandidateHit.createStandardScoredInstance(advScorer, principal, "preferredemail", iter.next()));

            // Numbering restarts for the non-preferred addresses, so the second address becomes
            // "otheremail1".
            int i = 1;
            while (iter.hasNext()) {
              String emailAddress = iter.next();
              candidates.add(CandidateHit.createInstance(advScorer, principal, "otheremail" + i, emailAddress, CommonScoring.OTHER_EMAIL_SCORING_SCALE));
              i++;
            }
          }
        }
      }

      return candidates;
    }

  }

  private static final class AdminObjectSuggestionCandidateHitProvider extends SuggestionCandidateHitProvider<AdminObject> {

    static final AdminObjectSuggestionCandidateHitProvider createInstance(UnifiedSearchQuery query) {
      return new AdminObjectSuggestionCandidateHitProvider(query.getContext(), query.getSimpleTextMatchingScorer(), query.getAdvancedTextMatchingScorer());
    }

    private AdminObjectSuggestionCandidateHitProvider(Context context, SearchResultScorer<? super AdminObject> simpleScorer, SearchResultScorer<? super AdminObject> advScorer) {
      super(context, simpleScorer, advScorer);
    }

    @Override
    public final Collection<CandidateHit<AdminObject>> apply(AdminObject adminObject) {
      AdminObject.BasicProperties props = AdminObject.BasicProperties.fromObject(adminObject);

      List<CandidateHit<AdminObject>> candidates = new ArrayList<>();

      String label = props.getLabel();
      candidates.add(CandidateHit.createStandardScoredInstance(advScorer, adminObject, "label", label));

      // Adds at most one of the two display-name hits, and none when getDisplayNameHit returns
      // null.
      CollectionsUtil.addIfNotNull(getDisplayNameHit(adminObject, props), candidates);

      // Name, description and tip are always added, each on its own scale; description and tip go
      // through the simple scorer.
      candidates.add(CandidateHit.createInstance(advScorer, adminObject, "name", props.getName(), CommonScoring.OTHER_FIELD_SMALL_SCORING_SCALE));

      candidates.add(CandidateHit.createInstance(simpleScorer, adminObject, "description", props.getDescription(), CommonScoring.DESCRIPTION_SCORING_SCALE));

      candidates.add(CandidateHit.createInstance(simpleScorer, adminObject, "tip", props.getTip(), CommonScoring.ADMIN_OBJECT_TIP_SCORING_SCALE));

      return candidates;
    }

    /**
     * At most one of the full display name and the short display name is returned, whichever
     * scores higher. Each is only considered when its text differs from the label, and the short
     * one also has to differ from the full one. On a tie the full hit is returned; it is null when
     * both scores are 0. For example, scores of 30 and 30 return the full hit, and 0 and 0 return
     * null. The full display name is recorded as "displayname" and the short one as
     * "shortdisplayname".
     */
    private final CandidateHit<AdminObject> getDisplayNameHit(AdminObject adminObject, AdminObject.BasicProperties props) {
      String label = props.getLabel();

      String displayName = props.getDisplayName();
      String shortDisplayName = adminObject.getShortDisplayName();

      CandidateHit<AdminObject> fullHit;
      int fullScore;
      if (StringUtil.equalsIgnoreCaseAndWhitespace(label, displayName)) {
        fullHit = null;
        fullScore = 0;
      } else {
        fullHit = CandidateHit.createStandardScoredInstance(advScorer, adminObject, "displayname", displayName);
        // A score of 0 also stands for a skipped field, so a full hit that really scores 0 while
        // the short name is skipped returns null, not the hit.
        fullScore = fullHit.score();
      }

      CandidateHit<AdminObject> shortHit;
      int shortScore;
      // The short name is checked against both the label and the full display name, so it never
      // repeats either.
      if (StringUtil.equalsIgnoreCaseAndWhitespace(label, shortDisplayName) ||
        StringUtil.equalsIgnoreCaseAndWhitespace(displayName, shortDisplayName)) {
        shortHit = null;
        shortScore = 0;
      } else {
        shortHit = CandidateHit.createStandardScoredInstance(advScorer, adminObject, "shortdisplayname", shortDisplayName);
        shortScore = shortHit.score();
      }

      if (fullScore > shortScore) {
        return fullHit;
      }

      if (shortScore > fullScore) {
        return shortHit;
      }

      if (fullScore == 0) {
        return null;
      }

      return fullHit;
    }

  }

  private static final class ViewActionSuggestionCandidateHitProvider extends SuggestionCandidateHitProvider<ViewActionDisplayWrapper> {

    static final ViewActionSuggestionCandidateHitProvider createInstance(UnifiedSearchQuery query) {
      return new ViewActionSuggestionCandidateHitProvider(query.getContext(), query.getSimpleTextMatchingScorer(), query.getAdvancedTextMatchingScorer());
    }

    private ViewActionSuggestionCandidateHitProvider(Context context, SearchResultScorer<? super ViewActionDisplayWrapper> simpleScorer, SearchResultScorer<? super ViewActionDisplayWrapper> advScorer) {
      super(context, simpleScorer, advScorer);
    }

    @Override
    public final Collection<CandidateHit<ViewActionDisplayWrapper>> apply(ViewActionDisplayWrapper viewAction) {
      List<CandidateHit<ViewActionDisplayWrapper>> candidates = new ArrayList<>(2);

      candidates.add(CandidateHit.createStandardScoredInstance(advScorer, viewAction, "displayname", viewAction.getDisplayName()));

      // The internal name is scored with the exact-prefix-or-nothing scale, while the display name
      // uses the standard scale.
      candidates.add(CandidateHit.createInstance(advScorer, viewAction, "name", viewAction.getName(), CommonScoring.EXACT_PREFIX_OR_NOTHING_SCORING_SCALE));

      return candidates;
    }

  }

  /**
   * Not instantiable; the class only hands out providers through its static getters.
   */
  private CandidateHits() {
  }

  /**
   * Only the named-entry provider reads the source query properties; the other getters build their
   * providers from the query alone.
   */
  public final static Function<NamedEntry, Collection<CandidateHit<NamedEntry>>> getNamedEntryCandidateHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps) {
    return NamedEntryCandidateHitProvider.createInstance(query, sourceQueryProps);
  }

  public final static Function<File, Collection<CandidateHit<File>>> getFileSuggestionHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps) {
    return FileSuggestionCandidateHitProvider.createInstance(query, sourceQueryProps);
  }

  public static Function<LabelName, Collection<CandidateHit<LabelName>>> getLabelNameCandidateHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps) {
    return LabelNameSuggestionCandidateHitProvider.createInstance(query);
  }

  /**
   * Access flags are evaluated once here for the current context, not per principal.
   */
  public final static Function<Principal, Collection<CandidateHit<Principal>>> getPrincipalHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps) {
    return PrincipalSuggestionCandidateHitProvider.createInstance(query);
  }

  public final static Function<AdminObject, Collection<CandidateHit<AdminObject>>> getAdminObjectCandidateHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps) {
    return AdminObjectSuggestionCandidateHitProvider.createInstance(query);
  }

  /**
   * Each call builds a new provider bound to this query's context and scorers.
   */
  public final static Function<ViewActionDisplayWrapper, Collection<CandidateHit<ViewActionDisplayWrapper>>> getViewActionCandidateHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProperties) {
    return ViewActionSuggestionCandidateHitProvider.createInstance(query);
  }

}
