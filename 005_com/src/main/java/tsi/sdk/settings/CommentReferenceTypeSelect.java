package tsi.sdk.settings;

import com.google.common.collect.ImmutableSet;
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

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.config.ReferenceTypeInfo;
import tsi.sdk.ReferenceType_;

/**
 * A setting for selecting the reference types to use when commenting on a node.
 * The list can be blank or empty (empty = just comments).
 * 
 */
public class CommentReferenceTypeSelect extends Select {
	/**
	 * Static inner class which wraps a {@link ReferenceTypeInfo} such that it works
	 * as an option for this setting.
	 *
	 */
	private static final class ReferenceTypeForOption extends ReferenceType_ {
		/**
		 * The option wrapper always reports a unique id and pid of -1, so it is only meant to
		 * serve as a displayed option.
		 */
		protected ReferenceTypeForOption(ReferenceTypeInfo typeInfo) {
			super(typeInfo.getName(), true, typeInfo.asDisplayProperties());
		}

		@Override public final int getType() {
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

	/**
	 * An {@link Editor} which prepends a "comments" value to the submitted selection,
	 * unless the default value is used.  The "comments" value is not shown as selected.
	 *
	 */
	public static final class Editor extends Select.MultiSelectEditor {
		/**
		 * A null value passes through so that a submission without a selection stays null, while
		 * an empty selection still stores "comments" alone, e.g. "" becomes "comments" and
		 * "emails" becomes "comments,emails".
		 */
		private static final String getValueWithCommentsPrepended(String val) {
			if (val == null)
				return null;
			if (val.isEmpty())
				return "comments";
			else
				return "comments," + val;
		}

		public final void init (CommentReferenceTypeSelect setting) {
			super.init(setting);

			for (ReferenceType rt : setting.getReferenceTypesForOptions()) {
				// The option label drops the rendered "new" prefix from the active name, while the
				// stored value is the verb.
				addOption(rt.getVerb(), StringUtils.removeStart(rt.getActiveName(), ReferenceType_.RENDERED_FORM_FOR_NAME_NEW_PREFIX));
			}
		}

		/**
		 * A form holding neither a value nor a usedefault flag leaves the store untouched and
		 * still reports success; choosing the default stores null rather than any list.
		 */
		@Override public final boolean process(GetProperty form, GetPutProperty store) {
			String newValue = SimpleProperties.loadString(form, null);
			String useDefaultStr = SimpleProperties.loadString(form, "usedefault");

			if ((newValue == null) && (useDefaultStr == null))
				return true;

			if (NativeTypeConversion.stringToBoolean(useDefaultStr, false)) {
				SimpleProperties.saveString(store, null, null);
			} else {
				SimpleProperties.saveString(store, null, getValueWithCommentsPrepended(newValue));
			}

			return true;
		}

		/**
		 * The "comments" entry added on submit is removed here so it never shows as a selected
		 * option.
		 */
		@Override protected final List<String> getSelectedValues(GetProperty store) {
			List<String> selectedValues = super.getSelectedValues(store);
			selectedValues.remove("comments");
			return selectedValues;
		}
	}

	public static final Set<String> getCommentSelectableStandardReferenceTypeVerbs() {
		return ImmutableSet.of("emails", "trackbacks", "pings");
	}

	/**
	 * Gets a collection of verbs for standard reference types which we don't allow to be
	 * selected for commenting.
	 * @return An unmodifiable Set.
	 */
	public static final Set<String> getCommentUnselectableStandardReferenceTypeVerbs() {
		return ImmutableSet.of(
				"updates", "reclassifies", "erases", "references",
				"names", "publishes", "locks", "hides",
				"parents", "comments", "tasks", "schedules",
				"shares"
		);
	}

	private static final boolean eligibleForComment(ReferenceType_ type) {
		ReferenceTypeInfo typeInfo = type.getReferenceTypeInfo();
		if (typeInfo == null) {
			//A reference type without type info is treated as eligible.
			return true;
		}

		return typeInfo.isEligibleForDisplayingAsComment();
	}

	@Override public final SettingEditor getEditor(SettingContainer container) {
		Editor ret = new Editor();
		ret.init(this);
		return ret;
	}

	/**
	 * Standard selectable verbs come first, then unique custom types, then configured type infos;
	 * a verb already taken, standard or disallowed is skipped, so each verb appears at most once
	 * and the first source wins.
	 */
	protected Iterable<? extends ReferenceType> getReferenceTypesForOptions() {
		List<ReferenceType_> ret = new ArrayList<>();
		Set<String> verbs = new HashSet<>();
		Set<String> standard = getCommentSelectableStandardReferenceTypeVerbs();
		for (String standardName : standard) {
			ret.add(Engine.atoms.getStandardReferenceType(standardName));
			verbs.add(standardName);
		}

		Set<String> disallowed = getCommentUnselectableStandardReferenceTypeVerbs();

		// Custom types are only added when eligible; a type without type info counts as eligible.
		for (ReferenceType_ unique : Engine.atoms.getUniqueCustomReferenceTypes()) {
			String verb = unique.getVerb();
			if (verbs.contains(verb) || standard.contains(verb) || disallowed.contains(verb))
				continue;
			if (eligibleForComment(unique)) {
				verbs.add(verb);
				ret.add(unique);
			}
		}

		// Verbs from this loop are not added to the verb set, so two infos sharing a name would
		// both appear as options.
		for (ReferenceTypeInfo typeInfo : ConfigurationManager.getReferenceTypeFactory().getAll()) {
			String verb = typeInfo.getName();
			if (verbs.contains(verb) || standard.contains(verb) || disallowed.contains(verb))
				continue;
			if (typeInfo.isEligibleForDisplayingAsComment()) {
				ret.add(new ReferenceTypeForOption(typeInfo));
			}
		}

		// The final order follows the active-voice comparator, not the order the sources were read
		// in.
		ret.sort(ReferenceType_.ACTIVE_VOICE_ORDER);
		return ret;
	}
}
