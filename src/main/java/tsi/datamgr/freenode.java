package tsi.datamgr;

import java.util.Objects;

public class freenode implements Comparable<freenode> {
	int length; // length as TreeSet compares length first.
	long offset;
	
	freenode(int len, long off)
    {
		length = len;
		offset = off;
	}
	
	public int compareTo(freenode n)
    {
		// Length is compared first, so a tailSet search finds the smallest block that fits.
		int res = length - n.length;
		if (res != 0) return res;
		// The offsets are compared as longs for the tie-break, so any two offsets order correctly.
		return Long.compare(offset, n.offset);
	}

    public boolean equals(Object other)
    {
        if (!(other instanceof freenode)) return false;
              
        freenode otherNode = (freenode) other;
        
        if (length == otherNode.length &&
            offset == otherNode.offset) return true;
        
        return false;
    }

    public int hashCode()
    {
        return Objects.hash(length, offset);
    }
};
