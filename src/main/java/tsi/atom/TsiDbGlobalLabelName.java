/*
 * Represents a label that belongs to no project, built straight from a project-type-value with no
 * stored category behind it. It reports -1 for its ids and null for its project, yet counts as
 * valid, active and not new. It derives its type and every name from the value's effective type
 * and text.
 */
package tsi.atom;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.LabelNameUtil;

import tsi.rs.RsProjectTypeValue;

public class TsiDbGlobalLabelName
extends TsiDbLabelName
{
  private RsProjectTypeValue ptv_ = null;

  public TsiDbGlobalLabelName(RsProjectTypeValue ptv)
  {
    // The base class gets -1, and catid and pid below are overridden to keep reporting -1.
    super(-1);
    ptv_ = ptv;
  }
  

  @Override
  public boolean isValid()
  {
    return true;
  }

  @Override
  public long catid()
  {
    return -1l;
  }

  @Override
  public int pid()
  {
    return -1;
  }

  @Override
  public Project getProject()
  {
    return null;
  }

  @Override
  public LabelType getType()
  {
    return ptv_.getEffectiveType();
  }

  @Override
  public String getName()
  {
    return LabelNameUtil.getViewFormattedLabelName(null, ptv_.getEffectiveType(),  ptv_.value, isNew());
  }
  
  @Override
  public String getLocalName()
  {
    return LabelNameUtil.getViewFormattedLabelName(null, ptv_.getEffectiveType(),  ptv_.value, isNew());
  }

  @Override
  public String getShortName()
  {
    // Unlike the full and local names, the short form passes no type, so only the value text is
    // formatted.
    return LabelNameUtil.getViewFormattedLabelName(null, null,  ptv_.value, isNew());
  }

  @Override
  public String getName(Project context)
  {
    return getName();
  }
  
  @Override
  public String getShortName(Project context)
  {
    return getShortName();
  }

  @Override
  public boolean isActive()
  {
    return true;
  }

  @Override
  public Icon getIcon(CJournalRequest jrequest)
  {
    return null;
  }

  @Override
  public String getDescription(CJournalRequest jrequest)
  {
    return null;
  }

  @Override
  public boolean isNew()
  {
    return false;
  }
  
}
