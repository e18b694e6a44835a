/*
 * Builds the header's user menu bar as an unordered list. The caller adds the items it wants
 * (help, admin, invite, notifications, profile, login), and each one is wrapped in an LI panel.
 * Login, notification and profile visibility follow UserChangeEvents from the global bus, and the
 * invite item follows ProjectChangeEvents. Server messages named "notification" update the unread
 * count in the notification anchor and, while the menu panel is open, may reveal the active menu's
 * refresh control. Handlers are kept in lists next to their registrations, so onUnload can drop
 * the registrations and onLoad can restore the project and notification ones.
 */
package com.bralatix.gwt.view.client.controls;

import java.util.ArrayList;
import java.util.List;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Message;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.event.ServerMessageEvent;
import com.bralatix.gwt.traction.client.event.ServerMessageHandler;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.TractionMenuOpener;
import com.bralatix.gwt.traction.client.ui.TractionMenuPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.event.ProjectChangeEvent;
import com.bralatix.gwt.view.client.event.ProjectChangeHandler;
import com.bralatix.gwt.view.client.event.UserChangeEvent;
import com.bralatix.gwt.view.client.event.UserChangeHandler;

public class UserNav extends Composite implements NotificationMenu.Handler{

	// --------------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------------
	
	private final UserChangeHandler userChangeHandler = new UserChangeHandler() {
		public final void onUserChange(UserChangeEvent event) {
			updateUser(event.getUser());
		}
	}; 
	
	/**
	 * Each opener stays null until its add method runs, and the visibility helpers skip a null
	 * opener.
	 */
	private TractionMenuOpener adminMenu;
	private TractionMenuOpener profileMenu;
	private TractionMenuOpener notificationMenu;

	/**
	 * Only one of these two is normally set. The full widget is created lazily when its opener
	 * first builds the panel, and the helpers below check it before the simple one.
	 */
	private NotificationMenu notificationMenuWidget;
	private SimpleNotificationMenu simpleNotificationMenuWidget;
	
	/**
	 * The LI holding the notifications item, shown and hidden by setNotificationsVisible.
	 */
	private Widget notificationMenuContainer;
	private Anchor notificationAnchor;
	private Anchor login;
	
	private final UnorderedList container;
	/**
	 * -1 means no count is known yet. While it is -1, adjustNotificationCount does nothing.
	 */
	private int notificationCount = -1;
	
	private HandlerRegistration userChangeHandlerRegistration;
	
	/**
	 * Handlers are stored apart from their registrations so onLoad can register them again after
	 * onUnload has emptied busRegistrations.
	 */
	private final List<ProjectChangeHandler> projectChangeHandlers = new ArrayList<ProjectChangeHandler>();
	private final List<ServerMessageHandler> serverMessageHandlers = new ArrayList<ServerMessageHandler>();
	private final List<HandlerRegistration> busRegistrations = new ArrayList<HandlerRegistration>();
	
	// --------------------------------------------------------------------------------------------
	// Life Cycle
	// --------------------------------------------------------------------------------------------
	public UserNav() {
		container = new UnorderedList();
		initWidget(container);
		getElement().setId("menu");
	}
	
	// --------------------------------------------------------------------------------------------
	// Public
	// --------------------------------------------------------------------------------------------
	
	public void addHelpMenu() {
		// The help panel is built at once and its LI is visible from the start.
		TractionMenuOpener helpMenu = new TractionMenuOpener(i18n.core.Help(), new HelpMenu().panel);
		addMenu(helpMenu, "menu-help", true);
	}

	public void addAdminMenu() {
		// Starts hidden; the menu shows its opener (AdminMenu.setMenuVisible) once the root data's user or project
		// allows it.
		adminMenu = new TractionMenuOpener(i18n.core.Setup(), new AdminMenu());
		adminMenu.setVisible(false);
		addMenu(adminMenu, "menu-admin", true);
	}
	
	public void addInviteButton() {
		final ElementPanel inviteContainer = new ElementPanel("LI");
		inviteContainer.addStyleName("menu-invite");
		
		FlowPanel div = new FlowPanel();
		// The anchor is created as HTML, so the empty b element is rendered as markup ahead of the
		// localized label.
		Anchor invite = new Anchor("<b></b>" + i18n.core.Invite(), true);
		invite.addClickHandler(InviteDialog.DEFAULT_INVITE_CLICK_HANDLER);
		div.add(invite);
		inviteContainer.add(div);
		container.add(inviteContainer);
		
		InviteProjectChangeHandler inviteHandler = new InviteProjectChangeHandler(inviteContainer);
		projectChangeHandlers.add(inviteHandler);
		// The handler is registered now and also kept in projectChangeHandlers for re-registration
		// in onLoad.
		busRegistrations.add(Global.events.addHandler(ProjectChangeEvent.getType(), inviteHandler));
	}
	
	public void addNotifications() {
		addNotifications(false);
	}
	
	
	/**
	 * In simple mode the anchor and popup are built here. Otherwise a TractionMenuOpener builds
	 * its panel on demand through createNotificationMenuPanel. Both items start hidden until a
	 * signed-in user is seen.
	 */
	public void addNotifications(boolean simpleMode) {
		if (simpleMode) {
			addSimpleNotifications();
		} else {
			notificationMenu = new NotificationMenuOpener();
			ElementPanel li = addMenu(notificationMenu, "menu-notifications", false);
			notificationMenuContainer = li;
			notificationAnchor = notificationMenu.getAnchor();
			
			setupNotificationHandler();
		}
	}
	
	
	private void addSimpleNotifications() {
		final SimpleNotificationMenu menu = new SimpleNotificationMenu(this);
		simpleNotificationMenuWidget = menu;
		
		final Anchor anchor = new Anchor("", true);
		// The item starts at "0" with the notifications-zero class, the same markup that
		// setNotificationCount writes later.
		anchor.setHTML("<b></b><i></i><span class=\"notifications-count notifications-zero\">0</span>");
		notificationAnchor = anchor;
		
		// Making the anchor an auto-hide partner stops a click on it from auto-hiding the panel,
		// so toggle alone decides whether the panel opens or closes.
		menu.getPanel().addAutoHidePartner(anchor.getElement());
		anchor.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				menu.toggle(anchor);
			}
		});
		
		FlowPanel div = new FlowPanel();
		div.addStyleName("menu-opener");
		div.add(anchor);

		ElementPanel li = new ElementPanel("LI");
		li.addStyleName("m");
		li.addStyleName("menu-notifications");
		li.setVisible(false);
		li.add(div);
		container.add(li);

		notificationMenuContainer = li;
		setupNotificationHandler();
	}
	

	
	
	/**
	 * Reached only through NotificationMenuOpener. It stores the widget so the notification
	 * helpers can reach it, and takes notificationAnchor from the opener.
	 */
	private final TractionMenuPanel createNotificationMenuPanel() {
		notificationMenuWidget  = new NotificationMenu(this);
		notificationAnchor = notificationMenu.getAnchor();
		return notificationMenuWidget.panel;
	}
	
	public void addProfileMenu() {
		profileMenu = new ProfileMenuOpener();
		addMenu(profileMenu, "menu-user", false);
		setupUserChangeHandler();
	}

	public void addLoginLink() {
		ElementPanel loginContainer = new ElementPanel("LI");
		loginContainer.addStyleName("menu-login");
		loginContainer.setVisible(false);
		
		FlowPanel div = new FlowPanel();
		login = new Anchor("<b></b>" + i18n.core.action_SignIn_tool(), true);
		login.addStyleName("login");
		login.addClickHandler(new LoginClickHandler());
		div.add(login);
		loginContainer.add(div);
		container.add(loginContainer);
		
		setupUserChangeHandler();
	}
	
	/**
	 * Every opener LI carries "m" plus an item-specific style. The LI is returned so a caller can
	 * keep it as the item's container.
	 */
	private ElementPanel addMenu(TractionMenuOpener menu, String styleName, boolean visible) {
		ElementPanel li = new ElementPanel("LI");
		li.addStyleName("m");
		li.addStyleName(styleName);
		li.setVisible(visible);
		li.add(menu);
		container.add(li);
		return li;
	}
	
	public void setAdminMenuVisible(boolean visible) {
		if (adminMenu != null) {
			// The opener's parent is the LI from addMenu, so the whole list item is hidden or
			// shown.
			adminMenu.getParent().setVisible(visible);
		}
	}
	
	private void setLoginVisible(boolean visible) {
		if (login != null) {
			// The login anchor sits in a div inside the LI, hence the two getParent calls.
			login.getParent().getParent().setVisible(visible);
		}
	}
	
	private void setNotificationsVisible(boolean visible) {
		if (notificationMenuContainer != null) {
			notificationMenuContainer.setVisible(visible);
		} else if (notificationMenu != null) {
			notificationMenu.getParent().setVisible(visible);
		}
	}
	/**
	 * Sets the given notification count and returns true if the given count value is new.
	 * 
	 * @param count the new count as text
	 * @return true iff the given count is new.
	 */
	@Override
	public boolean setNotificationCount(String count) {
		boolean isNewNotificationCount = false;
		// The stored anchor is preferred, with the opener's anchor as the fallback.
		Anchor anchor = notificationAnchor != null ? notificationAnchor :
			(notificationMenu != null ? notificationMenu.getAnchor() : null);
		if (anchor != null) {
			String classNames = "notifications-count";
			if ("0".equals(count)) {
				classNames += " notifications-zero";
			}
			// Example: the count was 3 and "5" arrives. The anchor shows 5, notificationCount
			// becomes 5 and the method returns true. The same "5" again returns false.
			int oldCount = notificationCount;
			anchor.setHTML("<b></b><i></i><span class=\"" + classNames + "\">" + count + "</span>");
	        // -1 is passed to the conversion as its fallback value.
	        this.notificationCount = NativeTypeConversion.string2int(count, -1); 

	        if (oldCount != notificationCount) {
	        	isNewNotificationCount = true;
	        }
		}
		
        return isNewNotificationCount;
	}
	
	private void setProfileMenuVisible(boolean visible) {
		if (profileMenu != null) {
			profileMenu.getParent().setVisible(visible);
		}
	}
	
	private void setProfileUser(final User user) {
		if (profileMenu != null) {
			// The display name and picture URL are HTML-escaped before being placed in the anchor
			// markup.
			profileMenu.getAnchor().setHTML("<i></i>"+ SafeHtmlUtils.htmlEscape(user.getDisplayName()) + "<div class=\"avatar\"><img src=\"" + SafeHtmlUtils.htmlEscape(user.getProfilePictureUrl()) + "\"></div>");
		}
	}
	
	private final void updateUser(User user) {
		// A visitor sees the login link but no notifications or profile. Under single sign-on the
		// login link is left as it is.
		if (user.isVisitor()) { 
			if (!ViewEngine.singleSignOn()) {
				setLoginVisible(true);
			}
			setNotificationsVisible(false);
			setProfileMenuVisible(false);
		} else {
			if (!ViewEngine.singleSignOn()) {
				setLoginVisible(false);
			}
			setNotificationsVisible(true);
			setProfileMenuVisible(true);
		}
		// The profile anchor is updated for visitors too, even though its menu is hidden.
		setProfileUser(user);
	}
	
	private void setupUserChangeHandler() {
		if (userChangeHandlerRegistration == null) userChangeHandlerRegistration = Global.events.addHandler(UserChangeEvent.getType(), userChangeHandler);
	}
	
	private void setupNotificationHandler() {
		// This is removed in onUnload and added again in onLoad. It is added once per addNotifications call, so calling
		// that twice adds two handlers and doubles each message's handling.
		ServerNotificationMessageHandler handler = new ServerNotificationMessageHandler();
		serverMessageHandlers.add(handler);
		busRegistrations.add(Global.events.addHandler(ServerMessageEvent.getType(), handler));
	}
	
	@Override
	public void adjustNotificationCount(int amount) {
		// Example: with a count of 4, an amount of -1 writes "3".
		if (notificationCount != -1) {
			setNotificationCount(String.valueOf(notificationCount + amount));
		}
	}
	
	private final void handleNotificationMessage(Message message) {
		boolean isNewCount = false;
		// The "unread" property carries the new count as text. Without it, the count is left
		// unchanged.
		String unread = message.getProperty("unread");
		if (unread != null) {
			isNewCount = setNotificationCount(unread);
		}
		
		// With the panel closed, only the count changes, and the last message name is not cleared.
		if (!isNotificationPanelOpen()) return;
		
        boolean showRefresh = true;
        
        String cause = message.getProperty("cause");
        // A missing cause is switched on as an empty string, so it falls through to the default
        // refresh.
        switch (cause == null ? "" : cause) {
        case "notification-delete":
        case "notification-read":
        case "notification-flag":
        case "notification-allread":
        	// If the menu reports this cause as its last message name, no refresh is offered.
        	if (isLastNotificationMessage(cause)) {
        		showRefresh = false;
        	}
        	break;
        	
        case "cleanup":
        	// A cleanup offers a refresh only when it changed the count.
        	if (!isNewCount) {
        		showRefresh = false;
        	}
        	break;
        default: break;
        }
        
        // The last message name is cleared after each message handled while the panel is open, so
        // a match applies to one message only.
        clearLastNotificationMessage();
        
        if (showRefresh) {
        	// The full widget is returned when present, otherwise the simple one.
        	getActiveNotificationMenuWidget().refresh.setVisible(true);
        }
	}
	
	
	private boolean isNotificationPanelOpen() {
		if (notificationMenuWidget != null) {
			return notificationMenuWidget.panel.isShowing();
		} else if (simpleNotificationMenuWidget != null) {
			return simpleNotificationMenuWidget.isPanelShowing();
		} else {
			return false;
		}
	}
	
	private boolean isLastNotificationMessage(String name) {
		if (notificationMenuWidget != null) {
			return notificationMenuWidget.isLastMessage(name);
		} else if (simpleNotificationMenuWidget != null) {
			return simpleNotificationMenuWidget.isLastMessage(name);
		} else {
			return false;
		}
	}
	
	private void clearLastNotificationMessage() {
		if (notificationMenuWidget != null) {
			notificationMenuWidget.clearLastMessageName();
		} 
		if (simpleNotificationMenuWidget != null) {
			simpleNotificationMenuWidget.clearLastMessageName();
		}
	}
	
	private AbstractNotificationMenu getActiveNotificationMenuWidget() {
		if (notificationMenuWidget != null) {
			return notificationMenuWidget;
		} 
		return simpleNotificationMenuWidget;
	}
	
	
	@Override
	protected void onLoad() {
		super.onLoad();
		// Notification and project handlers removed in onUnload are registered again here.
		if (busRegistrations.size() < projectChangeHandlers.size() + serverMessageHandlers.size()) {
			// Leftover registrations are removed first so no handler ends up on the bus twice.
			for (HandlerRegistration registration : busRegistrations) registration.removeHandler();
			busRegistrations.clear();
			for (ProjectChangeHandler handler : projectChangeHandlers) busRegistrations.add(Global.events.addHandler(ProjectChangeEvent.getType(), handler));
			for (ServerMessageHandler handler : serverMessageHandlers) busRegistrations.add(Global.events.addHandler(ServerMessageEvent.getType(), handler));
		}
	}
	
	@Override
	protected void onUnload() {
		super.onUnload();
		// The user-change, notification and project handlers are removed from the global bus.
		if (userChangeHandlerRegistration != null) userChangeHandlerRegistration.removeHandler(); 
		for (HandlerRegistration registration : busRegistrations) registration.removeHandler();
		busRegistrations.clear();
	}
	
	
	// --------------------------------------------------------------------------------------------
	// Inner Types
	// --------------------------------------------------------------------------------------------
	private static final class ProfileMenuOpener extends TractionMenuOpener {
		private ProfileMenuOpener() {
			super(i18n.core.Profile());
		}
		@Override
		public final TractionMenuPanel createMenuPanel() {
			ProfileMenu menu = new ProfileMenu();
			return menu.panel;
		}
	}
	
	private final class NotificationMenuOpener extends TractionMenuOpener {
		private NotificationMenuOpener() {
			// The label starts empty because setNotificationCount fills in the anchor's HTML.
			super("");
		}
		@Override
		public final TractionMenuPanel createMenuPanel() {
			return createNotificationMenuPanel();
		}
	}

	private final class ServerNotificationMessageHandler implements ServerMessageHandler{
		
		@Override
		public final void onServerMessage(ServerMessageEvent event) {
			Message message = event.getMessage();
			// Only messages named "notification" are handled. All others are ignored.
			if ("notification".equals(message.getName())) {
				handleNotificationMessage(message);
			}
			
		}
	}
	
	private static final class InviteProjectChangeHandler implements ProjectChangeHandler {
		private final ElementPanel inviteContainer;

		private InviteProjectChangeHandler(ElementPanel inviteContainer) {
			this.inviteContainer = inviteContainer;
		}

		@Override
		public final void onProjectChange(ProjectChangeEvent event) {
			// Every project change re-evaluates ViewEngine.inviteEnabled.
			inviteContainer.setVisible(ViewEngine.inviteEnabled());
		}
	}

	private static final class LoginClickHandler implements ClickHandler {
		public final void onClick(ClickEvent event) {
			// Clicking the link sends a request for the "/login" path.
			ViewEngine.makeSearchOrRapidSelectorRequest("/login");
		}
	}
	
}
