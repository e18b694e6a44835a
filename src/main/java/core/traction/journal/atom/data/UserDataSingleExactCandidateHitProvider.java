/*
 * Supplies, for one user candidate, the set of strings it offers for the chosen
 * UserQueryMatchField, while the superclass holds the context, the texts and the field. Instances
 * come only from the static factory, because the constructor is private.
 */
package core.traction.journal.atom.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.UserQueryMatchField;

import core.traction.journal.atom.User_;

import java.util.Set;

final class UserDataSingleExactCandidateHitProvider<D extends UserData>
        extends NamedAtomDataSingleExactCandidateHitProvider<D, User_, UserQueryMatchField> {

    /**
     * Passes altQueryText through as the superclass's altText argument.
     */
    static final<D extends UserData> UserDataSingleExactCandidateHitProvider<D> createInstance(Context context, String text,
            String altQueryText, UserQueryMatchField field) {
        return new UserDataSingleExactCandidateHitProvider<>(context, text, altQueryText, field);
    }

    private UserDataSingleExactCandidateHitProvider(Context context, String text,
            String altText, UserQueryMatchField field) {
        super(context, text, altText, field);
    }

    @Override
    protected final Set<String> getMatchText(DataWithAtom<D, User_> candidate) {
        switch ( field ) {
            case USER_NAME: return set(candidate.getData().getName());
            case DISPLAY_NAME: return set(UserDataUtil.dataInterpreter(candidate).getLongname());
            case EMAIL_ADDRESS_PREFERRED: return set(UserDataUtil.dataInterpreter(candidate).getPreferredEmail());
            // This is the only case that can yield several strings: every stored address is copied
            // into an immutable set, so duplicate addresses collapse into one.
            case EMAIL_ADDRESS_ANY: return ImmutableSet.<String>copyOf(UserDataUtil.dataInterpreter(candidate).getEmailAddresses().getAll());
            // The organization name is read with property defaults applied, so a default value can
            // also match.
            case ORGANIZATION_NAME: return set(UserDataUtil.dataInterpreter(candidate).getPropertiesWithDefaults().getProperty("profile_org_name"));
            case DESCRIPTION: return set(UserDataUtil.dataInterpreter(candidate).getDescription());
            case PRINCIPAL_ENCODING: return set(UserDataUtil.getUserPrincipalEncoding(candidate.getData()));
            // Any other field constant throws MatchException with null arguments.
            default: throw new MatchException(null, null);
        }
    }

}
