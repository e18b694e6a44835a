/*
 * A GWT widget for picking a project that keeps the current choice in one of two places. While the
 * Anchor link shows, the choice is the projectId field. While the SingleSelect list is visible and
 * has items, it is the list's selected value, and getProjectId and getProjectDisplayName read
 * whichever one is active. Opening an empty list starts one asynchronous getProjects request for
 * the permission char, guarded by isLoadingProjects. GetProjectsCallback then fills the list and
 * selects the current project. A change in the list switches back to the link and fires a
 * ValueChangeEvent and a SelectionEvent carrying the same Project.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasValue;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.SingleSelect;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

/**
 * Shows the chosen project as a link and switches to a drop down list of projects when the link is hovered or clicked.
 * The project list is loaded on demand for the current permission unless it was set with setProjects or setOptions.
 */
public class ProjectSelector extends Composite implements Focusable, HasValue<Project>, HasSelectionHandlers<Project> {

	/**
	 * A list entry: getValue becomes the option value and getText its label. getProject may return
	 * null, and getProjectFromId skips such entries.
	 */
	public interface Option {
		Project getProject();

		String getValue();

		String getText();
	}

	/**
	 * Wraps a real Project. The option value is the project id converted to a string, so
	 * findValueIndex and getProjectFromId match on that id text.
	 */
	public static final class ActualProjectOption implements Option {
		private final Project project;
		private final String text;

		public ActualProjectOption(Project project) {
			this( project, null );
		}

		public ActualProjectOption(Project project, String text) {
			this.project = project;
			this.text = text;
		}

		@Override
		public final Project getProject() {
			return project;
		}

		@Override
		public final String getValue() {
			return NativeTypeConversion.int2string(project.getId());
		}

		@Override
		public final String getText() {
			// Null, empty or whitespace-only text falls back to the display name, then to the
			// plain name. Example: text "  " with display name null yields project.getName().
			if( text != null && !text.trim().isEmpty() ) {
				return text;
			}
			String dispName = project.getDisplayName();
			if( dispName == null ) {
				return project.getName();
			}
			return dispName;
		}
	}

	/**
	 * An entry with no Project behind it. If one is chosen, getValue finds no match in
	 * getProjectFromId and builds a Project from the value string instead.
	 */
	public static final class DummyOption implements Option {
		private final String value;
		private final String text;

		public DummyOption(String value, String text) {
			this.value = value;
			this.text = text;
		}

		@Override
		public final Project getProject() {
			return null;
		}

		@Override
		public final String getValue() {
			return value;
		}

		@Override
		public final String getText() {
			return text;
		}
	}

	public ProjectSelector() {
		this(Permission.AUTHOR.code);
	}

	public ProjectSelector(char permission) {
		ElementPanel span = new ElementPanel("SPAN");
		span.addStyleName("project-selector");
		project = new Anchor();
		select = new SingleSelect();
		// Only the link shows at first; the list appears once showProjectSelect runs.
		select.setVisible(false);
		this.permission = permission;
		project.getElement().setAttribute("title", i18n.core.gwtctrl_project_selector_title_tip());
		select.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				// The link is updated first, which hides the list. getValue then reads the freshly
				// set projectId, so handlers see the new choice. If the placeholder is chosen, the
				// list stays open and the events carry null.
				showProjectLink();
				fireValueChangeEvent();
			}
		});
		project.addMouseOverHandler(new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) {
				showProjectSelect(false);
			}
		});
		project.addMouseDownHandler(new MouseDownHandler() {
			@Override
			public void onMouseDown(MouseDownEvent event) {
				showProjectSelect(true);
			}
		});
		span.add(project);
		span.add(select);
		initWidget(span);
	}

	private static final SdkServiceAsync sdk() {
		return ServiceFactory.getSdkService();
	}

	/**
	 * Passed to getProjects. GetProjectsCallback compares it on arrival to detect a change made
	 * during loading.
	 */
	private char permission;

	public void setPermission(char permission) {
		this.permission = permission;
		// Clears the items and projectId, then reopens the list, which loads projects again for
		// the new permission.
		this.reset(false);
	}

	private final Anchor project;
	private final SingleSelect select;

	/**
	 * The id shown by the link. It is only read by getProjectId while the list is hidden or empty.
	 */
	private String projectId;
	/**
	 * The options last set. getProjectFromId searches them so getValue can return the full Project
	 * object rather than a rebuilt one.
	 */
	private ArrayList<Option> projectOptions;

	@Override
	public void setVisible(boolean visible) {
		// make sure the currently selected project is the one shown whenever the visibility changes
		showProjectLink();
		super.setVisible(visible);
	}

	public String getProjectId() {
		// The visible, non-empty list wins over the projectId field. The "-1" placeholder is
		// reported as no choice.
		if( select.isVisible() && select.getItemCount() > 0 ) {
			if( isChooseProjectSelected() ) {
				return null; // user selected the "choose a space" option so return null as if the selector had no option selected.
			}
			return select.getValue();
		}
		return projectId;
	}

	public String getProjectDisplayName() {
		if( select.isVisible() && select.getItemCount() > 0 ) {
			if( isChooseProjectSelected() ) {
				return null; // user selected the "choose a space" option so return null as if the selector had no option selected.
			}
			return select.getItemText(select.getSelectedIndex());
		}
		return project.getText();
	}

	public void setProject(String projectId, String projectDisplayName) {
		// Applies only while nothing is chosen; otherwise it just logs a warning and keeps the
		// current project. A null or empty id, or a null name, opens the list instead of the link.
		if( getProjectId() == null ) {
			if( projectId == null || projectId.isEmpty() || projectDisplayName == null ) {
				showProjectSelect(false);
			} else {
				setAndShowProjectLink(projectId, projectDisplayName);
			}
		} else {
			GwtUtil.consoleWarn("ProjectSelector setProject no-op for projectId = " + projectId + "; getProjectId = " + getProjectId());
		}
	}

	private final Project getProjectFromId(String id) {
		if( projectOptions != null ) {
			for( Option opt : projectOptions ) {
				Project p = opt.getProject();
				if( p != null && id.equals(String.valueOf(opt.getValue())) ) {
					return p;
				}
			}
		}
		return null;
	}

	@Override
	public Project getValue() {
		String id = this.getProjectId();
		if( id != null ) {
			Project ret = getProjectFromId(id);
			if( ret != null ) {
				return ret;
			}
			// No option holds this id, so a minimal Project is built from the parsed id and the
			// current display name.
			return Project.fromIdDisplayName(NativeTypeConversion.string2int(id, -1), this.getProjectDisplayName());
		}
		return null;
	}

	@Override
	public void setValue(Project project) {
		this.setValue(project, false);
	}

	@Override
	public void setValue(Project project, boolean fireEvents) {
		// Seeds the options with this single project so a later getValue returns the same object.
		// This happens only when no options were set.
		if( projectOptions == null && project != null ) {
			projectOptions = new ArrayList<Option>();
			projectOptions.add(new ActualProjectOption(project));
		}
		if( project == null ) {
			setProject(null, null);
		} else {
			setProject(String.valueOf(project.getId()), project.getDisplayName());
		}
		if( fireEvents ) {
			fireValueChangeEvent();
		}
	}

	/**
	 * Both events carry the same value, which may be null when nothing or the placeholder is
	 * chosen.
	 */
	public void fireValueChangeEvent() {
		Project value = getValue();
		ValueChangeEvent.fire(this, value);
		SelectionEvent.fire(this, value);
	}

	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Project> handler) {
		return addHandler(handler, ValueChangeEvent.getType());
	}

	@Override
	public HandlerRegistration addSelectionHandler(SelectionHandler<Project> handler) {
		return addHandler(handler, SelectionEvent.getType());
	}

	/**
	 * With keepProject, projectId survives. An open list closes back to the link, and getProjectId
	 * falls back to projectId because the cleared list has no items. Without keepProject, the
	 * choice is forgotten and the list reopens, starting a new load.
	 */
	public void reset(boolean keepProject) {
		select.clear();
		if( keepProject ) {
			if( select.isVisible() ) {
				showProjectLink();
			}
		} else {
			projectId = null;
			showProjectSelect(false);
		}
	}

	public void setProjects(ArrayList<Project> projects) {
		ArrayList<Option> asOptions = new ArrayList<Option>();
		for( Project project : projects ) {
			asOptions.add(new ActualProjectOption(project));
		}
		setOptions(asOptions);
	}

	/**
	 * Items are appended to the list, not replaced, while projectOptions is replaced outright.
	 * Callers that reuse the widget clear it first with reset.
	 */
	public void setOptions(ArrayList<Option> options) {
		projectOptions = options;
		for( Option o : options ) {
			select.addItem(o.getText(), o.getValue());
		}
	}

	private void showProjectLink() {
		// With the placeholder chosen, the list stays open rather than showing a link with no
		// project.
		if( isChooseProjectSelected() ) {
			showProjectSelect(false);
		} else {
			setAndShowProjectLink(getProjectId(), getProjectDisplayName());
		}
	}

	/**
	 * True from the request until onSuccess with a matching permission. While it is set,
	 * showProjectSelect only focuses and sends no second request.
	 */
	private boolean isLoadingProjects = false;

	private final class GetProjectsCallback extends AsyncSuccessCallback<ArrayList<Project>> {
		private final boolean focus;
		private final boolean hadProject;
		private char requestedPermission;

		private GetProjectsCallback(boolean focus) {
			this.focus = focus;
			// Records whether a project was already linked when the request started. This lets
			// onSuccess tell whether setProject ran during loading.
			this.hadProject = projectId != null;
			this.requestedPermission = permission;
		}

		@Override
		public final void onSuccess(ArrayList<Project> projects) {
			if( requestedPermission != permission ) {
				// the permission changed while loading, so load again for the current one
				requestedPermission = permission;
				// The same callback is reused, and isLoadingProjects stays true until an answer
				// for the current permission arrives.
				sdk().getProjects(permission, this);
				return;
			}
			isLoadingProjects = false;
			// Options set with setOptions while loading take precedence, and the result is not
			// added on top of them.
			if( select.getItemCount() == 0 ) {
				setProjects(projects);
			}
			// A project set while loading keeps the link visible and only preselects its entry;
			// otherwise the list is shown.
			if( projectId != null && !hadProject ) {
				selectCurrentProject();
			} else {
				selectAndShowProjectSelect();
			}
			if( focus ) {
				focusSelector();
			}
		}
	}

	private void showProjectSelect(boolean focus) {
		// The pending callback will show and select the list; here only focus is applied.
		if( isLoadingProjects ) {
			if( focus ) {
				focusSelector();
			}
			return;
		}
		if( select.getItemCount() != 0 ) {
			selectAndShowProjectSelect();
			if( focus ) {
				focusSelector();
			}
		} else {
			isLoadingProjects = true;
			sdk().getProjects(permission, new GetProjectsCallback(focus));
		}
	}

	/**
	 * Selecting happens while the list is still hidden, so getProjectId reads projectId and the
	 * list opens on the linked project.
	 */
	private void selectAndShowProjectSelect() {
		selectCurrentProject();
		project.setVisible(false);
		select.setVisible(true);
	}

	public void selectCurrentProject() {
		selectProject(getProjectId(), getProjectDisplayName());
	}

	private void setAndShowProjectLink(String projectId, String projectDisplayName) {
		this.projectId = projectId;
		project.setText(projectDisplayName);
		select.setVisible(false);
		project.setVisible(true);
	}

	private void selectProject(String projectId, String projectDisplayName) {
		// A null or empty id selects the placeholder. Example: the first open with no project
		// shows the "-- Choose a Space --" entry, valued "-1", at index 0.
		if( projectId == null || projectId.isEmpty() ) {
			ensureChooseProjectExists();
			select.setSelectedIndex(0);
		} else {
			// look up the index and select.  if it is not there, create it.  either way you set the index.
			int index = select.findValueIndex(projectId);
			if( index != -1 ) {
				select.setSelectedIndex(index);
			} else {
				// create it and then select it
				select.addItem(projectDisplayName, projectId);
				select.setSelectedIndex(select.getItemCount() - 1); // select the index you just added
			}
		}
	}

	private boolean isChooseProjectSelected() {
		// "-1" is the value that ensureChooseProjectExists gives the placeholder.
		return "-1".equals(select.getValue());
	}

	private void ensureChooseProjectExists() {
		// Inserts only when index 0 is not already the placeholder, so repeated calls never add a
		// duplicate.
		if( select.getItemCount() == 0 || !"-1".equals(select.getValue(0)) ) {
			select.insertItem("-- " + i18n.core.Choose_a_Space() + " --", "-1", 0);
		}
	}

	@Override
	public void setTabIndex(int tabIndex) {
		// Both widgets get the index because only one of them is visible at a time.
		select.setTabIndex(tabIndex);
		project.setTabIndex(tabIndex);
	}

	@Override
	public int getTabIndex() {
		return select.getTabIndex();
	}

	@Override
	public void setAccessKey(char key) {
		project.setAccessKey(key);
		select.setAccessKey(key);
	}

	@Override
	public void setFocus(boolean focused) {
		// Focusing opens the list, loading it if empty. Unfocusing returns to the link with the
		// current choice.
		if( focused ) {
			showProjectSelect(true);
		} else {
			select.setFocus(false);
			showProjectLink();
		}
	}

	/**
	 * Makes the list visible directly, even while it is still empty during loading.
	 */
	private final void focusSelector() {
		select.setVisible(true);
		select.setFocus(true);
	}
}
