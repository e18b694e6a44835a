/*
 * Empty final class with no fields or methods of its own.
 */
package core.traction.journal;

public final class JournalWriteReadyEvent
{
}
