package tsi.sdk.admin;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.util.AclsUtil;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parts of a principal encoding: principal type name, object type and id.
 * 
 * An instance of this class cannot be created directly; use the static
 * factory methods or {@link #parse}.
 */
public final class DefaultPrincipalEncodingParts implements PrincipalEncodingParts {

	/** The standard part delimiter (':') */
	public static final String PART_DELIMITER = ":";
	
	private final String principalTypeName;
	private final Principal.ObjectType objectType;
	private final String id;
	private final String originalEncoding;
	
	private DefaultPrincipalEncodingParts(String principalTypeName, Principal.ObjectType objectType, String id, String originalEncoding){
		this.principalTypeName = principalTypeName;
		this.objectType=objectType;
		this.id=id;
		this.originalEncoding=originalEncoding;
	}
	
	private static final DefaultPrincipalEncodingParts newInvalid(String encoding){
		// All parts null marks the instance invalid; only the raw encoding is kept for messages.
		return new DefaultPrincipalEncodingParts(null, null, null, encoding);
	}

	/**
	 * Matches a principal encoded as "type_name:(u|g|r):id".
	 */
	private static final Pattern DEFAULT_ENCODING_PATTERN = Pattern.compile("([^:]+):([ugr]):(.+)");

	/**
	 * Create an encoding parts instance representing exactly what was on
	 * the argument.  (This is useful for cases where a mapper class was used 
	 * to map the encoding to the original Principal, but the encoding itself
	 * needs to be retained by Traction).  It differs from #parse() because
	 * here the principal's type is provided.
	 * 
	 * @see #parse
	 * @param principal   A principal
	 * @return            Its encoding parts
	 */
	public static final DefaultPrincipalEncodingParts forPrincipal(Principal principal){
		return new DefaultPrincipalEncodingParts(
			principal.getType().getName(), 
			principal.getObjectType(), 
			principal.getId(), 
			principal.getEncoding()
		);
	}
	
	/**
	 * Easy way to create normally formatted parts.
	 * 
	 * @param principalTypeName  The principal type part
	 * @param objectTypeName     The object type part (see {@link Principal#getObjectType})
	 * @param id		         The id part
	 * @return                   A normally formatted set of parts
	 */
	public static final DefaultPrincipalEncodingParts forParts(
			String principalTypeName, String objectTypeName, String id
		)
	{
		return forParts(principalTypeName, Principal.getObjectType(objectTypeName), id);
	}
	
	/**
	 * Easy way to create normally formatted parts.
	 * 
	 * @param principalTypeName  The principal type part
	 * @param objectType         The object type part
	 * @param id                 The id part
	 * @return                   A normally formatted set of parts
	 */
	public static final DefaultPrincipalEncodingParts forParts(
			String principalTypeName, Principal.ObjectType objectType, String id
		)
	{
		return new DefaultPrincipalEncodingParts(
			principalTypeName, objectType, id, createEncoding(principalTypeName, objectType, id)
		);
	}

	/**
	 * Quick and dirty way to generate parts which are missing a usable 
	 * {@link Principal.ObjectType}, but want to override the encoding a particular
	 * way.
	 * 
	 * Mainly of use to unit tests for permissions
	 * 
	 * @param principalTypeName     The principal type part
	 * @param objectTypeEncoding    The object type part
	 * @param id                    The id part
	 * @param fakeEncoding          The "original" encoding (used when the
	 *                              part construction is considered 'invalid'
	 * @return                      The parts
	 */
	public static final DefaultPrincipalEncodingParts forTesting(
			String principalTypeName, String objectTypeEncoding, String id, String fakeEncoding
		)
	{
		return new DefaultPrincipalEncodingParts(
			principalTypeName, Principal.getObjectType(objectTypeEncoding), id, fakeEncoding
		);
	}
	
	/**
	 * Helper method for constructing an encoding to match the parts created in 
	 * {@link #forParts(String, Principal.ObjectType, String)}
	 */
	public static final String createEncoding(
			String principalTypeName, Principal.ObjectType objectType, String id
		)
	{
		return StringUtil.join(
			ImmutableList.of(principalTypeName, objectType.getEncodingPart(), id),
			PART_DELIMITER
		);
	}
	
	/**
	 * @param encoding		An encoding to parse
	 * @return		        The parsed encoding, or null if the argument is null, or an
	 *                      instance considered 'invalid'.
	 * @see #forPrincipal
	 */
	public static final DefaultPrincipalEncodingParts parse(String encoding){
		if(encoding == null){
			return null;
		}
		final Matcher m = DEFAULT_ENCODING_PATTERN.matcher(encoding);
		if(!m.matches()){
			return newInvalid(encoding);
		}
		else{
			String type = m.group(1);
			final Principal.ObjectType objectType = Principal.getObjectType(m.group(2));
			final String key = m.group(3);
			final int placeholderId = AclsUtil.getGenericGroupId(key);
			// Ids that name a generic group switch the type to "placeholder", while the original
			// encoding keeps the symbolic name.
			if( placeholderId >= 0 ){
				type = "placeholder";
			}
			return new DefaultPrincipalEncodingParts(type, objectType, key, encoding);
		}
	}

	@Override
	public final boolean isValid(){
		return principalTypeName != null;
	}

	@Override
	public final boolean equals(Object o){
		// Equality and hashing ignore the original encoding, so two encodings that parse to the
		// same parts are equal.
		if( !(o instanceof DefaultPrincipalEncodingParts) ){
			return false;
		}
		final DefaultPrincipalEncodingParts other = (DefaultPrincipalEncodingParts)o;
		if(!(
			Objects.equals(this.principalTypeName, other.principalTypeName) && 
			Objects.equals(this.objectType, other.objectType) && 
			Objects.equals(this.id, other.id)
		)){
			return false;
		}
		
		return true;
	}

	@Override
	public final int hashCode(){
		return Objects.hash(principalTypeName, objectType, id);
	}

	@Override
	public final String toString(){
		final StringBuilder ret = new StringBuilder();
		
		// Only the all-null state from newInvalid prints as INVALID; partly filled instances print
		// their known parts.
		if(principalTypeName == null && objectType == null && id == null){
			ret.append("INVALID (");
			if(originalEncoding == null){
				ret.append("(no encoding)");
			}
			else{
				ret.append(originalEncoding);
			}
			ret.append(")");
			return ret.toString();
		}
		
		ret.append("{type:");
		if( principalTypeName == null ){
			ret.append("(NONE)");
		}
		else{
			ret.append(principalTypeName);
		}
		
		if( objectType == null ){
			ret.append(", ?");
		}
		else{
			ret.append(", ");
			ret.append(objectType.getDisplayName());
		}
		
		ret.append(", key:");
		if( id == null ){
			ret.append("(NONE)");
		}
		else{
			ret.append(id);
		}
		ret.append("}");
		
		return ret.toString();
	}

	/**
	 * @return The name of the principal type
	 * @see UserDirectory#getPrincipalType
	 */
	@Override
	public final String getPrincipalTypeName(){
		return principalTypeName;
	}

	@Override
	public final Principal.ObjectType getObjectType(){
		return objectType;
	}

	@Override
	public final String getId(){
		return id;
	}

	/**
	 * @return An encoding which is equivalent to the one that was decoded
	 */
	@Override
	public final String getEncoding(){
		// Rebuilt from the parts, so for placeholder ids the type reads "placeholder" rather than
		// the type in the original encoding; an invalid instance returns the text it was given.
		if(!isValid()){
			return originalEncoding;
		}
		return StringUtil.join(
			ImmutableList.of(principalTypeName, getObjectTypeEncodingPart(), id),
			PART_DELIMITER
		);
	}

	private final String getObjectTypeEncodingPart(){
		if(objectType == null){
			// A missing object type is written as "?" so the three-part shape stays intact.
			return "?";
		}
		else{
			return objectType.getEncodingPart();
		}
	}

	/**
	 * Convenience method for trying to create a principal
	 * @param directory   A directory
	 * @return            The created principal, or null if the encoding is invalid
	 *                    or no principal type can be found
	 */
	public final Principal createPrincipal(UserDirectory directory){
		if(!isValid()){
			Debug.auth.println(
				"[WARNING]: Unable to decode the principal encoding: '",
				originalEncoding,
				"'"
			);
			return null;
		}

		PrincipalType pt = directory.getPrincipalType(this.principalTypeName); // this may be a symbolic placeholder.. that's OK
		if(pt == null){
			// An unknown type name is registered on first use; null is returned only if
			// registration also fails.
			pt = directory.registerPrincipalType(this.principalTypeName);
		}
		if(pt == null){
			Debug.auth.println(
				"[WARNING]: Unable to find a type '",
				this.principalTypeName,
				"' for the principal encoding: '",
				originalEncoding,
				"'"
			);
			return null;
		}

		// We must use the original encoding here, even though the encoding parts have been 
		// parsed, because otherwise we lose the symbolic placeholder name
		return pt.createPrincipal( objectType, id, originalEncoding );
	}
}
