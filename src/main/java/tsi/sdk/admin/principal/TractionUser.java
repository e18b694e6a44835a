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
 * Named Users.
 */
public final class TractionUser extends AbstractSimpleUserPrincipal {

	/**
	 * User encodings are this prefix plus the numeric atom id, e.g. prefix + "15" for user 15.
	 */
	public static final String ENCODING_PREFIX =
		"traction:" + Principal.StandardObjectType.USER.getEncodingPart() + ":";

	/**
	 * A shared principal with id -102, a value no real user id can take here.
	 */
	public static final TractionUser INVALID_PLACEHOLDER = new TractionUser(String.valueOf(-102), getEncodingForId(-102), -102);


	/**
	 * Only valid named accounts have an encoding; anything else throws.
	 */
	public static final String getEncoding(User user)
	{
		Objects.requireNonNull(user, "User");
		if (!user.isValid())
			throw new IllegalArgumentException("Invalid user");
		if (!user.isNamedAccount())
			throw new IllegalArgumentException("Built-in user");
		return getEncodingForId(user.getId());
	}


	public static final String getEncodingForId(int userId)
	{
		return ENCODING_PREFIX + String.valueOf(userId);
	}


	/**
	 * A user-friendly version of User_.isOwner, accepting any principal (and preferring the owner record if possible).
	 */
	public static final boolean isOwner(Principal principal)
	{
		if (principal instanceof Owner)
			return true;

		if (principal instanceof TractionUser) {
			TractionUser nativeUserPrincipal = (TractionUser) principal;
			User_ user = nativeUserPrincipal.tractionUser();
			if (user != null && user.isOwner())
				return true;
		}

		return false;
	}


	/**
	 * This central routine centralizes the way atom ids are mapped to traction-namespace user objects.
	 * It assumes the real Engine atom run-time.
	 *
	 * @param principalEncoding
	 * @return
	 */
	public static final User_ getNamedUserForTractionUserEncoding(String principalEncoding)
	{
		return getNamedUserForTractionUserEncoding(principalEncoding, Engine.atoms);
	}


	/**
	 * This central routine centralizes the way atom ids are mapped to traction-namespace user objects.
	 * It assumes the specific atom using passed Atom factory instance.
	 *
	 * <p>If you don't distinguish as to which instance of a user you need—such as if you're answering
	 * a generic question about a user that doesn't involve pre-post modifications—then you may call
	 * the non-generic {@link #getNamedUserForTractionUserEncoding(String)} which assumes the instance
	 * that was most recently created by the global {@link Engine}.
	 *
	 * @param principalEncoding
	 * @param atoms
	 * @return null if the encoding is blank or is a different namespace, atoms.getInvalidUser() if
	 *  the id cannot be parsed or is negative
	 */
	public static final <U extends User_> U getNamedUserForTractionUserEncoding(String principalEncoding, AtomFactory<?, U, ?, ?, ?, ?> atoms)
	{
		if (StringUtils.isBlank(principalEncoding))
			return null;
		if (principalEncoding.startsWith(ENCODING_PREFIX)) {
			// An unparsable id becomes Integer.MIN_VALUE and, like any negative id, maps to the
			// invalid user.
			int userId = NativeTypeConversion.stringToInt(principalEncoding.substring(ENCODING_PREFIX.length()), Integer.MIN_VALUE);
			if (userId < 0)
				return atoms.getInvalidUser();
			return atoms.getUser(userId);
		}
		return null;
	}

	public static final TractionUser getInstance(String id)
	{
		// A non-numeric id keeps its string id and encoding but looks up user -102.
		return new TractionUser(id, ENCODING_PREFIX + id, NativeTypeConversion.stringToInt(id, -102));
	}

	private final int userId;

	private TractionUser(String id, String encoding, int userId)
	{
		super(TractionType.CURRENT, id, encoding);
		this.userId = userId;
	}


	@Override
	public final String getDefaultAccountName()
	{
		return null;
	}


	@Override
	public final String getName()
	{
		return tractionUser().getName();
	}


	@Override
	public final boolean isValid()
	{
		return tractionUser().isValid();
	}


	@Override
	public final String getDisplayName()
	{
		User_ user = tractionUser();
		// Invalid users show their raw id, e.g. "Unknown (15)".
		if (!user.isValid())
			return "Unknown (" + getId() + ")";
		// use the name, with the display name in parentheses when it differs
		final String name = getName();
		final String fullname = user.getDisplayName();
		if (StringUtils.isNotBlank(fullname) && !fullname.equals(name))
			return name + " (" + fullname + ")";
		return name;
	}


	@Override
	public void checkValidForUserX(User user) throws IllegalPrincipalUserMappingException
	{
		// Refuses the mapping with a localized error naming this encoding.
		if (TractionType.isInvalidTractionUserPrincipalForUser(getEncoding(), (User_)user)) {
			throw new IllegalPrincipalUserMappingException(i18n.core("principal_error_message_reserved_encoding", new String[]{getEncoding()}));
		}

	}


	@Override
	public final ProfilePictureProperty getCustomProfilePicture()
	{
		return tractionUser().getUserDataInterpreter().getCustomProfilePicture();
	}


	@Override
	public final ProfilePictureProperty getCustomProfilePictureIfPresent()
	{
		return getCustomProfilePicture();
	}


	@Override
	protected final User_ tractionUser()
	{
		// Looked up on every call, so name and validity follow the current atom state.
		return Engine.atoms.getUser(userId);
	}

}
