/*
 * Lists the four kinds of report row, each paired with the human-readable description returned by
 * getDescription.
 */
package com.bralatix.tagchangereport;

public enum RowActionType
{
    ARTICLE             ("New Article"),
    COMMENT             ("New Comment"),
    
    LABEL_NAME_REMOVE   ("Removed Tag"),
    LABEL_NAME_ADD      ("Added Tag");
;
    private final String desc;
    
    RowActionType(String desc)
    {
        this.desc = desc;
    }
    
    public final String getDescription()
    {
        return desc;
    }
}
