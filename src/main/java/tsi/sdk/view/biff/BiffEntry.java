package tsi.sdk.view.biff;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

/**
 * A Entry Printer implementation that prints the view title and the number of entries.
 *
 */
@Deprecated
public class BiffEntry extends AbstractPrinter {

  public
  BiffEntry(ViewAssembly assembly) {
    super(assembly);
    this.entryCount_ = 0;
  }

  //////////////////
  //  VISITOR METHODS
  //////////////////


  /** 
   * Counts a single Entry.
   */
  @Override
  public void printEntry(Entry msg) throws IOException {
    entryCount_++;
  }


  /**
   * Prints the view title and the entry count, one per line.
   */
  @Override
  public void printAfterEntries() throws IOException {
    TitleProvider titles = context.getViewAssembly().getTitles();
    String title = titles.getHtmlTitle();
    TractionOutputStream out = context.getOutputStream();
    out.print(title+"\n");
    out.print(entryCount_+"\n");
  }

  //////////////////
  //  PRIVATE FIELDS
  //////////////////

  private int entryCount_;

}
