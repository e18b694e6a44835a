/*
 * Writes a publish dialog form in one pass: the opening and stylesheets, an option for each
 * project the user can author in, start choices of today, tomorrow or a chosen date, and duration
 * choices from none through one business week or a chosen date. It processes no triggers; the form
 * posts to the read-write form action.
 */
package com.bralatix.view.modern;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.view.modern.html.newentryform.modernPublishDialog;

import java.io.IOException;
import java.io.PrintWriter;

@Deprecated
public class ModernPublishDialog extends TractionView {

  public static final String CHOOSE_DATE    = "Choose Date...";
  public static final String START_TODAY    = "Today";
  public static final String START_TOMORROW = "Tomorrow";

  /**
   * The empty string gives the no-duration option a blank label.
   */
  public static final String DURATION_NONE   = "";
  public static final String DURATION_DAY    = "1 Day";
  public static final String DURATION_WEEK   = "1 Week";
  public static final String DURATION_BWEEK  = "1 Business Week";

  /**
   * Field initializers run after the superclass constructor returns, so context is already
   * available here.
   */
  private final modernPublishDialog mpd = new modernPublishDialog(TractionUrlGenerator.getReadWriteFormAction(context.getUrl().getUrlGenerator()));

  public ModernPublishDialog(ViewAssembly assembly) {
    super(assembly);
  }

  public void generate()
  throws IOException {
    PrintWriter out = context.getWriter();
    
    mpd.writeOpen(out);
    ViewGenUtil util = context.getViewGenUtil();
    util.writeDialogStylesheets(out);
    out.print(context.getUserAgent().getProperty("modern_dialog_styles"));
    util.writeOldStylesheetLinks(out);
    out.println();

    mpd.writeAfterStylesheets(out);

    // One option per author project, by name, in the iterator's order.
    ProjectIterator projiter = context.getProjects().getAuthorIterator();
    while (projiter.hasNext())
      mpd.writeOption(out, projiter.next().getName());

    mpd.writeAfterProjectOptions(out);

    mpd.writeOption(out, START_TODAY);
    mpd.writeOption(out, START_TOMORROW);
    mpd.writeOption(out, CHOOSE_DATE);

    mpd.writeAfterStartOptions(out);

    mpd.writeOption(out, DURATION_NONE);
    mpd.writeOption(out, DURATION_DAY);
    mpd.writeOption(out, DURATION_WEEK);
    mpd.writeOption(out, DURATION_BWEEK);
    mpd.writeOption(out, CHOOSE_DATE);

    mpd.writeAfterDurationOptions(out);
    mpd.writeEnd(out);
  }

  public int getVolumeIndex() {
    return 0;
  }
}
