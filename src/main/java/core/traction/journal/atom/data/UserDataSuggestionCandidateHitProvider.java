/*
 * Builds the user-specific part of a suggestion search by turning the fields a query asks to match
 * into scored candidate hits for each candidate user. createInstance reads the SDK query, picks
 * the scorers and works out how much of a user's profile the requester may see, then hands it all
 * to the private constructor. The constructor builds the list of per-field providers once.
 * addCandidatesForInterpretedFields then runs every provider in list order against one interpreter
 * made for each candidate. Providers for profile fields (emails, description, organisation) share
 * a visibility predicate, while the display-name provider is not gated by it.
 */
package core.traction.journal.atom.data;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.search.UserQueryMatchField;
import com.bralatix.sdk.search.unified.CandidateHit;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.ScoringScale;
import com.bralatix.sdk.search.unified.SearchResultScorer;

import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

final class UserDataSuggestionCandidateHitProvider<D extends UserData>
    extends NamedAtomDataSuggestionCandidateHitProvider<UserData, D, User_, UserQueryMatchField, UserDataInterpreter>
{
    /**
     * Three levels of profile visibility, decided once per query so that the per-candidate
     * permission lookup only happens when the answer can differ from one user to the next.
     */
    private static enum SeeProfileDetailsMode {
        /**
         * Visitor restricted from seeing this user
         */
        NEVER_ANY,
        /**
         * Has sufficient access so no need for expensive test
         */
        ALWAYS_ALL,
        /**
         * May or may not be able to see this person - must check
         */
        WITH_PER_USER_TEST;

        /**
         * The checks run in this order, so a visitor under the server's limit-visitor-access
         * setting gets NEVER_ANY even when the query could access the address book. Otherwise
         * address-book access gives ALWAYS_ALL, and everyone else falls back to the per-user test.
         */
        public static final SeeProfileDetailsMode get(UserDataQuery query) {
            final Context context = query.getUserQuery().getContext();
            if (context.getUser().isVisitor()
                && ServerAdmin.getServerSettings().getLimitVisitorAccessToInformationUsers()) {
                return SeeProfileDetailsMode.NEVER_ANY;
            }
            if (query.canAccessAddressBook()) {
                return SeeProfileDetailsMode.ALWAYS_ALL;
            }
            return SeeProfileDetailsMode.WITH_PER_USER_TEST;
        }
    }

    /**
     * Factory that gathers everything the private constructor needs from the wrapped SDK query, so
     * it is the only way to build an instance from outside this class.
     */
    static final <D extends UserData> UserDataSuggestionCandidateHitProvider<D> createInstance(UserDataQuery query) {
        final UserQuery sdkQuery = query.getUserQuery();
        final Context context = sdkQuery.getContext();
        // A query without a context is refused with a MessageException before any scorer is
        // loaded, because the scorers and the permission test both depend on that context.
        if (context == null) throw new MessageException("");
        final String altText = sdkQuery.getAltText();
        final SearchResultScorer<? super DataWithAtom<D,User_>> altScorer;
        // The alternative scorer is loaded only when the query carries alt text; with none, null
        // is passed on as the alt scorer.
        if (altText != null) {
            altScorer = CommonScoring.getOrLoadAdvancedFilteringScorer(context, altText);
        } else {
            altScorer = null;
        }
        final TextSearchMatchType matchType = sdkQuery.getMatchType();
        final Set<UserQueryMatchField> fields = sdkQuery.getMatchFields();
        // The result is passed to the constructor as forWideSuggestions, where it picks the looser
        // suggestion scales for organisation and description matches.
        final boolean useSuggestions = UserQueryMatchField.useSuggestions(fields);
        return new UserDataSuggestionCandidateHitProvider<>(sdkQuery,
                                                            sdkQuery.getSimpleTextMatchingScorer(),
                                                            sdkQuery.getAdvancedTextMatchingScorer(),
                                                            altScorer,
                                                            matchType,
                                                            fields,
                                                            UserDataSuggestionCandidateHitProvider.SeeProfileDetailsMode.get(query),
                                                            containsUserDataInterpreterFields(fields),
                                                            useSuggestions);
    }

    private static final boolean hasFullAccessToNamedUserAccountInformation(User requestingUser) {
        if (requestingUser.isVisitor() && ServerAdmin.getServerSettings().getLimitVisitorAccessToInformationUsers()) return false;
        return true;
    }

    /**
     * Maps the mode to a predicate. The two fixed modes ignore the candidate, while
     * WITH_PER_USER_TEST asks each candidate's atom for its permissions in the captured context
     * every time it is tested.
     */
    private static final <D extends UserData> Predicate<? super DataWithAtom<D,User_>> getCanSeeProfileTest(Context context, UserDataSuggestionCandidateHitProvider.SeeProfileDetailsMode mode) {
        final Predicate<? super DataWithAtom<D,User_>> test;
        switch (mode) {
        case NEVER_ANY -> test = (u -> false);
        case ALWAYS_ALL -> test = (u -> true);
        case WITH_PER_USER_TEST -> test = (u -> u.getAtom().getPermissions(context).canSeeProfileDetails());
        default -> throw new MatchException(null, null);
        }
        return test;
    }

    /**
     * True when at least one of the five fields served by interpreter-based providers is
     * requested; a query matching only USER_NAME gives false, and then no interpreter providers
     * are built.
     */
    private static final boolean containsUserDataInterpreterFields(Set<UserQueryMatchField> fields) {
        if (fields.contains(UserQueryMatchField.DISPLAY_NAME)) return true;
        if (fields.contains(UserQueryMatchField.EMAIL_ADDRESS_PREFERRED)) return true;
        if (fields.contains(UserQueryMatchField.EMAIL_ADDRESS_ANY)) return true;
        if (fields.contains(UserQueryMatchField.ORGANIZATION_NAME)) return true;
        if (fields.contains(UserQueryMatchField.DESCRIPTION)) return true;
        return false;
    }

    private final class PreferredEmailCandidateHitProvider
        extends UserDataSuggestionCandidateHitProvider<D>.ProfileFieldCandidateHitProvider
    {
        private PreferredEmailCandidateHitProvider() {
            super();
        }

        @Override
        protected final void addImpl(List<CandidateHit<DataWithAtom<D, User_>>> candidates,
                                     DataWithAtom<D, User_> candidate,
                                     UserDataInterpreter interp) {
            // The preferred address is the only email considered here; other addresses on the user
            // are ignored in this mode.
            candidates.add(getMatchOrAltMatch(candidate, "preferredemail", interp.getPreferredEmail()));
        }
    }

    private final class AnyEmailCandidateHitProvider
        extends UserDataSuggestionCandidateHitProvider<D>.ProfileFieldCandidateHitProvider
    {
        private final ScoringScale otherEmailScale;

        private AnyEmailCandidateHitProvider() {
            super();
            // The other-email scale is cut off at the query's match type once, when the provider
            // is built, and stays fixed for its lifetime.
            this.otherEmailScale = CommonScoring.OTHER_EMAIL_SCORING_SCALE.cutOffAt(matchType);
        }

        @Override
        protected final void addImpl(List<CandidateHit<DataWithAtom<D,User_>>> candidates,
                                     DataWithAtom<D, User_> candidate,
                                     UserDataInterpreter interp) {
            final String preferred = interp.getPreferredEmail();
            // Add preferred email as best field match as we don't care which one matched really
            candidates.add(CandidateHit.createStandardScoredInstance(simpleScorer, candidate, "preferredemail", preferred));
            // Numbering starts at 1 and advances only for addresses actually added. With addresses
            // [a, p, b] and preferred p, the keys are otheremail1 for a and otheremail2 for b.
            int i = 1;
            for (String emailAddress : interp.getEmailAddresses().getAll()) {
                // Skipping the preferred address keeps it from getting a second hit on the lower
                // other-email scale. The comparison is case-sensitive, so a copy differing only in
                // case is still added.
                if (emailAddress.equals(preferred)) continue;
                candidates.add(CandidateHit.createInstance(simpleScorer,
                                                           candidate,
                                                           "otheremail" + i,
                                                           emailAddress,
                                                           otherEmailScale));
                ++i;
            }
        }
    }

    private final class OrgCandidateHitProvider
        extends UserDataSuggestionCandidateHitProvider<D>.ProfileFieldCandidateHitProvider
    {
        private final ScoringScale orgScale;

        /**
         * Wide suggestions get their own scale, separate from the normal organisation scale; the
         * constructor then cuts the chosen scale off at the match type.
         */
        static final ScoringScale orgScale(boolean forWideSuggestions) {
            return forWideSuggestions
                ? CommonScoring.SUGGESTION_USER_ORG_SCORING_SCALE
                : CommonScoring.USER_ORG_SCORING_SCALE;
        }

        private OrgCandidateHitProvider(TextSearchMatchType matchType, boolean forWideSuggestions) {
            super();
            this.orgScale = orgScale(forWideSuggestions).cutOffAt(matchType);
        }

        @Override
        protected final void addImpl(List<CandidateHit<DataWithAtom<D,User_>>> candidates,
                                     DataWithAtom<D, User_> candidate,
                                     UserDataInterpreter interp) {
            // The organisation name is read from the interpreter's properties with defaults under
            // profile_org_name. It is scored with the advanced scorer, unlike the email and
            // description providers, which use the simple scorer.
            final String org = interp.getPropertiesWithDefaults().getProperty("profile_org_name");
            // Scale down the hit if only show as suggestions where it is very wide matching
            candidates.add(CandidateHit.createInstance(advScorer, candidate, "organization", org, orgScale));
        }
    }

    private final class DisplayNameCandidateHitProvider
        extends NamedAtomDataSuggestionCandidateHitProvider<UserData, D, User_, UserQueryMatchField, UserDataInterpreter>.InterpretedDataFieldCandidateHitProvider
    {
        private DisplayNameCandidateHitProvider() {
            super();
        }

        /**
         * Overrides add directly rather than going through ProfileFieldCandidateHitProvider, so
         * display names are matched whatever the profile visibility mode.
         */
        @Override
        public final void add(List<CandidateHit<DataWithAtom<D,User_>>> candidates,
                              DataWithAtom<D, User_> candidate,
                              UserDataInterpreter interp) {
            final String displayName = interp.getLongname();
            // We don't want to match on display names where the username is the only other field and it is identical
            // Otherwise the name is always the top match which puts people at the top of lists to be invited, for example
            if (!hasNameField || !candidate.getData().getName().equalsIgnoreCase(displayName)) {
                candidates.add(getMatchOrAltMatch(candidate, "displayname", displayName));
            }
        }
    }

    /**
     * Base for providers gated by profile visibility. add is final, so subclasses cannot bypass
     * the check and supply only addImpl.
     */
    private abstract class ProfileFieldCandidateHitProvider
        extends NamedAtomDataSuggestionCandidateHitProvider<UserData, D, User_, UserQueryMatchField, UserDataInterpreter>.InterpretedDataFieldCandidateHitProvider
    {
        ProfileFieldCandidateHitProvider() {
            super();
        }

        @Override
        public final void add(List<CandidateHit<DataWithAtom<D,User_>>> candidates,
                              DataWithAtom<D, User_> candidate, UserDataInterpreter interp) {
            // A candidate that fails the visibility test contributes nothing for this field,
            // rather than a zero-scored hit.
            if (isAllowed(candidate)) {
                addImpl(candidates, candidate, interp);
            }
        }

        /**
         * Defaults to the outer instance's shared predicate, so every profile provider of one
         * query applies the same visibility rule.
         */
        protected boolean isAllowed(DataWithAtom<D, User_> candidate) {
            return canSeeProfileDetsils(candidate);
        }

        protected abstract void addImpl(List<CandidateHit<DataWithAtom<D,User_>>> candidates,
                              DataWithAtom<D, User_> candidate, UserDataInterpreter interp);
    }

    @SuppressWarnings("unused")
    private final class PrincipalEncodingCandidateHitProvider
        extends NamedAtomDataSuggestionCandidateHitProvider<UserData, D, User_, UserQueryMatchField, UserDataInterpreter>.InterpretedDataFieldCandidateHitProvider
    {
        private PrincipalEncodingCandidateHitProvider() {
            super();
        }

        @Override
        public final void add(List<CandidateHit<DataWithAtom<D,User_>>> candidates,
                              DataWithAtom<D, User_> candidate,
                              UserDataInterpreter interp) {
            final String encoding = UserDataUtil.getUserPrincipalEncoding(candidate.getData());
            candidates.add(CandidateHit.createInstance(simpleScorer, candidate, "principalencoding", encoding, CommonScoring.USER_PRINCIPAL_ENCODING_SCORING_SCALE));
        }
    }

    /**
     * Built once per query in a fixed order: display name, then email, description and
     * organisation. It is the shared immutable empty list when no interpreted field is requested.
     */
    private final List<NamedAtomDataSuggestionCandidateHitProvider<UserData, D, User_, UserQueryMatchField, UserDataInterpreter>.InterpretedDataFieldCandidateHitProvider> providers;
    /**
     * Chosen once from the visibility mode, so the per-candidate cost is a constant answer except
     * in WITH_PER_USER_TEST.
     */
    private final Predicate<? super DataWithAtom<D,User_>> canSeeProfile;

    private UserDataSuggestionCandidateHitProvider(UserQuery sdkQuery,
                                                   SearchResultScorer<? super DataWithAtom<D, User_>> simpleScorer,
                                                   SearchResultScorer<? super DataWithAtom<D, User_>> advScorer,
                                                   SearchResultScorer<? super DataWithAtom<D, User_>> altScorer,
                                                   TextSearchMatchType matchType,
                                                   Set<UserQueryMatchField> fields,
                                                   UserDataSuggestionCandidateHitProvider.SeeProfileDetailsMode mode,
                                                   boolean hasInterpretedFields,
                                                   boolean forWideSuggestions) {
        // Whether USER_NAME is among the match fields is passed to the superclass as a flag,
        // together with the standard scale cut off at the query's match type.
        super(sdkQuery.getContext(), simpleScorer, advScorer, altScorer, matchType, fields, fields.contains(UserQueryMatchField.USER_NAME), hasInterpretedFields, forWideSuggestions, CommonScoring.STANDARD_SCORING_SCALE.cutOffAt(matchType));
        // This runs after the superclass constructor because building the providers reads
        // inherited state such as hasInterpretedFields, matchType and forWideSuggestions.
        this.providers = getInterpretedDataFieldCandidateHitProviders(sdkQuery, mode);
        // The mode is turned into a predicate here and kept for canSeeProfileDetsils, so the mode
        // itself is not stored.
        this.canSeeProfile = getCanSeeProfileTest(context, mode);
    }

    @Override
    protected final void addCandidatesForInterpretedFields(List<CandidateHit<DataWithAtom<D,User_>>> candidates,
                                                           DataWithAtom<D, User_> candidate) {
        // One interpreter is made per candidate and shared by all providers, so each provider
        // reads its field from the same instance.
        final UserDataInterpreter interp = UserDataInterpreter.getInstance(candidate.getData());
        for (NamedAtomDataSuggestionCandidateHitProvider<UserData, D, User_, UserQueryMatchField, UserDataInterpreter>.InterpretedDataFieldCandidateHitProvider provider : providers) {
            provider.add(candidates, candidate, interp);
        }
    }

    private final List<NamedAtomDataSuggestionCandidateHitProvider<UserData, D, User_, UserQueryMatchField, UserDataInterpreter>.InterpretedDataFieldCandidateHitProvider> getInterpretedDataFieldCandidateHitProviders(UserQuery sdkQuery, SeeProfileDetailsMode mode) {
        // Returning the immutable empty list avoids allocating a list when no interpreted field is
        // requested.
        if (!hasInterpretedFields) return ImmutableList.of();
        final ArrayList<NamedAtomDataSuggestionCandidateHitProvider<UserData, D, User_, UserQueryMatchField, UserDataInterpreter>.InterpretedDataFieldCandidateHitProvider> extended = new ArrayList<>(fields.size());
        final Context context = sdkQuery.getContext();
        // The match fields are read again from the SDK query, and this local hides the inherited
        // field for the rest of the method.
        final Set<UserQueryMatchField> fields = sdkQuery.getMatchFields();
        if (fields.contains(UserQueryMatchField.DISPLAY_NAME)) {
            // Not restricted by profile visibility
            extended.add(new DisplayNameCandidateHitProvider());
        }
        // With NEVER_ANY no profile provider is built, so no per-candidate check ever runs. In the
        // other modes, the providers still apply the predicate to each candidate.
        if (mode != SeeProfileDetailsMode.NEVER_ANY) {
            // Profile fields are only added when profile details may be visible
            if (fields.contains(UserQueryMatchField.EMAIL_ADDRESS_ANY)) {
                extended.add(new AnyEmailCandidateHitProvider());
            } else if (fields.contains(UserQueryMatchField.EMAIL_ADDRESS_PREFERRED)) {
                extended.add(new PreferredEmailCandidateHitProvider());
            }
            if (fields.contains(UserQueryMatchField.DESCRIPTION)) {
                extended.add(new DescriptionFieldCandidateHitProvider());
            }
            if (fields.contains(UserQueryMatchField.ORGANIZATION_NAME)) {
                extended.add(new OrgCandidateHitProvider(matchType, forWideSuggestions));
            }
        }
        // Dense - remove excess from large query
        extended.trimToSize();
        return extended;
    }

    private final boolean canSeeProfileDetsils(DataWithAtom<D, User_> candidate) {
        return canSeeProfile.test(candidate);
    }

    private final class DescriptionFieldCandidateHitProvider
        extends UserDataSuggestionCandidateHitProvider<D>.ProfileFieldCandidateHitProvider
    {
        private final ScoringScale descScale;

        /**
         * Wide suggestions use the generic other-field scale instead of the description-specific
         * one; the constructor cuts the result off at the match type.
         */
        static final ScoringScale descriptionScale(boolean forWideSuggestions) {
            return forWideSuggestions
                ? CommonScoring.SUGGESTION_OTHER_FIELD_SCORING_SCALE
                : CommonScoring.USER_DESCRIPTION_SCORING_SCALE;
        }

        private DescriptionFieldCandidateHitProvider() {
            super();
            this.descScale = descriptionScale(forWideSuggestions).cutOffAt(matchType);
        }

        @Override
        protected final void addImpl(List<CandidateHit<DataWithAtom<D,User_>>> candidates,
                                     DataWithAtom<D, User_> candidate,
                                     UserDataInterpreter interp) {
            // A missing description becomes an empty string through StringUtils.defaultString, so
            // the scorer always receives non-null text.
            candidates.add(CandidateHit.createInstance(simpleScorer, candidate, "description", StringUtils.defaultString(interp.getDescription()), descScale));
        }
    }
}
