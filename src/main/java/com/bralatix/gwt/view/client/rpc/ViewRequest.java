/*
 * Carries one view state to the view service together with a navigate flag, a refresh flag and a
 * sequence number. The fields are set only by the constructors and read only through getters, and
 * the no-argument constructor leaves them at null, false, false and 0.
 */
package com.bralatix.gwt.view.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.ViewEngine;

/**
 * A View Service request carrying the view state, navigation flags and a sequence number.
 */
public final class ViewRequest implements IsSerializable {

    private ViewState state;
    private boolean navigate;
    private boolean refresh;
    private int sequenceNumber;

    /**
     * Builds a request that neither navigates nor refreshes, stamped with whatever
     * ViewEngine.getNavigateSequenceNumber returns at the moment of the call.
     */
    public static final ViewRequest createInstanceForOtherRequest(ViewState state) {
        return new ViewRequest(state, false, false, ViewEngine.getNavigateSequenceNumber());
    }

    /**
     * GWT RPC needs a no-argument constructor to rebuild the object when it is deserialized.
     */
    public ViewRequest() {

    }

    public ViewRequest(ViewState state, boolean navigate, boolean refresh, int sequenceNumber) {
        this.state = state;
        this.navigate = navigate;
        this.refresh = refresh;
        this.sequenceNumber = sequenceNumber;
    }

    public ViewState getState() {
        return state;
    }

    public boolean isNavigate() {
        return navigate;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

}
