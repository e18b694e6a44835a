/*
 * Sets the recursive-request time limit to six hours instead of the 365 days the web-based base
 * class uses; everything else is inherited.
 */
package core.traction.util.bootstrap;

import java.util.concurrent.TimeUnit;

public abstract class AbstractSpecialTractionServer extends AbstractWebBasedTractionServer {

    protected AbstractSpecialTractionServer(RunMode requestedMode) {
        super(requestedMode);
    }
    
    @Override
    protected int getMaxRecursiveRequestTime() {
        return 6;
    }
    
    @Override
    protected TimeUnit getMaxRecursiveRequestTimeUnit() {
        return TimeUnit.HOURS;
    }
}
