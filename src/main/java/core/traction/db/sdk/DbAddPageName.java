/*
 * Represents one page-name addition read from a stored name operation, exposing the added name and
 * describing it with a leading "+". All naming and display work is delegated to getName and
 * getNameDisplay from DbPageNameOperation.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.AddPageName;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.ReferenceTypeCode;

import core.traction.db.jpa.JpaNameOperation;

public class DbAddPageName extends DbPageNameOperation implements AddPageName
{

	/**
	 * added name in a property change, or explicitly
	 */
	
	public DbAddPageName(JpaNameOperation op, CJournalRequest jrequest, ModerationMode mode)
	{
		super(op,jrequest,mode);
	}
	

	public PageName getNameAdded()
	{
		return getName();
	}
	
	public String getAction()
	{
		return PageNameOperation.PageNameAction.ADD.getName();
	}

	@Override
	public ReferenceTypeCode getTypeCode()
	{
		return ReferenceTypeCode.PAGENAME_ADDS;
	}


	public String getDisplayName()
	{
		return getNameAdded().getDisplayName();
	}

	
	public String getDescription()
	{
		// Differs from getHtmlDescription only in the first flag passed to getNameDisplay.
		return "+"+getNameDisplay(getNameAdded(),false,false);
	}
	
	public String getHtmlDescription()
	{
		return "+"+getNameDisplay(getNameAdded(),true,false);
	}
	
}
