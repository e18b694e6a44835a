/*
 * Describes one reference as three longs (a source, a packed target and an expire id), stored and
 * reloaded through datamgr in that order. The target holds a project id above bit 48, a 31-bit
 * record id from bit 16, and a 16-bit item id below.
 */
package tsi;

import java.io.IOException;

import tsi.datamgr.datamgr;

class ref_item {

  private long source;
  private long target;
  private long expire_id;

  ref_item(long asource, long atarget_projid, short atarget_itemid, long aend_id) {
    source = asource;
    // Masking stops a negative item id from sign-extending over the shifted bits; for example, (5
    // << 32 | 100) with item 3 reads back as project 5, record 100, item 3.
    target = atarget_projid << 16 | atarget_itemid & 65535;
    expire_id = aend_id;
  }

  static ref_item read(datamgr dm) throws IOException {
    long source = dm.getLong();
    long target = dm.getLong();
    long expire_id = dm.getLong();
    return new ref_item(source, target >> 16, (short) (target & 65535L), expire_id);
  }

  void write(datamgr dm) throws IOException {
    dm.putLong(source);
    dm.putLong(target);
    dm.putLong(expire_id);
  }

  final short getTargetProjectId() {
    return (short) (target >> 48);
  }

  final short getTargetItemId() {
    return (short) (target & 65535L);
  }

  final int getTargetRecId() {
    return (int) (target >> 16 & Integer.MAX_VALUE);
  }

  final long getTargetFqid() {
    return target >> 16;
  }

  final long getExpireId() {
    return expire_id;
  }

  final boolean isActive() {
    return entry.recid(expire_id) == Integer.MAX_VALUE;
  }

  final void setExpireId(long id) {
    expire_id = id;
  }

  long getSource() {
    return source;
  }

  long getTarget() {
    return target;
  }
}
