/*
 * A drop-down profile menu that wraps itself in a menu panel and embeds a quick status form. Each
 * time the panel opens it hides the form and requests "/status_" through ViewEngine;
 * StatusHistoryCallback then passes the "status_" child view to setViewContent, which fills the
 * recent-status area and the form settings and shows the form again. Submitting the form sends a
 * new "status" entry through the edit service, and the handler's updateView sends the reply
 * through the same setViewContent path. Navigation clicks close the panel before leaving. The
 * visibility of the user-setup and logout links is set in the constructor and refreshed by global
 * user-change and single-sign-on events.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Permissions;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.UserPermission;
import com.bralatix.gwt.traction.client.js.Dialogs;
import com.bralatix.gwt.traction.client.ui.TractionMenuPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.SimpleViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.event.SingleSignOnStatusChangeEvent;
import com.bralatix.gwt.view.client.event.SingleSignOnStatusChangeHandler;
import com.bralatix.gwt.view.client.event.UserChangeEvent;
import com.bralatix.gwt.view.client.event.UserChangeHandler;
import com.bralatix.gwt.view.client.rpc.EditServiceAsync;
import com.bralatix.gwt.view.client.rpc.NewEntry;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

public class ProfileMenu extends AbstractProfileMenu {
	
	private final class Panel extends TractionMenuPanel {
		
		private Panel() {
			super(true, false);
		}
		
		/**
		 * The form stays hidden while the request runs, so old status content is not shown until
		 * setViewContent makes the form visible again.
		 */
		@Override public void onOpen() {
			form.setVisible(false);
			loadStatusHistory();
		}
	}
	
	private final class StatusHistoryCallback extends SimpleViewCallback {

		/**
		 * Renders the "status_" child itself and stops the throbber that loadStatusHistory
		 * started.
		 */
		@Override public final boolean beforeRender(ViewRequest request, ViewData view) {
			setViewContent(view.getChildByName("status_"));
			form.throbber.off();
			return false;
		}

		@Override public final void afterRender(ViewRequest request, ViewData view) {
			// no-op
		}

		/**
		 * The throbber is stopped here too, because nothing else turns it off when the request
		 * fails; the form stays hidden because setViewContent is never reached.
		 */
		@Override public final boolean onFailure(ViewRequest request, Throwable t) {
			form.throbber.off();
			return false;
		}
	}
	
	private final StatusFormController.Handler<StatusForm> handler = new StatusFormController.Handler<StatusForm>() {

		@Override
		public final void submitClick(
				StatusFormController<StatusForm> controller,
				ClickEvent event,
				AsyncCallback<ViewData> callback) {
			// The entry is built from the form's current contents and sent with the current view
			// state and skin name; the controller's callback receives the result.
			EditServiceAsync edit = ViewServiceFactory.getEditService();
			NewEntry ne = controller.createNewEntry("status");
			edit.addEntry(ne, "com.bralatix.sdl.gwtrpc.status_#setuprequest", ViewEngine.state, ViewEngine.skinName, callback);
		}
		
		@Override
		public final void updateView(
				StatusFormController<StatusForm> controller,
				ViewData view) {
			setViewContent(view.getChildByName("status_"));
		}

		@Override
		public final void saveDraftClick(
				StatusFormController<StatusForm> controller,
				ClickEvent event, 
				AsyncCallback<PersonalDraft> callback) {
			// Drafts are not saved from this form: the click only logs an error, and the callback
			// is never invoked.
			GwtUtil.logError(
					new UnsupportedOperationException(),
					"Save draft not supported in the profile menu status form.");
		}

		@Override
		public final void reportError(String error) {
			Window.alert(error);
		}

		@Override
		public final void reportConfirmation(String confirmation) {
			// Confirmations are ignored.
		}

		@Override
		public final void cancelClick(StatusFormController<StatusForm> controller,
				ClickEvent event, AsyncCallback<ViewData> callback) {
			//cancel is ignored.
		}

		@Override
		public final void openDraftInExpandedForm(StatusFormController<StatusForm> controller) {
			// Builds an entry from the form's current contents and opens it as a draft in the
			// expanded form.
			controller.createNewEntry("status").openDraftInExpandedForm();
		}
	};
	
	private final UserChangeHandler userChangeHandler = new UserChangeHandler() {
		@Override
		public final void onUserChange(UserChangeEvent event) {
			updateUserPermissions(event.getPermissions());
		}
	};
	
	private final SingleSignOnStatusChangeHandler ssoChangeHandler = new SingleSignOnStatusChangeHandler() {
		@Override public final void onSingleSignOnStatusChange(SingleSignOnStatusChangeEvent event) {
			updateSingleSignOnStatus(event.getStatus());
		}
	};

	protected TractionMenuPanel panel;

	/**
	 * Creates a new <code>ProfileMenu</code> instance.
	 */
	public ProfileMenu() {
		// The panel takes this menu as its content, so hiding the panel closes the whole menu.
		panel = new Panel();
		panel.setWidget(this);
		panel.addStyleName("profile-menu");
		// The handler is attached before any event can arrive, so form submits and updates go
		// through the edit-service logic above.
		form.controller.setHandler(handler);
		// Seeds link visibility from the current state, because the two event handlers registered
		// below only report later changes.
		updateSingleSignOnStatus(ViewEngine.singleSignOn());
		updateUserPermissions(ViewEngine.getUserPermissions());
		
		Global.events.addHandler(UserChangeEvent.getType(), userChangeHandler);
		Global.events.addHandler(SingleSignOnStatusChangeEvent.getType(), ssoChangeHandler);
	}
	
	/**
	 * Navigates to <code>/worklist</code> using {@link #rs(String)}.
	 */
	@Override protected void worklistClick(ClickEvent event) {
		rs("/worklist");
	}
	
	/**
	 * Navigates to <code>/prefs</code> using {@link #rs(String)}.
	 */
	@Override protected void usersetupClick(ClickEvent event) {
		rs("/prefs");
	}
	
	/**
	 * Navigates to <code>/profile</code> using {@link #rs(String)}.
	 */
	@Override protected void profileClick(ClickEvent event) {
		rs("/profile");
	}
	
	/**
	 * Navigates to <code>/logout</code> using {@link #rs(String)}.
	 */
	@Override protected void logoutClick(ClickEvent event) {
		rs("/logout");
	}
	
	/**
	 * Opens the collector using
	 * {@link com.bralatix.gwt.traction.client.js.Dialogs#openCollector()}.
	 */
	@Override protected void collectorClick(ClickEvent event) {
		Dialogs.openCollector();
	}
	
	/**
	 * Hides the panel and navigates to the current user's drafts.
	 */
	@Override protected void draftsClick(ClickEvent event) {
		panel.hide();
		// Unlike rs, this builds a drafts state for the current user and navigates to it directly.
		ViewEngine.navigate(ViewEngine.state.toDrafts(ViewEngine.getUser()));
	}

	public void setProject(String projectId, String projectDisplayName) {
		form.controller.setProject(projectId, projectDisplayName);
	}

	public void setPrompt(String prompt) {
		// A missing prompt or button property leaves the previous text in place. The project
		// values are passed on even when they are null.
		if (prompt != null) {
			form.controller.setPrompt(prompt);
		}
	}
	
	public void setButton(String button) {
		if (button != null) {
			form.controller.setSubmitText(button);
		}
	}
	
	private void rs(String exp) {
		// The panel is hidden first so the menu closes before the request replaces the page.
		panel.hide();
		ViewEngine.makeSearchOrRapidSelectorRequest(exp);
	}
	
	/**
	 * A null view changes nothing, so after onOpen the form stays hidden.
	 */
	private void setViewContent(ViewData view) {
		if (view != null) {
			// The view's output is inserted as raw HTML.
			recent.getElement().setInnerHTML(view.getOutput());
			setProject(
					view.getProperty("projid"),
					view.getProperty("projname"));
			setPrompt(view.getProperty("prompt"));
			setButton(view.getProperty("button"));
			form.setVisible(true);
			// Focus is set only after the form is visible again.
			form.controller.focus();
		}
	}
	
	private void loadStatusHistory() {
		form.throbber.on();
		ViewEngine.get("/status_", new StatusHistoryCallback());
	}

	private final void updateUserPermissions(Permissions<UserPermission> selfPermissions) {
		this.usersetup.setVisible(selfPermissions.has(UserPermission.ADMIN));
	}
	
	private final void updateSingleSignOnStatus(boolean singleSignOn) {
		// with sso, user cannot logout.
		this.logout.setVisible(!singleSignOn);
	}
}
