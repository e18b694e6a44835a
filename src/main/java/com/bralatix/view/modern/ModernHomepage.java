/*
 * Classic view that prints a page spanning every readable project: the header, the entry printer's
 * before-entries and after-entries sections, then the footer, using the newspage entry format. The
 * constructor puts project * on the context url and installs a journal request covering all
 * readable projects as the default, so later code in the request sees that scope. Search is
 * disabled for this view.
 */
package com.bralatix.view.modern;

import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.ClassicTractionView;
import com.bralatix.view.NewspageEntryFormat;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Set;

import tsi.sdk.view.ClassicViewAssembly;

//-----------------------------------------------------------------------------

@Deprecated
public class ModernHomepage
extends ClassicTractionView
{

  //-----------------------------------------------------------------------------

  public ModernHomepage(ViewAssembly assembly) {
    super(assembly);

    // Make a new url with the project wildcarded as *
    TractionUrl url = context.getUrl().copy();
    JournalRequest copy = jreq.copy();

    final Set<? extends Project> all = context.getProjects().getRead();

    // The * project marks the url as covering every project; setting it on the context makes the
    // change visible outside this view.
    url.setProj("*");
    context.setUrl(url);

    copy.setProjects(all);
    context.setDefaultJournalRequest(copy);
    // jreq is switched as well so this view's own lookups use the same widened request as the
    // context.
    jreq = copy;
  }

  //-----------------------------------------------------------------------------

  @Override
  protected void generateImpl() throws IOException
  {
    ClassicViewAssembly assembly = this.classicAssembly();

    assembly.getHeader().printHeader();

    assembly.getEntryPrinter().printBeforeEntries();

    assembly.getEntryPrinter().printAfterEntries();

    assembly.getFooter().printFooter();
  }

  //-----------------------------------------------------------------------------

  public int getVolumeIndex() { return 0; }

  //-----------------------------------------------------------------------------

  // format entries differently for homepage
  public EntryFormat createDefaultEntryFormat() {
    return new NewspageEntryFormat();
  }

  //-----------------------------------------------------------------------------

  protected DateFormat longDate_ = null;

  /**
   * Creates one long-style date format on first use and reuses it on later calls; the check and
   * assignment are not synchronized.
   */
  protected final DateFormat long_date() {
    if (longDate_ == null) longDate_ = DateFormats.getDateInstance(DateFormat.LONG);
    return longDate_;
  }

  @Override
  public boolean canExecuteSearch()
  {
    return false;
  }

  //-----------------------------------------------------------------------------

}
