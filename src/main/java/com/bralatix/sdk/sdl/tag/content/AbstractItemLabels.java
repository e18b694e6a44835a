package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Base class for loading all labels for a single item. If the current item's entry is a proxy
 * and the item is a title, this tag will, by default, load the proxy's labels, rather than the
 * locally-created labels. (To prevent this proxy behavior, use <tt>proxy="false"</tt>.)
 */
public abstract class AbstractItemLabels
  extends LabelsTag {

  /**
   * Defaults to true. If set to true, this tag will load the proxied labels if the current
   * entry is a proxy, else it will load the locally-created labels. This attribute only
   * affects the behavior if the item represents the title. Otherwise this setting is ignored
   * and the locally-created labels are loaded.
   */
  public static final String ATTR_PROXY = "proxy";

  /**
   * Proxy labels are used only for a title item whose entry is a proxy. In that case the "proxy"
   * attribute decides, defaulting to true; every other item uses its local labels.
   */
  public static final boolean proxyMode(Tag tag, Scope scope, Item item) {
    return item.isTitle() && item.getEntry().isProxy() ? NativeTypeConversion.string2boolean(tag.getAttributeValue(ATTR_PROXY, scope), true) : false;
  }

  public AbstractItemLabels(Configuration config) {
    super(config);
  }

  protected abstract Item getItem(Scope scope);

  @Override
  protected final LabelSet getLabels(Scope scope) {
    // A null item gives null labels. The handling of null labels belongs to LabelsTag.
    Item item = getItem(scope);
    if (item == null) {
      return null;
    }
    return proxyMode(scope, item) ? item.getProxyLabels() : item.getLabels();
  }

  /**
   * Return whether the proxied labels should be loaded for the given item, i.e. whether it
   * represents the title of a proxy entry and the <tt>proxy</tt> attribute allows it.
   */
  protected boolean proxyMode(Scope scope, Item item) {
    return proxyMode(this, scope, item); // attribute defaults to true
  }
}
