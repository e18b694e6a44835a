/*
 * Builds a drop-down menu of view volumes in two groups, content volume and comment volume, where
 * each choice is a one-letter code held by a ShowMenuOption. Picking a content volume asks
 * ViewEngine.state for a new ViewState with that letter and navigates to it. Picking a comment
 * volume hands the letter to ViewEngine.components and moves the check mark at once. Check marks
 * live on the enum constants, so every ShowMenu shares them, and setContentVolume and
 * setCommentVolume let callers sync them from a volume string.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Anchor;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.TractionMenuOpener;
import com.bralatix.gwt.traction.client.ui.TractionMenuPanel;
import com.bralatix.gwt.view.client.ViewEngine;

public class ShowMenu extends TractionMenuOpener
{
    private static enum ShowMenuOption {
        ShowTitles   (i18n.core.volume_titles(), 't'),
        ShowDetails  (i18n.core.volume_details(), 'd'),
        ShowFeed     (i18n.core.volume_feed(), 'f'),
        ShowSnippets (i18n.core.volume_snippets(), 's'),
        ShowBrief    (i18n.core.volume_brief(), 'y'),
        ShowFull     (i18n.core.volume_full(), 'n'),
        CommentsHidden(i18n.core.Hidden(), 'h'),
        CommentsCollapsed  (i18n.core.commentvolume_collapsed(), 'c'),
        CommentsExpanded(i18n.core.commentvolume_expanded(), 'e');
        
        public final String text;
        public final Command command;
        public final char c;
        /**
         * Anchor for this option in the most recently built ShowMenu. It stays null until
         * addItemToMenu runs, so check and setChecked need addItemToMenu to have run first.
         */
        private Anchor item;

        
        ShowMenuOption(String text, char c)
        {
            this.text = text;
            this.c = c;
            // Each option gets its own command, which carries the option back into execute when
            // its menu item is clicked.
            this.command = new ShowMenuCommand(this);
        }
        
        /**
         * Checks this item only when c equals its own letter. Calling this on every option in a
         * group leaves exactly one checked, or none for an unknown letter.
         */
        public void check(char c)
        {
            setChecked(this.c == c);
        }
        
        public void addItemToMenu(final TractionMenuPanel menu)
        {
            // The item id joins show- with the letter, so ShowTitles gets show-t.
            this.item = menu.addItem("show-" + c, text, command);        
        }
        
        public void setChecked(boolean checked)
        {
            if (checked) {
                item.addStyleName("checked");
            } else {
                item.removeStyleName("checked");
            }
        }
    }
    
    private static final class ShowMenuCommand implements Command
    {
        private final ShowMenuOption option;
        
        public ShowMenuCommand(ShowMenuOption option) {
            this.option = option;
        }

        public final void execute() {
            // Zero means unset. Every option letter is non-zero, and each case sets exactly one of
            // brief and cvol.
            char brief = 0;
            char cvol = 0;
            ViewState newstate = null;

            switch (option) {
            case ShowTitles:
            case ShowDetails:
            case ShowFeed:
            case ShowSnippets:
            case ShowBrief:
            case ShowFull:
                brief = option.c; 
                break;
            case CommentsHidden:
            case CommentsCollapsed:
            case CommentsExpanded:
                cvol = option.c; 
                break;
            }

            if (brief != 0) {
                // Content-volume check marks are not moved here; setContentVolume does that.
                newstate = ViewEngine.state.toVolume(brief);
            }

            if (cvol != 0) {
                ViewEngine.components.setCommentVolume(cvol);
                
                ShowMenuOption.CommentsHidden.check(cvol);
                ShowMenuOption.CommentsExpanded.check(cvol);
                ShowMenuOption.CommentsCollapsed.check(cvol);
            }  
            
            // Navigation runs last, after any comment-volume update.
            if (newstate != null) {
                ViewEngine.navigate(newstate);
            }
        }
    }
    
    private final TractionMenuPanel show;

    /**
     * A null or empty volume maps to 'n', the ShowFull letter. Otherwise only the first character
     * counts, so a value starting with t checks ShowTitles.
     */
    public static final char getChar(String vol)
    {
        if (vol == null || vol.isEmpty()) {
            return 'n';
        } else {
            return vol.charAt(0);
        }
    }
    
    public ShowMenu()
    {
        super(i18n.core.gwtctrl_showmenu_title());
        addStyleName("menu");
        addStyleName("menu-show");
        
        this.show = new TractionMenuPanel(true, false);
        show.addStyleName("menu-popup-show");
        show.addStyleName("menu-popup-in-page");
        show.setPosition(TractionMenuPanel.Position.DOWN_RIGHT);

        // volumes
        addSeparator(i18n.core.gwtctrl_showmenu_title());
        addItem(ShowMenuOption.ShowTitles);
        addItem(ShowMenuOption.ShowDetails);
        addItem(ShowMenuOption.ShowFeed);
        addItem(ShowMenuOption.ShowSnippets);
        addItem(ShowMenuOption.ShowBrief);
        addItem(ShowMenuOption.ShowFull);
        
        // comment volumes
        addSeparator(i18n.core.gwtctrl_showmenu_comment_volume_separator_text());
        addItem(ShowMenuOption.CommentsHidden);
        addItem(ShowMenuOption.CommentsCollapsed);
        addItem(ShowMenuOption.CommentsExpanded);
        
        setPanel(show);
    }
    
    private void addItem(final ShowMenuOption option)
    {
        option.addItemToMenu(show);
    }

    private void addSeparator(final String text) 
    {
        show.addSeparator(text);
    }

    public void setContentVolume(String vol)
    {
        char c = getChar(vol);
        
        ShowMenuOption.ShowTitles.check(c);
        ShowMenuOption.ShowDetails.check(c);
        ShowMenuOption.ShowFeed.check(c);
        ShowMenuOption.ShowSnippets.check(c);
        ShowMenuOption.ShowBrief.check(c);
        ShowMenuOption.ShowFull.check(c);
    }
    
    public void setCommentVolume(String vol)
    {
        char c = getChar(vol);
        
        ShowMenuOption.CommentsHidden.check(c);
        ShowMenuOption.CommentsExpanded.check(c);
        ShowMenuOption.CommentsCollapsed.check(c);
    }

}
