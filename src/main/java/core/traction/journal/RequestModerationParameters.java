/*
 * Moderation settings for a request: draft-preview and hidden-article flags. The default methods
 * derive the moderation mode and a user-based overload from the abstract methods. SHOW_ALL answers
 * true to all four abstract queries.
 */
package core.traction.journal;

import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;

public interface RequestModerationParameters
{
	
	/**
	 * Only the no-argument isDraftPreviewMode() is consulted: true gives DRAFT and false gives
	 * PUBLISH, so SHOW_ALL yields DRAFT.
	 */
	public default ModerationMode getModerationMode()
	{
		if(isDraftPreviewMode())
		{
			return ModerationMode.DRAFT;
		}
		
		// otherwise:
		return ModerationMode.PUBLISH;
	}

    public boolean isDraftPreviewMode();
    
    public boolean isDraftPreviewMode(Project project, TractionId user);

    /**
     * Takes the project from the user itself, so user must be non-null.
     */
    public default boolean isDraftPreviewMode(TractionId user)
    {
    	return isDraftPreviewMode(user.getProject(), user);
    }

    public boolean includeHiddenArticles();
    public boolean includeHiddenArticles(boolean istool);


    public static final RequestModerationParameters SHOW_ALL = new RequestModerationParameters()
    {
        @Override
        public final boolean isDraftPreviewMode()
        {
            return true;
        }

        @Override
        public final boolean isDraftPreviewMode(final Project project, final TractionId user)
        {
            return true;
        }

        @Override
        public final boolean includeHiddenArticles()
        {
            return true;
        }

        @Override
        public boolean includeHiddenArticles(final boolean istool)
        {
            return true;
        }
    };
}
