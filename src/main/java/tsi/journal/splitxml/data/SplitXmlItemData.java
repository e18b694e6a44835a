/*
 * Final memberless class that supplies the item-data type argument for SplitXmlEntry.
 */
package tsi.journal.splitxml.data;

public final class SplitXmlItemData {

}
