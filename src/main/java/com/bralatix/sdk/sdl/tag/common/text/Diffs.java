package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.bralatix.sdk.util.Diff;
import com.bralatix.sdk.util.Difference;

import java.util.Arrays;

// This is a loop that accepts old/new text inputs and splits on the
// places where they are different and returns a list of them.
//
// The items in the list will be objects conforming to the Difference class/JSON.
//
public class Diffs extends SimpleIteratorLoopTag<Difference> {
  public static final String ATTR_OLD = "old";
  public static final String ATTR_NEW = "new";

  public static final String ATTR_TYPE = "type";

  public static final String ATTR_BEFORE_CHANGE = "beforeChange";
  public static final String ATTR_AFTER_CHANGE = "afterChange";
  public static final String ATTR_CONTEXT = "context";
  public static final String ATTR_MIN_CORRELATION = "minCorrelation";

  public Diffs(Configuration config) {
    super(config);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag#getValues(com.bralatix.sdk.sdl.Scope,
   * com.bralatix.sdk.sdl.Scope)
   */
  @Override
  protected Iterable<Difference> getValues(Scope scope, Scope localScope) {
    // A missing old or new attribute becomes an empty string, so one missing side makes the other
    // look wholly added or wholly removed.
    String A = getAttributeValue(ATTR_OLD, scope, "");
    String B = getAttributeValue(ATTR_NEW, scope, "");

    Diff.Options options = new Diff.Options();

    // what to tag the changed portion of the text with, so you can see the difference
    options.beforeChange = getAttributeValue(ATTR_BEFORE_CHANGE, scope, "<span class=\"diff-change\">");
    options.afterChange = getAttributeValue(ATTR_AFTER_CHANGE, scope, "</span>");

    // how many context items each diff has
    options.context = NativeTypeConversion.string2int(getAttributeValue(ATTR_CONTEXT, scope), 1);

    options.minCorrelation = NativeTypeConversion.string2int(getAttributeValue(ATTR_MIN_CORRELATION, scope), 1);

    return Arrays.asList(Diff.compute(A, B, options));
  }

  /*
   * (non-Javadoc)
   * @see
   * com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag#modifyScope(com.bralatix.sdk.sdl.Scope,
   * java.lang.Iterable, java.lang.Object, int)
   */
  @Override
  protected void modifyScope(Scope scope, Iterable<? extends Difference> differences, Difference difference, int loopCounter) {
    // Each item is exposed as "current.Difference", a name taken from the class's simple name, so
    // renaming the class changes it.
    scope.setVariable("current." + Difference.class.getSimpleName(), difference);
  }
}
