/*
 * Gathers label-name creation and change requests for a single project and submits them together
 * as one LabelNameManagementRecord. Requests go into InternalData, where a repeat request for the
 * same label name is merged with the earlier one. setupRecord copies the requests into the record
 * and rejects an empty one. processRecord hands the record to the engine processor. submit wraps
 * the processor result and rethrows any label-name exception it carries. postProcess refreshes the
 * rapid selector afterwards.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.LabelNameManagement;
import com.bralatix.sdk.admin.LabelNameManagementException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.LabelNameManagementRecord;
import core.traction.journal.record.LabelNameSettingsChangeRecord;
import core.traction.journal.record.NewLabelNameRecord;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.UserField;
import core.traction.journal.record.processor.LabelNameManagementRecordProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tsi.rs.RsProjectTypeValue;
import tsi.sdk.Context_;

/**
 * Also see:
 * 
 * @see core.traction.journal.record.NewLabelNameRecord
 * @see core.traction.journal.record.LabelNameSettingsChangeRecord
 * @see core.traction.journal.record.LabelNameManagementRecord
 * @see core.traction.journal.record.processor.LabelNameManagementRecordProcessor
 * 
 */
public class LabelNameManagement_
		extends
			AbstractSingleRecordAdminOperation<LabelNameManagement.Result, LabelNameManagementRecord, LabelNameManagementRecordProcessor.Result, LabelNameManagementException>
		implements
			LabelNameManagement {

	/**
	 * An immutable change request for an existing label name. Invalid or new label names are
	 * rejected because new ones go through CreationRequest_. The property map is copied in, and
	 * copied again on read, so callers cannot alter the stored request.
	 */
	public static final class ChangeRequest_ implements LabelNameManagement.ChangeRequest {

		private final LabelName ln;
		private final Boolean newActiveState;
		private final Map<String, String> propertyChanges;

		public ChangeRequest_(LabelName ln, Boolean newActiveState, Map<String, String> propertyChanges) {
			if (!ln.isValid()) {
				throw new IllegalArgumentException("invalid label name " + ln);
			}
			if (ln.isNew()) {
				throw new IllegalArgumentException("new label name " + ln);
			}
			this.ln = ln;
			this.newActiveState = newActiveState;
			this.propertyChanges = new HashMap<String, String>();
			CollectionsUtil.copy(propertyChanges, this.propertyChanges);
		}

		@Override
		public final LabelName getLabelName() {
			return ln;
		}

		/**
		 * null is kept apart from false, so a request can change properties without touching the
		 * active state.
		 */
		@Override
		public final Boolean getNewActiveState() {
			if (newActiveState == null) {
				return null;
			}
			return newActiveState.booleanValue();
		}

		@Override
		public final Map<String, String> getPropertyChanges() {
			return new HashMap<String, String>(propertyChanges);
		}

		/**
		 * Returns a merged request; this one is unchanged. A null newActiveState keeps the earlier
		 * state, and the new properties are copied after the old. Example: (true, {a=1}) combined
		 * with (null, {b=2}) gives (true, {a=1, b=2}).
		 */
		public final ChangeRequest_ getCombined(Boolean newActiveState, Map<String, String> propertyChanges) {
			if (newActiveState == null) {
				newActiveState = this.newActiveState;
			}
			Map<String, String> combinedPropertyChanges = new HashMap<String, String>();
			CollectionsUtil.copy(this.propertyChanges, combinedPropertyChanges);
			CollectionsUtil.copy(propertyChanges, combinedPropertyChanges);
			return new ChangeRequest_(ln, newActiveState, combinedPropertyChanges);
		}
	}

	/**
	 * The creation counterpart of ChangeRequest_. It requires a valid label name that is still
	 * new, and it keeps its own copy of the initial properties.
	 */
	public static final class CreationRequest_ implements LabelNameManagement.CreationRequest {

		private final LabelName newLn;
		private final Boolean activeState; // null means that it's unspecified and we'll get our default
		private final Map<String, String> properties;

		public CreationRequest_(LabelName newLn, Boolean activeState, Map<String, String> properties) {
			if (!newLn.isValid()) {
				throw new IllegalArgumentException("invalid label name " + newLn);
			}
			if (!newLn.isNew()) {
				throw new IllegalArgumentException("existing label name " + newLn);
			}
			this.newLn = newLn;
			this.activeState = activeState;
			this.properties = new HashMap<String, String>();
			CollectionsUtil.copy(properties, this.properties);
		}

		@Override
		public final LabelName getLabelName() {
			return newLn;
		}

		/**
		 * With no explicit state, the label name's own isActive value is used.
		 */
		@Override
		public final boolean getInitialActiveState() {
			if (activeState == null) {
				return newLn.isActive();
			}
			return activeState.booleanValue();
		}

		@Override
		public final Map<String, String> getInitialProperties() {
			return new HashMap<String, String>(properties);
		}

		/**
		 * Merges like ChangeRequest_.getCombined: a null activeState keeps the earlier value, and
		 * the properties are copied over the existing ones.
		 */
		public final CreationRequest_ getCombined(Boolean activeState, Map<String, String> properties) {
			if (activeState == null) {
				activeState = this.activeState;
			}
			Map<String, String> combinedProperties = new HashMap<String, String>();
			CollectionsUtil.copy(this.properties, combinedProperties);
			CollectionsUtil.copy(properties, combinedProperties);
			return new CreationRequest_(newLn, activeState, combinedProperties);
		}
	}

	/**
	 * Pending requests keyed by label name in LinkedHashMaps. Iteration follows the order of each
	 * name's first request, because put on an existing key replaces the value without moving it.
	 */
	private static final class InternalData {

		private final Map<LabelName, LabelNameManagement_.ChangeRequest_> changes;
		private final Map<LabelName, LabelNameManagement_.CreationRequest_> additions;

		public InternalData() {
			changes = new LinkedHashMap<LabelName, LabelNameManagement_.ChangeRequest_>();
			additions = new LinkedHashMap<LabelName, LabelNameManagement_.CreationRequest_>();
		}

		public final void requestChange(LabelName labelName, Boolean newActiveState,
				Map<String, String> propertyChanges) {
			LabelNameManagement_.ChangeRequest_ change = changes.get(labelName);
			if (change == null) {
				change = new LabelNameManagement_.ChangeRequest_(labelName, newActiveState, propertyChanges);
			} else {
				change = change.getCombined(newActiveState, propertyChanges);
			}
			changes.put(labelName, change);
		}

		public final void requestCreation(LabelName labelName, Boolean activeState, Map<String, String> properties) {
			LabelNameManagement_.CreationRequest_ addition = additions.get(labelName);
			if (addition == null) {
				addition = new LabelNameManagement_.CreationRequest_(labelName, activeState, properties);
			} else {
				addition = addition.getCombined(activeState, properties);
			}
			additions.put(labelName, addition);
		}

		/**
		 * The snapshots are new lists, so callers cannot add to or remove from the maps.
		 */
		public final List<LabelNameManagement_.ChangeRequest_> getChangesSnapshot() {
			return new ArrayList<LabelNameManagement_.ChangeRequest_>(changes.values());
		}

		public final List<LabelNameManagement_.CreationRequest_> getCreationsSnapshot() {
			return new ArrayList<LabelNameManagement_.CreationRequest_>(additions.values());
		}

		/**
		 * A record list stays null when there are no requests of that kind, which is why
		 * setupRecord tests for both null and empty.
		 */
		public void addDataToRecord(LabelNameManagementRecord record) {
			if (!changes.isEmpty()) {
				record.changes = new ArrayList<LabelNameSettingsChangeRecord>();
				for (LabelNameManagement.ChangeRequest change : changes.values()) {
					record.changes.add(LabelNameSettingsChangeRecord.fromChangeRequest(change));
				}
			}
			if (!additions.isEmpty()) {
				record.additions = new ArrayList<NewLabelNameRecord>();
				for (LabelNameManagement.CreationRequest addition : additions.values()) {
					record.additions.add(NewLabelNameRecord.fromCreationRequest(addition));
				}
			}
		}
	}

	/**
	 * Rejects a null or invalid project with IllegalArgumentException before building the
	 * operation.
	 */
	public static final LabelNameManagement_ createInstance(Context_ ctx, Project_ project) {
		if (project == null || !project.isValid()) {
			throw new IllegalArgumentException();
		}
		return new LabelNameManagement_(ctx, project);
	}

	public static final LabelNameManagement_ fromRsProjectTypeValues(Context_ ctx, Project_ project,
			List<RsProjectTypeValue> rsPtvs) {
		LabelNameManagement_ ret = new LabelNameManagement_(ctx, project);
		// Each value becomes either a creation request without properties or a change request that
		// restates the label name's current active state, depending on its action code.
		for (RsProjectTypeValue rsPtv : rsPtvs) {
			LabelName_ ln = project.getLabelName(rsPtv);
			if (rsPtv.action == 101) {
				ret.addCreationRequest(ln, (Map<String, String>) null);
			} else {
				ret.addChangeRequest(ln, ln.isActive());
			}
		}
		return ret;
	}

	private final Project_ project;
	private final LabelNameManagement_.InternalData data;

	private LabelNameManagement_(Context_ ctx, Project_ project) {
		super(ctx);
		this.project = project;
		this.data = new LabelNameManagement_.InternalData();
	}

	@Override
	public final Project getProject() {
		return project;
	}

	/**
	 * Every public overload funnels into the private Boolean-based methods, where null means the
	 * active state was not given.
	 */
	@Override
	public final void addChangeRequest(LabelName labelName, boolean newActiveState, Map<String, String> propertyChanges)
			throws IllegalArgumentException {
		addChangeRequest(labelName, Boolean.valueOf(newActiveState), propertyChanges);
	}

	@Override
	public final void addChangeRequest(LabelName labelName, boolean newActiveState) throws IllegalArgumentException {
		addChangeRequest(labelName, Boolean.valueOf(newActiveState), null);
	}

	@Override
	public final void addChangeRequest(LabelName labelName, Map<String, String> propertyChanges)
			throws IllegalArgumentException {
		addChangeRequest(labelName, null, propertyChanges);
	}

	@Override
	public final void addCreationRequest(LabelName labelName, Map<String, String> properties)
			throws IllegalArgumentException {
		addCreationRequest(labelName, null, properties);
	}

	@Override
	public final void addCreationRequest(LabelType type, String name, boolean activeState,
			Map<String, String> properties) throws IllegalArgumentException {
		// The label name is resolved from type and name through an RsProjectTypeValue built for
		// this project, then requested with an explicit active state.
		LabelName_ labelName = project.getLabelName(RsProjectTypeValue.createInstance(project, type, name, true));
		addCreationRequest(labelName, Boolean.valueOf(activeState), properties);
	}

	@Override
	public final void addCreationRequest(LabelType type, String name) throws IllegalArgumentException {
		// The active state defaults to true when none is given.
		addCreationRequest(type, name, true);
	}

	@Override
	public final void addCreationRequest(LabelType type, String name, boolean activeState)
			throws IllegalArgumentException {
		addCreationRequest(type, name, activeState, (Map<String, String>) null);
	}

	@Override
	public final List<? extends ChangeRequest> getChangeRequests() {
		return data.getChangesSnapshot();
	}

	@Override
	public final List<? extends CreationRequest> getCreationRequests() {
		return data.getCreationsSnapshot();
	}

	/**
	 * Runs the inherited submission and wraps the processor result. Success is recorded as the
	 * absence of a fatal exception. A label-name exception from the processor is thrown only after
	 * the result has been recorded.
	 */
	@Override
	public final LabelNameManagement.Result submit() throws AuthenticationException, LabelNameManagementException {
		submit_();

		LabelNameManagement.Result submitResult = new SimpleLabelNameManagementResult(result);

		setSubmitResult(submitResult, !result.hadFatalException());

		if (result.labelNameManagementException() != null) {
			throw result.labelNameManagementException();
		}

		return submitResult;
	}

	@Override
	protected final LabelNameManagementException newException(String msg, int flags) {
		return new LabelNameManagementException(msg, flags);
	}

	@Override
	protected final void cleanup() {
		// do nothing
	}

	@Override
	protected final void fireEvents() {
		// do nothing
	}

	@Override
	protected final void preProcess() {
		// do nothing
	}

	/**
	 * No check happens when there is no context or security is not required; otherwise the user
	 * must be an admin of this project.
	 */
	@Override
	protected void check(boolean requireSecurity) throws AuthenticationException {
		if (ctx != null && requireSecurity) {
			ctx.getSecurityManager().checkAdminX(project);
		}
	}

	/**
	 * Runs after processing so that the rapid selector reflects the changed label names.
	 */
	@Override
	protected void postProcess() {
		Engine.meta.updateRapidSelector();
	}

	@Override
	protected Stats.Counter getStatsCounter() {
		return Stats.labelNamesManage;
	}

	@Override
	protected final Meter getMeter() {
		return Meter.sdkAdminRecordLabelNames;
	}

	@Override
	protected LabelNameManagementRecord getInitAdminRecord() {
		return new LabelNameManagementRecord();
	}

	/**
	 * Stamps the acting user and the project, then adds the queued requests. If neither list ends
	 * up with entries, it throws with flags 3.
	 */
	@Override
	protected void setupRecord(LabelNameManagementRecord record) throws LabelNameManagementException {
		record.user = UserField.fromUser(ctx.getUser());
		record.project = ProjectField.fromProject(project);
		data.addDataToRecord(record);
		if ((record.additions == null || record.additions.isEmpty())
				&& (record.changes == null || record.changes.isEmpty())) {
			throw new LabelNameManagementException(i18n.core("psetup_categories_error_message_manage_no_operations"),
					3);
		}
	}

	@Override
	protected LabelNameManagementRecordProcessor.Result processRecord(LabelNameManagementRecord record) {
		final LabelNameManagementRecordProcessor.Result processorResult = Engine.processors
				.processLabelNameManagementRecord(record);
		return processorResult;
	}

	@Override
	protected LabelNameManagementException fatalException(Exception e) {
		return LabelNameManagementException.fromException(e);
	}

	/**
	 * Throws NullPointerException for a missing label name and IllegalArgumentException for an
	 * invalid one or one from another project. ChangeRequest_ also rejects label names that are
	 * still new.
	 */
	private final void addChangeRequest(LabelName labelName, Boolean newActiveState,
			Map<String, String> propertyChanges) throws IllegalArgumentException {
		if (labelName == null) {
			throw new NullPointerException("No label name");
		}
		if (!labelName.isValid()) {
			throw new IllegalArgumentException("Invalid label name");
		}
		if (!labelName.getProject().equals(project)) {
			throw new IllegalArgumentException("Wrong space scoping");
		}
		data.requestChange(labelName, newActiveState, propertyChanges);
	}

	/**
	 * There is no validity check here because the CreationRequest_ constructor rejects invalid
	 * label names and ones that already exist.
	 */
	private final void addCreationRequest(LabelName labelName, Boolean activeState, Map<String, String> properties)
			throws IllegalArgumentException {
		if (labelName == null) {
			throw new NullPointerException("No label name");
		}
		if (!labelName.getProject().equals(project)) {
			throw new IllegalArgumentException("Wrong space scoping");
		}
		data.requestCreation(labelName, activeState, properties);
	}
}
