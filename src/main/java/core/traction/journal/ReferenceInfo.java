/*
 * Read-only accessors for a code and verb, a subject entry and item, and an object entry with a
 * typed sub-id.
 */
package core.traction.journal;

public interface ReferenceInfo
{
    public int getCode();
    public String getVerb();

    public long getSubjectEntryId();
    public int getSubjectItemId();
    public long getObjectEntryId();
    public int getObjectSubIdType();
    public int getObjectSubId();
}
