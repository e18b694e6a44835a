/*
 * Writes the classic footer. printFooter writes the body and then the end-of-page markup. The body
 * is a previous-slice link, a select list of the view's actions (only when any exist, with the
 * default action written distinctly), a next-slice link and then the text menu of navigation
 * links. The constructor casts the assembly's view to ClassicTractionView, so any other view type
 * fails with a ClassCastException.
 */
package com.bralatix.template.classic;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.ClassicTractionView;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.view.html.key;

/**
 * Prints out the classic footer, which consists of
 * the previous and next buttons, and text options (new entry, 
 * newspage, etc.)
 */
@Deprecated
public class ClassicFooter extends AbstractPrinter  {
	protected PrintWriter out;
	protected TractionUrlGenerator urlgen;
	protected ClassicTractionView classicView;
	
	public ClassicFooter(ViewAssembly view) {
		super(view);
		out = context.getWriter();
		urlgen = context.getUrl().getUrlGenerator();
		classicView = (ClassicTractionView) view();
	}
	
	protected key k = new key();

	@Override
	public void printFooter() throws IOException {
		printFooterNoEndPage();
		printEndPage();
	}
	
	/**
	 * Kept separate from printEndPage so a caller can write more content between the footer body
	 * and the page end.
	 */
	public void printFooterNoEndPage() throws IOException 
	{
		k.writeFooterBegin(out);
		k.writeFooterPrevious(out, urlgen.backSlice());

		ViewActionDisplayIterator actions = view().getViewActionsForView();
		// The select-list opening and closing markup is written only when at least one action
		// exists, but writeAfterSelect is always written.
		if(actions.hasNext()) {
			k.writeSelectActionBegin(out);

			ViewActionDisplay cur;
			while(actions.hasNext()) {
				cur = actions.next();
				if(classicView.isDefaultViewAction(cur)) {
					k.writeDefaultFooterOption(out
							,cur.getAction().getConfiguration().getName()
							,cur.getViewDisplayName());
				} else {
					k.writeFooterOption(out 
							,cur.getAction().getConfiguration().getName()
							,cur.getViewDisplayName());
				}
			}
			k.writeFooterAfterOptions(out);
		}
		k.writeAfterSelect(out);
		k.writeFooterNext(out, urlgen.forwardSlice());

		printTextMenu();
	}

	public void printEndPage() throws IOException
	{
		k.writeEndPage(out);
	}
	
	public void printTextMenu() throws IOException { 
		// Passes the new-entry, the "np", "contents", "rchron" and "attach" views, search, home
		// and logout URLs, with an empty sixth argument, in the order writeFooterTextMenu expects.
		k.writeFooterTextMenu(out 
				,urlgen.newentry()
				,urlgen.view("np")
				,urlgen.view("contents")
				,urlgen.view("rchron")
				,urlgen.view("attach")
				,""
				,urlgen.search()
				,urlgen.home()
				,urlgen.logout()
				);
	}
}
