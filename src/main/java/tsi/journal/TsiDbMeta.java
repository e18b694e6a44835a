/*
 * Answers version, history and metadata questions about journal entries identified by fqid, mostly
 * by delegating to the static tsiDb.Meta functions and the entry helpers. The version lookups
 * resolve an fqid to its current draft, published or corrected version. When
 * EntryOutOfRangeException occurs, they fall back to the given fqid, or to -1 for the plain draft
 * and published getters. History is gathered through a reference lookup over a date range. The
 * class also loads the rapid selector, clears the entry cache and maps message ids to and from
 * entries. Instances come only from createInstance, because the constructor is private.
 */
package tsi.journal;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.cache.CacheStats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.AbstractMeta;
import core.traction.journal.Meta;
import core.traction.journal.RequestModerationParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import tsi.TsiDbBasicEntryMetadata;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbPageName;
import tsi.atom.TsiDbTractionId;
import tsi.daterange;
import tsi.entry;
import tsi.meta;
import tsi.sdk.Entry_;
import tsi.tsiDb;

public class TsiDbMeta
extends
  AbstractMeta<TsiDbJournalInfo,Entry_,entry,TsiDbTractionId,TsiDbPageName,TsiDbAtomFactory>
implements Meta<TsiDbJournalInfo,Entry_,entry,TsiDbTractionId,TsiDbPageName,TsiDbAtomFactory>
{
  
  public static final TsiDbMeta createInstance( TsiDbJournalInfo journalInfo ) {
    return new TsiDbMeta(journalInfo);
  }
  
  private TsiDbMeta( TsiDbJournalInfo journalInfo ) {
    super(journalInfo);
  }

  @Override
  public final long getLatestVisible( long fqid, TractionSecurityManager security ) {
    try    
    {
      // -1 marks that no draft was chosen, either because the reader may not see drafts or because
      // none exists. In that case the published version is used instead.
      long ret = -1;
      if ( security.checkReadDraftQ( journalInfo.atoms().getEntryId(fqid) ) ) {
        ret = tsiDb.Meta.getCurrentDraftId( fqid );
      }
      if ( ret == -1 ) {
        ret = tsiDb.Meta.getCurrentPublishedId( fqid );
      }  
      return ret;
    } catch( EntryOutOfRangeException e ) {
      // An out-of-range fqid resolves to itself rather than failing.
      return fqid;
    }  
  }

  @Override
  public final long getLatestInMode( long fqid, RequestModerationParameters rctx ) {
    try
    {
      long ret = -1;
      // Same draft-then-published fallback as getLatestVisible, but the draft is chosen by the
      // request's preview mode instead of by the security manager.
      if ( rctx.isDraftPreviewMode(null,journalInfo.atoms().getEntryId(fqid)) ) {
        ret = tsiDb.Meta.getCurrentDraftId( fqid );
      }  
      if ( ret == -1 ) {
        ret = tsiDb.Meta.getCurrentPublishedId( fqid );
      }
      return ret;
    } catch( EntryOutOfRangeException e ) {
      return fqid;
    }  
  }
  
  @Override
  public final long getLatest(long fqid) {
    
    try {
      final int latest = tsiDb.Meta.getCorrectionIndex(fqid, null);  
      final long latestfqid = entry.fqid(entry.projid(fqid), latest);
      // A correction index of -1 means there is no correction, so the input fqid is returned.
      // Otherwise the result is rebuilt from the same project id and the returned index.
      return (latest == -1) ? fqid : latestfqid;
    } catch (EntryOutOfRangeException e) {
      Debug.logWarning(Debug.entry, e, "Failed to find original version of FQID "+fqid);
      return fqid;
    }
  }

  @Override
  public final long getOriginal(long fqid) {
    try {
      return tsiDb.Meta.findOriginal(fqid);  
    } catch (EntryOutOfRangeException e) {
      Debug.logWarning(Debug.entry, e, "Failed to find original version of FQID "+fqid);
      return fqid;
    }
  }
  
  @Override
  public final long getLatestPublished(long fqid) {  
    try {
      return tsiDb.Meta.getCurrentPublishedId( fqid );
    } catch ( EntryOutOfRangeException e ) {
      Debug.logWarning(Debug.entry, e, "Failed to find current published version of FQID "+fqid);
      // Unlike the other lookups, a failure here yields -1, not the input fqid.
      return -1;
    }
  }
  
  @Override
  public final long getLatestDraft(long fqid) {
    try {
      return tsiDb.Meta.getCurrentDraftId( fqid );
      
    } catch ( EntryOutOfRangeException e ) {
      Debug.logWarning(Debug.entry, e,
          "Failed to find latest draft version of FQID "+fqid);
      return -1;
    }
  }

  @Override
  public final int getAuthorId(long fqid) throws EntryOutOfRangeException {
    return tsiDb.Meta.getAuthor(fqid);
  }
  
  @Override
  public final Date getPostDate(long fqid) {
    return tsiDb.Meta.getEntryDate(fqid);
  }
  
  @Override
  public final int getStatusFlags(long fqid) {
    return tsiDb.Meta.getStatus(fqid);
  }
  
  @Override
  public final boolean hasPublishedVersion( long fqid ) {
    return entry.hasPublishedVersion(fqid);
  }
  
  @Override
  public final boolean isLocked( long fqid ) {
    return entry.isLocked(fqid);
  }
  
  @Override
  public final boolean isValid( long fqid ) {
    // An fqid counts as valid exactly when building its entry info does not throw.
    try {
      getEntryInfo( fqid );
      return true;
    } catch ( EntryOutOfRangeException e ) {
      return false;
    }
  }

  @Override
  public final TsiDbEntryInfo getEntryInfo(long fqid) throws EntryOutOfRangeException {
    // Defaults to warping to the latest version.
    return getEntryInfo( fqid, true );
  }
  
  @Override
  public final TsiDbEntryInfo getEntryInfo(long fqid, boolean warpToLatest) throws EntryOutOfRangeException {
    return new TsiDbEntryInfo( fqid, warpToLatest );
  }
  
  @Override
  public final TsiDbBasicEntryMetadata getBasicEntryMetadata( long fqid, boolean warpToLatest, 
      RequestModerationParameters moderationParams ) 
          throws EntryOutOfRangeException 
  {
    return tsiDb.Meta.getBasicEntryMetadata( fqid, warpToLatest, moderationParams );
  }
  
  @Override
  public final TsiDbEntryInfo getEntryInfoForEdit(long fqid, boolean warpToLatest) throws EntryOutOfRangeException {
    // Differs from getEntryInfo only by passing false as the third constructor argument.
    return new TsiDbEntryInfo( fqid, warpToLatest, false );
  }

  @Override
  public final List<TsiDbEntryInfo> getHistory( long fqid ) throws EntryOutOfRangeException {
    // Built with warpToLatest false, so the history starts from the version the caller gave.
    return getEntryInfo( fqid, false ).getHistory();
  }
  
  @Override
  public final List<Long> getHistoryFqids( long fqid ) throws EntryOutOfRangeException {
    return getHistoryFqids( 
        entry.projid(fqid), 
        TsiDbEntryInfo.getRefIdForHistoryLookup(fqid) 
    );
  }
  
  public final List<Long> getHistoryFqids( int projId, int refId ) {  
    try {
      final daterange range = new daterange();
      // The range runs from refId down to 0 and bounds the reference search in lookup mode 3.
      range.startind = refId;
      range.stopind  = 0;
      
      final ArrayList<Long> historyFqids = new ArrayList<Long>();
      // reference lookup mode 3
      tsiDb.Meta.findMetaReferences( 3, projId, range,
          0/*grouping mode*/, historyFqids);
      // The reference entry itself is appended after the found references, so a successful result
      // always ends with it.
      historyFqids.add( entry.fqid(projId, refId) );
      
      return historyFqids;
    } catch (IOException e) {
      Debug.logWarning(Debug.entry, e, "Failed to load history for "+entry.fqid(projId, refId));
    }
    // After an IOException this returns Collections.emptyList, which is immutable, whereas the
    // success path returns a mutable ArrayList.
    return Collections.emptyList();
  }
  
  @Override
  public final void initializeRapidSelector(){
    try {
      tsiDb.Meta.loadrs();  
    } catch (IOException e) {
      // At initialization a load failure is fatal and is rethrown as CannotInitializeException.
      throw new CannotInitializeException(e);
    }
  }

  @Override
  public final void updateRapidSelector(){
      // A later refresh goes through IOUtil.runIOOperation instead of throwing
      // CannotInitializeException.
      IOUtil.runIOOperation( ()-> tsiDb.Meta.loadrs() );
  }

  @Override
  public final void clearCaches(){
    meta.clearJournalEntryCache();
  }
  
  @Override
  public final String getMessageId(long fqid, int userId) throws EntryOutOfRangeException{
    try {
      return tsiDb.Meta.getMID( fqid, userId );  
    } catch (IOException e) {
      Debug.logError(e, "Message ID get-or-create failed for " + fqid);
    }
    // Callers must handle null, which is returned after any IOException has been logged.
    return null;
  }

  @Override
  public final TsiDbTractionId getMessageEntry( String messageId ){
    // Maps the message id to an fqid, then converts that fqid into an entry id through the
    // journal's atom factory.
    return journalInfo.atoms().getEntryId( tsiDb.Meta.getFqidWithMessageId( messageId ) );
  }

  @Override
  public final boolean requiresExplicitEmailRepliesReference() {
    // This journal never needs an explicit reference on email replies.
    return false;
  }
  
  @Override
  public void rebuildNameHistory( TractionId id ) {
  }
  
  @Override 
  public CacheStats getEntryDataCacheStats() {
    return tsiDb.Meta.entryDataCache.getCacheStats();
  }
  
}
