/*
 * Printable entry view: no sidebar, footer or top icon. Its summary line picks one of four i18n
 * messages by whether the item and entry counts equal 1, formatting them as {0} and {1}.
 */
package com.bralatix.template.modern;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.text.MessageFormat;

@Deprecated
public class PrintEntry extends ModernEntry {
  
	public PrintEntry(ViewAssembly asm) {
		super(asm);
	}

	@Override
	public boolean showSidebar() {
		return false;
	}

	@Override
	public boolean showFooter() {
		return false;
	}

	@Override
	public boolean showTopIcon() {
		return false;
	}

  @Override
	public void printNumEntries() throws IOException {
		String resource;

    // Any count other than 1, including 0, takes the plural form: numitems 3 and numentries 1
    // select print_view_summary_multiitem_singleentry.
    if (numitems != 1) {
    	if (numentries != 1) {
    		resource = "print_view_summary_multiitem_multientry";
    	}
		  else {
    		resource = "print_view_summary_multiitem_singleentry";
    	}
    }
    else {
    	if (numentries != 1) {
    		resource = "print_view_summary_singleitem_multientry";
    	}
		  else {
    		resource = "print_view_summary_singleitem_singleentry";
    	}
    }

    String msg = new MessageFormat(i18n.core(resource)).format(new String[] { String.valueOf(numitems), String.valueOf(numentries) });
		se.writeNumEntries(out, msg);

		// With no entries, the summary is followed by an explanation of why the view is empty.
		if (numentries == 0) {
			explainEmptyView(context, out);
		}
	}
}
