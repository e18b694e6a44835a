/*
 * Runs the tag's children once per reference, with each reference set as the scope's current
 * reference. getReferenceIterator picks the source in a fixed order. First comes an iterator left
 * in a scope variable, used only when configuration fixes no type. Otherwise it builds one from
 * the entry's ReferenceSet, filtered by the configured type, the configured verb, the verb,
 * typeid, type or typemask attribute, or the URL's first type, and failing all of these it takes
 * all references. Configuration properties are read once per tag instance and cached in the fixed
 * fields. Directions are coded as 1 for incoming, 2 for outgoing and 3 for both.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
* Loops over the references of the current entry.
*/
@SuppressWarnings({"CheckedExceptionClass", "ProhibitedExceptionDeclared"})
public class References
	extends LoopTag
{
	public References(Configuration config)
	{
		super(config);
	}

	public static final String ATTR_TYPEID = "typeid";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_TYPEMASK = "typemask";
	public static final String ATTR_VERB = "verb";
	public static final String ATTR_DIRECTION = "direction";
	public static final String DIRECTION_INCOMING = "incoming";
	public static final String DIRECTION_OUTGOING = "outgoing";
	public static final String DIRECTION_BOTH = "both";

	public static final String VAR_REFERENCES = "references";
	public static final String PROP_TYPEID = "typeid";
	public static final String PROP_VERB = "verb";
	public static final String PROP_DIRECTION = "direction";
	// Set on the first loadProperties call, so configuration is read at most once for this tag
	// instance; the fixed fields below keep the results.
	protected boolean loadedProperties = false;

	// Type, verb and direction taken from configuration; null or -1 means not fixed. A fixed type
	// overrides every attribute-based choice, and a fixed verb overrides the verb and type
	// attributes.
	protected ReferenceType fixedType = null;
	protected String fixedVerb = null;
	protected int fixedDirection = -1;

	@Override
	@SuppressWarnings({"IfStatementWithTooManyBranches", "ImplicitNumericConversion"})
    public void eval(Scope scope, PrintWriter out) throws IOException
	{
		int loopcounter = 0;
		Scope       s       = scope.create(this);
		ReferenceIterator  i       = getReferenceIterator(scope);

		if (i != null) {
			// The count is recorded before applySkipAttribute runs, so it reflects the iterator as
			// obtained, before any skipping.
			s.setVariable("references.count", String.valueOf(i.size()));
			applySkipAttribute(scope, i);
			@SuppressWarnings("IfOneWayBinaryOperatorInline") int max = getMaxAttribute(scope);

			while (i.hasNext()) {
				s.setCurrentReference(i.nextReference());
				// loopcounter counts every reference fetched, including the one for which
				// shouldContinueLoop stops the loop.
				if (shouldContinueLoop(loopcounter++, i, s, max)) {
					evalChildren(s, out);
				}
				else {
					break;
				}
			}
		}
		// Also reached when no iterator was found, in which case loopcounter is 0.
		evalNones(loopcounter, s, out);
	}
	
	protected void loadProperties(Scope scope)
	{
		if (!loadedProperties) {
			String typeid;
			String verb;
			String direction;

			loadedProperties = true;

			typeid = SimpleProperties.loadString(getConfiguration(), PROP_TYPEID, null);
			if (typeid != null) {
				// The property is resolved with the scope of the first call, and the result is
				// reused by every later evaluation. An invalid type is dropped, so it counts as
				// not fixed.
				fixedType = getTypeFromString(scope, typeid);
				if (fixedType != null && !fixedType.isValid()) {
					fixedType = null;
				}
			}

			verb = SimpleProperties.loadString(getConfiguration(), PROP_VERB, null);
			if (verb != null) {
				fixedVerb = verb;
			}

			direction = SimpleProperties.loadString(getConfiguration(), PROP_DIRECTION, null);
			if (direction != null) {
				fixedDirection = getDirectionFromString(direction);
			}
		}
	}

	// Builds "references_" followed by the id's string form; ReferencesByType stores its per-type
	// iterator under this name so that nested References tags can find it.
	public static final String getReferencesVariableName(TractionId id)
	{
		return VAR_REFERENCES + "_" + id.toString();
	}

	
	@SuppressWarnings({"OverlyBroadCatchBlock", "ProhibitedExceptionCaught"})
    private ReferenceIterator getIteratorFromVariable(Scope scope, String name)
	{
		try {
			ReferenceIterator i     = (ReferenceIterator)scope.getVariable(name);
			if (i == null) {
				return null;
			}
			//
			//	Reset, because it may have been used before.
			//
			i.reset();
			//
			//	Make sure that this iterator provides the right direction
			//
			return new DirectionFilter(i, getDirectionFromAttribute(this, scope));
		}
		catch (Exception e) {
			Debug.logWarning(Debug.sdl, e, getName() + ":References.getIteratorFromVariable");
			return null;
		}
	}
	
	// Returns null when there is no current entry and no iterator variable. It also returns null
	// when a typeid or type attribute is given but does not resolve to a valid type, since those
	// branches never fall back to all references.
	public ReferenceIterator getReferenceIterator(Scope scope)
	{
		ReferenceIterator i = null;
		
		loadProperties(scope);

		Entry msg = scope.getCurrentEntry();

		// Iterators from the scope are considered only when configuration fixes no type;
		// current.ReferenceIterator is checked before the per-entry variable.
		if (fixedType == null) {
			//
			//	ReferenceIterator provided in variable scope?
			//
			i = getIteratorFromVariable(scope, "current.ReferenceIterator");

			if (i == null && msg != null) {
				//
				//	References iterator for msg provided in scope?
				//
				i = getIteratorFromVariable(scope, getReferencesVariableName(msg.getTractionId()));
			}
		}

		if (i == null && msg != null) {
			ReferenceSet xrefs = msg.getReferences();
			int     direction = fixedDirection;

			//
			//  Iterator not given.  Create new iterator.
			//

			//
			//  Determine the direction to use.
			//
			if (direction == -1) {
				//
				//  Direction not fixed, use whatever was selected, or 'both' (default)
				//
				direction = getDirectionFromAttribute(this, scope);
			}

			if (fixedType != null) {
				//
				//	Fixed reference type. Must use ReferenceGrid.
				//
				i = xrefs.getReferenceGrid().getReferences(fixedType, direction);
			}
			else {
				if (fixedVerb != null) {
					//
					//	Fixed verb.
					//
					i = xrefs.getReferences(fixedVerb, direction);
				}
				else {
					//
					//  Determine verb
					//
					String verb = getAttributeValue(ATTR_VERB, scope, null);
					// A blank verb such as " " counts as absent and falls through to the typeid
					// check.
					if (!StringUtils.isBlank(verb)) {
						i = xrefs.getReferences(verb, direction);
					}
					else {
						//
						//  Determine type using typeid
						//
						String typeid = getAttributeValue(ATTR_TYPEID, scope, null);
						// A non-numeric typeid makes getTypeFromString return null, so no iterator
						// is built and the type, typemask and URL checks are not tried.
						if (typeid != null) {
							ReferenceType type = getTypeFromString(scope, typeid);
							if (type != null && type.isValid()) {
								i = xrefs.getReferenceGrid().getReferences(type, direction);
							}
						}
						else {
							//
							//  Get reference type by short name
							//
							String typeattr = getAttributeValue(ATTR_TYPE, scope, null);
							if (typeattr != null) {
								try {
									ReferenceType type = scope.getContext().getRapidSelector().parseReferenceType(typeattr, msg.getTractionId().getProject());
									if (type != null && type.isValid()) {
										i = xrefs.getReferenceGrid().getReferences(type, direction);
									}
								}
								catch (UnrecognizedLabelException exc) {//NOPMD
									// unknown type: no iterator
								}
							}
							else {
								//
								//  Determine type using typemask
								//
								int     referenceTypeMask = -1;

								String typemask = getAttributeValue(ATTR_TYPEMASK, scope, null);
								if (typemask != null) {
									// A typemask that does not parse gives -1, which is treated as
									// no mask.
									referenceTypeMask = NativeTypeConversion.string2int(typemask, -1);
								}

								if (referenceTypeMask != -1) {
									i = xrefs.getReferenceGrid().getReferences(referenceTypeMask, direction);
								}
								else {
									//
									//  Try to get reference type from url if possible
									//
									ReferenceType type = getTypeFromUrl(scope);
									if (type != null && type.isValid()) {
										i = xrefs.getReferenceGrid().getReferences(type, direction);
									}
									else {
										//
										//  Return all references in that direction
										//
										i = xrefs.getAllReferences(direction);
									}
								}
							}
						}
					}
				}
			}
		}

		return i;
	}

	// Parses typeid as a long and asks the SDK factory for that reference type. Long.MAX_VALUE
	// marks a failed parse, so a typeid of exactly that value also gives null.
	public static ReferenceType getTypeFromString(Scope scope, String typeid)
	{
		long  fail = Long.MAX_VALUE;
		long  t = NativeTypeConversion.stringToLong(typeid, fail);
		Context context = scope.getContext();
		return t != fail ? context.getSdkFactory().createReferenceType(context, t) : null;
	}
	
	private ReferenceType getTypeFromUrl(Scope scope)
	{
		// Only the first reference type carried by the current URL is used; an empty list gives
		// null.
		ReferenceType types[] = scope.getContext().getUrl().getReferenceTypes().toArray(new ReferenceType[0]);
		return (types != null && types.length > 0 ? types[0] : null);
	}

	public static final int getDirectionFromAttribute(Tag tag, Scope scope)
    {
		// A missing direction attribute defaults to both, which maps to 3.
		String direction = tag.getAttributeValue(ATTR_DIRECTION, scope, DIRECTION_BOTH);
		return getDirectionFromString(direction);
	}
	
	// Maps "incoming" to 1 and "outgoing" to 2; any other string, including null and "both", maps
	// to 3.
	public static final int getDirectionFromString(String direction)
    {
		if (DIRECTION_INCOMING.equals(direction)) {
			return 1;
		}
		else if (DIRECTION_OUTGOING.equals(direction)) {
			return 2;
		}
		//
		//	default: both directions
		//

		return 3;
	}
}

// vim:ts=4:sw=4:tw=100:noet
