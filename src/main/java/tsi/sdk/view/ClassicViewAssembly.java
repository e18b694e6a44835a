package tsi.sdk.view;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.EntryPrinter;
import com.bralatix.sdk.view.FooterPrinter;
import com.bralatix.sdk.view.HeaderPrinter;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.List;
import java.util.function.Function;

import tsi.config.ClassicViewConfig;
import tsi.sdk.Context_;

/**
 * Classic implementation of view assembly class.
 *
 */

@Deprecated
public final class ClassicViewAssembly extends OrdinaryViewAssembly {


  public ClassicViewAssembly(Context_ ctx,
                             Skin skin,
                             ClassicViewConfig viewConfig,
                             Function<ViewAssembly,TractionView> viewCreator,
                             Function<ViewAssembly,TitleProvider> getTitles,
                             Function<ViewAssembly,EntryPrinter> getEntryPrinter,
                             Function<ViewAssembly,HeaderPrinter> getHeaderPrinter,
                             Function<ViewAssembly,FooterPrinter> getFooterPrinter)
  {
    super(ctx, skin, viewConfig, viewCreator, getTitles);
    this.getEntryPrinter = getEntryPrinter;
    this.getHeaderPrinter = getHeaderPrinter;
    this.getFooterPrinter = getFooterPrinter;
  }


  public final EntryPrinter getEntryPrinter() {
    if (entryPrinter==null) {
      entryPrinter = getEntryPrinter.apply(this);
    }
    return entryPrinter;
  }


  public final HeaderPrinter getHeader() {
    if (headerPrinter==null) {
      headerPrinter = getHeaderPrinter.apply(this);
    }
    return headerPrinter;
  }


  public final FooterPrinter getFooter() {
    if (footerPrinter==null) {
      footerPrinter = getFooterPrinter.apply(this);
    }
    return footerPrinter;
  }


  /**
   * Returns the name of the default view action,
   * which may be empty string; never returns null.
   * @return The name of the default view action.
   */
  public final String getDefaultViewActionName() {
    if (defaultViewActionName==null) {
      defaultViewActionName = getInitDefaultViewActionName();
    }
    return defaultViewActionName;
  }


  // Get default view action name from the raw config string.
  // The default action name is indicated with a "*" at the
  // front or the end of the name in the configuration string.
  private final String getInitDefaultViewActionName() {
    List<String> actlist = SimpleProperties.loadList(getConfiguration(), "viewactions");
    for (String actnm: actlist) {
      boolean isDefaultAction = false;
      if (actnm.startsWith("*") && actnm.length() > 1) {
        isDefaultAction = true;
        actnm = actnm.substring(1);
      }
      if (actnm.endsWith("*") && actnm.length() > 1) {
        isDefaultAction = true;
        actnm = actnm.substring(0,actnm.length() - 1);
      }
      if (isDefaultAction) {
        return actnm;
      }
    }
    return "";
  }


  // The provider of an entry printer.
  private final Function<ViewAssembly,EntryPrinter> getEntryPrinter;
  // The entry printer object.
  private EntryPrinter entryPrinter;


  // The provider of a header printer.
  private final Function<ViewAssembly,HeaderPrinter> getHeaderPrinter;
  // The header printer object.
  private HeaderPrinter headerPrinter;


  // The provider of a footer printer.
  private final Function<ViewAssembly,FooterPrinter> getFooterPrinter;
  // The footer printer object.
  private FooterPrinter footerPrinter;


  // The name of the default view action.
  private String defaultViewActionName;

}
