package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Allows you to parse a comma separated list of TractionIds and create an
 * ArrayList in scope with the parsed results. If a traction id is invalid, it
 * is ignored.
 */
public class ParseTractionIds
                    extends Tag {

  /** A comma separated list. */
  public static final String ATTR_IDS = "ids";

  /** Whether to allow duplicates, default to true to be efficient */
  public static final String ATTR_ALLOW_DUPLICATES = "allowduplicates";

  /** Name of the array */
  public static final String ATTR_SET = "set";

  /** Create it as a global variable or not */
  public static final String ATTR_GLOBAL = "global";

  /** Convert all tractionships into entries */
  public static final String ATTR_ENTRIES_ONLY = "entriesonly";

  /**
   * Parsing still runs when only set is given; if ids is blank the parsed array is expected to be
   * empty and nothing is stored.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void eval(final Scope scope,
                   final PrintWriter out)
                        throws IOException {

    // Get the ids and the variable name
    final String string = getAttributeValue(ATTR_IDS, scope);
    final String varName = getAttributeValue(ATTR_SET, scope);

    // Proceed if either the ids or the variable name were provided
    if (StringUtils.isNotBlank(string)
     || StringUtils.isNotBlank(varName)) {

      // Parse
      final TractionId[] ids = scope.getContext().getRapidSelector().
                                       parseTractionIds(string);

      if (ArrayUtils.isNotEmpty(ids) && StringUtils.isNotBlank(varName)) {

        // false by default
        final boolean entriesOnly = NativeTypeConversion
                                            .stringToBoolean(getAttributeValue(ATTR_ENTRIES_ONLY,
                                                                               scope,
                                                                               null),
                                                                               false);

        TractionId id;
        final ArrayList<TractionId> finalList =
            new ArrayList<TractionId>();
        // Duplicates are kept by default, which skips the set lookup.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_ALLOW_DUPLICATES,
                                                                   scope),
                                                 true)) {

          // This is easy
          for (final TractionId tid : ids) {

            if (entriesOnly) {
              id = tid.removeItem();
            } else {
              id = tid;
            }

            // simply ignore invalid ids
            if (id.isValid()) {
              finalList.add(id);
            }
          }
        } else {

          // In this case, we need to keep track of what we've added so far
          // in order to kill the dupes
          final Set<TractionId> alreadySeen = new LinkedHashSet<TractionId>();
          for (final TractionId tid : ids) {

            if (entriesOnly) {
              id = tid.removeItem();
            } else {
              id = tid;
            }

            // simply ignore invalid ids
            if (id.isValid() && !alreadySeen.contains(id)) {
              finalList.add(id);
              alreadySeen.add(id);
            }
          }
        }

        // global by default
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_GLOBAL,
                                                                   scope),
                                                 true)) {
          scope.setGlobalVariable(varName, finalList);
        } else {
          scope.setVariable(varName, finalList);
        }
      }
    }
  }
}
