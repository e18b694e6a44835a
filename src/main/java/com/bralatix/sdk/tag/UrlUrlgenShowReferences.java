package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.content.ConfigurableReferencesTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generate a URL showing the references of the current entry, or "#" if there
 * is no current entry.
 * 
 * @property typeid Provide the specific type id for configuring this tag
 *       within your configuration file.
 * @attr typeid Provide the type id as an attribute for this tag call.  Note, if the property
 *       {@link UrlUrlgenShowReferences#PROP_TYPEID} is configured with a valid
 *       type, then it will override this value.
 */
public class UrlUrlgenShowReferences extends Tag {
    /**
     * property name for overriding the custom type id.
     */
    public static final String PROP_TYPEID = "typeid";

    /**
     * attribute name for overriding the custom type id.
     */
    public static final String ATTR_TYPEID = "typeid";

    private boolean loadedProperties = false;

    private ReferenceType fixedType = null;

    public UrlUrlgenShowReferences(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Entry msg = scope.getCurrentEntry();
        if (msg != null) {

            // The configured type is resolved on the first eval that has a current entry and
            // cached in this instance, so later config changes are not seen by it.
            if (!this.loadedProperties) {
                // only try to load the property value once per tag instance
                this.loadedProperties = true;
                String typeid = SimpleProperties.loadString(getConfiguration(), PROP_TYPEID, null);
                if (typeid != null) {
                    this.fixedType = ConfigurableReferencesTag.getTypeFromString(scope, typeid);
                    // only verify the fixed-value of the typeid once. If
                    // invalid, we should clear the type to a null-value so
                    // we're not checking later.
                    if ((this.fixedType != null) && !this.fixedType.isValid()) {
                        // An invalid configured type is dropped once here, so later calls fall
                        // back to the attribute instead.
                        this.fixedType = null;
                    }
                }
            }

            // A valid configured type always overrides the typeid attribute.
            if (this.fixedType != null) {
                out.print(scope.getCurrentUrlGenerator().showReferences(msg.getTractionId(), this.fixedType));
            } else {

                String typeid = getAttributeValue(ATTR_TYPEID, scope, null);
                if (typeid != null) {
                    // The attribute type is used as returned, with no validity check.
                    ReferenceType type = ConfigurableReferencesTag.getTypeFromString(scope, typeid);
                    out.print(scope.getCurrentUrlGenerator().showReferences(msg.getTractionId(), type));
                } else {
                    out.print(scope.getCurrentUrlGenerator().showReferences(msg.getTractionId()));
                }
            }
        } else {
            // Without a current entry a bare "#" keeps an href attribute well formed.
            out.print("#");
        }
    }

}
