/*
 * Immutable ReferenceInfo built from constructor values, mapping the source fields to the subject
 * getters and the target fields to the object getters. Two matchers test an item against a filter
 * in which any negative value matches everything.
 */
package core.traction.journal;

import com.bralatix.sdk.ReferenceTypeCode;

public class SimpleReferenceInfo
implements ReferenceInfo
{
    /**
     * code must be non-null: getCode reads code.code and getVerb falls back to code.name.
     */
    protected final ReferenceTypeCode code;
    protected final String customVerb;
    protected final long sourceFqid;
    protected final int sourceItemId;
    protected final long targetFqid;
    protected final int targetIdType;
    protected final int targetSubId;


    public SimpleReferenceInfo(
                               final ReferenceTypeCode code,
                               final String customVerb,
                               final long sourceFqid,
                               final int sourceItemId,
                               final long targetFqid,
                               final int targetIdType,
                               final int targetSubId
                              )
    {
        this.code = code;
        this.customVerb = customVerb;
        this.sourceFqid = sourceFqid;
        this.sourceItemId = sourceItemId;
        this.targetFqid = targetFqid;
        this.targetIdType = targetIdType;
        this.targetSubId = targetSubId;
    }


    @Override
    public int getCode()
    {
        return code.code;
    }

    @Override
	public final String getVerb()
	{
		// A null customVerb falls back to the code's name; any non-null value overrides it.
		if(this.customVerb == null)
			return this.code.name;
		else
			return this.customVerb;
	}

    @Override
    public long getSubjectEntryId()
    {
        return sourceFqid;
    }

    @Override
	public final int getSubjectItemId()
	{
    	return sourceItemId;
    }


    @Override
    public long getObjectEntryId()
    {
        return targetFqid;
    }

    @Override
    public int getObjectSubIdType()
    {
        return targetIdType;
    }

    @Override
    public int getObjectSubId()
    {
        return targetSubId;
    }


    public boolean matchesSubjectItem(final int subjectItem)
    {
        // A negative subjectItem acts as a wildcard: -1 matches any reference, while 5 matches
        // only when the source item id is 5.
        if(subjectItem < 0) {
            return true;
        }

        if(subjectItem == getSubjectItemId()) {
            return true;
        }

        return false;
    }

    public boolean matchesObjectItem(final int objectItem)
    {
        // A negative objectItem matches everything. Otherwise type 0 matches only objectItem 0,
        // type 3 compares against the sub-id (objectItem 7 matches sub-id 7), and any other sub-id
        // type never matches.
        if(objectItem < 0) {
            return true;
        }

        boolean ret = false;
        // sub-id type 0 refers to the whole entry, type 3 to a specific sub-id
        switch(getObjectSubIdType()) {
            case 0:
            {
                ret = (objectItem == 0);
                break;
            }
            case 3:
            {
                ret = (objectItem == getObjectSubId());
                break;
            }
        }
        return ret;
    }
}
