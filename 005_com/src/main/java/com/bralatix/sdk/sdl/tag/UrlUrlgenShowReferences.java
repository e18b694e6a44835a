package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generate the URL to show a list references.
 */
public class UrlUrlgenShowReferences extends Tag
{
    public UrlUrlgenShowReferences(Configuration config) {
        super(config);
    }

    public static final String ATTR_TYPEID = "typeid";

    /** This is the property that can be used to set the ID. */
    public static final String PROP_TYPEID = "typeid";

    private boolean loadedProperties = false;
    private ReferenceType fixedType = null;

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        Entry msg = scope.getCurrentEntry();
        if (msg != null) {
          // load the properties to see if there is a type
          if (!loadedProperties) {
            // Set before the lookup so the configuration is read only once per tag instance, even
            // when the type turns out invalid.
            loadedProperties = true;
            String typeid = SimpleProperties.loadString(getConfiguration(),
                PROP_TYPEID, null);
            if (typeid != null) {
              // The configured type wins over the per-call attribute; it is cached for every later
              // evaluation.
              fixedType = References.getTypeFromString(scope, typeid);
              // make sure that this is a valid type
              if (!fixedType.isValid()) {
                // An invalid configured type is dropped, so evaluation falls back to the attribute
                // or the plain list page.
                fixedType = null;
              }
            }
          }

          if (fixedType != null) {
            // if a fixed type was set, use it
            out.print(scope.getCurrentUrlGenerator().showReferences(
                msg.getTractionId(), fixedType));
          } else {
            // not set, check the attributes
            String typeid = getAttributeValue(ATTR_TYPEID, scope, null);
            if (typeid != null) {
              // Unlike the configured type, an attribute type is used without an isValid check.
              ReferenceType type = References.getTypeFromString(scope, typeid);
              out.print(scope.getCurrentUrlGenerator().showReferences(
                  msg.getTractionId(), type));
            } else {
              // not set at all, generate the standard list references page
              out.print(scope.getCurrentUrlGenerator().showReferences(
                  msg.getTractionId()));
            }
          }
        } else {
            // With no current entry a bare "#" is printed so an href still has a value.
            out.print("#");
        }
    }

}
