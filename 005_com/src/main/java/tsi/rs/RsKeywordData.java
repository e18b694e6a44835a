package tsi.rs;

import java.util.Arrays;
import java.util.Objects;

/***********************************************************************
Class: RsKeywordData
Description: Data object representing a keyword match - one of this for
every keyword in the known list.
*/
public class RsKeywordData
{
	public String handler = null;
	public String [] axis = null;
	public String [] value = null;
	// the unique token as it appears in the token database.
	public String name;
	

	/** Keyword with only a name. */
	public RsKeywordData(String name)
	{
		this.name = name;
	}
	
	/** This constructor is used for keywords which can have an axis/value. */
	public RsKeywordData(String axis, String value, String name)
	{
		this(null,axis,value,name);
	}
	
	/** Keyword with a handler. */
	public RsKeywordData(String handler, String name)
	{
		this(handler,null,(String)null,name);
	}
	
	/**
	 * A single axis becomes a one-element array paired with its value; without an axis both arrays
	 * stay null.
	 */
	private RsKeywordData(String handler, String axis,String value, String name)
	{
		String [] a = null;
		String [] v = null;
		if (axis != null)
		{
			a = new String[1];
			a[0] = axis;
			v = new String[1];
			v[0] = value;
		}
		this.handler = handler;
		this.axis = a;
		this.value = v;
		this.name = name;
	}

	public RsKeywordData(String handler, String [] axis, String [] value, String name)
	{
		this.handler = handler;
		this.axis = axis;
		this.value = value;
		this.name = name;
	}
	
	public RsKeywordState createState()
	{
		return new RsStandardKeywordState(handler,axis,value,name);
	}

	public String toString()
	{
		return name;
	}
	public boolean equals(Object other)
    {
        if(!(other instanceof RsKeywordData))
            return false;
        RsKeywordData o = (RsKeywordData)other;
        // Arrays are compared by content, matching the hashCode below.
        if(!Objects.equals(this.handler,o.handler)
           || !Objects.equals(this.name,o.name)
           || !Arrays.equals(this.axis,o.axis)
           || !Arrays.equals(this.value,o.value)
           )
        {
            return false;
        }
        return true;
    }
	
	@Override
	public int hashCode()
	{
		return Objects.hash(this.handler, this.name, Arrays.hashCode(this.axis), Arrays.hashCode(this.value));
	}
}
