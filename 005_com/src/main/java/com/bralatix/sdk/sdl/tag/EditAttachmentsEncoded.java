package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Outputs NewEntry's attachments as an encoded string.
 * This is intended for use in editing the attachments
 * on an entry.
 */
public class EditAttachmentsEncoded extends Tag {
    public EditAttachmentsEncoded(Configuration config) {
        super(config);
    }


    /**
     * Prints out attachment serialization.
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // A missing edit variable prints nothing, and any failure during serialization is
            // swallowed so the page still renders.
            NewEntry ne = (NewEntry) scope.getVariable("edit");
            if (ne != null) {
                out.print(ComplexPropertyList.getSerializationFromList(new ArrayList<>(ne.getAttachments()),
                                                                       "FileData"));
            }
        }
        catch (Exception e) {
            /* do nothing */
        }
    }

}
