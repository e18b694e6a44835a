/*
 * Holds the label changes made by one reclassify as a list of per-item entries that can be written
 * out as XML through a codec shared by all instances. Each ItemChanges entry pairs an item id with
 * its own copies of the added and removed label lists. The outer list keeps entries in the order
 * they were added, or in ascending key order when it is built from a sorted map. Equality and
 * hashing on both classes compare the lists in order, so the same changes recorded in a different
 * order are not equal.
 */
package core.traction.journal.record;

import com.bralatix.sdk.util.JAXBCodec;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;

/**
 * The labels added to and removed from items by a single reclassify, collected per item.
 */
@XmlRootElement
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class SingleReclassifyDetails {
	/**
	 * One codec is built for the whole package, with no schema, and save uses it for every
	 * instance.
	 */
	public static final JAXBCodec<SingleReclassifyDetails> xml = JAXBCodec.forPackagesAndSchema("core.traction.journal.record", null);
	
	@XmlType
	@XmlAccessorType(XmlAccessType.FIELD)
	public static final class ItemChanges {
		
		public int itemId;
		
		/**
		 * Labels added to the item.
		 */
		public ArrayList<LabelNameField> addedLabels;
		
		/**
		 * Labels removed from the item.
		 */
		public ArrayList<LabelNameField> removedLabels;
		
		public ItemChanges() {		
		}
		
		/**
		 * Both collections are copied into new ArrayLists, so later changes to the caller's
		 * collections do not reach this record; a null collection makes the ArrayList constructor
		 * throw NullPointerException.
		 */
		public ItemChanges(int id, Collection<LabelNameField> addedLabels, Collection<LabelNameField> removedLabels) {
			this.itemId = id;			
			
			this.addedLabels = new ArrayList<>(addedLabels);
			this.removedLabels = new ArrayList<>(removedLabels);
		}
		
		@Override
		public final String toString() {
			var ret = new StringBuilder();
			ret.append("changes to ");
			// A negative id means the changes apply to all items, so itemId -1 prints "changes to
			// all items: " and no number.
			if (itemId < 0) ret.append("all items: ");
			else {
				ret.append("item ");
				ret.append(itemId);
				ret.append(": ");
			}
			// A null or empty list is skipped, so an item with neither list filled prints only its
			// prefix, for example "changes to item 7: ".
			if (!CollectionsUtil.isNullOrEmpty(addedLabels)) {
				ret.append("{added :");
				StringUtil.JOINER_COMMA_WITH_SPACE.appendTo(ret, addedLabels);
				ret.append("}");
			}
			if (!CollectionsUtil.isNullOrEmpty(removedLabels)) {
				ret.append("{removed:");
				StringUtil.JOINER_COMMA_WITH_SPACE.appendTo(ret, removedLabels);
				ret.append("}");
			}
			return ret.toString();
		}
		
		@Override
		public final boolean equals(Object other) {
			// The label lists are compared element by element in order, and a null list matches
			// only another null list.
			if (other instanceof ItemChanges otherChanges) return (itemId == otherChanges.itemId && Objects.equals(addedLabels, otherChanges.addedLabels) && Objects.equals(removedLabels, otherChanges.removedLabels)) ? true : false;
			else return false;
		}

		@Override
		public final int hashCode() {
			return Objects.hash(itemId, addedLabels, removedLabels);
		}
	}
	
	public ArrayList<ItemChanges> itemChangesList;

	public SingleReclassifyDetails() {
		this.itemChangesList = new ArrayList<>();
	}
	
	/**
	 * A SortedMap yields its values in ascending key order, so the list comes out ordered by key
	 * rather than by insertion.
	 */
	public SingleReclassifyDetails(SortedMap<Integer, ItemChanges> changes) {
		this.itemChangesList = new ArrayList<>(changes.values());
	}
	
	public final void addItemChanges(ItemChanges changes) {
		itemChangesList.add(changes);
	}

	public final void addItemChanges(int itemId, List<LabelNameField> addedLabels, List<LabelNameField> removedLabels) {
		itemChangesList.add(new ItemChanges(itemId, addedLabels, removedLabels));
	}
	
	/**
	 * Prints the item changes as a semicolon-delimited list.
	 */
	@Override
	public final String toString() {
		// Joins the toString of each ItemChanges, so two entries print as "changes to item 1: ...;
		// changes to item 2: ...".
		return StringUtil.join(itemChangesList, "; ");
	}
	
	@Override
	public final boolean equals(Object other) {
		if (!(other instanceof SingleReclassifyDetails)) return false;
		else return (Objects.equals(itemChangesList, ((SingleReclassifyDetails) other).itemChangesList)) ? true : false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(itemChangesList);
	}
	
	/**
	 * Writes this object as XML to the given writer through the shared package codec.
	 */
	public final void save(Writer w) {
		xml.save(this, w);
	}
}
