/*
 * Implements BasicEntryMetadata purely by forwarding: each overridden method, toString included,
 * calls delegate() and returns whatever that object gives. Subclasses decide where delegate()
 * points, and the static factory builds one that asks a Supplier on every call, so the target can
 * change between calls. No state is kept here, so two successive calls may reach different
 * objects.
 */
package core.traction.journal;

import core.traction.journal.admin.JournalInfo;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public abstract class ForwardingBasicEntryMetadata
implements BasicEntryMetadata
{
    /**
     * Called once per forwarded method call; a null result makes that call fail with a
     * NullPointerException, since each method dereferences it directly.
     */
    protected abstract BasicEntryMetadata delegate();


    /**
     * The supplier is invoked on every method call and never cached: calling isDraft() and then
     * isPublished() calls meta.get() twice, and if it returns a new object in between, the two
     * answers come from different objects.
     */
    public static final BasicEntryMetadata createDynamicForwardingInstance(final Supplier<BasicEntryMetadata> meta)
    {
        return new ForwardingBasicEntryMetadata()
        {
            @Override
            protected final BasicEntryMetadata delegate()
            {
                return meta.get();
            }
        };
    }


    @Override
    public JournalInfo<?> getJournalInfo()
    {
        return delegate().getJournalInfo();
    }

    /**
     * Forwarding toString means the wrapper prints exactly as its current delegate does.
     */
    @Override
    public String toString()
    {
        return delegate().toString();
    }

    @Override
    public boolean isWarpedToLatest()
    {
        return delegate().isWarpedToLatest();
    }

    @Override
    public boolean isErased()
    {
        return delegate().isErased();
    }

    @Override
    public int getType()
    {
        return delegate().getType();
    }

    @Override
    public int getRootType()
    {
        return delegate().getRootType();
    }

    @Override
    public int getAuthorId()
    {
        return delegate().getAuthorId();
    }

    @Override
    public boolean isDraft()
    {
        return delegate().isDraft();
    }

    @Override
    public boolean isPublished()
    {
        return delegate().isPublished();
    }

    @Override
    public boolean isHidden()
    {
        return delegate().isHidden();
    }

    @Override
    public boolean isVisible()
    {
        return delegate().isVisible();
    }

    @Override
    public boolean isCurrentDraft()
    {
        return delegate().isCurrentDraft();
    }

    @Override
    public boolean isCurrentPublished()
    {
        return delegate().isCurrentPublished();
    }

    @Override
    public boolean hasPublishedVersion()
    {
        return delegate().hasPublishedVersion();
    }

    @Override
    public boolean isLocked()
    {
        return delegate().isLocked();
    }

    @Override
    public boolean isTemplate()
    {
        return delegate().isTemplate();
    }

    @Override
    public boolean isProxy()
    {
        return delegate().isProxy();
    }

    @Override
    public int getStatusFlags()
    {
        return delegate().getStatusFlags();
    }

    @Override
    public int getProjectId()
    {
        return delegate().getProjectId();
    }

    @Override
    public long getFqid()
    {
        return delegate().getFqid();
    }

    @Override
    public Date getDate()
    {
        return delegate().getDate();
    }

    @Override
    public Set<Long> getCurrentLabelNameIds()
    {
        return delegate().getCurrentLabelNameIds();
    }

    @Override
    public List<? extends ReferenceInfo> getAllReferences(int refsDirection)
    {
        return delegate().getAllReferences(refsDirection);
    }

    @Override
    public List<? extends ReclassificationInfo> getReclassificationInfo()
    {
        return delegate().getReclassificationInfo();
    }

    @Override
    public BasicEntryMetadata getEntryUpdated(RequestModerationParameters moderationParams)
    {
        return delegate().getEntryUpdated(moderationParams);
    }

    @Override
    public BasicEntryMetadata getSingleModerated(RequestModerationParameters moderationParams, int refsDirection)
    {
        return delegate().getSingleModerated(moderationParams, refsDirection);
    }

    @Override
    public List<? extends BasicEntryMetadata> getHistory()
    {
        return delegate().getHistory();
    }

    @Override
    public EntryInfo<?, ?, ?, ?, ?, ?, ?> getEntryInfo()
    {
        return delegate().getEntryInfo();
    }
}
