package tsi.config;

public final class NormalSkinFactory extends AbstractSkinFactory {

    public static final String SKINS_DIR = "skins";

    public NormalSkinFactory() {
        super(SKINS_DIR);
    }

    /**
     * The anonymous subclass returns this factory from getNormalSkinFactory and leaves all other
     * calls to current.
     */
    @Override
    protected BootstrapConfiguration_ getChainedBootstrapConfiguration(BootstrapConfiguration_ current) {
        /* Return a partial configuration that returns `this` to getNormalSkinFactory() and otherwise delegates to `current` */
        return new StaticForwardingBootstrapConfiguration(current) {
            @Override
            public final NormalSkinFactory getNormalSkinFactory() {
                return NormalSkinFactory.this;
            }
        };
    }

}
