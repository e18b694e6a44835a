/*
 * Wraps a page-name rename: the new name comes from the inherited getName, the old one from the
 * operation's old name looked up as a historic name in the moderation mode. Plain descriptions
 * join old and new with " -> ", HTML ones with the &rarr; entity, and the portlet link leads to
 * the new name's history.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.RenamePageName;
import com.bralatix.sdk.TractionUrlGenerator;

import core.traction.Engine;
import core.traction.db.jpa.JpaName;
import core.traction.db.jpa.JpaNameOperation;

public final class DbRenamePageName extends DbPageNameOperation
    implements RenamePageName
{
    public DbRenamePageName(
        JpaNameOperation op, CJournalRequest jrequest, ModerationMode mode)
    {
        super(op, jrequest, mode);
    }

    public final PageName getNewName()
    {
        return getName();
    }

    public final PageName getOldName()
    {
        // Resolved on every call rather than cached.
        JpaName name = op.getOldName();
        return Engine.atoms.getHistoricName(name.getName(),name.getNameId(), mode); 
    }

    public final String getAction ()
    {
        return PageNameOperation.PageNameAction.RENAME.getName();
    }

    @Override
    public final ReferenceTypeCode getTypeCode()
    {
        return ReferenceTypeCode.PAGENAME_RENAMES;
    }

    public final String getDisplayName()
    {
        // The false flag selects the plain form; getDisplayHtml passes true for HTML.
        return getRenameDisplay(getOldName (), getNewName(),false);
    }

    public String getDisplayHtml()
    {
        return getRenameDisplay(getOldName (), getNewName(),true);
    }

    public final String getDescription()
    {		
        return  getNameDisplay(getOldName (), false, false) +
            " -> "  + getNameDisplay(getNewName(), false, false);
    }

    public final String getHtmlDescription()
    {
        return getNameDisplay(getOldName (), true, false) +
            " &rarr; "  + getNameDisplay(getNewName(), true, false);
    }

    @Override
    public final String getPortletURL(TractionUrlGenerator urlgen)
    {
        return getName().getHistoryUrl(urlgen);
    }
}
