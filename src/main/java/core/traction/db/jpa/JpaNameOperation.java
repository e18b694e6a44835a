/*
 * Describes one name operation as get/set pairs: the base it belongs to, its source and edit
 * entries, its primary and old names, a one-character op code and a page-operation id, with the
 * action offered only as a getter.
 */
package core.traction.db.jpa;

import com.bralatix.sdk.PageNameOperation;

public interface JpaNameOperation {
  public JpaBase getNameBase();

  public void setNameBase(JpaBase nb);

  public JpaEntry getSourceEntry();

  public void setSourceEntry(JpaEntry se);

  public JpaEntry getEditEntry();

  public void setEditEntry(JpaEntry ee);

  public JpaName getPrimaryName();

  public void setPrimaryName(JpaName pn);

  public JpaName getOldName();

  public void setOldName(JpaName on);

  public char getOpCode();

  public void setOpCode(char o);

  public String getPageOpId();

  public void setPageOpId(String guid);

  public PageNameOperation.PageNameAction getAction();
}
