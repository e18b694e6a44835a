package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.stream.Collectors;

/**
 * Query a list of {@link com.bralatix.sdk.Entry Entries} for the system labels
 * of the title item of some target {@link Entry}.
 * 
 * @tractionSDLTagName   entry.system_labels:entries
 * 
 * @hasScopeProvider     Entry
 * 
 * @tractionSDLAttribute   subTypes
 *                         [Optional] Value(s) used as filter for labels.
 *                         If more than one value is given, they must be
 *                         comma-separated in a list. If no value is
 *                         specified, all system labels are queried.
 * 
 * @internal <p>See {@link Entries} for more details.
 */
public class EntrySystemLabelsEntries extends Entries {
   
   /** The <code>subTypes</code> attribute, used for filtering on the specified subTypes */
   public static final String ATTR_NAME_SUB_TYPES = "subTypes";
   
   /** @internal */
   public EntrySystemLabelsEntries(Configuration config) {
      super(config);
   }
   
   /** {@inheritDoc}
    *  @internal
    **/
   @Override
   protected final String getType(Scope scope) {
      // The query is always of type "multi", since the result is a set of label ids.
      return "multi";
   }
   
   /** @internal */
   @Override
   protected final SequencedSet<? extends TractionId> getTractionIds(Scope scope) {
      // Get entry specified in scope and its system labels
      Entry entry = scope.getCurrentEntry();
      if(entry == null) {
         logMissingObjectWarning(scope, Entry.class);
         return null;
      }
      
      // The labels are read from the title item, not from the entry itself.
      Item titleItem = entry.getTitleItem();
      
      // If there is a subtype use it otherwise just return all the System Labels.
      Collection<String> subTypes = getSystemLabelsSubTypes(scope);
      
      LabelIterator entryLabels;
      // Null means no filter was given and every system label is taken; an empty collection is
      // passed on as a filter.
      if(subTypes == null) {
         entryLabels = titleItem.getLabels().getSystem();
      } else {
         entryLabels = titleItem.getLabels().getSystem(subTypes);
      }
      
      // LinkedHashSet keeps the iteration order of the labels and drops duplicate ids.
      return entryLabels.stream()
                        .map(Label::getLabelName)
                        .map(LabelName::getTractionId)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
   }
   
   /**
    * Gets the system labels sub types for this tag instance. Overriders can change the source of the subtypes.
    */
   protected Collection<String> getSystemLabelsSubTypes(Scope scope) {
      // System Labels subTypes to get labels for.
      // If not null, create a collection based on the comma-separated value
      final Collection<String> subTypes = new LinkedHashSet<>();
      // The attribute takes precedence over the configuration property of the same name.
      String attrVal = getAttributeValue(ATTR_NAME_SUB_TYPES, scope, null);
      if(attrVal != null) {
         // Parsing into a LinkedHashSet drops repeated subtypes and keeps their first order.
         NativeTypeConversion.stringToList(attrVal, subTypes);
         return subTypes;
      }
      
      String propVal = SimpleProperties.loadString(getConfiguration(), ATTR_NAME_SUB_TYPES, null);
      if(propVal != null) {
         NativeTypeConversion.stringToList(propVal, subTypes);
         return subTypes;
      }
      
      // Null, not an empty set, tells the caller to query all system labels.
      return null;
   }
}
