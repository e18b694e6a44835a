package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints out the content of the entry being edited.
 */
public class EditContent extends Tag {
    public EditContent(Configuration config) {
        super(config);
    }


    /**
     * If the format parameter is supplied, specifies the format to use.
     * Otherwise, it defaults to the edit mode of the entry being edited.
     */
    public static final String ATTR_FORMAT = "format";

    /**
     * If the encode parameter is supplied and is set to something like
     * "false" or "off", the content is not xml-encoded. Otherwise, it defaults to
     * being xml-encoded.
     */
    public static final String ATTR_ENCODE = "encode";

    /**
     * Prints out the content.
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {

        // Nothing is printed when no entry is being edited.
        NewEntry ne = (NewEntry) scope.getVariable("edit");
        if(ne == null) {
            return;
        }

        // apply content
        String content = getContent(scope, ne);

        out.print(content);
    }

    protected String getContent(Scope scope, NewEntry ne) {
        // The format defaults to the entry's edit mode; only NewEdit can render content in a
        // requested format.
        String format = getAttributeValue(ATTR_FORMAT, scope, ne.getEditMode());

        // get content, which may be based on requested format
        String content;
        if(ne instanceof NewEdit) {
            content = ((NewEdit) ne).getContent(format);
        }
        else {
            content = ne.getContent();
        }

        // do we want it xml encoded?
        if(NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_ENCODE, scope, null), true)) {
            content = FormUtil.cvtForXML(content);
        }

        return content;

    }
}
