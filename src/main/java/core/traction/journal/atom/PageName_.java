package core.traction.journal.atom;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ForwardingEntry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.NamedEntry;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.UrlUtil;

import core.traction.Engine;

import java.util.Set;

import tsi.sdk.TractionSecurityManager_;

/**
 * Base for a page name within a project, or global when the project id is -1. Ordering is by name,
 * ignoring case, while getStatus() combines published, historic, locked and visible into one mask.
 */
public abstract class PageName_
implements PageName, Comparable<PageName>
{
  /**
   * Wraps an entry so it also carries the page name it was reached through. Every call except
   * getName() goes to the wrapped entry.
   */
  private final class NamedEntryImpl extends ForwardingEntry implements NamedEntry
  {
    private final Entry entry;

    private NamedEntryImpl(Entry entry)
    {
      super();
      this.entry = entry;
    }

    @Override
    protected final Entry delegate()
    {
      return entry;
    }

    @Override
    public final PageName getName()
    {
      return PageName_.this;
    }
  }

  /**
   * Marks a name id not yet set. It differs from NAMEID_UNASSIGNED so that "not loaded" and "no
   * id" can be told apart.
   */
  protected static final long NAMEID_UNSET = -101L;
  protected static final long NAMEID_UNASSIGNED = -1L;  // some atoms use as a normal situation, not an error

  protected String name;
  protected long fqnameid = NAMEID_UNSET;
  protected int pid;
  protected final ModerationMode mode;

  protected final PreviewInfo preview;

  protected PageName_(int pid, String name, ModerationMode mode, PreviewInfo preview)
  {
    this.pid = pid;
    this.name = name;
    this.mode = mode;
    this.preview = preview;
  }

  /**
   * The project id comes from the upper 32 bits of the full id. For example, 0x0000000300000007L
   * gives project 3.
   */
  protected PageName_(String name, long fqnameid, ModerationMode mode, PreviewInfo preview)
  {
    this.name = name;
    this.pid = projidFromPageNameId(fqnameid);
    this.fqnameid = fqnameid;
    this.mode = mode;
    this.preview = preview;
  }

  @Override
  public final String toString()
  {
    StringBuilder ret = new StringBuilder();
    // Uses a call result so a historic name shows its current name first, as in "New (Old)
    // (historic; assigned)".
    String currentName = getCurrentName();

    if (currentName != null)
    {
      ret.append( currentName );
      ret.append( " (" ); ret.append(getName()); ret.append(")");
    }
    else
    {
      ret.append(getName());
    }
    ret.append(" (");

    if (isCurrent())
    {
      ret.append("current");
    }
    else
    {
      ret.append("historic");
    }
    ret.append("; ");

    if (isAssigned())
    {
      ret.append("assigned");
    }
    else
    {
      ret.append("unassigned");
    }
    ret.append(')');
    return ret.toString();
  }


  //===========================================================================
  // UNIQUE PAGE NAME
  //===========================================================================

  @Override
  public abstract String getName();


  @Override
  public PageName getCurrent()
  {
    if (isCurrent())
    {
      return this;
    }

    // A historic name with no current name has nothing to point to, so null is returned.
    String currentName = getCurrentName();
    if (currentName == null)
    {
      return null;
    }
    else
    {
      return Engine.atoms.getHistoricName(currentName,
                                          getId(),
                                          mode);
    }
  }

  @Override
  public abstract String getCurrentName();

  @Override
  public String getDisplayName()
  {
    String currentName = getCurrentName();
    return ( currentName != null ? currentName : getName() );
  }

  @Override
  public abstract long getId();


  @Override
  public int getLocalId()
  {
    // The local id is the lower 32 bits of the full id. An unassigned name maps to -1.
    return ( getId() == NAMEID_UNASSIGNED ? -1 : pagenameidx(getId()) );
  }


  @Override
  public String getIdDisplay()
  {
    Project project = getProject();
    String ret = String.valueOf(getLocalId());
    if (project != null)
    {
      ret += " (" + project.getName() + ")";
    }
    else
    {
      ret += " (*)";
    }
    return ret;
  }


  @Override
  public Project getProject()
  {
    int p = pid();
    // Project id -1 means a global name with no project, so it returns null rather than looking
    // one up.
    return ( p != -1 ? Engine.atoms.getProject(p) : null );
  }


  @Override
  public boolean isGlobal()
  {
    return ( pid() == -1 );
  }


  public int pid()
  {
    return pid;
  }


  @Override
  public String getUrl(TractionUrlGenerator urlgen)
  {
    // When a generator is given, it decides the URL. Otherwise the path is built by hand below.
    if (urlgen != null)
    {
      return urlgen.pageName(this);
    }

    String ret = null;
    if (name != null)
    {
      // An assigned name links by its current name, and other names link by their own name. Both
      // are URL-encoded.
      String urlname = UrlUtil.getUrlEncoding(isAssigned() ? getCurrentName()
                                                           : getName());
      Project proj = getProject();
      if (proj != null)
      {
        String urlproj = UrlUtil.getUrlEncoding(proj.getName());
        ret = "/traction/page/" + urlproj + "/" + urlname;
      }
      else
      {
        ret = "/traction/page/" + urlname;
      }
    }
    return ret;
  }


  @Override
  public String getHistoryUrl(TractionUrlGenerator urlgen)
  {
    // Unlike getUrl, these have no fallback when urlgen is null.
    return urlgen.pageNameHistory(this);
  }


  @Override
  public String getIdHistoryUrl(TractionUrlGenerator urlgen)
  {
    return urlgen.pageNameIdHistory(this);
  }


  //===========================================================================
  // LOCATION IN THE JOURNAL
  //===========================================================================

  /**
   * Returns the traction's id that holds the definition for this
   * pagename, or null if this is unassigned.
   */
  @Override
  public abstract TractionId getTractionId();


  /**
   * Returns true iff this page name is in draft mode.
   */
  public boolean isDraftMode()
  {
    return ( mode == ModerationMode.DRAFT );
  }


  /**
   * Returns true if this pagename is assigned to entries in the journal.
   */
  @Override
  public abstract boolean isAssigned();


  /**
   * Compare to another name alphabetically, ignoring case.
   *
   * @param other   The pagename to compare to
   * @return  int  Integer less than, equal to, or greater than 0 when
   *               this is less than, equal to, or greater than other;
   *               -1 if the comparison fails.
   */
  @Override
  public int compareTo(PageName other)
  {
    try
    {
      // Any failure, such as a null other or a null name, gives -1. This makes the order
      // inconsistent when it is used for sorting.
      return String.CASE_INSENSITIVE_ORDER.compare(getName(), other.getName());
    }
    catch (Exception e)
    {
      return -1;
    }
  }


  /**
   * Returns the Traction Id for the moderated mode stored with this
   * pagename, regardless of how the mode of this pagename is set.
   */
  public abstract TractionId getTractionIdForEitherMode();


  //===========================================================================
  // ACCESSIBILITY
  //===========================================================================


  /**
   * Returns true if the given security manager allows seeing this pagename.
   */
  public boolean userCanSee(TractionSecurityManager_ security)
  {
    return security.checkSeeNameQ(this);
  }


  //===========================================================================
  // STATUS SUPPORT
  //===========================================================================

  @Override
  public boolean isDraft()
  {
    return !isPublished();
  }


  @Override
  public abstract boolean isPublished();

  @Override
  public boolean isHidden()
  {
    return false;
  }

  @Override
  public boolean isVisible()
  {
    return true;
  }

  @Override
  public abstract boolean isEntryLocked();


  @Override
  public boolean isEntryUnlocked()
  {
    return !isEntryLocked();
  }

  @Override
  public abstract boolean isHistoric();

  @Override
  public boolean isCurrent()
  {
    return !isHistoric();
  }


  @Override
  public int getStatus()
  {
    // Exactly one status from each pair is added: published or draft, historic or current, locked
    // or unlocked, visible or hidden.
    int ret = 0;
    if (isPublished())
    {
      ret = Status.PUBLISHED.addToStatus(ret);
    }
    else
    {
      ret = Status.DRAFT.addToStatus(ret);
    }
    if (isHistoric())
    {
      ret = Status.HISTORIC.addToStatus(ret);
    }
    else
    {
      ret = Status.CURRENT.addToStatus(ret);
    }
    if (isEntryLocked())
    {
      ret = Status.LOCKED.addToStatus(ret);
    }
    else
    {
      ret = Status.UNLOCKED.addToStatus(ret);
    }
    if (isVisible())
    {
      ret = Status.VISIBLE.addToStatus(ret);
    }
    else
    {
      ret = Status.HIDDEN.addToStatus(ret);
    }
    return ret;
  }

  @Override
  public Set<Status> getStatuses()
  {
    return Status.statusMaskToStatuses(getStatus());
  }


  @Override
  public String getStatusDisplayName()
  {
    return Status.getDisplayName(getStatus());
  }


  /**
   * Returns true if this name is a preview.
   *
   * @return boolean  True iff this is a preview.
   */
  @Override
  public final boolean isPreview()
  {
    if (this.preview == null)
    {
      return false;
    }
    return true;
  }

  @Override
  public final NamedEntry getNamedEntry(CJournalRequest jrequest)
           throws AuthenticationException, JournalException
  {
    TractionId assignedToId = getTractionId();
    // A null id means the name is not assigned to any entry.
    if (assignedToId == null)
    {
      // not assigned
      return null;
    }

    Entry entry = jrequest.getContext().getJournal().getEntry(assignedToId, jrequest);
    // The entry may be missing or not returned for this request. In that case null is returned
    // instead of a wrapper.
    if (entry == null)
    {
      return null;
    }
    return new NamedEntryImpl(entry);
  }



  //============== ConstantsMisplaced ==================

  public static int pagenameidx(long fqpagenameid)
  {
    // (int) the lower 32 bits
    return (int) (fqpagenameid & 0x00000000FFFFFFFFL);
  }

  /* fqpagenameid = Long
       | upper 32 bits | lower 32 bits
       | PROJECTID     | PAGENAMEID
   */
  public static long idfromidx(short pjid, int idx)
  {
    // The sign of pjid is extended when widened, so a negative project id fills the upper 32 bits
    // with ones. The mask keeps a negative idx from doing the same. For example, pjid 3 with idx 7
    // gives 0x0000000300000007L.
    long ret = pjid;
    ret <<= 32;
    ret = ret | ((long) (idx) & 0x00000000FFFFFFFFL);
    return ret;
  }

  /*
    fqpagenameid = Long
        | upper 32 bits | lower 32 bits
        | PROJECTID     | PAGENAMEID
   */
  public static short projidFromPageNameId(long pnid)
  {
    // shift the project id down 32 bits, then truncate to a (short)
    return (short) ((int) (pnid >> 32));
  }


}
