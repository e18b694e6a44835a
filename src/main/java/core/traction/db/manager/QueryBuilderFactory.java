/*
 * Static factory with one method per query builder type, each returning a new builder bound to the
 * given JournalRequest_ and RepositoryManager. Nothing is cached, so every call gets a builder
 * with its own state. Callers follow the pattern of ProjectManager.getProjectActivity: get a
 * builder, call getQuery on it, then run the returned query.
 */
package core.traction.db.manager;

import tsi.sdk.JournalRequest_;

public class QueryBuilderFactory
{
    /**
     * Every method passes its arguments through unchanged, without checking them, so a null
     * request or repository manager reaches the builder's constructor.
     */
    public static LabelChangedQueryBuilder getLabelChangedQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr)
    {
        return new LabelChangedQueryBuilder(jrequest,repmgr);
    }


    public static EntriesQueryBuilder getEntriesQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr)
    {
        return new EntriesQueryBuilder(jrequest,repmgr);
    }

    public static UpdatesQueryBuilder getUpdatesQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr)
    {
        return new UpdatesQueryBuilder(jrequest,repmgr);
    }

    public static ActiveThreadsQueryBuilder getActiveThreadsQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr)
    {
        return new ActiveThreadsQueryBuilder(jrequest,repmgr);
    }

    public static ModerationQueryBuilder getModerationQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr)
    {
        return new ModerationQueryBuilder(jrequest,repmgr);
    }

    public static NamesQueryBuilder getNamesQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr)
    {
        return new NamesQueryBuilder(jrequest,repmgr);
    }

    public static NameOperationsQueryBuilder getNameOperationsQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr)
    {
        return new NameOperationsQueryBuilder(jrequest,repmgr);
    }

    public static CalendarQueryBuilder getCalendarQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr)
    {
        return new CalendarQueryBuilder(jrequest, repmgr);
    }


    public static ProjectActivityQueryBuilder getProjectActivityQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr)
    {
        // Used by ProjectManager.getProjectActivity to count entries per project.
        return new ProjectActivityQueryBuilder(jrequest,repmgr);
    }


    public static NameFindQueryBuilder getNameFindQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr)
    {
        return new NameFindQueryBuilder(jrequest,repmgr);
    }

    /**
     * NameLinkQueryBuilder is the only builder here created without a request; it takes just the
     * repository manager.
     */
    public static NameLinkQueryBuilder getNameLinkQueryBuilder(RepositoryManager repmgr)
    {
        return new NameLinkQueryBuilder(repmgr);
    }

    public static EntriesByAuthorQueryBuilder getEntriesByAuthorQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr)
    {
        return new EntriesByAuthorQueryBuilder(jrequest,repmgr);
    }

    public static ExactEntriesQueryBuilder getExactEntriesQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr)
    {
        return new ExactEntriesQueryBuilder(jrequest,repmgr);
    }

}
