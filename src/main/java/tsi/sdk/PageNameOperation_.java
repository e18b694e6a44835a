/*
 * Abstract base that exposes a Reference_ wrapping an XRefNameOp as a PageNameOperation.
 * fromXRefNameOp chooses the add, remove or rename subclass by the op's runtime type. Most getters
 * delegate to the Reference_, while name, target and assignment come from the wrapped op. Status
 * flags are read from tsiDb.Meta by the op's fqid on every call and tested as bitmasks.
 */
package tsi.sdk;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;

import java.util.Date;
import java.util.Set;

import tsi.tsiDb;
import tsi.view.XRefNameAdd;
import tsi.view.XRefNameOp;
import tsi.view.XRefNameRemove;
import tsi.view.XRefNameRename;

public abstract class PageNameOperation_ extends core.traction.sdk.PageNameOperation_ implements PageNameOperation
	{
		/**
		 * Returns null for any op that is not an add, remove or rename.
		 */
		public static final PageNameOperation_ fromXRefNameOp(XRefNameOp ref, Reference_ xref, JournalRequest_ jreq)
		{
			// fromReference passes its own Reference_, so a new one is built only when the caller
			// has none.
			if(xref == null)
				xref = new Reference_(ref, jreq);

			PageNameOperation_ ret;
			if(ref instanceof XRefNameAdd)
				ret = new AddPageName_(xref);
			else if(ref instanceof XRefNameRemove)
				ret = new RemovePageName_(xref);
			else if(ref instanceof XRefNameRename)
				ret = new RenamePageName_(xref);
			else
				ret = null;
			return ret;
		}

		public static final PageNameOperation_ fromReference(Reference_ ref, JournalRequest_ jreq)
		{
			// The op is taken from the reference itself, so the op and the reference always match.
			return fromXRefNameOp(ref.getXRef(XRefNameOp.class), ref, jreq);
		}

		@Override
		public final Context getContext()
		{
			return ref.getContext();
		}
	
		private final Reference_ ref;

		protected PageNameOperation_(Reference_ ref)
		{
			this.ref = ref;
		}

		/**
		 * Asks the reference for the op on each call instead of storing a copy.
		 */
		protected final XRefNameOp op()
		{
			return ref.getXRef(XRefNameOp.class);
		}

		public PageName getName()
		{
			return op().getName();
		}
	
		public final TractionId getSubjectId()
		{
			return ref.getSubjectId();
		}
	
		public final TractionId getObjectId()
		{
			return ref.getObjectId();
		}
	
		public TractionId getTarget()
		{
			return op().getTarget();
		}
	
		public boolean isAssigned()
		{
			return op().isAssigned();
		}
	
		public final String getURL(TractionUrlGenerator urlgen)
		{
			// Links to the entry by the reference's traction id. getPortletURL links to the page
			// name instead.
			return urlgen.exactEntry(getTractionId());
		}
	
		public final String getTypeName()
		{
			return ref.getTypeName();
		}
	
		public final ReferenceType getType()
		{
			return ref.getType();
		}
	
		public final boolean isPositive()
		{
			return ref.isPositive();
		}
	
		public final Date getDate()
		{
			return ref.getDate();
		}
	
		public final User getAuthor()
		{
			return ref.getAuthor();
		}
	
		public final String getDescription()
		{
			return ref.getDescription();
		}
	
		public final String getHtmlDescription()
		{
			return ref.getHtmlDescription();
		}
	
		public final TractionId getTractionId()
		{
			return ref.getTractionId();
		}
	
		public final TractionId getTargetId()
		{
			return ref.getTargetId();
		}
	
		public final int getDirection()
		{
			return ref.getDirection();
		}
	
		@Override
		public final String toString()
		{
			return getTractionId().toString();
		}

		@Override
                public String getPortletURL(TractionUrlGenerator urlgen) 
                { 
			return getName().getUrl(urlgen); 
		}

		@Override
                public boolean isDraft() 
                { 
			return hasStatus(Status.DRAFT); 
		}
		
		@Override
                public boolean isPublished() 
                { 
			return hasStatus(Status.PUBLISHED); 
		}
		
		@Override
                public boolean isHidden() 
                { 
			return hasStatus(Status.HIDDEN); 
		}
		
		@Override
                public boolean isVisible() 
                { 
			// Visible means only that the HIDDEN bit is clear; other status bits are not checked.
			return !isHidden(); 
		}
		
		@Override
                public boolean isEntryLocked() 
                { 
			return hasStatus(Status.LOCKED); 
		}
		
		@Override
                public boolean isEntryUnlocked() 
                { 
			return !isEntryLocked(); 
		}
	
		@Override
                public boolean isHistoric() 
                { 
			return hasStatus(Status.HISTORIC); 
		}
		
		@Override
                public boolean isCurrent() 
                { 
			return !isHistoric(); 
		}
	
		/**
		 * For example, with a status mask of 0b0110 and a bitmask of 0b0100, the AND is nonzero,
		 * so the result is true.
		 */
		private boolean hasStatus(Status status) 
		{ 
			int mask = getStatus(); 
			return (mask & status.getBitmask()) != 0; 
		}

		@Override
                public int getStatus() 
                { 
			// Each is-method calls this again, so every flag check makes its own tsiDb.Meta
			// lookup.
			return tsiDb.Meta.getStatus(op().getFqid()); 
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
	}
