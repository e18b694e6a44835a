package tsi.sdk.settings;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Strings;

import tsi.config.ConfigurationManager;
import tsi.config.ReferenceTypeInfo;
import tsi.sdk.ReferenceType_;

/**Comment Reference Types include standard reference types, as well as custom reference types
 * excepting those that are used in other special ways.
 */
public class CommentReferenceTypeSelect extends Select {

	/*
	 * Ancillary classes
	 */
	
	private static final class ReferenceTypeForOption extends ReferenceType_ {

		/**
		 * Wraps a configured type so it can be offered as an option; the name comes from the type
		 * info and the display properties from its rendered form.
		 */
		private ReferenceTypeForOption(ReferenceTypeInfo typeInfo) {
			super(typeInfo.getName(), true, typeInfo.asDisplayProperties());
		}

		@Override
		public final int getType() {
			// Fixed values: this object only supplies a verb and name for an option list, so no
			// real id or type number is assigned.
			return 1;
		}

		@Override
		public final long getUniqueId() {
			return -1;
		}

		@Override
		public final ReferenceTypeCode getCode() {
			return ReferenceTypeCode.CUSTOM;
		}

		@Override
		protected final int pid() {
			return -1;
		}
	}
	
	/*
	 * The editor
	 */
	
	public static final class Editor extends MultiSelectEditor {
		
		/**
		 * Null stays null so a missing value is still saved as null; an empty selection still
		 * saves "comments" alone, and otherwise "a,b" becomes "comments,a,b".
		 */
		private static final String getValueWithCommentsPrepended(String val) {
			if (val == null) {
				return null;
			}
			if (val.isEmpty()) {
				return "comments";
			}
			return "comments"+","+val;
		}
		
		public Editor(SettingContainer container, CommentReferenceTypeSelect setting) {
			super(container, setting);
			for (ReferenceType rt : setting.getReferenceTypesForOptions()) {
				// The option label drops the new-name prefix so the rendered name reads plainly in
				// the list.
				addOption(rt.getVerb(), Strings.CS.removeStart(rt.getActiveName(), ReferenceType_.RENDERED_FORM_FOR_NAME_NEW_PREFIX));
			}
		}
		
		/*
		 * Editing
		 */

		@Override
		public final boolean process(GetProperty form, GetPutProperty store) {
			String newValue = SimpleProperties.loadString(form, null);
			String useDefaultStr = SimpleProperties.loadString(form, "usedefault");

			// Neither field was submitted, so the stored value is left untouched and the call
			// still reports success.
			if (newValue == null
					&& useDefaultStr == null) {
				return true;
			}

			// Choosing the default clears the stored value instead of saving an explicit list.
			if (NativeTypeConversion.stringToBoolean(useDefaultStr, false)) {
				SimpleProperties.saveString(store, null, null);
			} else {
				SimpleProperties.saveString(store, null, getValueWithCommentsPrepended(newValue));
			}
			return true;
		}
		
		@Override
		protected final List<String> getSelectedValues(GetProperty store) {
			List<String> selectedValues = super.getSelectedValues(store);
			// The comments verb is always prepended on save and is not a user choice
			selectedValues.remove("comments");
			return selectedValues;
		}
	}
	
	/*
	 * Allowed adds and implicitly deleted reference types
	 */

	/**Standard reference types that comments to an item are permitted to create. */
	public static final Set<String> getCommentSelectableStandardReferenceTypeVerbs() {
		// Returned as an immutable set, so callers cannot change which standard verbs are offered.
		return ImmutableSet.of("emails", "trackbacks", "pings");
	}

	/**Standard reference types that cannot be selected by end user as reference types... 
	 * they either have special meaning or are found in some other way. */
	public static final Set<String> getCommentUnselectableStandardReferenceTypeVerbs() {
		return ImmutableSet.of("updates", "reclassifies", "erases", 
								"references", "names", "publishes",
								"locks", "hides", "parents",
								"comments", "tasks", "schedules",
								"shares");
	}

	/**We should show it on a comments tab, in other words. */
	private static final boolean eligibleForComment (ReferenceType_ type) {
		ReferenceTypeInfo typeInfo = type.getReferenceTypeInfo();
		// A type with no type info is treated as eligible.
		if (typeInfo == null) return true;
		return typeInfo.isEligibleForDisplayingAsComment();
	}
	
	/*
	 * Concrete implementation
	 */
	
	public CommentReferenceTypeSelect(Configuration config) {
		super(config);
	}

	@Override
	public final SettingEditor getEditor(SettingContainer container) {
		return new Editor(container, this);
	}
	
	/**
	 * <ul>This implementation of the method:
	 * <li> supplies a limited set of standard reference types
	 * <li> give any duplicate name the standard verb precedence
	 * <li> also omits any name for which the reference type for the name already has priority
	 * <li> omits types that are not eligible to be shown as comments
	 * </ul> 
	 * 
	 */
	protected Iterable<? extends ReferenceType> getReferenceTypesForOptions() {
		
		List<ReferenceType_> ret = new ArrayList<>();
		Set<String> verbs = new HashSet<>();

		// Standard verbs go in first so a custom type or configured type with the same verb is
		// dropped and the standard one wins.
		Set<String> standard = getCommentSelectableStandardReferenceTypeVerbs();
		for (String standardName : standard) {
			ret.add(Engine.atoms.getStandardReferenceType(standardName));
			verbs.add(standardName);
		}
		
		Set<String> disallowed = getCommentUnselectableStandardReferenceTypeVerbs();
		// A custom type is kept only if its verb is new, not standard, not reserved and eligible;
		// the verbs set blocks later duplicates.
		for (ReferenceType_ unique : Engine.atoms.getUniqueCustomReferenceTypes()) {
			String verb = unique.getVerb();
			if (! verbs.contains(verb)
				&& ! standard.contains(verb) 
				&& ! disallowed.contains(verb) 
				&& eligibleForComment(unique)) {
				verbs.add(verb);
				ret.add(unique);
			}
		}
		
		// Configured types are added last and also add their verb to the set, so two configured
		// types with one name appear only once.
		for (ReferenceTypeInfo typeInfo : ConfigurationManager.getReferenceTypeFactory().getAll()) {
			String verb = typeInfo.getName();
			if (! verbs.contains(verb) && ! standard.contains(verb)
				&& ! disallowed.contains(verb)) {
				if (typeInfo.isEligibleForDisplayingAsComment()) {
					verbs.add(verb);
					ret.add(new ReferenceTypeForOption(typeInfo));
				}
			}
		}

		// The order of insertion only decides which duplicate wins; the list shown is sorted by
		// active-voice order.
		ret.sort(ReferenceType_.ACTIVE_VOICE_ORDER);
		return ret;
	}
	
}
