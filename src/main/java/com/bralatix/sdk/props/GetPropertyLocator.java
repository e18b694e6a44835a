package com.bralatix.sdk.props;

import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Grab a property in order from the list of stores (or defaults) that we are supplied with
 * 
 *
 * @param <G>
 */
public class GetPropertyLocator<G extends GetProperty> implements GetProperty {

  /**
   * The thing that finds the ordered property stores 
   */
  protected final ArrayList<G> get = new ArrayList<G>();
  
  /**
   * Utility function to make lists where we might have two possibly 
   * null values (like an input and a default prop)
   * 
   * @param <G>
   * @param get1
   * @param get2
   * @return
   */
  protected static final <G extends GetProperty> Collection<G> getList(G get1, G get2) {
    // Null inputs are dropped here, so the result holds zero, one or two stores.
    ArrayList<G> get = new ArrayList<G>(2);
    if (get1!=null)
      get.add(get1);
    if (get2!=null)
      get.add(get2);
    return get;
  }
  
  /**
   * Create a thing that will find a property in set, or the defaults
   * 
   */
  /**
   * The one non-null store as it is, or a locator over both when both are given.
   */
  public static final GetProperty getSingleGetPropertyOrLocator(GetProperty get1, GetProperty get2) {
    if (get1 == null) return get2;
    if (get2 == null) return get1;
    return new GetPropertyLocator<GetProperty>(get1, get2);
  }

  public GetPropertyLocator(G get1, G get2) {
    this(getList(get1, get2));
  }
  

  /**
   * Create a thing that (in order) finds a thing either in one of the 
   * methods of this set or in the defaults
   * 
   * @param get
   */
  public GetPropertyLocator(Collection<G> get) {
    // Only non-null stores are copied, so the lookup loop below never meets a null entry.
    CollectionsUtil.copyNonNull(get, this.get);
  }
  
  

  @Override
  public final String getProperty(String propName) {
    // take the first property we find
    for (G g : get) {
      // pull the property value back
      String v = g.getProperty(propName);
      // The first non-null value wins; order of the collection is lookup priority, so a store
      // earlier in the list overrides defaults after it.
      if (v!=null) return v;
    }
    // Null when no store holds the key, including when there are no stores.
    return null;
  }

}
