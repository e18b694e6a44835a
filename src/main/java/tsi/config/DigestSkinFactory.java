/*
 * A skin factory for rendering digested content, whose skins AbstractSkinFactory loads from the
 * digests subdirectory. While loading, it exposes itself through the chained bootstrap
 * configuration as the digest skin factory.
 */
package tsi.config;

/**
 * This defines the plugable elements used for rendering digested content.
 * 
 */
public final class DigestSkinFactory extends AbstractSkinFactory {
	
	private static final String DIGESTS_DIR = "digests";

	public static final DigestSkinFactory createInstance(final String configDirectoryPath) {
		return new DigestSkinFactory(configDirectoryPath);
	}

	private DigestSkinFactory(final String configDirectoryPath) {
		super(configDirectoryPath, DIGESTS_DIR);
	}
	
	@Override
	protected final BootstrapConfiguration_ getChainedBootstrapConfiguration(final BootstrapConfiguration_ current) {
		// Overrides only getDigestSkinFactory; all other bootstrap lookups forward to current.
		return new StaticForwardingBootstrapConfiguration(current) {
			@Override
			public final DigestSkinFactory getDigestSkinFactory() {
				return DigestSkinFactory.this;
			}
		};
	}
	
	@Override
	public final boolean isDigestFactory() {
		return true;
	}
	
}
