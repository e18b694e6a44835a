package tsi;

import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import tsi.datamgr.dataHandler;
import tsi.datamgr.datamgr;
import tsi.journal.servio;

/**
 * Class representing a "trie": an unbalanced tree based
 * on alphabetical letters. Trie nodes are stored on disk
 * and read in on demand.
 * 
 * Data access is thread safe.
 * Multiple tries should not operate on the same file.
 * 
 */
public class trie 
{
  /**
   * idx_trie is the "header" handler 
   */
  private idx_trie  	 	     trie_map; 
  /**
   * Root always sits at node position 1 and is written there once it changes; key 0 holds the id
   * counters, and nodes created later take positions from node_uid, which starts at 2.
   */
  private trie_node 		     root; 
  /**
   * trie_node inner class
   */
  class trie_node 
  {
    char[]      name;
    long        userValue;
    trie_node[] children;
    int pos;
    boolean incore;
    
    /**
     * A fresh node is marked incore with userValue -1, which every lookup treats as "no word ends
     * here".
     */
    trie_node(char[] chars, int nodePos) 
    {
      this.name = chars;
      this.userValue = -1;
      this.pos = nodePos;
      this.incore = true;
    }
    
    void makeDirty() 
    {
      synchronized (dirtyList) {
        dirtyList.add(this);
      }
    }
    trie_node create(int pos) {
      return new trie_node(null,pos);      
    }

    /**
     * Identity is the on-disk position alone, so the dirty set holds one entry per position even
     * when a node is marked dirty several times before a flush.
     */
    public int hashCode() 
    {
      return pos;
    }
    
    public boolean equals(Object o) 
    {
      if (!(o instanceof trie_node)) {
        return false;
      }
      else if (pos == ((trie_node) o).pos) {
        return true;
      }
      return false;
    }
  }
  private int node_uid = 2;
  private int word_uid = 1;
  private Set<trie_node> dirtyList = new HashSet<trie_node>();
  
  public trie(String filename, boolean Rebuild)
  throws IOException 
  {
    // idx_trie is the "header" handler      
    this.trie_map = new idx_trie(filename,Rebuild);
    // Root starts out not incore, so the first operation that needs it loads it from position 1.
    this.root = new trie_node("/".toCharArray(), 1);
    this.root.incore = false;
    if (!Rebuild) {
      // reads ids and stores them into this object
      this.trie_map.getIds(this);
    }
    else {
       // write out the root node on a fresh rebuild, at key 0: this allocates the block that
       // putIds and getIds seek to for the id counters
       trie_map.write(0, 1, trie_map
            .computeBlockSize(), root, false);
        // put ids from this object into the header
        this.trie_map.putIds(this);
        // push this data out to disk
        this.trie_map.flush(); 
    }
  }
  public void close() 
  throws IOException 
  {
    flush();
    trie_map.close();
    trie_map = null;
    dirtyList = null;
    root = null;
  }
  private trie_node read_node(trie_node nd)
      throws IOException {
    // Locks on the node so two readers can't both load it. incore is set only after the read
    // succeeds, so a read that fails leaves the node not incore and it is read again later.
    synchronized (nd) {
      if (!nd.incore) {
        // trie_map is the "header" handler for dataHandler 
        // trie_map.read -> dataHandler.read then populates
        // node with info from disk
        trie_map.read(nd.pos, nd);
        nd.incore = true;
      } 
    }
    return nd;
  }
  
  /**
   * Binary search over children sorted by the first letter of their names; only name[0] is
   * compared, so siblings must never share a first letter.
   */
  private trie_node searchentry(char key, trie_node[] ch) 
  throws IOException 
  {
    int l = 0; // lowbound
    if (ch == null) {
      return null;
    }    
    int u = ch.length; // highbound
    int comparison;  
    int idx = 0;
    // This diagnostic pass loads every child from disk, which costs a full read of the sibling
    // list whenever trie debugging is on.
    if (Debug.trie.enabled()) {
      boolean found = false;
      for (int i = 0; i < ch.length; i++) {
        trie_node chn = read_node(ch[i]);
        if (chn.name.length == 0) {
          found = true;
        }
      }
      if (found) {
        Debug.trie.println("searchentry has Zero name node");
        for (int i = 0; i < ch.length; i++) {
          trie_node chn = read_node(ch[i]);
          Debug.trie.println("\"" + new String(chn.name) + "\"\n");
        }
      }
    }
    while (l < u) 
    {
      idx = ((l + u) / 2); // average of low and high bounds for count
      trie_node chn = read_node(ch[idx]);
         
      // A child with no name sorts as if it were greater than every key, so the search moves left.
      if (chn.name == null) {
	comparison = -1;
      } else if (chn.name.length == 0) {
	Debug.trie.println("  **EMPTY name array");
	Debug.err.println("**TRIE empty name array. Please rebuild");
	if ((idx+1) >= u) {
	  comparison = -1;
	}
	else if ((idx-1) >= 0) {
  	  chn = read_node(ch[idx-1]);
  	  if (chn.name == null) {
  	    comparison = -1;
  	  }
	  else if (chn.name.length > 0) {
	    if ((key- chn.name[0]) >= 0) {
	      comparison = 1;
	    }
	    else {
	      comparison = -1;
	    }
	  }
	  else {
	    Debug.trie.println("  **EMPTY name array in adjacent cell");
	    Debug.err.println("**TRIE empty name array AGAIN!. Please rebuild");
	    comparison = 1;
	  }
        }
	else {
	  comparison = 1;
	}
      } else {
	comparison = key - chn.name[0];
      }  
      if (comparison < 0) {
        u = idx;
      } else if (comparison > 0) {
        l = idx+1;
      } else {
	return chn;
      }      
    }
    return null;
  }
  
  private void t_addnode(String str, long value, trie_node nd) throws IOException 
  {    
    trie_node nptr = nd;
    if (!nd.incore) {
      read_node(nptr); // populates nptr
    }
    trie_node childnode;    
    // Add walks one level per call. str always holds just the part not yet consumed, and
    // str.charAt(0) chooses the child.
    if ((childnode = searchentry(str.charAt(0), nptr.children)) !=null) 
    {      
      int ndlen = childnode.name.length;
      int stlen = str.length();
      for (int i=1; i < stlen; i++)
      {
	// The child's whole name matched a prefix of str, so the rest goes down a level. Example:
	// adding "cart" under child "car" recurses with "t".
	if (i >= ndlen) {
	  t_addnode(str.substring(i), value, childnode);
	  return;
	}
        // Mismatch at i. Example: child "card" and str "care" split at 2, so "ca" keeps both
        // suffixes "rd" and "re" as children, ordered by their first letter.
        if (str.charAt(i) != childnode.name[i]) {
          /* Splits the node into two */
          trie_node stl = new trie_node(str.substring(i).toCharArray(), node_uid++);
          stl.userValue = value;
          stl.makeDirty();
          // create 2nd half of node name split.
          int newstrlen = ndlen - i;
          char[] newstr = new char[newstrlen];
          System.arraycopy(childnode.name, i, newstr, 0, newstrlen);
          trie_node ndl = new trie_node(newstr, node_uid++);
          ndl.userValue = childnode.userValue;
          ndl.children = childnode.children;          
          ndl.makeDirty();

          trie_node[] ta = new trie_node[2];
          // If ndl < stl, then stl is next (since stl is a new entry).
          if (str.charAt(i) < childnode.name[i]) {
            ta[0]=stl;
            ta[1]=ndl;
          }
          else {
            ta[0]=ndl;
            ta[1]=stl;
          }
          newstr = new char[i];
          System.arraycopy(childnode.name,0, newstr, 0, newstr.length);
          // childnode keeps its position, so parent links on disk stay valid; its old value and
          // children now belong to ndl.
          childnode.name = newstr;
          childnode.makeDirty();
          childnode.children = ta;          
          childnode.userValue = -1;
          return;
        }
      }
      // str is equal to the child's whole name, so the word is set or overwritten here in place.
      if (stlen == ndlen) {
	childnode.userValue = value;
	childnode.makeDirty();
	return;
      }
      /* Move childnode suffix into new child. */
      int newstrlen = ndlen - stlen;
      char[] newstr = new char[newstrlen];
      System.arraycopy(childnode.name, stlen, newstr, 0, newstrlen);
      trie_node tmp = new trie_node(newstr, node_uid++);
      tmp.userValue = childnode.userValue;
      tmp.children = childnode.children;
      tmp.makeDirty();
      childnode.name = str.toCharArray();
      childnode.makeDirty();
      childnode.children = new trie_node[1];
      childnode.children[0] = tmp;
      childnode.userValue = value;
    } 
    else 
    {      
      trie_node tmp = new trie_node(str.toCharArray(), node_uid++);
      tmp.userValue = value;
      tmp.makeDirty();
      if (nptr.children != null) {
	int len = nptr.children.length; // num of children
        // Makes a copy with one more slot and inserts tmp before the first sibling whose letter is
        // greater, which keeps the order searchentry relies on.
        trie_node[] tarray = new trie_node[len+1]; // expand array for new entry
	int ppos=0;
	int key = tmp.name[0];
	int i;
        for (i=0; i < len; i++)
	{
	  trie_node tn = read_node(nptr.children[i]);
	  if ((key - tn.name[0]) < 0) {
	    // nptr.children[i] > tmp
	    tarray[ppos++]=tmp;
	    break;
	  }
	  else {
	    tarray[ppos++]=tn;
	  }
        }
	if (i < len) {
	  for(; i < len; i++) {
	    tarray[ppos++] = nptr.children[i];    
	  }
	}
	else {
	  if (ppos != len) {
	    System.err.println("Something funny here");
	  }
	  tarray[ppos]=tmp;
	}
	nptr.children = tarray;
      }
      else {
        nptr.children = new trie_node[1];
        nptr.children[0] = tmp;
      }
      nptr.makeDirty();
    }
  }
  
  /**
   * Hands out the next word id as the value. str is lower-cased, and an empty str throws at
   * charAt(0).
   */
  public synchronized int add(String str)
  throws IOException 
  {
    int val = word_uid++;
    t_addnode(str.toLowerCase(), val, root);
    return val;
  }
  /**
   * The value is chosen by the caller, so word_uid is left unchanged.
   */
  public synchronized long add(String str, long val)
  throws IOException 
  {
    return addraw(str.toLowerCase(), val);
  }
  public synchronized long addraw(String str, long val)
  throws IOException 
  {
    t_addnode(str, val, root);
    return val;
  }
  public void setuid(int id)
  {
     word_uid = id;
  }
  /**
   * Returns the current id and advances it, so two calls never give the same id.
   */
  public synchronized int getuid()
  {
     return word_uid++;
  }
  private long t_find(char[] carr, int strlen, int ind, trie_node nd)
  throws IOException 
  {
    long found=-1;
    if (!nd.incore) {
      read_node(nd);
    }
    char[] ndstr = nd.name;
    int ndlen = ndstr.length;
    int ndoff=0;
    // Both indexes advance on every comparison. carr is only read past its end when a match
    // reaches strlen, and that case returns or breaks first.
    while (ndstr[ndoff++] == carr[ind++]) {
      if (ndoff == ndlen) { // < exits in this branch
	if (ind == strlen) {
	  /* Got match. */
	  return nd.userValue;
	}
	else if (nd.children != null) {
	  trie_node tn = searchentry(carr[ind], nd.children);
	  if (tn != null) {
	    found = t_find(carr, strlen,ind, tn);
	  }
	}
	break; // dead end;
      }
      else if (ind == strlen) { 
	break; // dead end
      }
    } 
    return found;
  }
  public long find(String str)
  throws IOException 
  {
    return findraw(str.toLowerCase());
  }
  /**
   * Returns the stored value, or -1 when there is no exact match. An empty str throws at carr[0].
   */
  public synchronized long findraw(String str)
  throws IOException 
  {
    long found = -1;
    if (!root.incore) {
      read_node(root); // populates root
    }
    char carr[] = str.toCharArray();
    if( root.children != null ) {
        trie_node tn = searchentry(carr[0], root.children);
        if (tn != null) 
        {
          found = t_find( carr, carr.length, 0, tn);
        }
    }
    return found;
  }
  /**
   * '*' in the pattern matches any remaining suffix: every value in the subtree under the current
   * node is collected. Pattern letters after the '*' are ignored.
   */
  private boolean t_findregex(char[] carr, int strlen, int ind, trie_node nd, ArrayList<Long> retval)
  throws IOException 
  {
    boolean found=false;

    if (!nd.incore) {
      read_node(nd);
    }
    char[] ndstr = nd.name;
    int ndlen = ndstr.length;
    int ndoff=0;

    while (true) {
       if (carr[ind] == '*') {
	  if (nd.userValue != -1) {
	    retval.add(Long.valueOf(nd.userValue));
	  }
	  if (nd.children != null) {
	    int sz = nd.children.length;
	    for (int i = 0; i < sz; i++) {
	      t_findregex(carr,strlen,ind,nd.children[i],retval);
	    }
	  }
	  // Returning true stops the sibling loops higher up, except when the next pattern letter is
	  // '*', where every sibling subtree is collected.
	  return true;
       }
       else if (ndstr[ndoff++] != carr[ind++]) {
	   break; // dead
       }
       else if (ndoff == ndlen) { // < exits in this branch
	  if (ind == strlen) {
	    if (nd.userValue != -1) {
	      retval.add(Long.valueOf(nd.userValue));
	    }
	    return true;
	  }
	  else if (nd.children != null) {
	    int sz = nd.children.length;
	    for (int i = 0; i < sz; i++) {
	      if ((found = t_findregex(carr,strlen,ind,nd.children[i],retval)) == true && carr[ind] != '*') {
		return found;
	      }
	    }
	  }
	  break; // dead end;
       }
       else if (ind == strlen) { 
	 break; // dead end
       }
    }
    return found;
  }
  public synchronized ArrayList<Long> findregex(String str)
  throws IOException 
  {
    ArrayList<Long> retval = new ArrayList<Long>();
    char carr[] = str.toLowerCase().toCharArray();

    if (!root.incore) {
      read_node(root); // populates root
    }
    if( root.children != null ) {
      int sz = root.children.length;
      for (int i = 0; i < sz; i++) {
        if (t_findregex(carr,carr.length,0,root.children[i],retval) == true && carr[0] != '*') {
	  break;
	}
      }
    }
    return retval;
  }
  /**
   * Builds each word as the prefix sb plus this node's name. When str is null, every word in the
   * subtree is collected; otherwise only the words that have str as a prefix.
   */
  private void t_check(String str, int ind, int strlen, trie_node nd,
		       ArrayList<String> al, StringBuffer sb)
  throws IOException 
  {
    read_node(nd);
    StringBuffer nsb = new StringBuffer(sb.toString());
    nsb.append(nd.name);

    /* If no children, or no match, then this node is the end.
     */
    if (str != null) {
      char[] ndstr = nd.name;
      int ndlen = ndstr.length;
      int ndoff = 0;

      while (true) 
      {
	if (ndstr[ndoff++] != str.charAt(ind++)) {
	  return;
	}
	else if (ndoff == ndlen) { // < exits in this branch
	  if (nd.children != null) {
	    int sz = nd.children.length;
	    for (int i = 0; i < sz; i++) {
	      // Once str is used up, passing null tells the children to take everything below them.
	      t_check((ind == strlen)?null:str,ind,strlen,nd.children[i],al,nsb);
	    }
	  }
	  if (ind != strlen) {
	    return; /* EXPECT CHILDREN TO CATCH MATCH ABOVE */
	  }

	  break;
	}
	else if (ind == strlen) { 
	  if (nd.children != null) {
	    int sz = nd.children.length;
	    for (int i = 0; i < sz; i++) {
	      t_check(null,ind,strlen,nd.children[i],al,nsb);
	    }
	  }
	  break;
	}
      } 
    }
    else if (nd.children != null) {
      int sz = nd.children.length;
      for (int i = 0; i < sz; i++) {
        t_check(null,ind,strlen,nd.children[i],al, nsb);
      }
    }
    if (nd.userValue != -1) {
      al.add(nsb.toString());
    }
  }
  public synchronized ArrayList<String> wordmatch(String str)
  throws IOException 
  {
    ArrayList<String> al = new ArrayList<String>();
    StringBuffer empty = new StringBuffer();

    read_node(root);
    if (root.children != null) 
    {
       int sz = root.children.length;
       for (int i = 0; i < sz; i++)
       {
         t_check(
		 (str.length() == 0)?null:str,0,str.length(), 
		 root.children[i], al, empty);
       }
    }
    return al;
  }
  private void writeout()  throws IOException 
  {
    // Children are loaded before their parent is written because writeBlock needs each child's
    // pos, and a node not yet in memory has its pos from the parent's block.
    synchronized (dirtyList) 
    {
      Iterator<trie_node> it = dirtyList.iterator();
      while(it.hasNext()) {
        trie_node nd = it.next();
        if (nd.children != null) 
        {
          int sz = nd.children.length;
          for (int i = 0; i < sz; i++) {
	    read_node(nd.children[i]);
	  }
        }
        trie_map.write(nd.pos, 
            trie_map.computeTrieSize(nd), 
            trie_map.computeBlockSize(), nd, false);       
      }
      dirtyList.clear();
    }
  }
  
  /**
   * flush writes dirtyList out and pushes it to disk with trie_map.flush.
   * @throws IOException
   */
  public synchronized void flush() throws IOException  {
    // Node blocks go out before the id counters, so the header never gets ahead of the nodes that
    // are on disk.
    writeout(); // writeout handles dirtyList synchronization
    // store the id counters of this object in the header
    trie_map.putIds(this); 
    // write header info to disk
    trie_map.flush(); 
  }
  /**
   * Only changes the in-memory root. The next read reloads its children from disk, and nothing on
   * disk is erased.
   */
  public synchronized void clear() {
    root.children = null;
    root.incore = false;        
  }
  /**
   * "header" file handler. Reads and writes the trie nodes
   * as blocks and keeps the id counters at the start of the file.
   */
  class idx_trie extends dataHandler  {

    public static final int BLOCK_SIZE = 32;

    idx_trie(String filename, boolean rebuild) 
    throws IOException {
      super(tsiDb.iodriver,1,filename,rebuild,true,25000,1000);
    }
    /**
     * Uses a fixed block size instead of the computed one.
     */ 
    @Override
    public int computeBlockSize() 
    {
      return BLOCK_SIZE;
    }
     /**
     * Writes a trie node: value, child positions and name.
     * @param dm
     * @param sz
     * @param o
     * @throws IOException
     */
    @Override
    public void writeBlock(datamgr dm, int sz, Object o) throws IOException 
    {
      trie_node n = (trie_node) o;
      dm.putLong(n.userValue); // 8
      // Child count is stored as a short, so a node with more than 32767 children would write a
      // wrong count.
      short numChildren = (short) ((n.children == null) ? 0: n.children.length);
      dm.putShort(numChildren); // 2
      if (numChildren > 0) { 
	 int nsz = n.children.length;
	 for (int i=0; i < nsz; i++) {
	    dm.putInt(n.children[i].pos); // 4
	 }
      }
      servio.writeUTF(dm, n.name); // ((UTFLen) & 0xffff) + 2
    }

    /**
     * Reads a trie node written by writeBlock.
     * @param dm
     * @param sz
     * @param o
     * @throws IOException
     */
    @Override
    public void readBlock(datamgr dm, int sz, Object o) throws IOException 
    {
      trie_node n = (trie_node) o;
      n.userValue = dm.getLong();
      int num = dm.getShort();
      if (num > 0) {
	 n.children = new trie_node[num];
	 // Children are created as stubs holding only a position; they load lazily through read_node.
	 for (int i=0; i < num; i++) { // assumes that this object is NOT incore
           trie_node child = n.create(dm.getInt());
           child.incore = false;
           n.children[i] = child;
         }
      }
      String nm = servio.readUTF(dm);
      int tbuflen = nm.length();
      char[] tbuf = new char[tbuflen];
      nm.getChars(0,tbuflen,tbuf, 0); // populate tbuf from 0 up to tbuflen
      n.name = tbuf;
    }

    void getIds(final trie t) throws IOException 
    {				       
      // Ids live at offset 0 as two ints: node_uid first, then word_uid. putIds must use the same
      // order.
      lock(new datamgr() { 
        public void lockfn(datamgr dm, Object o) 
        throws IOException 
        {
  	      dm.seek(0);
  	      trie t = (trie)o;
	      t.node_uid = dm.getInt();
	      t.word_uid = dm.getInt();
        }
      },t);     
    }
    void putIds(final trie t) throws IOException 
    {
      makeRW();
      lock(new datamgr() { 
        public void lockfn(datamgr dm, Object o) 
        throws IOException 
        {
	      dm.seek(0);
	      trie t = (trie)o;
	      dm.putInt(t.node_uid);
	      dm.putInt(t.word_uid);
        }
      },t);
    }

    int computeTrieSize(trie_node nd) 
    {
      int sz = 8+2; // long + short
      sz += ((nd.children == null) ? 0 : nd.children.length) * 4;
      sz += servio.getUTF8StringLen(nd.name);
      sz+=2;
      // Size is rounded up to whole 32-byte blocks. Example: a node with 3 children and a 5-byte
      // name is 8+2+12+5+2=29, which is 1 block.
      return (sz+(BLOCK_SIZE-1))/BLOCK_SIZE;
    }
  }
  public static void main(String[] argv) throws IOException 
  {
    if (argv.length != 2) {
      System.err.println("Syntax: trie trie_filebase string_to_lookup");
      System.exit(1);
    }
    trie t = new trie(argv[0],false);
    // The result is ignored; this only checks that a lookup runs without error.
    t.find(argv[1]);
    System.exit(0);
  }
}
