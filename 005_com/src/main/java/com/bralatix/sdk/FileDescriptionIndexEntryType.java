/*
 * Claims an index entry only when its "_class" property is exactly "file_description" or
 * "folder_description".
 */
package com.bralatix.sdk;

public final class FileDescriptionIndexEntryType extends IndexEntryType {

  @Override
  public final boolean claims(ClassifyEntryData entry) {
    // claims file and folder description entries
    String entryClassName = entry.getEntryPropertyValue("_class");
    // Constants go first in equals, so a null "_class" value returns false instead of throwing,
    // and case must match exactly.
    if (! "file_description".equals(entryClassName) &&
        ! "folder_description".equals(entryClassName)) {
      return false;
    }
    return true;
  }

}
