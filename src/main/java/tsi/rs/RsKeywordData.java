/*
 * Describes one keyword: a name plus an optional handler and parallel axis and value arrays.
 * createState builds a new RsStandardKeywordState from these fields on every call. Equality and
 * hashing compare the arrays by content rather than by reference.
 */
package tsi.rs;

import java.util.Arrays;
import java.util.Objects;

/////////////////////////////////////////////////////////////////////
public class RsKeywordData
{
    public String handler = null;
    public String[] axis = null;
    public String[] value = null;

    public String name;


    public RsKeywordData(String name)
    {
        this.name = name;
    }

    public RsKeywordData(String axis, String value, String name)
    {
        this(null, axis, value, name);
    }

    public RsKeywordData(String handler, String name)
    {
        // The (String) cast picks the private four-String constructor; a bare null would be
        // ambiguous with the array overload.
        this(handler, null, (String)null, name);
    }

    /**
     * A non-null axis becomes one-element axis and value arrays, pairing the value even when it is
     * null. A null axis leaves both arrays null and ignores value.
     */
    private RsKeywordData(String handler, String axis, String value, String name)
    {
        String[] a = null;
        String[] v = null;
        if (axis != null)
        {
            a = new String[] { axis };
            v = new String[] { value };
        }

        this.handler = handler;
        this.axis = a;
        this.value = v;
        this.name = name;
    }

    public RsKeywordData(String handler, String[] axis, String[] value, String name)
    {
        this.handler = handler;
        this.axis = axis;
        this.value = value;
        this.name = name;
    }

    public RsKeywordState createState()
    {
        // A new state object is created per call; the axis and value arrays are passed by
        // reference.
        return new RsStandardKeywordState(this.handler, this.axis , this.value, this.name);
    }

    public String toString()
    {
        return name;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof RsKeywordData))
            return false;
        RsKeywordData otherData = (RsKeywordData)other;
        if (!(Objects.equals(handler, otherData.handler) &&
              Objects.equals(name, otherData.name) &&
              Arrays.equals(axis, otherData.axis) &&
              Arrays.equals(value, otherData.value)))
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(handler, name, Arrays.hashCode(axis), Arrays.hashCode(value));
    }
}
