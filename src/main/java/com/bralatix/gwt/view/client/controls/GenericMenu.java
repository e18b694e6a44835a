/*
 * Menu opener whose popup panel holds separators and clickable items. Each item carries a Command
 * that runs JavaScript, triggers a GWT action region, navigates in the page or opens a URL in
 * another window; no-op items get no command. Every command extends one base class that stores a
 * single string and reports any exception through ErrorHandler. Display text is converted with
 * textToHtml, except in addSeparatorItemFromHtml, which inserts the HTML as given.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.HTML;
import com.bralatix.gwt.traction.client.ui.TractionMenuOpener;
import com.bralatix.gwt.traction.client.ui.TractionMenuPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ErrorHandler;
import com.bralatix.gwt.view.client.ViewEngine;

public final class GenericMenu extends TractionMenuOpener {

    /**
     * The opener always gets "menu" plus the optional class. The popup drops down to the right,
     * and auto-hide follows the autoHideMode argument.
     */
    public GenericMenu(String title, String menuOpenerClassName, String menuPanelClassName, boolean autoHideMode) {
        super(title);
        addStyleName("menu");
        if(menuOpenerClassName != null) {
            addStyleName(menuOpenerClassName);
        }
        menuPanel = new TractionMenuPanel(true, false);
        menuPanel.addStyleName("menu-popup-in-page");
        if(menuPanelClassName != null) {
            menuPanel.addStyleName(menuPanelClassName);
        }
        menuPanel.setPosition(TractionMenuPanel.Position.DOWN_RIGHT);
        menuPanel.setAutoHideEnabled(autoHideMode);
        setPanel(menuPanel);
    }
    
    public final void addSeparatorItemFromHtml(String displayHtml, String className) {
        HTML separator = menuPanel.addSeparator(displayHtml);
        if(className != null) separator.addStyleName(className);
    }
    public final void addSeparatorItemFromText(String displayText, String className) {
        HTML separator = menuPanel.addSeparator(GwtUtil.textToHtml(displayText));
        if(className != null) separator.addStyleName(className);
    }
    
    /**
     * className goes to addItem and, when non-null, is also added to the returned anchor.
     */
    public void addJavascriptItem(String displayText, String className, String javascript) {
        Anchor item = menuPanel.addItem(className, GwtUtil.textToHtml(displayText), new JavascriptMenuCommand(javascript));
        if(className != null) item.addStyleName(className);
    }

    public final void addActionRegionItem(String displayText, String className, String rg) {
        Anchor item = menuPanel.addItem(className, GwtUtil.textToHtml(displayText), new ActionRegionCommand(rg));
        if(className != null) item.addStyleName(className);
    }
    
    /**
     * A null or blank target, such as "  ", navigates in the same page through ViewEngine. Any
     * other target, such as "_blank", opens the URL with Window.open under that target name.
     */
    public final void addLinkItem(String displayText, String className, String url, String target) {
            GenericMenuCommand command;
            if(target == null || target.trim().isEmpty()) {
                command = new NavigationCommand(url);
            }
            else {
                command = new OpenURLInOtherWindowCommand(url, target);
            }
            menuPanel.addItem(className, GwtUtil.textToHtml(displayText), command);
    }
    
    /**
     * The item is added with a null command, so choosing it runs none of the commands below.
     */
    public final void addNoOpItem(String displayText, String className) {
        menuPanel.addItem(className, GwtUtil.textToHtml(displayText), null);
    }
    
    /**
     * Assigned once in the constructor, before any add method can run.
     */
    private final TractionMenuPanel menuPanel;
    
    
    /**
     * Holds the one string each command needs. execute() passes it to the subclass and turns any
     * Exception into an ErrorHandler report, for example "Failed to execute javascript menu
     * command."
     */
    private static abstract class GenericMenuCommand implements Command {
        private final String commandValue;
        public GenericMenuCommand(String commandValue) {
            this.commandValue = commandValue;
        }
        @Override
        public final void execute() {
            try {
                execute(commandValue);
            }
            catch(Exception e) {
                ErrorHandler.handleError(e, "Failed to execute " + commandType() + " menu command.");
            }
        }
        protected abstract String commandType();
        protected abstract void execute(String value);
    }
    
    private static final class JavascriptMenuCommand extends GenericMenuCommand {
        private JavascriptMenuCommand(String javascript) {
            super(javascript);
        }
        @Override
        protected final String commandType() {
            return "javascript";
        }
        @Override
        protected final void execute(String javascript) {
            // The stored text is handed to ViewEngine.loadScriptLiteral when the item is chosen.
            ViewEngine.loadScriptLiteral(javascript);
        }
    }
    
    private static final class ActionRegionCommand extends GenericMenuCommand {
        private ActionRegionCommand(String actionRegionToken) {
            super(actionRegionToken);
        }
        @Override
        protected final String commandType() {
            return "action region";
        }
        @Override
        protected final void execute(String actionRegionToken) {
            // The stored token is handed to ViewEngine.runGwtAction when the item is chosen.
            ViewEngine.runGwtAction(actionRegionToken);
        }
    }
    
    private static final class NavigationCommand extends GenericMenuCommand {
        private NavigationCommand(String urlSpec) {
            super(urlSpec);
        }
        @Override
        protected final String commandType() {
            return "navigate-to-URL";
        }
        @Override
        protected final void execute(String urlSpec) {
            ViewEngine.navigate(urlSpec);
        }
    }
    
    private static final class OpenURLInOtherWindowCommand extends GenericMenuCommand {
        private final String targetFrameName;
        private OpenURLInOtherWindowCommand(String urlSpec, String targetFrameName) {
            super(urlSpec);
            this.targetFrameName = targetFrameName;
        }
        @Override
        protected final String commandType() {
            return "open-URL-in-new-window";
        }
        @Override
        protected final void execute(String urlSpec) {
            // The empty feature string passes no window features to Window.open.
            Window.open(urlSpec,
                        targetFrameName,
                        "");
        }
    }
}
