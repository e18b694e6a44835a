package com.bralatix.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;

import java.util.List;
import java.util.Map;

/**
 * Collects creation and change requests and applies them together on submit(); nothing persists
 * before that. Result then lists the label names created separately from those modified.
 */
public interface LabelNameManagement extends AdminOperation<LabelNameManagement.Result, LabelNameManagementException> {
	public Project getProject();

	/**
	 * Narrows the inherited submit to a Result and a LabelNameManagementException, and also
	 * declares AuthenticationException.
	 */
	@Override
	public Result submit() throws LabelNameManagementException, AuthenticationException;

	/**
	 * Request a new label name be created. Note that the label name does not persist until {@link #submit()} is called.
	 *
	 * @param type
	 *          the type of label.
	 * @param name
	 *          the label name.
	 */
	public void addCreationRequest(final LabelType type, final String name) throws IllegalArgumentException;

	/**
	 * Request a new label name be created. Note that the label name does not persist until {@link #submit()} is called.
	 *
	 * @param type
	 *          the type of label.
	 * @param name
	 *          the label name.
	 * @param active
	 *          determines if the new label is initially active.
	 */
	public void addCreationRequest(final LabelType type, final String name, final boolean active)
			throws IllegalArgumentException;

	/**
	 * Request a new label name be created. Note that the label name does not persist until {@link #submit()} is called.
	 *
	 * @param type
	 *          the type of label.
	 * @param name
	 *          the label name.
	 * @param active
	 *          determines if the new label is initially active.
	 * @param initialProperties
	 *          a map of properties to be set on the label. Empty string property values are excluded.
	 */
	public void addCreationRequest(final LabelType type,
			final String name,
			final boolean active,
			final Map<String, String> initialProperties)
			throws IllegalArgumentException;

	/**
	 * Request a new label name be created. Note that the label name does not persist until {@link #submit()} is called.
	 *
	 * @param labelName
	 *          the label name (including its {@link LabelType label type}) to be created. {@link LabelName#isActive() The active state} will
	 *          be honored.
	 * @param initialProperties
	 *          a map of properties to be set on the label. Empty string property values are excluded.
	 */
	public void addCreationRequest(final LabelName labelName, final Map<String, String> initialProperties)
			throws IllegalArgumentException;

	/**
	 * Request a label name's properties be changed. Note that the label name's properties do not persist until {@link #submit()} is called. The label name
	 * need not exist until {@link #submit()} has been called.
	 *
	 * @param labelName
	 *          the label name (including its {@link LabelType label type}) to be modified. The name and label type are immutable properties.
	 * @param propertyChanges
	 *          a map of properties to be changed. An update value of null indicates the property should be removed. Properties not specified in this mapping will
	 *          be unchanged.
	 */
	public void addChangeRequest(final LabelName labelName, final Map<String, String> propertyChanges);

	/**
	 * Request a label name's active state be changed. Note that the label name's active state does not persist until {@link #submit()} is called. The label
	 * name need not exist until {@link #submit()} has been called.
	 *
	 * @param labelName
	 *          the label name (including its {@link LabelType label type}) to be modified. The name and label type are immutable properties.
	 * @param newActiveState
	 *          the new active state.
	 */
	public void addChangeRequest(final LabelName labelName, final boolean newActiveState);

	/**
	 * Request a label name's properties be changed. Note that the label name's properties do not persist until {@link #submit()} is called. The label name
	 * need not exist until {@link #submit()} has been called.
	 *
	 * @param labelName
	 *          the label name (including its {@link LabelType label type}) to be modified. The name and label type are immutable properties.
	 * @param newActiveState
	 *          the new active state.
	 * @param propertyChanges
	 *          a map of properties to be changed. An update value of null indicates the property should be removed. Properties not specified in this mapping will
	 *          be unchanged.
	 */
	public void addChangeRequest(final LabelName labelName,
			final boolean newActiveState,
			final Map<String, String> propertyChanges)
			throws IllegalArgumentException;

	/**
	 * The requests queued so far, which can be inspected before submit().
	 */
	public List<? extends CreationRequest> getCreationRequests();
	public List<? extends ChangeRequest> getChangeRequests();

	/**
	 * One queued creation: the label name with its type, whether it starts active, and its initial
	 * properties.
	 */
	public static interface CreationRequest {
		public LabelName getLabelName();
		public boolean getInitialActiveState();
		public Map<String, String> getInitialProperties();
	}

	public static interface ChangeRequest {
		public LabelName getLabelName();

		/**
		 * @return the desired active state, or null if the active state should be unchanged.
		 */
		public Boolean getNewActiveState();

		/**
		 * @return a map of changed properties. An empty map indicates no property changes. A null value associated with a key indicates that the property should be
		 *         removed.
		 */
		public Map<String, String> getPropertyChanges();
	}

	/**
	 * Reported after submit(). Created and modified label names come back in separate lists.
	 */
	public static interface Result {
		public List<LabelName> getCreatedLabelNames();

		public List<LabelName> getModifications();
	}
}
