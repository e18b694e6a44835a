/*
 * Front-page view built on the portlet container. Before the entries it evaluates the
 * "mainsection" block of the com.bralatix.sdl.modern.home SDL template. The sidebar gets a project
 * activity portlet, then either that template's "recententries" block or, when useSDL returns
 * false, a recent-entries portlet. Each SDL block is evaluated in a new global scope with the
 * container's context menu attached. The entry count area shows generation time instead of a
 * count.
 */
package com.bralatix.template.modern;

import com.bralatix.portlet.RecentEntriesPortlet;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.sdk.view.portlet.ProjectActivityPortlet;
import com.bralatix.template.modern.portlet.ModernEntryList;
import com.bralatix.template.modern.portlet.ModernProjectActivityPrinter;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Hashtable;

import tsi.sdk.view.contextmenu.ContextMenu_;

/**
 * Front page entry view built from portlets and SDL blocks.
 */
@Deprecated
public class ModernHomeEntry extends ModernPortletContainer
{

    public ModernHomeEntry(ViewAssembly assembly)
    {
        super(assembly);
    }

    @Override
    public void printBeforeEntries() throws IOException
    {
        // The container's own output comes first, so the SDL block follows it.
        super.printBeforeEntries();

        final SdlFactory sdl = context.getSdlFactory();
        final CompiledTemplate includes = sdl.getCompiledTemplate("com.bralatix.sdl.modern.home");

        Tag block = null;
        // A missing template or block prints nothing.
        if( includes != null ) {
            block = includes.getBlock("mainsection");
        }
        if( block != null ) {
            Scope scope = sdl.createGlobalScope(includes, context, block);
            // The context menu must be on the scope before eval so the block can use it.
            ContextMenu_.setCurrentContextMenu_(scope, cm);
            block.eval(scope, out);
        }
    }

    @Override
    public void printSideBarPortlets() throws IOException
    {
        final Hashtable<String,Object> properties = new Hashtable<>();
        // Projects with no activity are left out of the activity portlet.
        properties.put("INCLUDE_ZERO_ACTIVITY_PROJECT", Boolean.FALSE);
        Portlet proj_entry = initializePortlet(
            new ProjectActivityPortlet(), new ModernProjectActivityPrinter(), properties, "medium", null, null);
        if( proj_entry.shouldDisplay() ) {
            printSidebarPortlet(proj_entry);
        }

        // useSDL returns true here, so the portlet branch runs only in subclasses that override
        // it.
        if( useSDL() ) {
            final SdlFactory sdl = context.getSdlFactory();
            final CompiledTemplate includes = sdl.getCompiledTemplate("com.bralatix.sdl.modern.home");

            Tag block = null;
            if( includes != null ) {
                block = includes.getBlock("recententries");
            }
            if( block != null ) {
                Scope scope = sdl.createGlobalScope(includes, context, block);
                ContextMenu_.setCurrentContextMenu_(scope, cm);
                block.eval(scope, out);
            }
        } else {
            // Print most recent entries portlet.
            final Hashtable<String,Object> recent = new Hashtable<>();
            recent.put("subtitle", "(from all projects)");

            Portlet cur = initializePortlet(new RecentEntriesPortlet(),
                    new ModernEntryList(), recent, "small", "fp", "recent");
            if (cur.shouldDisplay()) {
                printSidebarPortlet(cur);
            }
        }
    }

    /** Prints a portlet in the main column, with its title and subtitle. */
    public void printMainColumnPortlet(Portlet portlet) throws IOException
    {
        // A title or subtitle is linked only when the portlet supplies a link. Portlet content is
        // generated between writeAfterTitles and writeAfterPortletContent.
        final String titlelink = portlet.getTitleLink();
        if( titlelink != null )
            np.writeTitleWithLink(out,titlelink, portlet.getTitle());
        else
            np.writeTitleNoLink(out, portlet.getTitle());

        final String subtitlelink = portlet.getSubTitleLink();
        if (subtitlelink != null)
            np.writeSubtitleWithLink(out, subtitlelink, portlet.getSubTitle());
        else
            np.writeSubtitleNoLink(out, portlet.getSubTitle());

        np.writeAfterTitles(out);

        portlet.generate();

        np.writeAfterPortletContent(out);
    }


    @Override
    public void printNumEntries() throws IOException
    {
        long curtime = System.currentTimeMillis();
        // Elapsed time runs from the master start time held in ThreadLocalData. For example, 1234
        // ms formats as "1.23 seconds", with at most two fraction digits in the default locale's
        // format.
        long elapsed = curtime - ThreadLocalData.getMasterStartTime();
        final NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMaximumFractionDigits(2);
        String numSeconds = fmt.format(elapsed/1000.0) + " seconds";
        se.writeNumEntries(out, "Generated in " + numSeconds);
    }

    protected boolean useSDL() {
        return true;
    }
}
