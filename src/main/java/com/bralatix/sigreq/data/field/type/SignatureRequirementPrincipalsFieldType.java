/*
 * Principals field type that, once added to a form, swaps between two encodings of the same user.
 * Before values are saved, a non-group principal that is not a TractionUser but maps to a named
 * Traction account is stored as that account's Traction user encoding. After values are loaded,
 * Traction user encodings of named users are turned back into the user's own principal encoding,
 * unless that principal is itself a TractionUser. The registered data provider renders stored
 * encodings through getPrincipalForPresentation. LinkedHashSets keep the stored order and drop
 * duplicate encodings at every step.
 */
package com.bralatix.sigreq.data.field.type;

import com.bralatix.sdk.Configuration;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldValueModifier;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionUser;
import tsi.sdk.data.field.type.AbstractDataProvider;
import tsi.sdk.data.field.type.PrincipalsFieldType;

/**
 * A principals FieldType that stores named typed users in their Traction user encoding and presents
 * Traction user encodings through the user's own principal.
 */
public final class SignatureRequirementPrincipalsFieldType extends PrincipalsFieldType {

	public SignatureRequirementPrincipalsFieldType(Configuration config) {
		super(config);
	}

	private static final class ModifiedPrincipalDataProvider extends AbstractDataProvider {
		private ModifiedPrincipalDataProvider(Context context, FormDefinition form, Field field) {
			super(context, form, field);
		}

		/**
		 * Encodings that Principal_.create cannot turn into a principal, and Traction user
		 * principals with no user, are dropped from the display without error.
		 */
		protected final ArrayList<ViewContent> getFieldData(GetProperty formValues) {
			Set<String> principalEncodings = new LinkedHashSet<>();
			SimpleProperties.loadListSingleProperty(formValues, field.getName(), principalEncodings, true);
			return principalEncodings.stream().
				map(Principal_::create).filter(Objects::nonNull).
				map(SignatureRequirementPrincipalsFieldType::getPrincipalForPresentation).filter(Objects::nonNull).
				map(RpcFactory::createPrincipal).collect(Collectors.toCollection(ArrayList::new));
		}
	}

	/**
	 * A single stateless instance shared by every field of this type; all state lives in the
	 * values passed in.
	 */
	private static final FieldValueModifier MODIFIER = new FieldValueModifier() {
		public final void onAfterGetValues(Context context, FormDefinition definition, String fieldName, GetPutProperty values) {
			Set<String> updatedEncodings = new LinkedHashSet<>();
			Set<String> encodings = new LinkedHashSet<>();
			SimpleProperties.loadListSingleProperty(values, fieldName, encodings, true);
			for (String encoding : encodings) {
				// Encodings that do not name a Traction user pass through unchanged.
				User_ namedUser = TractionUser.getNamedUserForTractionUserEncoding(encoding);
				if (namedUser != null) {
					Principal userPrincipal = namedUser.getPrincipalImpl();
					// When the named user's own principal is a TractionUser, the stored encoding
					// is already the right one and is kept.
					if (!(userPrincipal instanceof TractionUser)) {
						encoding = userPrincipal.getEncoding();
					}
				}
				updatedEncodings.add(encoding);
			}
			SimpleProperties.saveListSingleProperty(values, fieldName, updatedEncodings, true, true);
		}

		public final void onBeforeSetValues(Context context, FormDefinition definition, String fieldName, Map<String, String> values) {
			GetPutProperty props = SimpleProperties.asGetPutProperty(values);
			Set<String> names = new LinkedHashSet<>();
			SimpleProperties.loadListSingleProperty(props, fieldName, names, true);
			Set<String> updatedEncodings = new LinkedHashSet<>();
			// A principal that is a group, already a TractionUser, or linked to a user that is not
			// a named account keeps its original encoding.
			for (String encoding : SimpleProperties.loadSet(props, fieldName)) {
				Principal principal = Principal_.create(encoding);
				// A typed user with a named Traction account is stored by its Traction user encoding.
				if (!principal.isGroup() && !(principal instanceof TractionUser)) {
					User user = principal.getTractionUser();
					if ((user != null) && user.isNamedAccount()) {
						encoding = TractionUser.getEncodingForId(user.getId());
					}
				}
				updatedEncodings.add(encoding);
			}
			// The rewritten encodings are saved in both the single-property and the list layout,
			// so either form of the field reads the same values.
			SimpleProperties.saveListSingleProperty(props, fieldName, updatedEncodings, true, true);
			SimpleProperties.saveList(props, fieldName, updatedEncodings, 1);

		}
	};

	/**
	 * Gets the principal to use when generating presentation for the given principal, or null if a
	 * Traction user principal has no user.
	 */
	public static final Principal getPrincipalForPresentation(Principal principal) {
		// Only non-group TractionUser principals are swapped for the user's own principal; for
		// example, a group or a directory principal is returned as is.
		if (!principal.isGroup() && (principal instanceof TractionUser)) {
			User_ user = (User_)((TractionUser)principal).getTractionUser();
			if (user == null) {
				return null;
			}
			return user.getPrincipalImpl();
		}
		return principal;
	}

	/**
	 * Wires the display provider and the encoding modifier onto the field; both are needed for the
	 * stored and displayed encodings to stay consistent.
	 */
	public boolean onFieldAdded(Context context, FormDefinition form, Field field) {
		form.addDataProvider(field, new ModifiedPrincipalDataProvider(context, form, field));
		form.setModifier(field.getName(), MODIFIER, false);
		return true;
	}
}
