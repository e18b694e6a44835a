package tsi;

import java.io.IOException;
import java.util.Objects;

import tsi.datamgr.datamgr;

public final class meta_entry extends AbstractGrammar<meta_entry> implements meta.HasMsgDate, Comparable<meta_entry> {
  int expire;
  public long msgDateRaw;
  
  meta_entry(long dtRaw) {
    // Empty grammar values. They are overwritten by readIn when the entry comes from storage.
    super(0L, (short)-1, (short)0, 0L, (short)0, 0);
    this.expire = -1; // no expiration date
    this.msgDateRaw = dtRaw;
  }
  
  // Copies the grammar data
  meta_entry(AbstractGrammar g, long dtRaw) {
    super(g);
    this.expire = -1; // no expiration date
    this.msgDateRaw = dtRaw;
  }

  private meta_entry(meta_entry ome) {
    this(ome, ome.msgDateRaw);
    this.expire = ome.expire;
  }

  static meta_entry read(datamgr dm) throws IOException {
    // The field order after the grammar block, expire then date, must match write().
    meta_entry me = new meta_entry(0);
    me.readIn(dm);
    me.expire = dm.getInt();
    me.msgDateRaw = dm.getLong();
    return me;
  }
  
  void write(datamgr dm) throws IOException {
    writeOut(dm);
    dm.putInt(expire);
    dm.putLong(this.msgDateRaw);
  }

		/**
		 * Compare by date, then by grammar.
		 */
  @Override
  public int compareTo(meta_entry ome) {
    long otherMsgDateRaw = ome.msgDateRaw;
    int compare = Long.compare(this.msgDateRaw, otherMsgDateRaw);
    if (compare != 0)
      return compare;
    // Entries with equal dates are ordered by their grammar fields.
    return super.compareToGrammar(ome);
  }
    
  @Override
  public final boolean equals(Object o) {
    if (o instanceof meta_entry) { 
      // Equality uses the date and the grammar, matching compareTo; hashing uses only the date,
      // so equal entries still share a hash code.
      return compareTo((meta_entry)o) == 0;
    } else {
      return false;
    }
  }
  
  @Override
  public final int hashCode() {
    return Objects.hash(this.msgDateRaw);
  }  

  @Override
  public final long getMsgDateRaw() {
    return msgDateRaw;
  }  
  
  @Override
  public final meta_entry copy() {
    // The copy keeps the date and expiry.
    return new meta_entry(this);
  }
}
