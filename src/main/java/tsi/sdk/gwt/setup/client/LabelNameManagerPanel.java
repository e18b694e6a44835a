/*
 * Builds and runs the label name (tag) manager inside the setup page. The existing names and icons
 * are fetched through the admin service, and each name is rendered as a raw HTML row whose onclick
 * calls a window function. Those window functions are registered by setupJavascript and reach this
 * instance through LabelNameManagerBuilder.panel. Edits and new names collect in the pending
 * request `changes`, while `lnSearch` indexes both old and new names so collisions can be caught.
 * sendChanges posts the request, and a successful save or a reset throws the pending work away and
 * reloads. The dirty state is mirrored into window globals for the surrounding page.
 */
package tsi.sdk.gwt.setup.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.AsyncThrobberCallback;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.HashMap;

import tsi.sdk.gwt.traction.client.AdminServiceAsync;
import tsi.sdk.gwt.traction.client.EditableLabelName;
import tsi.sdk.gwt.traction.client.ExistingLabelName;
import tsi.sdk.gwt.traction.client.LabelNameManagementData;
import tsi.sdk.gwt.traction.client.LabelNameManagementRequest;
import tsi.sdk.gwt.traction.client.NewLabelName;
import tsi.sdk.gwt.traction.client.TsiServiceFactory;
import tsi.sdk.gwt.traction.client.controls.AbstractLabelNameManagerPanel;

public final class LabelNameManagerPanel extends AbstractLabelNameManagerPanel {
	// Matches names containing whitespace control chars, punctuation, slashes, brackets, quotes,
	// HTML chars or plus, or a run of colons
	private static final String ILLEGAL_CATEGORY_CHARS_PATTERN_SPEC = ".*([\\t\\n\\x0B\\f\\r?,!#;@$%^&*=~/\\\\|()\\[\\]{}'`<>+]+|::+).*";

	/**
	 * Only NOT_ALLOWED_TO_ADD disables the name field, and only VALID_AND_READY_TO_ADD enables the
	 * add button. Every other value just shows its message.
	 */
	private static enum NewLabelNameStatusType {
		NOT_ALLOWED_TO_ADD,
		VALID_AND_READY_TO_ADD,
		EMPTY,
		CONTAINS_ILLEGAL_CHARCTERS,
		STARTS_OR_ENDS_WITH_COLON,
		HAS_RESERVED_PREFIX,
		COLLISION_WITH_EXISTING_LABEL_NAME,
		COLLISION_WITH_NEW_LABEL_NAME
	}

	/**
	 * The message is written into newNameError as inner HTML, so any user text placed in it has to
	 * be HTML-escaped first, as the collision messages do.
	 */
	private static final class NewLabelNameStatus {
		private final NewLabelNameStatusType type;
		private final String msg;

		private NewLabelNameStatus(final NewLabelNameStatusType type, final String msg) {
			this.type = type;
			this.msg = msg;
		}

		public final String getDisplayErrorMessage() {
			// A null message becomes an empty string, and setNewLabelNameStatus then hides the
			// error area.
			if (msg == null) {
				return "";
			}
			return msg.trim();
		}

		public final boolean isAllowedToAdd() {
			return type != NewLabelNameStatusType.NOT_ALLOWED_TO_ADD;
		}

		public final boolean isEligibleToBeAdded() {
			return type == NewLabelNameStatusType.VALID_AND_READY_TO_ADD;
		}

		@Override
		public final String toString() {
			return type.toString() + " (" + getDisplayErrorMessage() + ")";
		}
	}

	/**
	 * These static trampolines are what the window functions call. They forward to
	 * LabelNameManagerBuilder.panel, so they only act once that field holds the live panel.
	 */
	private final static void onClickExistingLabelNameRow(final int rowIdx) {
		LabelNameManagerBuilder.panel.selectExistingLabelNameRow(rowIdx);
	}

	private final static void onClickNewLabelNameRow(final int rowIdx) {
		LabelNameManagerBuilder.panel.selectNewLabelNameRow(rowIdx);
	}
	
	private final static void applyChanges() {
		LabelNameManagerBuilder.panel.sendChanges();
	}

	private final static void resetChanges() {
		LabelNameManagerBuilder.panel.onChangesCompleteOrDiscarded();
	}

	

	/**
	 * Must run before any row is clicked, because the markup from getRowHtml calls
	 * onClickExistingLabelNameRow(n) or onClickNewLabelNameRow(n) by global name. applyChanges and
	 * resetChanges are exposed for the page's own buttons.
	 */
	public final static native void setupJavascript() /*-{
		$wnd.applyChanges = function (){
			@tsi.sdk.gwt.setup.client.LabelNameManagerPanel::applyChanges()();
		};
		
		$wnd.resetChanges = function() {
			@tsi.sdk.gwt.setup.client.LabelNameManagerPanel::resetChanges()();
		};

		$wnd.onClickExistingLabelNameRow = function(rowIdx) {
  		@tsi.sdk.gwt.setup.client.LabelNameManagerPanel::onClickExistingLabelNameRow(I)(rowIdx);
		};

		$wnd.onClickNewLabelNameRow = function(rowIdx) {
  		@tsi.sdk.gwt.setup.client.LabelNameManagerPanel::onClickNewLabelNameRow(I)(rowIdx);
		};
	}-*/;

	/**
	 * Sets the window flag and notifies $wnd.Setup, so the Setup object must already exist on the
	 * host page. makeClean below clears the flag and asks Setup to recompute its state.
	 */
	private final static native void makeDirty() /*-{
	
		$wnd.LN_MANAGER_IS_DIRTY = true;
		$wnd.Setup.makeDirty();
	}-*/;

	private final static native void makeClean() /*-{
	
		$wnd.LN_MANAGER_IS_DIRTY = false;
		$wnd.Setup.refreshDirtyState();
	}-*/;

	private final static AdminServiceAsync adminSvc() {
		return TsiServiceFactory.getAdminService();
	}

	private final Project project;

	/**
	 * Stays null until the first load completes. setInspectorEnabled and
	 * syncInspectorFromSelectedLabelName check for null because the constructor can reach them
	 * before the callback arrives.
	 */
	private LabelNameManagementData data;

	public LabelNameManagerPanel(final Project project, final boolean canAdd) {
		this.project = project;
		// Starts with the inspector disabled, since nothing is selected yet. EMPTY leaves the name
		// field usable with the add button off, while NOT_ALLOWED_TO_ADD disables the field and
		// shows the permission warning.
		setControlsEnabled(false);
		if (canAdd) {
			setNewLabelNameStatus(new NewLabelNameStatus(NewLabelNameStatusType.EMPTY, null));
		} else {
			setNewLabelNameStatus(
					new NewLabelNameStatus(NewLabelNameStatusType.NOT_ALLOWED_TO_ADD, i18n.core.psetup_categories_no_create_labels_permission_warning_message()));
		}
		getData();
	}

	@Override
	protected final void addClick(final ClickEvent event) {
		event.preventDefault();
		syncNewLabelNameStatus(true);
	}

	/**
	 * Holds the new names, kept in creation order and read back with getCreation, plus any edited
	 * existing names. It is replaced by a fresh request after a save succeeds or changes are
	 * reset.
	 */
	private LabelNameManagementRequest changes = new LabelNameManagementRequest();
	private EditableLabelName selected;
	/**
	 * For an existing name this is its index in data.labelNames; for a new one it is its creation
	 * index in `changes`. It is -1 when nothing is selected. Together with isNew() it rebuilds the
	 * row's DOM ids.
	 */
	private int selectedIndex;

	/**
	 * Keyed by getUniqueNameKey. It holds existing names, filled in useData, and new names, filled
	 * in addNewLabelName, so a typed name is checked against both.
	 */
	private final HashMap<String, EditableLabelName> lnSearch = new HashMap<String, EditableLabelName>();

	@Override
	protected final void newNameKeyUp(final KeyUpEvent event) {
		event.preventDefault();
		// Any key revalidates the field and updates the add button, but only Enter actually adds
		// the name.
		syncNewLabelNameStatus(event.getNativeKeyCode() == KeyCodes.KEY_ENTER);
	}

	@Override
	protected final void templateNameChange(final ChangeEvent event) {
		syncTemplateDescription();
	}

	@Override
	protected final void templateNameKeyUp(final KeyUpEvent event) {
		syncTemplateDescription();
	}

	@Override
	protected final void addFromTemplateClick(final ClickEvent event) {
		addLabelNamesFromTemplate();
	}

	@Override
	protected final void activeKeyUp(final KeyUpEvent event) {
		onLabelNamePropertyChange();
	}

	@Override
	protected final void activeClick(final ClickEvent event) {
		onLabelNamePropertyChange();
	}

	@Override
	protected final void descKeyUp(final KeyUpEvent event) {
		onLabelNamePropertyChange();
	}

	@Override
	protected final void iconKeyUp(final KeyUpEvent event) {
		onLabelNamePropertyChange();
	}

	@Override
	protected final void iconChange(final ChangeEvent event) {
		onLabelNamePropertyChange();
	}

	@Override
	protected final void show_inactiveClick(final ClickEvent event) {
		toggleShowInactive(show_inactive.getValue());
	}
	
	@Override
	protected final void show_inactiveKeyUp(KeyUpEvent event) {
		toggleShowInactive(show_inactive.getValue());
	}

	private final void setControlsEnabled(final boolean enabled) {
		// The show-inactive checkbox is enabled whatever the argument; only the inspector follows
		// `enabled`.
		show_inactive.setEnabled(true);
		
		setInspectorEnabled(enabled);
	}

	private final void setInspectorEnabled(final boolean enabled) {
		ElementPanel.toggleStyleName(inspector, "disabled", !enabled);
		active.setEnabled(enabled);
		desc.setEnabled(enabled);
		icon.setEnabled(enabled);
		
		if (data != null) iconPreview.setUrl(data.getNoIconUrl());
	}

	private final void clearInspector() {
		setInspectorEnabled(false);
		selected = null;
		selectedIndex = -1;
		syncInspectorFromSelectedLabelName();
	}
	
	private final class GetDataCallback extends DefaultThrobberCallback<LabelNameManagementData> {
		private GetDataCallback() {
			super();
		}

		@Override
		protected final void onSuccessImpl(final LabelNameManagementData data) {
			useData(data);
		}
	}

	private final void getData() {
		adminSvc().getLabelNameManagementData(project, new GetDataCallback());
	}

	/**
	 * The template and locale dropdowns are filled only on the first load, so the user's choices
	 * survive the reload that follows a save or reset.
	 */
	private boolean keepTemplateSelections = false;

	private final void useData(final LabelNameManagementData data) {
		lnSearch.clear();
		this.data = data;
		
		final StringBuilder html = new StringBuilder();
		int i = 0;
		// The row index `i` is the position in data.labelNames, which is exactly what
		// selectExistingLabelNameRow and toggleShowInactive use to look a row up again.
		for (final ExistingLabelName labelName : data.labelNames) {
			lnSearch.put(labelName.getUniqueNameKey(), labelName);
			html.append(getRowHtml(i, labelName));
	
			i++;
		}
		list.getElement().setInnerHTML(html.toString());

		icon.clear();
		// Item 0 is "None" with an empty value, so icon list indices run one ahead of
		// data.iconNames. findIconIndex and the index-0 checks depend on this.
		icon.addItem(i18n.core.None(), "");
		for (final String iconStr : data.iconNames) {
			icon.addItem(iconStr);
		}

		if (!keepTemplateSelections) {
			GwtUtil.clearPopulateAndSelect(templateName, data.projectCreationInfo.templates, data.projectCreationInfo.defaultTemplate);
			GwtUtil.clearPopulateAndSelect(templateLocale, data.projectCreationInfo.locales, data.projectCreationInfo.defaultLocale);
			syncTemplateDescription();
			
			keepTemplateSelections = true;
		}
		
		makeClean();
	}

	/**
	 * For example, an existing name at index 3 becomes a div with id ex_ln_row_3 whose click calls
	 * onClickExistingLabelNameRow(3). The icon and description children get the matching
	 * ex_ln_icon_3 and ex_ln_desc_3 ids, which syncSelectedLabelNameAndRowFromInspector later
	 * looks up.
	 */
	private final String getRowHtml(final int rowIdx, final EditableLabelName ln) {
		final String descHtml = getDescriptionHtml(rowIdx, ln);
		String iconHtml = getIconHtml(rowIdx, ln);

		if (GwtUtil.isNotBlank(iconHtml)) {
			iconHtml = "<div class=\"icon\">" + iconHtml + "</div>";
		}

		final String onClickFunctionName;
		final String domId;
		if (ln.isNew()) {
			onClickFunctionName = "onClickNewLabelNameRow";
			domId = "new_ln_row_" + rowIdx;
		} else {
			onClickFunctionName = "onClickExistingLabelNameRow";
			domId = "ex_ln_row_" + rowIdx;
		}
		return "<div id=\"" + domId + "\" class=\"row " + getRowStyleNames(ln) + "\" " +
				"onclick=\"" + onClickFunctionName + "(" + rowIdx + ");\">" +
					iconHtml +
					"<div class=\"name\">" + SafeHtmlUtils.htmlEscape(ln.getLocalName()) + "</div>" +
					descHtml +
				"</div>";
	}
	
	private final String getDescriptionHtml(final int rowIdx, final EditableLabelName ln) {
		final String descStr = GwtUtil.trimToEmpty(ln.getDescription()); 
		final String domId;
		if (ln.isNew()) {
			domId = "new_ln_desc_" + rowIdx;
		} else {
			domId = "ex_ln_desc_" + rowIdx;
		}

		final String style;
		if (GwtUtil.isBlank(descStr)) {
			// Here we have to hide the blank DIV so that its styles (padding, etc.) don't mess up the 
			// layout.  This means we're going to have to show it if we manually adjust the description.
			style = " style=\"display:none;\"";
		} else {
			style = "";
		}

		
		return "<div" + style + " id=\"" + domId + "\" class=\"desc\">" +
				SafeHtmlUtils.htmlEscape(descStr) +
			"</div>";
	}

	private final String getIconHtml(final int rowIdx, final EditableLabelName ln) {
		final String domId;
		if (ln.isNew()) {
			domId = "new_ln_icon_" + rowIdx;
		} else {
			domId = "ex_ln_icon_" + rowIdx;
		}
		return "<img id=\"" + domId + "\" src=\"" + SafeHtmlUtils.htmlEscape(getIconUrl(ln)) + "\" border=\"0\">";
	}

	/**
	 * An inactive existing name with show_inactive unchecked gets "inactive hide-inactive". New
	 * rows get " new" and are never hidden.
	 */
	private final String getRowStyleNames(final EditableLabelName ln) {
		String s;
		
		if (ln.isActive()) {
			s = "active";
		} else {
			s = "inactive";
		}
		
		if (ln.isNew()) {
			s += " new";
		} else if (!ln.isActive() && !show_inactive.getValue()) {
			s += " hide-inactive";
		}
		return s;
	}

	/**
	 * The message is shown only when it is not blank, the name field is disabled only for
	 * NOT_ALLOWED_TO_ADD, and the add button is enabled only for a valid name.
	 */
	private final void setNewLabelNameStatus(final NewLabelNameStatus status) {
		final String msg = status.getDisplayErrorMessage();
		newNameError.getElement().setInnerHTML(msg);
		newNameError.setVisible(GwtUtil.isNotBlank(msg));
		newName.setEnabled(status.isAllowedToAdd());
		add.setEnabled(status.isEligibleToBeAdded());
	}

	/**
	 * The checks run in a fixed order and the first failure wins. ":x" is rejected for its colon,
	 * "-e:x" for the reserved prefix, and "response:" is caught by the colon-at-end check before
	 * the prefix check. A blank name yields EMPTY with no message.
	 */
	private final NewLabelNameStatus getNewLabelNameIsValid(final String nameStr) {
		if (GwtUtil.isBlank(nameStr)) {
			return new NewLabelNameStatus(NewLabelNameStatusType.EMPTY, null);
		}
		if (nameStr.matches(ILLEGAL_CATEGORY_CHARS_PATTERN_SPEC)) {
			return new NewLabelNameStatus(NewLabelNameStatusType.CONTAINS_ILLEGAL_CHARCTERS, "This tag name contains illegal characters.");
		}

		// Check for leading or trailing colon, response: prefix or -e: prefix
		if (nameStr.startsWith(":") || nameStr.endsWith(":")) {
			return new NewLabelNameStatus(NewLabelNameStatusType.STARTS_OR_ENDS_WITH_COLON, "Tag names must not start or end with a colon.");
		}
		if (nameStr.startsWith("response:") || nameStr.startsWith("-e:")) {
			return new NewLabelNameStatus(NewLabelNameStatusType.HAS_RESERVED_PREFIX, "The prefixes -e: and response: are reserved.");
		}

		// Check for collisions with existing or new label names
		final EditableLabelName existing = lnSearch.get(EditableLabelName.getUniqueNameKey(nameStr));
		if (existing != null) {
			if (existing.isNew()) {
				return new NewLabelNameStatus(NewLabelNameStatusType.COLLISION_WITH_NEW_LABEL_NAME, "The tag name " +
						SafeHtmlUtils.htmlEscape(existing.getLocalName()) + " is already about to be added.");
			} else {
				return new NewLabelNameStatus(NewLabelNameStatusType.COLLISION_WITH_EXISTING_LABEL_NAME, "The tag name " +
						SafeHtmlUtils.htmlEscape(existing.getLocalName()) + " is already in use.");
			}
		}
		
		return new NewLabelNameStatus(NewLabelNameStatusType.VALID_AND_READY_TO_ADD, null);
	}

	private final void addNewLabelName(final String nameStr) {
		// Read before changes.add, this count is the index the new creation will have, which is
		// what getCreation and the new_ln_* ids expect.
		final int nextNewRowId = changes.creationsCount();
		final NewLabelName newLn = new NewLabelName(LabelName.newLabel(project, nameStr));
		changes.add(newLn);
		// Registering the key here makes any later duplicate, typed or from a template, fail as
		// COLLISION_WITH_NEW_LABEL_NAME.
		lnSearch.put(newLn.getUniqueNameKey(), newLn);
 
		final Element newDiv = DOM.createElement("DIV");
		newDiv.setInnerHTML(getRowHtml(nextNewRowId, newLn));
		// The row is wrapped in an extra DIV and inserted at the top. New rows therefore sit above
		// the existing ones in reverse creation order, and the "selected" class lands on the
		// wrapper.
		list.getElement().insertFirst(newDiv);
		
		onClickNewLabelNameRow(nextNewRowId);
		
		makeDirty();
	}

	/**
	 * Requires a selection; the inspector controls that trigger this are enabled only after a row
	 * has been selected.
	 */
	private final void onLabelNamePropertyChange() {
		syncSelectedLabelNameAndRowFromInspector();
		
		syncIconPreview();
		
		// New label names are not added again, they were added to the changes when created
		if (selected instanceof ExistingLabelName) {
			// An existing name is passed to changes.add on each edit of its properties.
			changes.add((ExistingLabelName) selected);
		}
		makeDirty();
	}

	/**
	 * The chosen template and locale values are sent to the server, and the names that come back
	 * are handled in handleLabelNamesFromTemplate.
	 */
	private final void addLabelNamesFromTemplate() {
		adminSvc().
  	getLabelNamesFromTemplate(project,
  			templateName.getValue(templateName.getSelectedIndex()),
  			templateLocale.getValue(templateLocale.getSelectedIndex()),
  			getGetLabelNamesFromTemplateCompleteCallback());
	}

	private final void sendChanges() {
		// Whether the active checkbox is enabled stands in for whether anything was selected, so
		// the failure path restores only what was enabled before.
		final boolean inspectorEnabled = active.isEnabled();
		setControlsEnabled(false);

		// The panel is marked clean before the reply arrives; ChangeCompleteCallback.onFailure
		// marks it dirty again.
		makeClean();
		adminSvc().manageLabelNames(project, changes, getOnChangeCompleteCallback(inspectorEnabled));
	}

	private final AsyncCallback<Void> getOnChangeCompleteCallback(final boolean inspectorEnabled) {
		return new ChangeCompleteCallback(inspectorEnabled);
	}

	private final AsyncCallback<ArrayList<LabelName>> getGetLabelNamesFromTemplateCompleteCallback() {
		return new GetLabelNamesFromTemplateCallback();
	}

	/**
	 * Reached after a successful save or from the page's reset. It drops the pending request and
	 * selection, then reloads; useData rebuilds the rows and lnSearch and marks the panel clean.
	 */
	private final void onChangesCompleteOrDiscarded() {
		changes = new LabelNameManagementRequest();
		clearInspector();
		getData();
	}

	private final class ChangeCompleteCallback extends DefaultThrobberCallback<Void> {
		private final boolean inspectorEnabled;

		private ChangeCompleteCallback(final boolean inspectorEnabled) {
			super();
			this.inspectorEnabled = inspectorEnabled;
		}

		@Override
		public final void onFailure(final Throwable t) {
			super.onFailure(t);
			makeDirty();
			// We only re-enable if it had been enabled before sending.
			if (inspectorEnabled) {
				setControlsEnabled(true);
			}
		}

		@Override
		protected final void onSuccessImpl(final Void result) {
			onChangesCompleteOrDiscarded();
		}
	}

	private final class GetLabelNamesFromTemplateCallback extends DefaultThrobberCallback<ArrayList<LabelName>> {
		@Override
		protected final void onSuccessImpl(final ArrayList<LabelName> fromTemplate) {
			handleLabelNamesFromTemplate(fromTemplate);
		}
	}

	private final void handleLabelNamesFromTemplate(final ArrayList<LabelName> fromTemplate) {
		final int sz = fromTemplate.size();
		// Walks the list backwards because each add is inserted at the top. For a template of [a,
		// b, c] the adds run c, b, a, so the rows read a, b, c and a ends up selected. Invalid or
		// colliding names are skipped without a message.
		for (int i = sz - 1; i >= 0; i--) {
			final LabelName ln = fromTemplate.get(i);
			final String nameStr = ln.getName(project).trim();
			if (getNewLabelNameIsValid(nameStr).isEligibleToBeAdded()) {
				addNewLabelName(nameStr);
			}
		}
	}

	/**
	 * Binds every request to the panel's throbber. onSuccess is final, so the base class's
	 * no-argument onSuccess() always runs before the subclass hook.
	 */
	private abstract class DefaultThrobberCallback<T> extends AsyncThrobberCallback<T> {
		private DefaultThrobberCallback() {
			super(throbber, true);
		}

		@Override
		public final void onSuccess(final T data) {
			onSuccess();
			onSuccessImpl(data);
		}

		protected abstract void onSuccessImpl(final T data);
	}

	/**
	 * The field value is trimmed both for validation and for the stored name. After a successful
	 * add the field is cleared but the status is not recomputed until the next key or click.
	 */
	private final void syncNewLabelNameStatus(final boolean addIfEligible) {
		final String nameStr = newName.getValue().trim();
		final NewLabelNameStatus status = getNewLabelNameIsValid(nameStr);
		setNewLabelNameStatus(status);
		
		if (addIfEligible && status.isEligibleToBeAdded()) {
			addNewLabelName(nameStr);
			newName.setValue("");
		}
	}

	private final void syncSelectedLabelNameAndRowFromInspector() {
		final String descStr = desc.getValue().trim();
		final int iconIdx = icon.getSelectedIndex();
		final String iconUrl;

		// Besides the label name, the row icon is updated as well.  "Row" here means the one
		// in the upper list area of the LN manager panel.
		if (iconIdx == 0) {
			iconUrl = data.getNoIconUrl();
			selected.setIcon(null);
		} else {
			final String iconName = icon.getValue(iconIdx); 
			iconUrl = data.getIconUrl(iconName);
			selected.setIcon(iconName);
		}
		selected.setDescription(descStr);
		selected.setActiveStatus(active.getValue());
		
		String domId;
		if (selected.isNew()) {
			domId = "new_ln_icon_" + selectedIndex;
		} else {
			domId = "ex_ln_icon_" + selectedIndex;
		}

		// These ids are built the same way as in getIconHtml and getDescriptionHtml, with the same
		// new_/ex_ prefix and selectedIndex.
		final Element imgNode = DOM.getElementById(domId);
		imgNode.setAttribute("src", iconUrl);

		if (selected.isNew()) {
			domId = "new_ln_desc_" + selectedIndex;
		} else {
			domId = "ex_ln_desc_" + selectedIndex;
		}
		final Element descNode = DOM.getElementById(domId);
		descNode.setInnerHTML(SafeHtmlUtils.htmlEscape(descStr));
		// Unhides the description div that getDescriptionHtml hid when it was blank, or hides it
		// again when it becomes blank.
		UIObject.setVisible(descNode, GwtUtil.isNotBlank(descStr));
	}

	private final void syncIconPreview() {
		final int selectedIconIdx = icon.getSelectedIndex();
		if (selectedIconIdx == 0) {
			iconPreview.setUrl(data.getNoIconUrl());
		} else {
			iconPreview.setUrl(data.getIconUrl(icon.getValue(selectedIconIdx)));
		}
	}

	private final void syncInspectorFromSelectedLabelName() {
		if (selected == null) {
			name.getElement().setInnerHTML("-");
			desc.setValue("");
			icon.setSelectedIndex(0);
			if (data != null) iconPreview.setUrl(data.getNoIconUrl());
			return;
		}
		
		final String display = selected.getLocalName();
		name.getElement().setInnerHTML(SafeHtmlUtils.htmlEscape(display));
		
		String descStr = selected.getDescription();
		if (descStr == null) descStr = "";
		desc.setValue(descStr);

		active.setValue(selected.isActive());
		final String iconFileName = selected.getIconFileName();
		if (iconFileName == null) {
			icon.setSelectedIndex(0);
			iconPreview.setUrl(data.getNoIconUrl());
		} else {
			// A name that is not in data.iconNames gives indexOf -1, plus one equals 0, which
			// selects "None".
			icon.setSelectedIndex(findIconIndex(iconFileName));
			iconPreview.setUrl(getIconUrl(selected.getIconFileName()));
		}
	}

	private final class SyncInspectorFromSelectedLabelNameCommand implements Scheduler.ScheduledCommand {
		@Override
		public final void execute() {
			syncInspectorFromSelectedLabelName();
		}
	}

	private final void syncTemplateDescription() {
		// Relies on the dropdown order matching the templates array, which clearPopulateAndSelect
		// fills from that same array. The description is inserted as HTML.
		templateDesc.getElement().setInnerHTML(data.projectCreationInfo.templates[templateName.getSelectedIndex()].getDescription());
	}

	private final String getIconUrl(final String iconFileName) {
		return data.getIconUrl(iconFileName);
	}

	private final String getIconUrl(final EditableLabelName ln) {
		return data.getIconUrl(ln);
	}

	private final void selectExistingLabelNameRow(final int rowIdx) {
		setInspectorEnabled(true);

		selected = data.labelNames.get(rowIdx);
		selectedIndex = rowIdx;
		// New rows fill the first creationsCount child positions, so existing row i sits at
		// creationsCount + i. With 2 new names, existing row 3 is child 5.
		toggleSelectedClass(changes.creationsCount() + rowIdx);
		
		// The inspector is synced deferred, at the end of the event loop, rather than immediately.
		Scheduler.get().scheduleDeferred(new SyncInspectorFromSelectedLabelNameCommand());
	}

	private final void selectNewLabelNameRow(final int rowIdx) {
		setInspectorEnabled(true);

		selected = changes.getCreation(rowIdx);
		selectedIndex = rowIdx;
		// The newest row is on top, so creation k sits at creationsCount - 1 - k. With 3 new
		// names, the first one created (k = 0) is child 2.
		toggleSelectedClass(changes.creationsCount() - 1 - rowIdx);
		syncInspectorFromSelectedLabelName();
	}

	private final void toggleSelectedClass(final int rowIdx) {
		final NodeList<Node> childNodes = list.getElement().getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			final Node item = childNodes.getItem(i);
			ElementPanel.toggleStyleName(Element.as(item), "selected", i == rowIdx);
		}
	}

	private final int findIconIndex(final String iconStr) {
		// Adds one to skip the "None" item: if iconNames is [x, y], then "y" maps to 2.
		return data.iconNames.indexOf(iconStr) + 1;
	}

	private final void toggleShowInactive(final boolean show) {
		int i = 0;
		// Only inactive existing rows are toggled, using the ex_ln_row_ ids assigned in useData
		// order.
		for (final ExistingLabelName existing : data.labelNames) {
			if (!existing.isActive()) {
				ElementPanel.toggleStyleName(Element.as(DOM.getElementById("ex_ln_row_" + i)), "hide-inactive", !show);
			}
			i++;
		}
	}
}
