package com.bralatix.view.action;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;

import java.util.Map;

/**
 * ViewActionDisplay subclass for status change actions.
 */
public class StatusChangeDisplay extends ViewActionDisplay
{
    /**
     * Fixed per action class and used both to build the permission check and to decide what is
     * shown.
     */
    private NewStatusChange.StatusChangeAction changeAction;

    public StatusChangeDisplay(NewStatusChange.StatusChangeAction changeAction)
    {
        this.changeAction = changeAction;
    }

	/**
	 * Status change actions will not generally make sense on all entries; this should make
	 * available any additional criteria for displaying a status change action for a given
	 * entry, beyond mere permission to perform the action.
	 * @param entry The entry to test
	 * @return whether or not to show the tool for the given entry
	 */
    public boolean showForEntry(Entry entry)
    {
        return true;
    }

    protected Entry getEntry()
    {
        // An entry in the current scope wins; the view's main entry is only the fallback.
        Entry scoped = context.getCurrentScope().getCurrentEntry();
        if (scoped == null)
        {
            return context.getTractionView().getMainEntry();
        }
        return scoped;
    }

    /**
     * Shown only when there is an entry, the subclass accepts it, the change resolves a real
     * target and the user may apply it. Each call builds a fresh status change.
     */
    protected boolean show()
    {
        Entry entry = getEntry();
        if (entry == null)
        {
            return false;
        }
        if (!showForEntry(entry))
        {
            return false;
        }
        NewStatusChange change = context.getSdkFactory().createNewStatusChange(
                changeAction, entry.getTractionId().getProject(), context);
        // The change may act on a different id than the entry's own, so permission is checked
        // against the resolved target, not the entry id.
        TractionId real = change.getRealTarget(entry.getTractionId());
        if (real == null || !change.hasPermissionQ(real))
        {
            return false;
        }
        return true;
    }

    /**
     * @see com.bralatix.sdk.view.ViewActionDisplay#showToolMode()
     */
    public int showToolMode()
    {
        return show() ? -1 : 0;
    }

    /**
     * @see com.bralatix.sdk.view.ViewActionDisplay#showForEntries()
     */
    public boolean showForEntries()
    {
        return show();
    }

    /**
     * @see com.bralatix.sdk.view.ViewActionDisplay#showForItems()
     */
    public boolean showForItems()
    {
        // Never offered per item, only per entry or view.
        return false;
    }

    /**
     * @see com.bralatix.sdk.view.ViewActionDisplay#showForView()
     */
    public boolean showForView()
    {
        return show();
    }

    /**
     * @see com.bralatix.sdk.view.ViewActionDisplay#getJavascript(String)
     */
    public String getJavascript(String opttype)
    {
        return null;
    }

    public final boolean getUseGwtAction()
    {
		return skinSupportsGwtActions();
    }

	protected final void setGwtActionProperties(GetPutProperty gwtActionProps)
	{
        // With no entry, nothing is written and the properties stay unset.
        final Entry target = getEntry();
        if (target == null)
        {
			return;
        }
		SimpleProperties.saveString(
			gwtActionProps,
			"curentry",
			target.getTractionId().toString());
		SimpleProperties.saveLong(
			gwtActionProps,
			"fqid",
			target.getTractionId().getFqid());
		// For a current draft "draftid" holds the draft's id; otherwise it falls back to the
		// entry's own id, so the key is always present once an entry exists.
		if (target.isCurrentDraft())
		{
			SimpleProperties.saveString(
				gwtActionProps,
				"draftid",
				target.getCurrentDraftId().toString());
		}
		else
		{
			SimpleProperties.saveString(
				gwtActionProps,
				"draftid",
				target.getTractionId().toString());
		}
	}

	protected void modifyNormalGwtActionProperties(Map<String, String> props)
	{
	}

}
