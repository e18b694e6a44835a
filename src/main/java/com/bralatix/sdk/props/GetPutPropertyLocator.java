/*
 * Pairs a writable property set with a read-only defaults set. The static factory returns the
 * writable set itself when there are no defaults, and a locator combining both otherwise.
 */
package com.bralatix.sdk.props;

import java.util.Objects;

public final class GetPutPropertyLocator extends AbstractGetPutPropertyLocator<GetPutProperty> {
    
    
    public static final GetPutProperty getSingleGetPutPropertyOrLocator(GetPutProperty locals, GetProperty defaults) {
        // Locals are required even when defaults are absent, since they are returned directly in
        // that case.
        Objects.requireNonNull(locals, "main GetPutProperty");
        
        if ( defaults == null ) { return locals; }
        else { return new GetPutPropertyLocator(locals, defaults); }
    }
    
    
    
    public GetPutPropertyLocator(GetPutProperty locals, GetProperty defaults) {
        super(locals, defaults);
    }
    
    
    @Override
    public final String toString() { return "GetPutProperty: "+super.toString(); }
}
