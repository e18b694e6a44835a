package tsi.sdk.settings.containers;

/**
 * Uses ProjectDefaults unchanged.
 */
@Deprecated
public class ProjectMailboxDefaults extends ProjectDefaults
{
}
