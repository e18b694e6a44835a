package core.traction.sdk.edit;

import com.bralatix.sdk.edit.NewRelationship;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * <p>
 * Used to establish relationships.
 * </p>
 *
 */
public final class NewRelationship_ implements NewRelationship {

	/**
	 * Normalises the verb for equality: a blank verb becomes "", a leading "+" is dropped, and the
	 * verb is lowercased. For a "::" prefix, everything up to the next colon after index 2 is cut,
	 * keeping that colon. Example: "+::ns:Likes" becomes ":likes". A "::" verb with no later colon
	 * is kept as is.
	 */
	private final static String getEssentialVerb(String verb) {
		if (StringUtils.isBlank(verb))
			return "";
		if (verb.startsWith("+"))
			verb = verb.substring(1);
		if (verb.startsWith("::") && verb.indexOf(":", 2) >= 0)
			verb = verb.substring(verb.indexOf(":", 2));
		return verb.toLowerCase();
	}

	private final static String getEssentialTargetId(String target) {
		if (StringUtils.isBlank(target))
			return "";
		// A trailing ".00" is ignored, so "123" and "123.00" match; the comparison is
		// case-sensitive.
		return Strings.CS.removeEnd(target, ".00");		
	}

	private final String verb;

	private final String target;

	/**
	 * Constructor
	 * 
	 * @param verb
	 *            - The verb
	 * @param target
	 *            - The target
	 */
	public NewRelationship_(String verb, String target) {

		this.verb = verb;
		this.target = target;

	}

	/**
	 * Get the verb.
	 */
	@Override
	public final String getVerb() {
		return verb;
	}

	/**
	 * Get the target of the relationship.
	 */
	@Override
	public final String getTarget() {
		return target;
	}

	@Override
	public final String toString() {
		return " this " + verb + " " + target;
	}

	/**
	 * Equality uses the normalised verb and target, not the raw strings. Two relationships that
	 * differ only in a "+" prefix, letter case or a ".00" suffix are equal.
	 */
	@Override
	public final boolean equals(Object o) {
		if (o instanceof NewRelationship_) {
			NewRelationship_ otherRel = (NewRelationship_) o;
			if (!(Objects.equals(getEssentialVerb(verb), getEssentialVerb(otherRel.verb)))) {
				return false;
			}
			if (!(Objects.equals(getEssentialTargetId(target), getEssentialTargetId(otherRel.target)))) {
				return false;
			}
			return true;
		}

		return false;
	}

	@Override
	public final int hashCode() {
		// Hashes the same normalised values as equals, so equal relationships always collide as
		// HashSet requires.
		return Objects.hash(getEssentialVerb(verb), getEssentialTargetId(target));
	}
}
