package core.traction.sdk.live;

import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

public class NotificationsCleanup extends TractionView
{
	public NotificationsCleanup(ViewAssembly assembly)
	{
		super(assembly);
	}

	@Override
	public final void generate() throws IOException
	{
		// Old notifications are deleted first, then queued changes are applied. Each call is
		// rate-limited or a no-op when idle, so this view can be hit repeatedly.
		NotificationMessageService.getInstance().deleteOldNotifications(context);
		NotificationMessageService.getInstance().doQueuedChanges();
	}

	@Override
	public final int getVolumeIndex()
	{
		return 0;
	}
}
