/*
 * Records one stored block's key, byte length and file offset; equality and hashing use only the
 * key, so a block's matching survives relocation.
 */
package tsi.datamgr;

public class node {
	int id, length;
	long offset;

	/**
	 * Key-only node, with length and offset set to -1 as unset.
	 */
	node(int key)
    {
		id = key;
		offset = (long)-1;
		length = -1;
	}
	
	node(int len, long off, int key)
    {
		length = len;
		offset = off;
		id = key;
	}

	void
	copy(node n)
	{
		id = n.id;
		offset = n.offset;
		length = n.length;
	}

	public int hashCode() { return id; }
	public boolean equals(Object o)
    {
		if (!(o instanceof node)) return false;
		if (id == ((node)o).id) return true;
		return false;
	}
};
