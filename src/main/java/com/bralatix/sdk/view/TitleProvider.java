/*
 * Abstract base for the title text of a view: subclasses supply getHtmlTitle, while the section
 * and page titles fall back to it and ignore any entity name. The page description is read from
 * the "viewdescription" property of the configuration of the context's view assembly. The
 * constructor captures the assembly and its context once, and the protected helpers reach the
 * skin, view, configuration, main journal request, entry and file through that stored assembly.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.skin.Skin;

/**
 * Provides titles for a page or other view element.
 */
public abstract class TitleProvider {

  public static final String PROP_VIEW_DESCRIPTION = "viewdescription";

  protected final ViewAssembly assembly;

  protected final Context context;

  /**
   * The assembly must be non-null, because its context is read here and kept for the provider's
   * whole life.
   */
  public TitleProvider(ViewAssembly assembly) {
    this.assembly = assembly;
    this.context = assembly.getContext();
  }

  public abstract String getHtmlTitle();

  public String getSectionTitle() {
    return getHtmlTitle();
  }

  public String getPageTitle() {
    return getHtmlTitle();
  }

  public String getPageTitle(String entityName) {
    return getPageTitle();
  }

  /**
   * This reads through the context's view assembly rather than the assembly field stored by the
   * constructor.
   */
  public String getPageDescription(String entityName) {
    return context.getViewAssembly().getConfiguration().getProperty(PROP_VIEW_DESCRIPTION);
  }
  
  public boolean allowsURLParameterOverride() {
    return true;
  }

  protected final Skin skin() {
    return assembly.getSkin();
  }

  protected final TractionView view() {
    return assembly.getView();
  }

  protected final Configuration viewConfig() {
    return assembly.getConfiguration();
  }

  protected final CJournalRequest getMainJournalRequest() {
    return view().getMainJournalRequest();
  }

  protected final Entry getMainEntry() {
    return view().getMainEntry();
  }

  protected final File getMainFile() {
    return view().getMainFile();
  }
}
