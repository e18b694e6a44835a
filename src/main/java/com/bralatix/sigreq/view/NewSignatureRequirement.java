/*
 * New-article view action that creates a sigreq entry as a response to a target entry, which is
 * the view's main entry or else the scoped entry. When no usable target exists, the tool is hidden
 * and the GWT action properties are left unchanged. Otherwise the action posts into the target's
 * signature requirement project, pre-fills the supervisors field and relates the new entry to the
 * target.
 */
package com.bralatix.sigreq.view;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sigreq.SignatureRequirementUtil;
import com.bralatix.sigreq.data.field.type.SignatureRequirementPrincipalsFieldType;
import com.bralatix.view.action.NewArticle;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Supervisors, hidden parent/entry class..
 */
public final class NewSignatureRequirement extends NewArticle {

	public NewSignatureRequirement(Configuration config) {
		super(config);
	}

	public ViewActionDisplay createActionDisplay(Context context) {
		return new Display(context);
	}

	protected final class Display extends NewArticleDisplay {

		protected Display(Context context) {
			super(context);
		}

		/**
		 * getMainEntry OR CurrentEntry
		 */
		private final Entry getTarget() {
			Entry main = context.getTractionView().getMainEntry();
			if (main != null) {
				return main;
			}
			return context.getCurrentScope().getCurrentEntry();
		}

		/**
		 * Recomputed on every call and returns null for a missing target, for a target that is not
		 * a valid signature requirement target, or for one whose post project is invalid.
		 */
		private final TractionId getTargetId() {
			Entry targetEntry = getTarget();
			if (targetEntry == null) {
				return null;
			}
			if (!SignatureRequirementUtil.isValidSignatureRequirementTarget(targetEntry)) {
				return null;
			}
			TractionId id = targetEntry.getTractionId();
			if (SignatureRequirementUtil.getSignatureRequirementPostProject(context, id).isValid()) {
				return id;
			}
			return null;
		}

		/**
		 * A zero from the base hides the tool; a nonzero mode is kept only when a target exists,
		 * which matches the case where modifyNormalGwtActionProperties does its setup.
		 */
		public final int showToolMode() {
			int ret = super.showToolMode();
			if (ret == 0) {
				return 0;
			}
			if (getTargetId() == null) {
				return 0;
			}
			return ret;
		}

		protected final EntryClass getEntryClass() {
			return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass("sigreq");
		}

		protected final void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps) {
			TractionId targetId = getTargetId();
			// Returning before the super call means that no base properties are set either when
			// there is no target.
			if (targetId == null) {
				return;
			}
			super.modifyNormalGwtActionProperties(gwtActionProps);
			gwtActionProps.putIntProperty("project", SignatureRequirementUtil.getSignatureRequirementPostProject(context, targetId).getId());
			GetPutProperty defStore = getGwtActionPropertiesFormDefaults(gwtActionProps);
			SimpleProperties.saveListSingleProperty(defStore, "property_sigreq_supervisors", getDefaultSupervisors(targetId), true, true);
			GetPutProperty relStore = defStore.getNamespace("relationships");
			// The relationship names the target by its original id's name, with one
			// response:sigreq verb and a count of 1.
			relStore.putProperty("targets", targetId.getOriginal().getName());
			relStore.putProperty("verbs", "+:response:sigreq");
			relStore.putIntProperty("count", 1);
			gwtActionProps.putProperty("onsave", "rv");
		}

		private final Collection<String> getDefaultSupervisors(TractionId targetId) {
			Set<? extends Principal> defaultSupervisors = SignatureRequirementUtil.getDefaultRequirementSupervisors(context, targetId);
			// When no default set is returned, a named-account user falls back to a one-element
			// set holding their own principal; otherwise the list stays empty.
			if (defaultSupervisors == null) {
				User user = context.getUser();
				if (user.isNamedAccount()) {
					Principal userPrincipal = user.getPrincipal(context);
					if (userPrincipal != null) {
						defaultSupervisors = ImmutableSet.of(userPrincipal);
					} else {
						Debug.logWarning("Could not retrieve principal for " + user);
					}
				}
			}
			if (defaultSupervisors == null) {
				return ImmutableList.of();
			}
			// Each principal is mapped to its presentation form, nulls are dropped, and the
			// remaining encodings become the supervisors form default.
			return defaultSupervisors.stream().map(SignatureRequirementPrincipalsFieldType::getPrincipalForPresentation).filter(Objects::nonNull).map(Principal::getEncoding)
					.collect(Collectors.toList());
		}

	}

}
