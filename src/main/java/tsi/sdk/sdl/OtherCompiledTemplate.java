/*
 * Compiled template that is not the chain's primary; it points block lookups at the primary given
 * at construction.
 */
package tsi.sdk.sdl;

public final class OtherCompiledTemplate extends AbstractCompiledTemplate
{
	private final PrimaryCompiledTemplate	primary;

	OtherCompiledTemplate(final SdlFactory_ sdlFactory, final SdlSource source, final PrimaryCompiledTemplate primary)
	{
		super(sdlFactory, source);
		this.primary = primary;
	}

	@Override
	final PrimaryCompiledTemplate getPrimary()
	{
		return primary;
	}
}
