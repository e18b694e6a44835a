/*
 * Parses an ids specification into a list of valid traction IDs and stores it in the variable
 * named by the set attribute, globally by default. Duplicates are kept unless allowduplicates is
 * false, in which case the selector's non-duplicating parse is used. Entriesonly strips each ID to
 * its entry part, and when duplicates are disallowed it also drops the repeats that stripping
 * creates. Nothing is stored when set is blank or the parse yields nothing.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class ParseTractionIds extends Tag {

   public static final String ATTR_IDS = "ids";
   public static final String ATTR_ALLOW_DUPLICATES = "allowduplicates";
   public static final String ATTR_SET = "set";
   public static final String ATTR_GLOBAL = "global";
   public static final String ATTR_ENTRIES_ONLY = "entriesonly";

   public ParseTractionIds(Configuration config) {
      super(config);
   }

   @Override
   public void eval(Scope scope, PrintWriter out) throws IOException {
      
      String varName = getAttributeValue(ATTR_SET, scope);
      if(StringUtils.isBlank(varName)) {
         logMissingObjectWarning(scope, new MissingObjectException("No " + ATTR_SET + " attribute."));
         return;
      }
      
      Context context = scope.getContext();
      
      // The defaults are entriesonly false, allowduplicates true and global true, so a bare tag
      // keeps repeats and writes a global variable.
      boolean entriesOnly = getBooleanAttributeValue(ATTR_ENTRIES_ONLY, scope, false);
      boolean allowDuplicates = getBooleanAttributeValue(ATTR_ALLOW_DUPLICATES, scope, true);

      String idsSpec = getAttributeValue(ATTR_IDS, scope);
      
      Collection<? extends TractionId> ids;
      if(allowDuplicates) {
         ids = context.getRapidSelector().parseTractionIdsAllowDuplicates(idsSpec);
         
      } else {
         ids = context.getRapidSelector().parseTractionIds(idsSpec);
      }
      
      // An empty result leaves any earlier value of the variable untouched, because the method
      // returns before assigning.
      if(CollectionsUtil.isNullOrEmpty(ids)) {
         logWarning(scope, new MissingObjectException("No " + ATTR_SET + " attribute."), "");
         return;
      }
      
      Stream<? extends TractionId> stream = ids.stream().filter(TractionId::isValid);
      
      // For example, two items of the same entry become two copies of that entry's ID. With
      // allowduplicates false, distinct collapses them to the first one.
      if(entriesOnly) {
         stream = stream.map(TractionId::removeItem);
         if(!allowDuplicates) {
            stream = stream.distinct();
         }
      }
      
      // toList gives an unmodifiable list, so template code reading the variable cannot change it.
      ids = stream.toList();
            
      boolean isGlobal = getBooleanAttributeValue(ATTR_GLOBAL, scope, true);
      if(isGlobal) {
         scope.setGlobalVariable(varName, ids);
      } else {
         scope.setVariable(varName, ids);
      }
      
      
      
   }

   

}
