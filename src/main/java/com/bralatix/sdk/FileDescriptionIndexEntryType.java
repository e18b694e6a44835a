/*
 * Claims index entries whose "_class" property is "file_description" or "folder_description"; a
 * missing property is not claimed, since equals is called on the literals.
 */
package com.bralatix.sdk;

public final class FileDescriptionIndexEntryType
    extends IndexEntryType
  {
    public FileDescriptionIndexEntryType(Configuration config)
      {
        super(config);
      }

    @Override
    public final boolean claims(ClassifyEntryData entry)
      {
        final String entryClassName = entry.getEntryPropertyValue("_class");
        if (!"file_description".equals(entryClassName)
            &&
            !"folder_description".equals(entryClassName))
          return false;

        return true;
      }


  }
