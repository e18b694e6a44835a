/*
 * Supplies a foreach loop with a list of FileData decoded from the serialization attribute. It can
 * renumber them from 1, loads each item's icon through the context, and can also store the same
 * list as a global variable named by the global attribute.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

public final class AttachmentsDecode extends Foreach
{
    public AttachmentsDecode(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_SERIALIZATION = "serialization";
    public static final String ATTR_GLOBAL = "global";
    public static final String ATTR_RENUMBER = "renumber";
    
    @SuppressWarnings("unchecked")
    @Override
    public final Object getList(Scope scope)
    {
        String serialization = getAttributeValue(ATTR_SERIALIZATION, scope, "");
        String global = getAttributeValue(ATTR_GLOBAL, scope, null);
        
        List<FileData> attachments = ComplexPropertyList.getListFromSerialization(serialization, FileData.class, "FileData");
        
        // renumber defaults to false; when it is true, three decoded items get numbers 1, 2 and 3
        // in list order, replacing whatever numbers they had.
        boolean renumber = NativeTypeConversion.string2boolean(getAttributeValue(ATTR_RENUMBER, scope, null), false);

        if (renumber)
        {
            for (int i = 0; i < attachments.size(); i++)
            {
                FileData cur = attachments.get(i);
                cur.setNumber(i + 1);
            }
        }
        
        Context context = scope.getContext();
        for (FileData cur : attachments)
            cur.loadIcon(context);
        
        // The global variable holds the very list that is returned, so later changes to one are
        // seen through the other.
        if (global != null)
            scope.setGlobalVariable(global, attachments);
        
        return attachments;
    }
}
