/*
 * Wraps another TsiDb atom factory with a TsiDbAtomCache, handing both to the caching base class.
 * It forwards the TsiDb-specific lookups to the wrapped factory: journal info, the reference type
 * for a verb, and entry label names. It also forwards two label-name lookups. None of these
 * methods reads the cache itself; each call goes straight to the delegate.
 */
package tsi.atom;

import com.bralatix.sdk.LabelType;

import core.traction.journal.atom.AbstractAtomFactory;
import core.traction.journal.atom.AbstractCachingAtomFactory;

import tsi.admin.TsiDbJournalInfo;
import tsi.journal.TsiDbEntryInfo;
import tsi.view.XRefVerb;

public final class CachingTsiDbAtomFactory 
		extends AbstractCachingAtomFactory<TsiDbProject, TsiDbUser, TsiDbTractionId, TsiDbLabelName, TsiDbReferenceType, TsiDbPageName, AbstractAtomFactory<TsiDbProject, TsiDbUser, TsiDbTractionId, TsiDbLabelName, TsiDbReferenceType, TsiDbPageName>>
		implements TsiDbAtomFactory 
{
	protected CachingTsiDbAtomFactory(AbstractAtomFactory<TsiDbProject, TsiDbUser, TsiDbTractionId, TsiDbLabelName, TsiDbReferenceType, TsiDbPageName> tsiAtoms, TsiDbAtomCache tsiCache) 
	{
		super(tsiAtoms, tsiCache);
	}
	
	/**
	 * Casts the base class's delegate to TsiDbAtomFactory. The factory given to the constructor
	 * must therefore also implement that interface, or every TsiDb-specific call throws
	 * ClassCastException.
	 */
	public final TsiDbAtomFactory delegateTsiDbAtomFactory() 
	{
		return (TsiDbAtomFactory)delegate();
	}

	@Override
	public TsiDbJournalInfo getJournalInfo() {
		return delegateTsiDbAtomFactory().getJournalInfo();
	}

	@Override
	public final TsiDbReferenceType getReferenceType(XRefVerb verb) 
	{
		return delegateTsiDbAtomFactory().getReferenceType(verb);
	}

	@Override
	public TsiDbLabelName getEntryLabelName(TsiDbTractionId entryId) 
	{
		return delegateTsiDbAtomFactory().getEntryLabelName(entryId);
	}

	@Override
	public TsiDbLabelName getEntryLabelName(TsiDbEntryInfo entryInfo) 
	{
		return delegateTsiDbAtomFactory().getEntryLabelName(entryInfo);
	}

	/**
	 * Calls delegate() without the cast, because this getLabelName is available on the generic
	 * base factory type.
	 */
	@Override
	public final TsiDbLabelName getLabelName(TsiDbProject project, LabelType labelType, String labelName) 
	{
		return delegate().getLabelName(project, labelType, labelName);
	}

	@Override
	public final TsiDbLabelName getLabelName(long labelNameId) 
	{
		return delegate().getLabelName(labelNameId);
	}
}
