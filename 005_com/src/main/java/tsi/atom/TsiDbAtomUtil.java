package tsi.atom;

import com.bralatix.sdk.LabelType;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.tsiDb;

/**
 * TsiDB-specific utility methods.
 */
public final class TsiDbAtomUtil
{
  /*
   * A label name id holds the category id in its low 16 bits and the
   * project id in the next 16 bits.
   */
  /**
   * Normal extraction of categoryId part within tsiDB label name id.
   */
  public static final int labelIdPartFromLabelId(long labelNameId)
  {
    // Masks to the low 16 bits. For example, 0x00030007 gives category 7.
    return (int)(labelNameId & 0xffffL);
  } // end labelIdPartFromLabelId
  

  public static int projectIdPartFromLabelNameId(long labelNameId)
  {
    // Takes bits 16 to 31. For example, 0x00030007 gives project 3; anything above bit 31 is
    // dropped.
    return (int)((labelNameId >> 16) & 0xffffL);
  } // end projectIdPartFromLabelNameId


  /**
   * Fails fast when the Meta store has not been set up, because label lookups would otherwise
   * dereference null.
   */
  public static final void checkTsiDbMetaInitializedX() throws IllegalStateException 
  {
    if (tsiDb.Meta == null) throw new IllegalStateException("tsiDb not initialized");
  }

  public static final void checkTsiDbPasswdInitializedX() throws IllegalStateException
  {
    if (tsiDb.Passwd == null) throw new IllegalStateException("tsiDb not initialized");
  }
  
  /**
   * Resolves through the current journal on every call, so the result can follow a journal switch.
   */
  public static final TsiDbAtomFactory atoms()
  {
    return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
  }

  public static final String getLabelNameStringForMetaLookup(LabelType type, String labelName)
  {
    // Response and entry names carry the type name and a colon as a prefix; topic names are used
    // as they are. The switch has no default case, so a new LabelType constant will not compile
    // here until it is handled.
    return switch(type)
    {
      case RESPONSE, ENTRY -> type.getName()+":"+labelName;
      case TOPIC -> labelName;
    };
  }

  public static final DirectTsiDbAtomFactory createAtomFactory(TsiDbJournalInfo journalInfo)
  {
    return new DirectTsiDbAtomFactory(journalInfo);
  }

  public static final TsiDbAtomFactory createCachingAtomFactory(TsiDbJournalInfo journalInfo)
  {
    // The direct factory is built once and used both as the delegate and as the source for the
    // cache loaders.
    final DirectTsiDbAtomFactory tsiAtoms = createAtomFactory(journalInfo);
    return new CachingTsiDbAtomFactory(tsiAtoms, TsiDbAtomCache.createInstance(tsiAtoms));
  }

  /**
   * Narrows the long id to int, dropping any bits above 31.
   */
  private static final Function<TsiDbLabelName,Integer>
    TSIDB_LN_2_INT_ID = ln -> (int)ln.getId();

  /**
   * Method utility to convert collection of TsiDbLabelName objects into
   * a list of java.lang.Integer instances representing their native category ids.
   *
   * @param labelNames   collection of label names
   *
   * @return     list of associated native label-name id + project-id bound category ids.
   */
  public static final List<Integer> getNativeCategoryIds(Collection<TsiDbLabelName> labelNames)
  {
    return labelNames.stream()
                     .<Integer>map(TsiDbAtomUtil.TSIDB_LN_2_INT_ID)
                     .collect(Collectors.toList());
  } // end getNativeCategoryIds


  /**
   * Keeps the full long id, unlike getNativeCategoryIds.
   */
  public static final Stream<Long> fullSizeNativeCategoryIds(Collection<TsiDbLabelName> labelNames)
  {
    return labelNames.stream().map(l -> l.getId());
  }

}
