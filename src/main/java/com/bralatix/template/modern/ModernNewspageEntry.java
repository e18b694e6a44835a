/*
 * Builds a project's front page out of portlets: one main-column portlet per label, label-usage
 * portlets and recent entries in the sidebar, and a generation-time line where other views show
 * the entry count. It relies on curproj and skinModern, which the ModernPortletContainer
 * constructor sets. Every portlet goes through initializePortlet with a parameter table plus
 * optional page and type strings. useSDL returns true here, so the sidebar's recent entries come
 * from the "recententries" block of the newspage template rather than from a RecentEntriesPortlet.
 * Template blocks are evaluated with the context menu cm placed in their scope first.
 */
package com.bralatix.template.modern;

import com.bralatix.portlet.LabelNamePortlet;
import com.bralatix.portlet.RecentEntriesPortlet;
import com.bralatix.portlet.StandardLabelUsagePortlet;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.sdk.view.portlet.PortletPrinter;
import com.bralatix.template.modern.portlet.ModernEntryList;
import com.bralatix.template.modern.portlet.ModernHeadlines;
import com.bralatix.template.modern.portlet.ModernLabelUsage;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.SequencedSet;

import tsi.sdk.view.contextmenu.ContextMenu_;

@Deprecated
public class ModernNewspageEntry extends ModernPortletContainer {

  public ModernNewspageEntry(ViewAssembly asm) {
    super(asm);
  }

  protected boolean useSDL() {
    return true;
  }

  /**
   * Creates the main-column portlet for one label: a LabelNamePortlet configured through the
   * table, with page "np" and a type chosen from the label's project name. Only the exact,
   * case-sensitive names "news" and "headline" get special treatment.
   */
  public Portlet createLabelPortlet(LabelName label, String rendersize) throws IOException {
	  Portlet p = new LabelNamePortlet();
	  
	  Hashtable<String, Object> hash = new Hashtable<>();
	  String page = "np";
		String type = "todos";
	  
	  // Wraps the single label in an array because the "labels" parameter is given as an array.
	  LabelName l[] = new LabelName[1];
		l[0] = label;
	  
	  String name = label.getName(curproj);
	  boolean isNews = "news".equals(name);
	  boolean isHeadline = "headline".equals(name);
	  
	  hash.put("labels", l);
	  hash.put("imagealign", Boolean.TRUE);
	  hash.put("allowdups", (!isNews && !isHeadline));
	  
	  if (isNews || isHeadline) {
	    hash.put("subtitle", "(from this project)");
	    hash.put("labelchangedmode", 101);
			type = "news";
	  }

    // The headline label gets its own printer and title; "news" and every other label share the
    // entry-list printer.
    PortletPrinter pp;
	  if (isHeadline) {
	    hash.put("title", "headlines");
			type = "headlines";
	    pp = new ModernHeadlines();
    }
	  else {
	    pp = new ModernEntryList();
    }
    
	  
	  return initializePortlet(p, pp, hash, rendersize, page, type);
  	
  }
  
  @Override
  public void printBeforeEntries() throws IOException {
    super.printBeforeEntries();
		// The newspage template and its "mainsection" block are both optional: if either is
		// missing, nothing is written after the superclass output.
		SdlFactory sdl = context.getSdlFactory();
		CompiledTemplate includes = sdl.getCompiledTemplate("com.bralatix.sdl.modern.newspage");
		Tag block = null;
		if (includes != null) {
			block = includes.getBlock("mainsection");
		}
		if (block != null) {
			Scope scope = sdl.createGlobalScope(includes, context, block);
			ContextMenu_.setCurrentContextMenu_(scope, cm);
			block.eval(scope, out);
		}
  }

	@Override
	public void printSideBarPortlets() throws IOException {
    // Reads the project from the request here instead of using the inherited curproj field.
    Project curproj = jreq.getProject();
    SequencedSet<? extends LabelGroup> groups = curproj.getLabelGroups(context);

    // 0 hides label activity, 2 also shows inactive labels
    int activity = skinModern != null ? skinModern.showLabelActivity() : 1;
	  if (activity != 0) {
	    for (LabelGroup group : groups) {
	      // A new table per group, so no group's settings leak into the next portlet; a group's
	      // portlet is printed only when it reports it should be displayed.
	      Hashtable<String, Object> curgroup = new Hashtable<>();
	      curgroup.put("labelgroup", group);
				curgroup.put("showinactive", activity == 2);
	
	      Portlet cur = initializePortlet(
	        new StandardLabelUsagePortlet(),
	        new ModernLabelUsage(),
	        curgroup,
	        "small",
					null,
					null
	      );
	      if (cur.shouldDisplay()) {
	        printSidebarPortlet(cur);
	      }
	    }
	  }
    // Always true here, so the else branch runs only in a subclass that overrides useSDL.
    if (useSDL()) {
	    SdlFactory sdl = context.getSdlFactory();
	    CompiledTemplate includes = sdl.getCompiledTemplate("com.bralatix.sdl.modern.newspage");
	    Tag block = null;
	    if (includes != null) {
	      block = includes.getBlock("recententries");
	    }
	    if (block != null) {
	      Scope scope = sdl.createGlobalScope(includes, context, block);
				ContextMenu_.setCurrentContextMenu_(scope, cm);
	      block.eval(scope, out);
	    }
	  }
	  else {
	    Hashtable<String, Object> recent= new Hashtable<String, Object>();
	    recent.put("subtitle", "(from this project)");
	    
	    Portlet cur = initializePortlet(
	      new RecentEntriesPortlet(),
				new ModernEntryList(),
	      recent,
	      "small",
	      "np",
				"recent"
	    );
	    if (cur.shouldDisplay()) printSidebarPortlet(cur);
	  }
	}

  /**
   * Writes the title, then the subtitle, each as a link when the portlet supplies a link URL, then
   * closes the titles before generate() writes the body. Reordering these calls would put the
   * portlet content outside its frame.
   */
  public void printMainColumnPortlet(Portlet portlet) throws IOException {
    String titlelink = portlet.getTitleLink();
  	if (titlelink != null) {
      np.writeTitleWithLink(out, titlelink, portlet.getTitle());
  	}
  	else {
      np.writeTitleNoLink(out, portlet.getTitle());
  	}
  	
  	String subtitlelink = portlet.getSubTitleLink();
  	if (subtitlelink != null) {
      np.writeSubtitleWithLink(out, subtitlelink, portlet.getSubTitle());
  	}
  	else {
  	  np.writeSubtitleNoLink(out, portlet.getSubTitle());
  	}

  	np.writeAfterTitles(out);

    portlet.generate();

    np.writeAfterPortletContent(out);
  }
  
	@Override 
  public void printNumEntries() throws IOException {
	  // Shows the time elapsed since the request's master start time in seconds, with at most two
	  // fraction digits in the default locale. For example, 1234 ms gives "1.23 seconds" and 1500
	  // ms gives "1.5 seconds".
	  long curtime = System.currentTimeMillis();
	  long elapsed = curtime - ThreadLocalData.getMasterStartTime();
	  NumberFormat fmt = NumberFormat.getInstance();
	  fmt.setMaximumFractionDigits(2);
	  String numSeconds = fmt.format(((double)elapsed) / 1000.0) + " seconds";
	  
	  se.writeNumEntries(out, "Generated in " + numSeconds);
	}

}
