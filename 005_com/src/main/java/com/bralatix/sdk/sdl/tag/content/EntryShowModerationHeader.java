package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * A boolean tag which can be used to determine if (for an entry page) the 
 * standard/typical 'Moderation/Status' header should be displayed.
 * 
 * <p>By default, {@code true} is returned if any of the following are true:
 * <ul>
 * <li>current entry is available and 
 * {@link Entry#isCurrentDraft()} returns {@code true}</li>
 * <li>current entry is available and {@link Entry#isHidden()}</li>
 * <li>current entry is available and {@link Entry#isExact()}</li>
 * <li>the {@code force} attribute resolves to a boolean {@code true} value</li>
 * </ul>
 * 
 * <p>Local view configuration provides an escape hatch if needed, as 
 * setting {@code entry_moderation_header_skip : true} will override all other
 * logic and cause this tag to always return {@code false}.
 * 
 * <p>If the current entry is not available, or if {@link Entry#wasErased()} or
 * {@link Entry#isPreview()} returns {@code true} the tag always returns 
 * {@code false}.
 */
public class EntryShowModerationHeader extends BooleanTag {

	// ------------------------------------------------------------------------
	// constants
	// ------------------------------------------------------------------------
	
   /** id of attribute used to force the header to render */
   public static final String ATTR_FORCE = "force";

   /**
    * View configuration key; when true it suppresses the header whatever the other conditions.
    */
   public static final String VIEW_PROP_NAME_SKIP_MODERATION_HEADER = "entry_moderation_header_skip";
	
   
	// ------------------------------------------------------------------------
	// tag logic
	// ------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isTrue(Scope scope) {
	   Entry entry = scope.getCurrentEntry();
	   if (entry == null) {
	      logMissingObjectWarning(scope, Entry.class);
	      return false;
	   }
	   
	   // invalid conditions ALWAYS trigger false
	   if (entry.wasErased() || entry.isPreview()) {
	      return false;
	   }

	   // local configuration override... return false
	   if (SimpleProperties.loadBoolean(
	         scope.getContext().getViewAssembly().getConfiguration(), 
	         VIEW_PROP_NAME_SKIP_MODERATION_HEADER, false)) {
	      return false;
	   }
	   
	   // otherwise determine based on combination of forcing, draftiness, hiddenness, etc...
	   if (entry.isCurrentDraft() || entry.isHidden() || entry.isExact() ||
	         NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCE, scope, null), false)) {
	      // kick out true
	      return true;
	   }
	   
	   // otherwise false
	   return false;
	}
	
}
