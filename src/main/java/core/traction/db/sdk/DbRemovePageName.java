/*
 * Wraps a page-name removal from the name history: the removed name is the operation's old name,
 * looked up as a historic name in the operation's moderation mode. Descriptions prefix that name
 * with "-" in plain or HTML form, and the portlet link leads to the removed name's history.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.RemovePageName;
import com.bralatix.sdk.TractionUrlGenerator;

import core.traction.Engine;
import core.traction.db.jpa.JpaName;
import core.traction.db.jpa.JpaNameOperation;

public final class DbRemovePageName extends DbPageNameOperation 
    implements RemovePageName
{
    public DbRemovePageName(
        JpaNameOperation op, CJournalRequest jrequest, ModerationMode mode)
    {
        super(op, jrequest, mode);
    }

    @Override
    public final PageName getName()
    {
        // Looked up again on every call; nothing is cached.
        JpaName name = op.getOldName();
        return Engine.atoms.getHistoricName(name.getName(),name.getNameId(), mode); 
    }

    public final PageName getNameRemoved()
    {
        return getName();
    }

    public final String getAction ()
    {
        return PageNameOperation.PageNameAction.REMOVE.getName();
    }

    @Override
    public final ReferenceTypeCode getTypeCode ()
    {
        return ReferenceTypeCode.PAGENAME_REMOVES;
    }

    public final String getDisplayName()
    {
        return getNameRemoved().getDisplayName();
    }

    public final String getDescription()
    {
        return "-" + getNameDisplay(getNameRemoved(), false, false);
    }

    public final String getHtmlDescription ()
    {
        return "-" + getNameDisplay(getNameRemoved(), true, false);
    }

    @Override
    public final String getPortletURL(TractionUrlGenerator urlgen)
    {
        // getName resolves the old name, so this links to the removed name's history.
        return getName().getHistoryUrl(urlgen);
    }
}
