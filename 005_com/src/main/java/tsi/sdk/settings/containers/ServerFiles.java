package tsi.sdk.settings.containers;

/**
 * Manages the Server Files setting container.
 */
public final class ServerFiles extends TractionDotProperties
{
}
