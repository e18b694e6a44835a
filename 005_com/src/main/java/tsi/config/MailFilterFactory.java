/*
 * Loads mail filters from the mail/filters folder under a configuration directory into a map. The
 * filters are then handed out by name, from a name list, all at once, or only the selectable ones.
 */
package tsi.config;

import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MailFilterFactory extends AbstractConfiguredElementFactory {
  private static final String FILTERS_DIR = MailProtocolFactory.MAIL_DIR + File.separator + "filters";

  private final Map<String, MailFilter> filters = new HashMap<String, MailFilter>();

  /**
   * Must run before the lookups, which otherwise see an empty map.
   */
  public final void init(final String configdir) {
    String dirname = configdir + File.separator + FILTERS_DIR;
    loader().createConfiguredElements(dirname, MailFilter.class, null, filters);
  }

  public final MailFilter getFilter(String name) {
    return filters.get(name);
  }

  public final MailFilter[] getFilters(String filterlist) {
    if (filterlist == null) {
      return new MailFilter[0];
    }
    List<MailFilter> ret = new ArrayList<MailFilter>();
    List<String> namelist = new ArrayList<String>();
    NativeTypeConversion.string2list(filterlist, namelist);
    // string2list splits the list, and names with no filter are skipped silently. The result keeps
    // list order and may be shorter than the list, or empty.
    for (String name : namelist) {
      MailFilter f = getFilter(name);
      if (f != null) {
        ret.add(f);
      }
    }
    return ret.toArray(new MailFilter[ret.size()]);
  }

  public final MailFilter[] getAllFilters() {
    // The order follows the HashMap and is unspecified.
    List<MailFilter> ret =
        new ArrayList<MailFilter>(filters.values());
    return ret.toArray(new MailFilter[ret.size()]);
  }

  public final MailFilter[] getSelectableFilters() {
    List<MailFilter> ret =
        ConfigurationUtils.getSelectable(filters.values());
    return ret.toArray(new MailFilter[ret.size()]);
  }
}
