package tsi.sdk.admin.principal;

import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.IllegalPrincipalUserMappingException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.User_;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.props.ProfilePictureProperty;

/**
 * A {@link UserPrincipal} whose encoding represents the {@link User_#getId()} of one of the {@link User}s
 */
public final class TractionUser extends UserPrincipal {

	/**
	 * Encodings take the form namespace, user object-type part, colon, numeric id.
	 */
	public static final String ENCODING_PREFIX = TractionType.NAMESPACE+ Principal.StandardObjectType.USER.getEncodingPart()+":";
    /**
     * A TractionUser principal used when a placeholder for missing values is needed
     */
    public static final TractionUser INVALID_PLACEHOLDER = new TractionUser(String.valueOf(-102),getEncodingForId(-102),-102);

    /**
     * The specified {@link User} must be valid and a named user. i.e. a {@link User} for which {@link User#isNamedAccount()} returns <tt>true</tt>
     */
    public static final String getEncoding(final User user) {
        // Only valid named accounts get an encoding; built-in users have their own principals and
        // are rejected.
        Objects.requireNonNull(user,"User");
        if(!user.isValid()) throw new IllegalArgumentException("Invalid user");
        if(!user.isNamedAccount()) throw new IllegalArgumentException("Built-in user");
        return getEncodingForId(user.getId());
    }

    public static final String getEncodingForId(final int userId) {
        return ENCODING_PREFIX + userId;
    }

    /**
     * @param principal to check
     * @return true if the specified {@link Principal} is the {@link Owner} or a {@link TractionUser} for the owner account
     */
    public static final boolean isOwner(final Principal principal) {
        if (principal instanceof Owner) return true;
        if (principal instanceof TractionUser) {
            final TractionUser nativeUserPrincipal = (TractionUser) principal;
            // A TractionUser counts as owner when the user it resolves to is the owner account,
            // not only when it is the Owner principal.
            User_ user = nativeUserPrincipal.tractionUser();
            if (user != null) {
                if (user.isOwner()) return true;
            }
        }
        return false;
    }

    /**
     * Looks up the {@link User} for the principalEncoding as if it were for the namespace traction:user:x
     * @param principalEncoding the {@link Principal_#getEncoding()} to find
     * @return null unless it starts with the traction user encoding prefix
     */
    public static final User_ getNamedUserForTractionUserEncoding(final String principalEncoding) {
        return getNamedUserForTractionUserEncoding(principalEncoding,Engine.atoms);
    }

	/**
	 * looks up the {@link User} for the principalEncoding as if it were for the namespace traction:user:x
	 * @param principalEncoding the {@link Principal_#getEncoding()} to find
     * @param atoms the {@link AtomFactory} used to look up the user
	 * @return null unless it starts with the traction user encoding prefix; the invalid user if the id is not a valid one
	 */
	public static final <U extends User_> U getNamedUserForTractionUserEncoding(final String principalEncoding, final AtomFactory<?,U,?,?,?,?> atoms) {
        if(StringUtils.isBlank(principalEncoding)) return null; // no reason to proceed if principal is blank
		if(principalEncoding.startsWith(ENCODING_PREFIX)) {
			final int userId =  NativeTypeConversion.stringToInt(principalEncoding.substring(ENCODING_PREFIX.length()), Integer.MIN_VALUE);
			// Any id that does not parse, and any negative id, gives the invalid user rather than
			// null; null means the prefix did not match.
			if(userId<0) return atoms.getInvalidUser();
			return atoms.getUser(userId);
		}
		return null;
	}

    /**
     * It is the responsibility of the caller to ensure that id is a valid numeric value
     */
    public static final TractionUser getInstance(final String id) {
        // A non-numeric id keeps its text in the encoding but resolves to user -102.
        return new TractionUser(id,ENCODING_PREFIX+id,NativeTypeConversion.stringToInt(id,-102));
    }

    private final int userId;

    private TractionUser(final String id, final String encoding,final int userId) {
        // Bound to CURRENT so the type follows whichever directory is active when it is used.
        super(TractionType.CURRENT,id,encoding);
        this.userId = userId;
    }

    /**
     * Always returns <tt>null</tt> since a prefix on the account name would defeat the whole purpose of having a traction: principal for a user
     */
    @Override public final String getDefaultAccountName() {
        // A traction: principal is keyed by numeric id, so it has no account-name form.
        return null;
    }

    /**
     * Forwards to {@link User#getName()}
     */
    @Override public final String getName() {
        return tractionUser().getName();
    }

    /**
     * Forwards to {@link User#isValid()}
     */
    @Override public final boolean isValid() {
        return tractionUser().isValid();
    }

    /**
     * That format is determined as follows: <ul>
     * <li>{@link User#getName()} (DISPLAY NAME) -- whenever the display name is not blank and differs from the name</li>
     * <li>{@link User#getName()} -- otherwise</li>
     * <li>Unknown ({@link #getId()}) -- if the user is invalid</li>
     * </ul>
     */
    @Override public final String getDisplayName() {
        final User_ user = tractionUser();
        // Uses the stored id text so an unresolvable principal still shows what it referred to.
        if(!user.isValid()) return "Unknown (" + this.getId() + ")";
        final String name = getName();
        final String fullname = user.getDisplayName();
        if(StringUtils.isNotBlank(fullname) && !fullname.equals(name)) {
            return name + " ("+fullname+")";
        }
        return name;
    }

    /**
     * Throws an {@link IllegalPrincipalUserMappingException} if this IS a traction: {@link Principal} but not the
     * encoding reserved for the specified {@link User}
     */
    @Override public void checkValidForUserX(final User user) throws IllegalPrincipalUserMappingException {
        // Delegates to the shared check so the rules match those applied when mapping users.
        if(TractionType.isInvalidTractionUserPrincipalForUser(this.getEncoding(), (User_)user)) {
            throw new IllegalPrincipalUserMappingException(i18n.core("principal_error_message_reserved_encoding",new String[]{this.getEncoding()}));
        }
    }

    /**
     * Forwards to the user data interpreter's custom profile picture
     */
    @Override public final ProfilePictureProperty getCustomProfilePicture() {
        return tractionUser().getUserDataInterpreter().getCustomProfilePicture();
    }

    /**
     * Forwards to {@link #getCustomProfilePicture()}
     */
    @Override public final ProfilePictureProperty getCustomProfilePictureIfPresent() {
        return getCustomProfilePicture();
    }

    @Override
    protected final User_ tractionUser() {
        // Resolved on each call, so renames and validity changes show up immediately.
        return Engine.atoms.getUser(userId);
    }

}
