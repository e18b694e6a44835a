/*
 * Creates copy-goal entry sources whose parameters wrap the default parameters but substitute the
 * entry class of the copied or template entry when that class's custom type name is "goal". The
 * operation and fqid key pass straight through to the defaults, so only the entry class decision
 * differs. The lookup reads the operation type to pick which entry to inspect. It falls back to
 * the default entry class when the lookup yields nothing or a non-goal class.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import tsi.sdk.data.entry.DefaultParameters;
import tsi.sdk.data.entry.EntrySourceOperation;
import tsi.sdk.data.entry.Target;

public class CopyGoalSourceFactory extends EntrySourceFactory {

	//#######################################################
	// nested types
	//#######################################################
	
	/**
	 * Copy goal uses customized entry class determination
	 */
	public static final class CopyGoalParameters implements AbstractEntrySource.Parameters {
		
		//#######################################################
		// static methods
		//#######################################################
		
		/**
		 * Loads custom entry class based on parsed target
		 */
		private final static EntryClass getEntryClass(Target target) {
			if (target == null) {
				return null;
			} else {
				TractionId id = target.getId();
				EntryClass entryClass = null;
				try {
					// Any lookup failure, including a runtime exception, is logged and turned into
					// null, so getEffectiveEntryClass falls back to the default class instead of
					// failing source creation.
					entryClass = Engine.meta.getEntryInfo(id.getFqid(), true).getEntryClass();
				} catch (EntryOutOfRangeException | RuntimeException e) {
					Debug.logWarning(Debug.forms, e, "Failed to load EntryClass for " + id);
					return null; // fail
				}
				return entryClass;
			}
		}
		
		//#######################################################
		// members
		//#######################################################
		
		private final DefaultParameters defaults;
		
		//#######################################################
		// methods
		//#######################################################
		
		public CopyGoalParameters(DefaultParameters defaults) {
			this.defaults = defaults;
		}
		
		@Override
		public final EntrySourceOperation getOperation() {
			return defaults.getOperation();
		}
		
		@Override
		public final EntryClass getEffectiveEntryClass() {
			EntryClass custom = getCustomEntryClass();
			// The constant-first equals tolerates a null type name: a missing class, a null name
			// or any other type, such as a copied task, all defer to the defaults.
			if (custom != null && "goal".equals(custom.getCustomEntryTypeName())) {
				return custom;
			}
			// return the defaults
			return defaults.getEffectiveEntryClass();
		}
		
		@Override
		public final String getFqidKey() {
			return defaults.getFqidKey();
		}
		
		// returns entry class of the template or target if a copy (does not check for whether it's valid)
		private final EntryClass getCustomEntryClass() {
			EntrySourceOperation op = getOperation();
			// Copies take the class from the entry being copied (the target), while the listed
			// new-entry, reply and template types take it from the template; unlisted types give
			// null.
			switch (op.getType()) {
			case COPY:
			case COPY_AND_DELETE:
				return getEntryClass(op.getTarget());
			case NEW_NORMAL:
			case NEW_NAMED:
			case COMMENT:
			case EMAIL_REPLY:
			case OTHER_RELATED:
			case TEMPLATE:
			case SPECIAL:
				return getEntryClass(op.getTemplate());
			default:
				return null;
			}
		}
		
	}
	
	//#######################################################
	// methods
	//#######################################################
	
	@Override
	public DataSource createSource(Context context,
			GetProperty formSourceConfig, FormDefinition definition)
			throws AuthenticationException {
		// Default parameters are built first and then wrapped, so the source gets the goal-aware
		// entry class while keeping the default operation and fqid key.
		return new CopyGoalSource(context, getConfiguration(), definition, formSourceConfig, 
				new CopyGoalParameters(createDefaultParameters(context, formSourceConfig, definition)));
	}

}
