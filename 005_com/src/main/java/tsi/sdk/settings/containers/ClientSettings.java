package tsi.sdk.settings.containers;

import tsi.sdk.Context_;

/**
 *    A very simple container which allows the user to modify the client settings
 */

public final class ClientSettings extends MapContainer{
    
    // -- stuff to implement base/inherited methods, other essentials
    @Override
    public final com.bralatix.sdk.settings.SettingType getDefaultSettingType() {
        return com.bralatix.sdk.settings.SettingType.CLIENT;
    }
    
    // -- stuff which actually does something around here
    private boolean modified = false;

    /**
     * The first call adds a "tipoverride" entry reflecting whether the client settings currently
     * have a protocol, then sets the flag so later calls return the store unchanged.
     */
    @Override
    public final com.bralatix.sdk.props.PropStore getPropertyStore() throws com.bralatix.sdk.AuthenticationException {
        if(modified)
            return super.getPropertyStore();
        else{
            com.bralatix.sdk.props.PropStore pstore = super.getPropertyStore();
            // The override is true when any protocol is set, not only "tractionpublish".
            boolean useTIP = ((Context_)context).req.getClientSettings(((Context_)context).res).getProtocol() != null;
            pstore.putProperty("tipoverride",String.valueOf(useTIP));
            modified = true;
            return pstore;
        }
    }
        
    @Override
    public final void notifyApplyChanges(com.bralatix.sdk.props.GetProperty values){
        final String tipOverride = com.bralatix.sdk.props.SimpleProperties.loadString(values,"tipoverride");
        // A missing "tipoverride" leaves the stored protocol untouched, unlike a false value,
        // which clears it.
        if(tipOverride == null)
            return;// do nothing in this case
        
        tsi.http.ClientSettings cs = ((Context_)context).req.getClientSettings(((Context_)context).res);
        
        // An unparseable value falls back to false and so clears the protocol.
        cs.setProtocol(com.bralatix.sdk.props.NativeTypeConversion.stringToBoolean(tipOverride,false) ? "tractionpublish" : null);
        
        cs.save();
    }

}
