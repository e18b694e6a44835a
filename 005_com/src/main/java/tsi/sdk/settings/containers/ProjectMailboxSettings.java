package tsi.sdk.settings.containers;

/**
 * Uses ProjectSettings unchanged.
 */
public class ProjectMailboxSettings extends ProjectSettings
{
}
