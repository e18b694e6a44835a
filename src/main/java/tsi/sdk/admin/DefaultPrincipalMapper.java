package tsi.sdk.admin;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalMapper;
import com.bralatix.sdk.admin.UserDirectory;

/**
 * A mapper which does the following:
 * <ol>
 * <li>Parses the encoding to create a {@link DefaultPrincipalEncodingParts} </li>
 * <li>Looks up (or registers) the principal type in the directory, and returns
 *     null if there is no such type</li>
 * <li>Uses the principal type's createPrincipal for the final part.</li>
 * </ol>
 */
public final class DefaultPrincipalMapper implements PrincipalMapper {
	
	/**
	 * @param userDirectory  The default directory
	 * @return               A default principal mapper
	 */
	public static final DefaultPrincipalMapper getInstance(UserDirectory userDirectory){
		return new DefaultPrincipalMapper(userDirectory);
	}
	
	private final UserDirectory userDirectory;
	
	private DefaultPrincipalMapper(UserDirectory userDirectory){
		this.userDirectory=userDirectory;
	}
	
	/**
	 * Parses the encoding and creates the principal in this mapper's directory.
	 */
	@Override
	public final Principal fromEncoding(String encoding){
		// parse returns null for a null encoding, so a null argument throws NullPointerException
		// here; malformed encodings yield null.
		return DefaultPrincipalEncodingParts.parse(encoding).createPrincipal(userDirectory);
	}
}
