package tsi.config;

/**
    A skin factory for digests.
 */
public final class DigestFactory extends AbstractSkinFactory
{
    /**
        Constructs an empty instance.
     */
    public DigestFactory() { super(DIGESTS_DIR); }
    
    // called by init to setup a DigestFactory value in the BootstrapConfiguration that returns this
    @Override protected final BootstrapConfiguration_ getChainedBootstrapConfiguration(BootstrapConfiguration_ current)
    {
        // Every other bootstrap setting is forwarded to the current configuration. Only the
        // DigestFactory is replaced by this instance.
        return new StaticForwardingBootstrapConfiguration(current)
        {
            @Override public final DigestFactory getDigestFactory() { return DigestFactory.this; }
        };
    }

    /**
     * This identifies the factory as the digest skin factory.
     */
    @Override public final boolean isDigestFactory() { return true; }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    private static final String DIGESTS_DIR = "digests";
}
