/*
 * Immutable row holder whose factories set the pairing of subject and object for each action type.
 * An article row uses the entry as both subject and object, a comment row points the object at the
 * entry being commented on, and the two tag rows take the reclassifying entry as subject and the
 * reclassified entry as object, along with the label. Article and comment rows carry a null label
 * name.
 */
package com.bralatix.tagchangereport;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;

public final class SimplestRowData implements RowData
{
    public static final SimplestRowData forArticle(Entry entry)
    {
        return new SimplestRowData(entry,
                                   entry,
                                   RowActionType.ARTICLE,
                                   null);
    }
    
    public static final SimplestRowData forComment(Entry entry)
    {
        // The comment target's entry is resolved here, when the row is created, not when the
        // object is later read.
        return new SimplestRowData(entry,
                                   entry.getCommentTarget().getEntry(),
                                   RowActionType.COMMENT,
                                   null);
    }
    
    public static final SimplestRowData forLabelNameAdded(Entry     recat,
                                                          Entry     target,
                                                          LabelName labelName)
    {
        // The recat parameter becomes the subject, not the object.
        return new SimplestRowData(recat,
                                   target,
                                   RowActionType.LABEL_NAME_ADD,
                                   labelName);
    }
    
    public static final SimplestRowData forLabelNameRemoved(Entry     recat,
                                                            Entry     target,
                                                            LabelName labelName)
    {
        return new SimplestRowData(recat,
                                   target,
                                   RowActionType.LABEL_NAME_REMOVE,
                                   labelName);
    }
    
    
    private final Entry          subject;
    private final Entry          object;
    private final RowActionType  actionType;
    private final LabelName      labelName;
    
    /**
     * Public, so callers can also build rows with any combination of values, including a null
     * label, outside the factories.
     */
    public SimplestRowData(Entry         subject,
                           Entry         object,
                           RowActionType actionType,
                           LabelName     labelName)
    {
        this.actionType = actionType;
        this.labelName  = labelName;
        this.subject    = subject;
        this.object     = object;
    }

    @Override
    public final Entry getSubjectEntry()
    {
        return subject;
    }

    @Override
    public final Entry getObjectEntry()
    {
        return object;
    }

    @Override
    public final RowActionType getActionType()
    {
        return actionType;
    }
    
    @Override
    public final LabelName getLabelName()
    {
        return labelName;
    }
}
