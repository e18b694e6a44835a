package com.bralatix.glossary.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.tag.NewEditTag;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.sdl.Scope;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This tag is based on NewEdit tag. It does the same action as NewEdit.
 * If the edit has altered content, the glossary variables are not set. 
 * Otherwise it sets the following new variables on the current scope
 * before it forwards it to any contained elements.
 * <p>
 * current.GlossaryDefinitions
 *   	A java.util.HashMap<Integer,String> that maps from the definition number
 *      to the definition text content. The numbers start with 1.
 * <br>
 * current.GlossaryReferences
 * 		A java.util.HashMap<Integer,String> that maps from the definition number
 *      to the reference text content. The numbers start with 1.
 * <br>
 * current.GlossaryDefinitionIDs / current.GlossaryReferenceIDs
 * 		A java.util.HashMap<Integer,Integer> that maps from the definition number
 *      to the id of the item containing the definition or reference.
 * <br>
 * edit.accessitems
 * 		A boolean indicating if content can be accessed for extracting definitions and references
 *   
 */
public class EditGlossaryTerm extends NewEditTag {

  /** The variable on the current scope that contains the glossary definitions. */
  public static final String VAR_GLOSSARY_DEFINITIONS = "current.GlossaryDefinitions";
  
  /** The variable on current scope that contains the glossary references. */
  public static final String VAR_GLOSSARY_REFERENCES = "current.GlossaryReferences";
  
  /** The variable on the current scope that contains the item IDs for a definition. */
  public static final String VAR_GLOSSARY_DEFINITION_ITEM_IDS = "current.GlossaryDefinitionIDs";
  
  /** The variable on current scope that tells whether definitions and references were extracted. */
  public static final String VAR_EDIT_ACCESS_ITEMS = "edit.accessitems";
  
  /** The variable on the current scope that contains the item IDs for a reference. */
  public static final String VAR_GLOSSARY_REFERENCE_ITEM_IDS = "current.GlossaryReferenceIDs";
  
  /** The string token used to mark the start of a glossary definition ([[/glossarydefinition]], which an edit renders as
   * [[ /c(glossarydefinition) ]]). */
  public static final Pattern DEFINITION_TOKEN = Pattern.compile("\\[\\[\\s*/\\s*(?:c\\()?glossarydefinition\\)?\\s*\\]\\]");
  
  /** The string token used to mark the start of a glossary reference. */
  public static final Pattern REFERENCE_START_TOKEN = Pattern.compile("\\[\\[\\s*/\\s*(?:c\\()?glossaryreference\\)?\\s*\\]\\]");
  
  /** The string token used to mark the end of a glossary reference. */
  public static final Pattern REFERENCE_END_TOKEN = Pattern.compile("\\[\\[\\s*/\\s*(?:c\\()?glossaryreferenceend\\)?\\s*\\]\\]");

	
  @SuppressWarnings("unchecked")
	public EditGlossaryTerm(Configuration config) {
		super(config);
	}

	@SuppressWarnings("unchecked")
	protected void modifyScopeForSuccessCustom(Scope scope, EditFormData formData,
  		NewEdit newEdit) {
  	// With altered content the item map is not parsed at all, and the glossary variables are not
  	// set on the scope.
  	if (newEdit.hasAlteredContent()) {
  		scope.putBooleanProperty(VAR_EDIT_ACCESS_ITEMS, false);
  		return;
  	}
  	scope.putBooleanProperty(VAR_EDIT_ACCESS_ITEMS, true);
  	final HashMap<Integer, String> definitions = new HashMap<Integer, String>();
    final HashMap<Integer, String> references = new HashMap<Integer, String>();
    final HashMap<Integer, Integer> refIDs = new HashMap<Integer, Integer>();
    final HashMap<Integer, Integer> defIDs = new HashMap<Integer, Integer>();
    
    // Each pass of this outer loop consumes items from the same iterator as the inner loops, so
    // one pass may walk all remaining items.
    final Iterator<? extends Map.Entry<Integer,String>> items = newEdit.getItems().entrySet().iterator();
    while (items.hasNext()) {
      Map.Entry<Integer,String> item = items.next();
      int id = item.getKey();
      String itemContent = item.getValue();
      
      Matcher defMatcher = DEFINITION_TOKEN.matcher(itemContent);
      boolean foundDef = defMatcher.find();
      boolean foundRef = false;
      boolean foundDefText = false;
      
      // find the first definition
      while (!foundDef && items.hasNext()) {
      	item = items.next();
        id = item.getKey();
        itemContent = item.getValue();
      	defMatcher = DEFINITION_TOKEN.matcher(itemContent);
      	foundDef = defMatcher.find();
      }
      
      int defnum = defIDs.size();
      StringBuilder def = new StringBuilder("");
      Matcher refStartMatcher = null;
      Matcher refEndMatcher = null;
      
      // Exactly one of the three flags is true per step: a definition start, an item of definition
      // text, or an item holding a reference.
      while (foundDef || foundDefText || foundRef) {
      	if (foundDef) {
      		// We found a new definition, increase the counter and save the item id
      		defnum++;
      		defIDs.put(defnum, id);
      		def = new StringBuilder("");
      	} else if (foundDefText) {
      		// We were already at a definition so append this item to the definition text
      		def.append(itemContent);
      		// The map is rewritten after every appended item so it always holds the text gathered
      		// so far; a definition with no text items gets no entry.
      		definitions.put(defnum, def.toString());
      	} else {
      		// We found a reference to create
      		references.put(defnum, itemContent.substring(refStartMatcher.end(), refEndMatcher.start()));
      		refIDs.put(defnum, id);
      	}
      	if (items.hasNext()) {
	        item = items.next();
	        id = item.getKey();
	        itemContent = item.getValue();
	      	defMatcher = DEFINITION_TOKEN.matcher(itemContent);
	      	boolean foundNextDef = defMatcher.find();
	      	boolean foundNextRef = false;
	      	boolean foundNextDefText = false;
	      	// Right after a reference, the next item is not tested for a reference, and unless it
	      	// holds a definition token all flags become false, ending this pass.
	      	if (!foundRef) {
	      		// No reference was just found, so look for a new reference
	      		refStartMatcher = REFERENCE_START_TOKEN.matcher(itemContent);
	      		refEndMatcher = REFERENCE_END_TOKEN.matcher(itemContent);
	      		// Both tokens must appear in the same item for it to count as a reference.
	      		foundNextRef = refStartMatcher.find() && refEndMatcher.find();
	      		foundNextDefText = !foundNextDef && !foundNextRef;
	      	}
	      	foundDef = foundNextDef;
	      	foundDefText = foundNextDefText;
	      	foundRef = foundNextRef;
      	} else {
      		foundDefText = foundRef = foundDef = false;
      	}
      }
    }
    scope.setVariable(VAR_GLOSSARY_DEFINITIONS, definitions);
    scope.setVariable(VAR_GLOSSARY_REFERENCES, references);
    scope.setVariable(VAR_GLOSSARY_DEFINITION_ITEM_IDS, defIDs);
    scope.setVariable(VAR_GLOSSARY_REFERENCE_ITEM_IDS, refIDs);
	}
}
