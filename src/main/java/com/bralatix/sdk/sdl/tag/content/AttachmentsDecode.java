package com.bralatix.sdk.sdl.tag.content;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.ForeachData;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The {@code <AttachmentsDecode>} tag iterates over a list of read-only
 * {@link GetProperty} objects built from a serialization of {@link FileData} items.
 * <p>
 * When the {@value #ATTR_GLOBAL} attribute names an existing global variable
 * holding a {@code List<GetProperty>}, that list is iterated. Otherwise the
 * {@value #ATTR_SERIALIZATION} attribute is decoded and a read-only
 * {@link GetProperty} object is created for each decoded item.
 * <p>
 * Before the loop starts, the source list is stored in the global variable named by
 * the {@value #ATTR_GLOBAL} attribute, if one is given.
 * <p>
 * This tag understands the following attributes:
 * 
 * <ul>
 * <li>{@value #ATTR_SERIALIZATION}: Optional attribute with the string value
 * being a serialization of FileData items.</li>
 * <li>{@value #ATTR_GLOBAL}: Optional attribute with the string value being a
 * global variable name.</li>
 * <li>{@value #ATTR_RENUMBER}: Optional attribute of type
 * {@link NativeTypeConversion#string2boolean} determining if the number of
 * each decoded {@link FileData} is reset to its position in the list,
 * starting at 1.</li>
 * </ul>
 */
public final class AttachmentsDecode extends SimpleAbstractForeach<GetProperty> {

    public AttachmentsDecode(Configuration config) {
        super(config);
    }

    public static final String ATTR_SERIALIZATION = "serialization";
    public static final String ATTR_GLOBAL = "global";
    public static final String ATTR_RENUMBER = "renumber";

    /**
     * A non-blank "global" naming an existing List wins over "serialization". A missing or null
     * variable falls back to decoding.
     */
    @Override
    public final Iterable<GetProperty> getSource(Scope scope) {
        String globalVariableName = getAttributeValue(ATTR_GLOBAL, scope);
        if (StringUtils.isNotBlank(globalVariableName)) {
            // The cast is unchecked, so the list elements are not verified to be GetProperty.
            @SuppressWarnings("unchecked")
            List<GetProperty> fromGlobal = scope.getGlobalVariable(globalVariableName, List.class);
            if (fromGlobal != null) {
                return fromGlobal;
            }
        }
        return getListFromSerialization(scope);
    }

    @Override
    protected final void onBeforeLoop(Scope scope, ForeachData<Iterable<GetProperty>, GetProperty> data) {
        // This stores the source list, so a later getSource can read the same name as a List.
        String globalVariableName = getAttributeValue(ATTR_GLOBAL, scope);
        if (StringUtils.isNotBlank(globalVariableName)) {
            scope.setGlobalVariable(globalVariableName, data.getSource());
        }
    }

    private final List<GetProperty> getListFromSerialization(Scope scope) {
        // A missing serialization defaults to the empty string.
        String serialization = getAttributeValue(ATTR_SERIALIZATION, scope, "");
        List<FileData> decoded = ComplexPropertyList.getListFromSerialization(serialization, FileData.class);

        // Renumbering is off unless the attribute converts to true. It changes the decoded
        // FileData objects before they are wrapped.
        if (NativeTypeConversion.string2boolean(getAttributeValue(ATTR_RENUMBER, scope), false)) {
            // Numbers start at 1. Three items become 1, 2, 3, whatever their decoded numbers were.
            int i = 1;
            for (FileData cur : decoded) {
                cur.setNumber(i);
                i++;
            }
        }

        // Each item is wrapped read-only and the list is immutable, so loop bodies cannot change
        // the decoded data.
        ImmutableList.Builder<GetProperty> builder = ImmutableList.builder();
        decoded.stream().map(fd -> fd.asGetPutProperty(scope.getContext()).toReadOnly()).forEach(builder::add);
        return builder.build();
    }

}
