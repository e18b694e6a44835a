/*
 * Classic view that prints the header, the entry printer's before-entries and after-entries
 * sections, and the footer in that order, with entries formatted by NewspageEntryFormat. Unlike
 * ModernHomepage it leaves the url and journal request as given, so it covers whatever projects
 * the request already names. Search is disabled.
 */
package com.bralatix.view.modern;

import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.ClassicTractionView;
import com.bralatix.view.NewspageEntryFormat;

import java.io.IOException;
import java.text.DateFormat;

import tsi.sdk.view.ClassicViewAssembly;

//-----------------------------------------------------------------------------

@Deprecated
public class ModernNewspage
extends ClassicTractionView
{
  
  //-----------------------------------------------------------------------------

  public ModernNewspage(ViewAssembly assembly) {
    super(assembly);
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
   * Creates the long date format on first use and caches it in longDate_, a protected field that
   * subclasses can also read or reset.
   */
  protected final DateFormat long_date() {
    if (longDate_ == null) longDate_ = DateFormats.getDateInstance(DateFormat.LONG);
    return longDate_;
  }

  //-----------------------------------------------------------------------------

  @Override
  public boolean canExecuteSearch()
  {
    // Reports that this view cannot run a search.
    return false;
  }

  //-----------------------------------------------------------------------------

}
