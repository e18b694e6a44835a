/*
 * Represents a label backed by a category id in the metadata store, plus factories that decide
 * which label variant a project-type-value needs. Names, activity and short names are read from
 * tsiDb.Meta on each call using the stored id, and the project id is derived from that same id.
 * The protected Meta wrappers near the end let subclasses replace the instance lookups, while the
 * static factories call tsiDb.Meta directly.
 */
package tsi.atom;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;

import core.traction.journal.atom.LabelName_;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsProjectTypeValue;
import tsi.tsiDb;

public class TsiDbLabelName
extends LabelName_
{
  
  public static final TsiDbLabelName newInvalid()
  {
    return new TsiDbLabelName(-1);
  }

  
  public static final TsiDbLabelName create(TsiDbProject curproj, RsProjectTypeValue ptv)
  {
    // Order matters: the action check runs first, so a value with action 101 becomes a new label
    // even without a project. A value with no project name and no current project becomes global.
    // Anything else, including a null ptv, is looked up, and a null ptv ends as an invalid label
    // with id -1.
    if (ptv != null && ptv.action == 101) return new TsiDbNewLabelName(curproj,ptv);
    else if (ptv != null && ptv.projectName == null && curproj == null)          return new TsiDbGlobalLabelName(ptv);
    else                                                                         return createExisting(curproj,ptv);

  } // end create(curproj, ptv)

  public static TsiDbLabelName createExisting(TsiDbProject curproj,
      String catNameViewFormatted)
  {
    // Unlike the ptv overload, this dereferences curproj, so it needs a non-null project.
    return new TsiDbLabelName(tsiDb.Meta.findIndex(1,curproj.getId(), catNameViewFormatted));
  } // end createExisting
  

  public static TsiDbLabelName createExisting(TsiDbProject curproj, RsProjectTypeValue ptv)
  {
    return new TsiDbLabelName(findExistingCatId(curproj,ptv));
  } // end createExisting
  
  
  /**
   * Search for an existing category by name, this routine just does
   * plain name matching part and delegates responsibility for transforming
   * the category into a string name to compare with into getLabelNameFormattedForMetaLookup.
   * Returns -1 when ptv is null.
   */
  protected static final int findExistingCatId(TsiDbProject curproj, RsProjectTypeValue ptv)
  {
    if (ptv == null) return -1;
    else
    {
      String proj;
      int    projid;
      // Without a current project the lookup runs with project id -1 and no project name for
      // qualifying the label.
      if (curproj == null)
      {
        proj = null;
        projid = -1;
      }
      else
      {
        proj  = curproj.getName();
        projid = curproj.getId();
      }
        
      return tsiDb.Meta.findIndex(1,projid, getLabelNameFormattedForMetaLookup(proj,ptv));
    }
  } // end findExistingCatId(curproj, ptv)
  
  protected static final String getLabelNameFormattedForMetaLookup(String viewProj, RsProjectTypeValue ptv)
  {
    // Null or blank values yield an empty string rather than a formatted name.
    if (ptv == null || StringUtils.isBlank(ptv.value))
    {
      return "";
    }
    else
    {
      // Formats without the new flag, using the project qualifier that the value chooses from the
      // view project.
      return ptv.getEffectiveType().getViewFormattedLabelName(ptv.getRequiredProjectQualifier(viewProj), ptv.value, false);
    } // end else not a null and has a value
  } // end getLabelNameFormattedForMetaLookup(viewProj, ptv)

  public TsiDbLabelName(int catid)
  {
    super(catid);
  }

  
  protected final int tsiDbCatId()
  {
    return (int)catid_;
  }
  
  @Override
  public int pid()
  {
    // The project id is taken from the category id itself, not from a stored project field.
    return TsiDbAtomUtil.projectIdPartFromLabelNameId(catid_);
  }
  

  @Override
  public String getName()
  {
    // Passes -1 as the project, whereas getLocalName passes this label's own project id.
    return findCategorySymbol(-1, tsiDbCatId());
  }

  @Override
  public final UUID getUuid()
  {
    return null;
  } // end getUuid  
    
  @Override
  public String getLocalName()
  {
    return findCategorySymbol(pid(), tsiDbCatId());
  }

  @Override
  public String getName(Project context)
  {
    // A null context falls back to the project-independent name.
    if (context == null) return getName();
    return findCategorySymbol(context.getId(), tsiDbCatId());
  }

  @Override
  public boolean isActive()
  {
    return getCatActive(tsiDbCatId());
  }

  @Override
  public String getShortName()
  {
    return findSymbol(2, pid(), tsiDbCatId());
  }

  @Override
  public String getShortName(Project context)
  {
    return findSymbol(2, context.getId(), tsiDbCatId());
  }
  
  @Override
  public LabelType getType()
  {
    // A local symbol carrying the response prefix means RESPONSE; every other symbol, including
    // one with no prefix, is treated as TOPIC.
    String catname = findCategorySymbol(pid(),tsiDbCatId());
    if (LabelType.RESPONSE.hasTypePrefix(catname))
      return LabelType.RESPONSE;
    else
      return LabelType.TOPIC;
  }

  @Override
  public boolean isValid()
  {
    // Only the -1 marker produced by newInvalid or a failed lookup is invalid.
    return catid_ != -1L;
  }

  @Override
  public final TsiDbReferenceType getReferenceType()
  {
    return TsiDbAtomUtil.atoms().getReferenceType(this);
  }

  /**
   * Returns null.
   */
  @Override
  public RsProjectTypeValue getRsProjectTypeValueForNewLabelName()
  {
    return null;
  } // end getRsProjectTypeValueForNewLabelName()
  
  public final TsiDbProject tsiDbProject()
  {
    return (TsiDbProject)getProject();
  }
  
  //-----------------------------------------------------------------------------
  // Override points for the Meta lookups.
  //-----------------------------------------------------------------------------
  protected boolean getCatActive(int catid)
  {
    return tsiDb.Meta.getCatActive(catid);
  }
  
  protected String findCategorySymbol(int projid, int catid)
  {
    return tsiDb.Meta.findCategorySymbol(projid,catid);
  }
  
  protected String findSymbol(int type, int projid, int catid)
  {
    return tsiDb.Meta.findSymbol(type,projid,catid);
  }
  
  protected int findIndex(int type, int projid, String catNameViewFormatted)
  {
    return tsiDb.Meta.findIndex(type, projid, catNameViewFormatted);
  }
  //-----------------------------------------------------------------------------
  
  
}
