/*
 * Builds the top navigation bar as an unordered list with element id "menu", to which callers
 * append optional entries: help, admin, invite, notifications, profile and login. Each entry sits
 * in its own LI, and later visibility changes walk up from the stored widget to that LI. The
 * profile and login entries share one user-change listener that switches login, notification and
 * profile items between visitor and signed-in states and rewrites the profile anchor. The
 * notifications entry listens for server messages named "notification" to update the unread badge
 * and decide whether an open notification menu shows its refresh control. Only the user-change
 * registration is removed when the widget unloads.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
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

public class UserNav extends Composite implements NotificationMenu.Handler {

    /**
     * Passes on only server messages whose name is "notification"; all others are ignored.
     */
    private final class ServerNotificationMessageHandler implements ServerMessageHandler {
        @Override
        public final void onServerMessage(ServerMessageEvent event) {
                Message message = event.getMessage();
                if ("notification".equals(message.getName())) {
                    UserNav.this.handleNotificationMessage(message);
                }
        }
    }
    /**
     * Starts with an empty label because setNotificationCount later replaces the anchor HTML with
     * the count badge.
     */
    private final class NotificationMenuOpener extends TractionMenuOpener {
        private NotificationMenuOpener() {
            super("");
        }

        @Override
        public final TractionMenuPanel createMenuPanel() {
            // Builds the panel through the outer method, which also stores the NotificationMenu so
            // incoming messages can reach it.
            return createNotificationMenuPanel();
        }
    }

    
    /**
     * Opener for the profile menu.
     * 
     */
    private static final class ProfileMenuOpener extends TractionMenuOpener {
        /**
         * Static, so the profile menu it builds holds no reference to this navigation bar.
         */
        private ProfileMenuOpener() {
            super(i18n.core.Profile());
        }

        @Override
        public final TractionMenuPanel createMenuPanel() {
            // Each call builds a new ProfileMenu and hands back only its panel.
            ProfileMenu menu = new ProfileMenu();
            return menu.panel;
        }
    }

    /**
     * Login button handler.
     */
    private static final class LoginClickHandler implements ClickHandler {
        @Override
        public final void onClick(ClickEvent event) {
            ViewEngine.makeSearchOrRapidSelectorRequest("/login");
        }
    }

    /**
     * Handles project change events to show/hide the invite button.
     */
    private static final class InviteProjectChangeHandler implements ProjectChangeHandler {
        
        /**
         * The list item whose visibility follows the invite setting.
         */
        private final ElementPanel inviteContainer;

        /**
         * Constructor
         * 
         * @param inviteContainer Invite container element panel.
         */
        private InviteProjectChangeHandler(ElementPanel inviteContainer) {
            this.inviteContainer = inviteContainer;
        }
        @Override
        public final void onProjectChange(ProjectChangeEvent event) {
            // Visibility is recomputed from ViewEngine.inviteEnabled on every project change.
            inviteContainer.setVisible(ViewEngine.inviteEnabled());
        }
    };
    
    /**
     * Handles user change events.
     */
    private final UserChangeHandler userChangeHandler = new UserChangeHandler() {
        @Override
        public final void onUserChange(UserChangeEvent event) {
            updateUser(event.getUser());
        }
    };
    
    /** Admin menu opener, when visible */
    private TractionMenuOpener adminMenu;

    /** Profile menu opener, when logged in. */
    private TractionMenuOpener profileMenu;

    /** Notification menu opener, when logged in. */
    private TractionMenuOpener notificationMenu;

    /**
     * Null until the notification menu panel is first created; handleNotificationMessage checks
     * for that before using it.
     */
    private NotificationMenu notificationMenuWidget;
    
    /** Login link, when logged out && SSO disabled. */
    private Anchor login;

    /** Container for menu items. */
    private final UnorderedList container;

    /** Notification count */
    private int notificationCount = -1;

    /**
     * User change handler registration.
     */
    private HandlerRegistration userChangeHandlerRegistration;

    /**
     * Constructor
     */
    public UserNav() {
        container = new UnorderedList();

        initWidget(container);
        getElement().setId("menu");
    }
    
    /**
     * Add the help menu
     */
    public void addHelpMenu() {
        // Added visible at once, unlike the admin, notification and profile items.
        TractionMenuOpener helpMenu = new TractionMenuOpener(i18n.core.Help(), new HelpMenu().panel);
        addMenu(helpMenu, "menu-help", true);
    }

    /**
     * Adds the administrator menu.
     */
    public void addAdminMenu() {
        adminMenu = new TractionMenuOpener(i18n.core.Setup(), new AdminMenu());
        // Hidden until setAdminMenuVisible(true) is called.
        adminMenu.setVisible(false);
        addMenu(adminMenu, "menu-admin", true);
    }

    /**
     * Adds the invite button, shown or hidden on project changes.
     */
    public void addInviteButton() {
        ElementPanel inviteContainer = new ElementPanel("LI");
        inviteContainer.addStyleName("menu-invite");
        
        FlowPanel div = new FlowPanel();
        // The anchor is built as HTML, so the empty b element comes before the translated label.
        Anchor invite = new Anchor("<b></b>" + i18n.core.Invite(), true);
        invite.addClickHandler(InviteDialog.DEFAULT_INVITE_CLICK_HANDLER);
        div.add(invite);
        inviteContainer.add(div);
        
        container.add(inviteContainer);
        
        // A new handler is registered on each call and its registration is not stored.
        Global.events.addHandler(ProjectChangeEvent.getType(), new InviteProjectChangeHandler(inviteContainer));
    }

    
    public void addNotifications() {
        notificationMenu = new NotificationMenuOpener();
        // Added hidden; updateUser shows it once a signed-in user is seen.
        addMenu(notificationMenu, "menu-notifications", false);
        // Each call registers another server-message handler.
        setupNotificationHandler();
    }

    private final TractionMenuPanel createNotificationMenuPanel() {
        notificationMenuWidget = new NotificationMenu(this);
        return notificationMenuWidget.panel;
    }

    /**
     * Adds the profile menu item.
     */
    public void addProfileMenu() {
        profileMenu = new ProfileMenuOpener();
        addMenu(profileMenu, "menu-user", false);
        // Shares the single user-change registration with addLoginLink.
        setupUserChangeHandler();
    }

    /**
     * Adds the login button, shown when logged out unless single sign-on is used.
     */
    public void addLoginLink() {
        // login button
        ElementPanel loginContainer = new ElementPanel("LI");
        loginContainer.addStyleName("menu-login");
        // Hidden until updateUser sees a visitor and single sign-on is off.
        loginContainer.setVisible(false);
        
        FlowPanel div = new FlowPanel();
        login = new Anchor("<b></b>" + i18n.core.action_SignIn_tool(), true);
        login.addStyleName("login");
        login.addClickHandler(new LoginClickHandler());
        div.add(login);
        loginContainer.add(div);
        
        container.add(loginContainer);
        // If addProfileMenu already registered the handler, this does nothing more.
        setupUserChangeHandler();
    }

    /**
     * Add a menu opener to the container.
     * 
     * @param menu MenuOpener to add to the container.
     * @return The list item holding the menu opener.
     */
    private ElementPanel addMenu(TractionMenuOpener menu, String styleName, boolean visible) {
        // Every menu item gets the shared style "m" plus its own style name, and visibility is set
        // on the LI, not on the opener.
        ElementPanel li = new ElementPanel("LI");
        li.addStyleName("m");
        li.addStyleName(styleName);
        li.setVisible(visible);
        li.add(menu);
        container.add(li);
        return li;
    }

    /**
     * Shows/hides the admin tools menu.
     * 
     * @param visible True to show the admin tools menu.
     */
    public void setAdminMenuVisible(boolean visible) {
        if (adminMenu != null) {
            // The opener's parent is the LI built in addMenu, so the whole list item is hidden or
            // shown.
            adminMenu.getParent().setVisible(visible);
        }
    }

    /**
     * Show/hide the login menu item.
     * 
     * @param visible True to show the menu item.
     */
    private void setLoginVisible(boolean visible) {
        if (login != null) {
            // The anchor sits in a FlowPanel inside the LI, so two steps up reach the list item.
            login.getParent().getParent().setVisible(visible);
        }
    }

    private void setNotificationsVisible(boolean visible) {
        if (notificationMenu != null) {
            notificationMenu.getParent().setVisible(visible);
        }
    }

    @Override
    public boolean setNotificationCount(String count) {
        boolean isNewNotificationCount = false;
        if (notificationMenu != null) {
            String classNames = "notifications-count";
            if ("0".equals(count)) {
                classNames += " notifications-zero";
            }
            int oldCount = this.notificationCount;
            notificationMenu.getAnchor().setHTML("<b></b><i></i><span class=\"" + classNames + "\">" + count + "</span>");
            // A value that cannot be parsed is stored as -1, so "abc" after a count of 4 also
            // counts as a change.
            this.notificationCount = NativeTypeConversion.string2int(count, -1);
            if (oldCount != this.notificationCount) {
                isNewNotificationCount = true;
            }
        }
        return isNewNotificationCount;
    }
    
    /**
     * Shows/hides the profile menu item.
     * 
     * @param visible True to show the profile menu item.
     */
    private void setProfileMenuVisible(boolean visible) {
        if (profileMenu != null) {
            profileMenu.getParent().setVisible(visible);
        }
    }

    /**
     * Sets the current profile in the profile menu item.
     * 
     * @param user User.
     */
    private void setProfileUser(User user) {
        if (profileMenu != null) {
            // Display name and picture URL are HTML-escaped before being placed in the anchor
            // markup.
            profileMenu.getAnchor().setHTML("<i></i>" + SafeHtmlUtils.htmlEscape(user.getDisplayName()) + "<div class=\"avatar\"><img src=\"" + SafeHtmlUtils.htmlEscape(user.getProfilePictureUrl()) + "\"></div>");
        }
    }

    /**
     * A visitor gets the login link (unless single sign-on is on) and loses notifications and
     * profile; a signed-in user gets the reverse. Under single sign-on the login item is never
     * touched. The profile anchor is rewritten in both cases.
     */
    private final void updateUser(User user) {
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

        setProfileUser(user);
    }

    /**
     * Setup the user change handler.
     */
    private void setupUserChangeHandler() {
        // The null check keeps repeated calls from adding duplicate handlers.
        if (userChangeHandlerRegistration == null) {
            userChangeHandlerRegistration = Global.events.addHandler(UserChangeEvent.getType(), userChangeHandler);
        }
    }

    private void setupNotificationHandler() {
        Global.events.addHandler(ServerMessageEvent.getType(), new ServerNotificationMessageHandler());
    }
    @Override
    public void adjustNotificationCount(int amount) {
        // Works only from a known count: with 4 stored, an amount of -1 re-renders the badge as
        // "3" and stores 3.
        if (this.notificationCount != -1) {
            setNotificationCount(String.valueOf(this.notificationCount + amount));
        }
    }

    /**
     * An "unread" property updates the badge first; whether it changed the count feeds the refresh
     * decision below. The refresh choice is made only while the notification menu widget exists
     * and is visible.
     */
    private final void handleNotificationMessage(Message message) {
        boolean isNewCount = false;
        String unread = message.getProperty("unread");
        if (unread != null) {
            isNewCount = setNotificationCount(unread);
        }
        if (this.notificationMenuWidget != null && this.notificationMenuWidget.isVisible()) {
            boolean showRefresh = true;
            String cause = message.getProperty("cause");
            // A missing cause gives a null string, which is switched on as an empty string so it
            // falls through to the default refresh.
            switch(cause == null ? "" : cause) {
                // For these causes the refresh control stays hidden when the menu widget's
                // isLastMessage accepts the cause.
                case "notification-delete":
                case "notification-read":
                case "notification-flag":
                case "notification-allread":
                    if (this.notificationMenuWidget.isLastMessage(cause)) {
                        showRefresh = false;
                    }
                    break;
                // A cleanup shows refresh only when it changed the unread count.
                case "cleanup":
                    if (!isNewCount) {
                        showRefresh = false;
                    }
                    break;
            }
            // Runs for every message handled while the menu is visible, whatever the cause; causes
            // not listed above always show refresh.
            this.notificationMenuWidget.clearLastMessageName();
            if (showRefresh) {
                this.notificationMenuWidget.refresh.setVisible(true);
            }
        }
    }

    @Override
    protected void onUnload() {
        super.onUnload();
        // Only the user-change handler is removed here; handlers added for invites and server
        // messages stay registered.
        if (userChangeHandlerRegistration != null) {
            userChangeHandlerRegistration.removeHandler();
        }
    }
}
