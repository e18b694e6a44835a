/*
 * Supplies ForwardingBootstrapConfiguration with a delegate fixed at construction, returning that
 * same instance from each delegate() call.
 */
package tsi.config;

public class StaticForwardingBootstrapConfiguration extends ForwardingBootstrapConfiguration {
    
    private final BootstrapConfiguration_ config;

    public StaticForwardingBootstrapConfiguration(BootstrapConfiguration_ config) {
        this.config = config;
    }

    @Override
    protected final BootstrapConfiguration_ delegate() {
        return this.config;
    }

}
