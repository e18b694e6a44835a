package com.bralatix.glossary.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;
import java.util.HashMap;

/**
 * This tag is used to output glossary content information from the current
 * scope for a new edit. It returns a specified element of either the
 * definitions or references, or the item id of one of them. The following
 * variables are read from the current scope (see {@link EditGlossaryTerm}).
 * 
 *   current.GlossaryDefinitions
 *   	A java.util.HashMap<Integer,String> that maps from the definition number
 *      to the definition text content. The numbers start with 1.
 *   current.GlossaryReferences
 *      A java.util.HashMap<Integer,String> that maps from the definition number
 *      to the reference text content. The numbers start with 1.
 *   current.GlossaryDefinitionIDs
 *      A java.util.HashMap that maps from the definition number to the item id.
 *   current.GlossaryReferenceIDs
 *      A java.util.HashMap that maps from the definition number to the item id.
 *      
 * name="number" (numeric)
 * The number of the GlossaryReference or GlossaryDefinition, depending on the
 * 'type' property of this tag.
 * 
 * property="type"
 *    definition
 *    	The definition with the given number is printed to the output.
 *    reference
 *      The reference with the given number is printed to the output.
 *    definitionid
 *      The id of the item resulting in this GlossaryDefinition.
 *    referenceid
 *      The id of the item resulting in this GlossaryReference.
 **/
public class EditGlossaryContent extends Tag 
{
	public static final String ATTR_NUMBER = "number";

	public static final String PROP_TYPE = "type";

	public static final String TYPE_DEFINITION = "definition";

	public static final String TYPE_REFERENCES = "reference";

	public static final String TYPE_DEFINITIONID = "definitionid";
	
	public static final String TYPE_REFERENCEID = "referenceid";

	public EditGlossaryContent(Configuration config) {
		super(config);
	}

	@SuppressWarnings("unchecked")
	public void eval(Scope scope, PrintWriter out) 
	{
		// The type comes from the tag configuration, not from an attribute; an unknown or absent
		// type prints nothing.
		String type = SimpleProperties.loadString(this.getConfiguration(),PROP_TYPE,null);
		// A missing or non-numeric number attribute becomes -1, which matches no key because the
		// maps are numbered from 1, so nothing is printed.
		int number = NativeTypeConversion.stringToInt(getAttributeValue(ATTR_NUMBER, scope, null),-1);

		// retrieve content according to the type
		if (TYPE_DEFINITION.equals(type)) {
			try {
				// A missing variable, a null map or a value of another type throws here, and the
				// empty catch turns that into no output rather than a page error.
				HashMap<Integer,String> definitions = (HashMap<Integer,String>) scope.getVariable(EditGlossaryTerm.VAR_GLOSSARY_DEFINITIONS);
				printIfNotEmpty(out, definitions.get(number));
			} catch (Exception ignore) { }
		} else if (TYPE_REFERENCES.equals(type)) {
			try {
				HashMap<Integer,String> definitions = (HashMap<Integer,String>) scope.getVariable(EditGlossaryTerm.VAR_GLOSSARY_REFERENCES);
				printIfNotEmpty(out, definitions.get(number));
			} catch (Exception ignore) { }
		} else if (TYPE_REFERENCEID.equals(type)) {
			try {
				// The id maps hold Integer values, so the item id is printed as a decimal number.
				HashMap<Integer,Integer> refIDs = (HashMap<Integer,Integer>) scope.getVariable(EditGlossaryTerm.VAR_GLOSSARY_REFERENCE_ITEM_IDS);
				Integer itemID = refIDs.get(number);
				if (itemID != null) out.print(itemID);
			} catch (Exception ignore) { }
		} else if (TYPE_DEFINITIONID.equals(type)) {
			try {
				HashMap<Integer,Integer> defIDs = (HashMap<Integer,Integer>) scope.getVariable(EditGlossaryTerm.VAR_GLOSSARY_DEFINITION_ITEM_IDS);
				Integer itemID = defIDs.get(number);
				// Like the reference id branch, the id is printed without a line separator.
				if (itemID != null) out.print(itemID);
			} catch (Exception ignore) { }
		}
	}
}
