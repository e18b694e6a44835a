package com.bralatix.sdk.settings;

import com.bralatix.sdk.props.GetProperty;

import java.util.Set;

/**
 * The properties to access the widget values from the configuration.
 * @param <A> the type of container page type.
 *
 */
public abstract class SettingContainerProperties<A>
    implements GetProperty {

  private final String alias;
  private final GetProperty containerNamespace;
  private final String configName;


  /**
   * Creates a widget page properties.
   * @param alias the widget alias.
   * @param page the properties to delegate to.
   * @param configurationName the configuration associated with this page.
   */
  protected SettingContainerProperties(
      final String alias,
      final GetProperty page,
      final String configurationName) {

    // Reads are delegated to page; alias and configName are only stored for callers.
    this.alias = alias;
    this.containerNamespace = page;
    this.configName = configurationName;
  }


  /**
   * Gets the alias to accurately differentiate between the two pages that may
   * show the same widget.
   * @return the widget alias.
   */
  public final String getAlias() {
    return alias;
  }


  /**
   * Name of the configuration that holds this page, as given at construction.
   */
  public final String getContainingConfigurationName() {
    return configName;
  }


  //----------------- Delegate those methods to the containing page. ----

  @Override
  public String getProperty(final String name) {
    return containerNamespace.getProperty(name);
  }


  @Override
  public Set<String> getPropertyNames() {
    return containerNamespace.getPropertyNames();
  }


  @Override
  public String getLocalProperty(final String name) {
    return containerNamespace.getLocalProperty(name);
  }


  //--------------------- New methods -----------------------

  /**
   * Gets the page from which the widget is displayed.
   * @return the container page.
   */
  public abstract A getContainingPage();

}
