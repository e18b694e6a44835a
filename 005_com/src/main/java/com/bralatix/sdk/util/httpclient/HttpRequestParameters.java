/*
 * Stores request parameters as a multimap from a name to an ordered list of values. It turns them
 * into query strings, a callback over each name and value, or property views. The views are inner
 * classes that read and write the live multimap, so a change made through any one of them is seen
 * by the others and by later query strings.
 */
package com.bralatix.sdk.util.httpclient;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.props.GetProperties;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

public final class HttpRequestParameters {

  //
  // Inner classes.
  //

  private abstract class AbstractGetProperty implements GetProperty {

    @Override
    public final String[] getPropertyNames() {
      // Only names that still have at least one value appear in the key set.
      Set<String> strings = HttpRequestParameters.this.parameters.keySet();
      return strings.toArray(new String[strings.size()]);
    }
  }

  // When a query parameter is added multiple times, only the first value is
  // returned when converting to a GetProperty.
  private final class FirstValueGetProperty extends AbstractGetProperty {

    @Override
    public final String getProperty(String name) {
      // The multimap's get never returns null; an absent name gives an empty list, which yields
      // null here.
      List<String> values = HttpRequestParameters.this.parameters.get(name);

      return switch(values.size()) {
        case 0 -> null;
        default -> values.getFirst();
      };
    }
  }

  private final class AllValuesPropStore extends AbstractGetProperty implements PropStore, GetProperties<String> {
    @Override
    public final String getProperty(String name) {
      // Several values are joined with a space; for example, a=1 and a=2 give "1 2".
      List<String> values = HttpRequestParameters.this.parameters.get(name);

      return switch(values.size()) {
        case 0 -> null;
        case 1 -> values.getFirst();
        default -> StringUtil.join(values, ' ');
      };
    }

    @Override
    public final void putProperty(String name, String value) {
      // The list is a live view, so clearing it and adding one value replaces every earlier value
      // of the name.
      List<String> list = HttpRequestParameters.this.parameters.get(name);
      list.clear();
      list.add(value);
    }

    @Override
    public final void removeProperty(String name) {
      HttpRequestParameters.this.parameters.removeAll(name);
    }

    @Override
    public final boolean clearLocalProperties() {
      HttpRequestParameters.this.parameters.clear();
      return true;
    }

    @Override
    public final void appendToListProperty(String name, String value) {
      // Adds a value to the name's list; earlier values are kept.
      HttpRequestParameters.this.parameters.get(name).add(value);
    }

    @Override
    public boolean getProperties(String name, Collection<? super String> list) {
      // Copies every value of the name and returns whether the target collection changed.
      return list.addAll(HttpRequestParameters.this.parameters.get(name));
    }

    @Override
    public final int commitChanges(AdminRecord rec) {
      return 0;
    }
  }


  //
  // Static items.
  //

  public static final HttpRequestParameters createInstance() {
    return new HttpRequestParameters();
  }


  //
  // Instance members.
  //

  private final ListMultimap<String, String> parameters = ArrayListMultimap.create();


  //
  // Constructors.
  //

  private HttpRequestParameters() {
  }


  //
  // Getters / setters.
  //

  public final PropStore asPropStore() {
    return new AllValuesPropStore();
  }

  public final GetProperty firstValueAsGetProperty() {
    return new FirstValueGetProperty();
  }


  //
  // Methods.
  //

  public final String getQueryString() {
    return UrlUtil.getQueryString(parameters);
  }

  public final String getQueryStringForUri() {
    return UrlUtil.getQueryStringForUri(parameters);
  }

  public final void forEach(BiConsumer<? super String, ? super String> callback) {
    // The values of one name are delivered together, in the order they were added.
    this.parameters.asMap().forEach((String key, Collection<String> value) -> value.forEach((String v) -> callback.accept(key, v)));
  }

  public final boolean isEmpty() {
    return this.parameters.isEmpty();
  }
}
