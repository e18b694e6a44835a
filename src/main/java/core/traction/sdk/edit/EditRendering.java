package core.traction.sdk.edit;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.PageNameUtil;
import com.bralatix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Container of content items and meta-data for either a new entry edit or a new
 * entry.
 * <p>
 * Item renderings are kept in order of insertion.
 */
public final class EditRendering
{
   private final TractionId entryId;
   private String title;
   private String titleName;
   private final List<LabelName> titleItemLabelNameStrings = new ArrayList<>();
   /**
    * A LinkedHashMap keeps items in insertion order; putting an existing ID again replaces its
    * rendering but keeps its first position.
    */
   private final LinkedHashMap<Integer, String> id2rendering = new LinkedHashMap<>();

   public EditRendering(TractionId entryId)
   {
      Objects.requireNonNull(entryId, "entry ID");
      this.entryId = entryId;
   }

   /**
    * Sets an HTML title for this rendering and derives the title name from it.
    *
    * @param title the HTML title
    */
   public final void setTitle(String title)
   {
      this.title = title;
      // The title name is recomputed on every set, so it always matches the latest title.
      this.titleName = PageNameUtil.getPageNameFromTitleHtml(title);
   }

   /**
    * Adds a set of title item label names.
    *
    * @param labelNames set of title item label names
    */
   public final void addTitleItemLabelNames(Set<? extends LabelName> labelNames)
   {
      // Labels are appended to a list, so adding the same label twice keeps both copies.
      titleItemLabelNameStrings.addAll(labelNames);
   }

   /**
    * Adds an item rendering.
    *
    * @param itemId item ID
    * @param itemRendering item rendering
    */
   public final void addItemRendering(int itemId, String itemRendering)
   {
      this.id2rendering.put(itemId, itemRendering);
   }

   /**
    * Returns the title rendering.
    *
    * @return the rendering
    */
   public final String getTitle()
   {
      // An unset title comes back as an empty string rather than null, while getTitleName can
      // still return null.
      return StringUtils.trimToEmpty(title);
   }

   /**
    * Returns the title name.
    *
    * @return the name
    */
   public final String getTitleName()
   {
      return titleName;
   }

   /**
    * Returns the title item label names as a list of rapid selector strings.
    *
    * @return list of label names as rapid selector strings
    */
   public final List<String> getTitleLabelNameStrings()
   {
      return titleItemLabelNameStrings.stream()
         .map(this::getLabelNameRapidSelectorFormat)
         .collect(Collectors.toList());
   }

   /**
    * Returns the content items joined in order of insertion.
    *
    * @return content
    */
   public final String getContent()
   {
      return StringUtil.join(id2rendering.values(), "");
   }

   /**
    * Returns an immutable list of entry item IDs in order of insertion.
    *
    * @return list of item IDs
    */
   public final List<Integer> getItemIds()
   {
      return ImmutableList.copyOf(id2rendering.keySet());
   }

   private final String getLabelNameRapidSelectorFormat(LabelName labelName)
   {
      // Selector strings are formatted relative to the entry's own project.
      return labelName.getRapidSelectorFormat(entryId.getProject());
   }

   /**
    * Returns the map of IDs to individual item rendering values, in order of
    * insertion.
    *
    * @return map of IDs to item rendering
    */
   public final Map<Integer, String> getItems()
   {
      // Callers get a copy, so changing it does not affect this rendering.
      return new LinkedHashMap<>(id2rendering);
   }
}
