/*
 * Memberless class that supplies the entry-data type argument in SplitXmlEntry's superclass
 * binding.
 */
package tsi.journal.splitxml.data;

public class SplitXmlEntryData {

}
