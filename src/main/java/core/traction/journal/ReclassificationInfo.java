/*
 * Read-only accessors for a target entry and item, a label id and an add flag.
 */
package core.traction.journal;

public interface ReclassificationInfo
{
    public long getTargetFqid();
    public int getTargetItemId();
    public long getLabelId();
    public boolean isAdd();
}
