package core.traction.sdk.edit;

import com.bralatix.sdk.edit.NewRelationship;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a submitted new relationship.<br>
 * It is rendered as <code>this</code> (a reference to the current entry that is being
 * edited/created), followed by the verb and the target.
 */
@SuppressWarnings("restriction")
public final class NewRelationship_ implements NewRelationship
{
	
	private static final String getEssentialVerb(String verb)
	{
		// Normalises the verb for equals and hashCode only; getVerb() and toString() keep it as
		// given. A null or blank verb maps to "", so it equals another blank verb.
		if (StringUtils.isBlank(verb))
			return "";
		if (verb.startsWith("+"))
			verb = verb.substring(1);
		// For "::" verbs everything up to the next ':' at or after index 2 is dropped, and that
		// ':' is kept. Example: "::abc:Tag" becomes ":tag". With no further ':' the verb is kept
		// as is.
		if (verb.startsWith("::") && verb.indexOf(":", 2) >= 0)
			verb = verb.substring(verb.indexOf(":", 2));
		return verb.toLowerCase();
	}
	
	private static final String getEssentialTargetId(String target)
	{
		if (StringUtils.isBlank(target))
			return "";
		// Example: "123.00" and "123" compare equal; only a trailing ".00" is removed, and blank
		// targets map to "".
		return StringUtils.removeEnd(target, ".00");
	}
	
	// NOTE: If another field is added, remember to:
	//       1) Add it to equals method and hashCode methods
	//       2) Add it to the constructor(s)

	/**
	 * Creates a new relationship given the desired verb and target.<br>
	 * 
	 * @param verb A verb string
	 * @param target A target specifier
	 */
	public NewRelationship_(final String verb, final String target)
	{
		this.verb = verb;
		this.target = target;
	}

	/** The verb for this relationship */
	private final String verb;

	/** The target for this relationship */
	private final String target;

    @Override
	public final String getVerb()
	{
		return verb;
	}

    @Override
	public final String getTarget()
	{
		return target;
	}

    @Override
	public final String toString()
	{
		return " this " + verb + " " + target;
	}

    @Override
	public final boolean equals(final Object o)
	{
		if (!(o instanceof NewRelationship_ n))
			return false;

		if (!Objects.equals(getEssentialVerb(verb), getEssentialVerb(n.verb)))
			return false;

		if (!Objects.equals(getEssentialTargetId(target), getEssentialTargetId(n.target)))
			return false;

		return true;
	}

    @Override
	public final int hashCode()
	{
		// Built from the same normalised values as equals, so relationships that are equal also
		// hash the same.
		return Objects.hash(getEssentialVerb(verb), getEssentialTargetId(target));
	}
}
