/*
 * Builds fragments of Oracle-style SQL by putting values into the placeholder tokens of constant
 * templates with String.replace, and returns text that callers splice into larger queries. In each
 * template the REPLACE_ME token takes a user id. The access clauses test whether an entry is in
 * user_readall_vw or user_label_vw for that user. The remaining helpers return fixed predicates on
 * an entry alias E, or timestamp literals built from a java.util.Date. Every method is static and
 * keeps no state.
 */
package core.traction.db.manager;

import java.sql.Timestamp;
import java.util.Date;

public class QueryStrings
{
  /**
   * Begins with AND, so it must follow an existing WHERE condition, and it assumes the outer query
   * aliases the entry table as E. String.replace substitutes every occurrence, so both REPLACE_ME
   * slots get the same user id.
   */
  static final String USER_CLAUSE = 
      "AND (E.object_id in (select entry_id from user_readall_vw where user_id = 'REPLACE_ME') or " + 
                  "E.object_id in (select entry_id from user_label_vw where user_id = 'REPLACE_ME')) ";
    
  /**
   * Same access test as USER_CLAUSE, but against whatever column expression is put in
   * REPLACE_COLUMN, so it also works on tables not aliased E.
   */
  static final String USER_CLAUSE_COL = 
      "AND (REPLACE_COLUMN in (select entry_id from user_readall_vw where user_id = 'REPLACE_ME') or " + 
          "REPLACE_COLUMN in (select entry_id from user_label_vw where user_id = 'REPLACE_ME')) ";
  
  /**
   * WHERE-leading form of USER_CLAUSE, for when the access test is the first condition of the
   * query.
   */
  static final String USER_CLAUSE_WHERE = 
      "WHERE (E.object_id in (select entry_id from user_readall_vw where user_id = 'REPLACE_ME') or " + 
                  "E.object_id in (select entry_id from user_label_vw where user_id = 'REPLACE_ME')) ";
  
  /**
   * Complete query for comment references where either the source or the target is readable by the
   * user. COMMENT_TYPES must become a comma-separated list of quoted type names before the text is
   * run.
   */
  static final String VISIBLE_COMMENTS = 
      "select target_id, source_id, record_time from tsi_reference R where " +
          "R.reference_type_name in (COMMENT_TYPES) and " + 
          "(  (R.source_id in (select entry_id from user_readall_vw where user_id = 'REPLACE_ME') " + 
          "  or  R.source_id in (select entry_id from user_label_vw where user_id = 'REPLACE_ME') " +
          "  )    OR  (R.target_id in (select entry_id from user_readall_vw where user_id = 'REPLACE_ME') " +
          "  or  R.target_id in (select entry_id from user_label_vw where user_id = 'REPLACE_ME') " +
          "  ) ) ";
  
  /**
   * Correlated predicate on alias R with no leading AND: it holds when R's target is not itself
   * the source of another comment reference, that is, when the target starts a thread.
   */
  static final String THREAD_ROOTS =
      "not exists (select source_id from tsi_reference R2 " + 
          "            where R2.source_id = R.target_id " +
          "    and R2.reference_type_name in (COMMENT_TYPES)) ";
  
  /**
   * For each visible thread root it returns the post count and latest post time from the database
   * functions comment_count and latest_comment. The text ends at "Q where Q.latest_post ", so the
   * caller must append a condition such as betweenClause. The project clause tokens are spliced in
   * verbatim, so an empty string drops them.
   */
  static final String ACTIVE_THREADS =
      "select target_id, posts, latest_post, target_base_id from ( " +
          "select distinct target_id, " + 
          "comment_count(target_id, 'PUBMODE','HIDDENMODE','REPLACE_ME',VARCHAR2_TT(COMMENT_TYPES)) posts, " +
          "latest_comment(Target_Id,'PUBMODE','HIDDENMODE','REPLACE_ME',VARCHAR2_TT(COMMENT_TYPES)) latest_post, target_base_id " + 
          "from tsi_reference R where R.reference_type_name in (COMMENT_TYPES) " + 
          "TARGET_PROJECT_CLAUSE SOURCE_PROJECT_CLAUSE MODERATION and is_visible(R.source_id,'REPLACE_ME') = 1 and is_visible(R.target_id,'REPLACE_ME') = 1 " + 
              "and not exists (select source_id from tsi_reference R2 " +
              "where R2.source_id = R.target_id " +
              "and R2.reference_type_name in (COMMENT_TYPES) " +
              "and is_visible(R2.source_id,'REPLACE_ME') > 0 " +
              "and is_visible(R2.target_id,'REPLACE_ME') > 0 ) " +
              ") Q where Q.latest_post ";

  /**
   * Targets of comment references from one source entry, kept only when is_visible reports the
   * target as visible to the user.
   */
  static final String VISIBLE_COMMENT_TARGET =
      "select target_id from tsi_reference r where r.source_id = 'SOURCE' " +
      "and r.reference_type_name in (COMMENT_TYPES) " + 
      "and is_visible(r.target_id,'REPLACE_ME') = 1 ";
      
/**
 * Visibility check correlated on CORRELATE: the entry must be readable by the
 * user and either have a published version or be unpublished in a project
 * where the user holds the 'D' permission.
 */
 static final String IS_VISIBLE =
     "AND EXISTS (SELECT 1 " + 
     "  FROM tsi_full_entry_mat " +
     "WHERE object_id = CORRELATE " +
     "AND (object_id   IN " + 
     " (SELECT entry_id " +  
     "   FROM user_readall_vw " + 
     " WHERE user_id = 'REPLACE_ME' ) " +
     "OR object_id IN " + 
     " (SELECT entry_id " + 
     "  FROM user_label_vw   " + 
     "WHERE user_id = 'REPLACE_ME' ) ) " +
     "AND ( ( latest_pub_id is not null) " + 
     "OR ( published   = '0' " + 
     "AND EXISTS  " + 
     " (SELECT 1 " +  
     "    FROM tsi_effective_permissions ep, " + 
     "  tsi_entry e2 " +
     " WHERE e2.object_id    = CORRELATE " +
     "AND e2.project_id       = ep.project_id " +
     "AND ep.user_id         = 'REPLACE_ME' " +
     "AND ep.permission_code = 'D' ) ) ) ) ";
 
  /**
   * Returned unchanged by getHint.
   */
  static final String FIRST_ROWS_HINT = " /* FIRST_ROWS(25) */ ";

  public static String getHint()
  {
    return FIRST_ROWS_HINT;
  }
  
  /**
   * The argument fills the user_id comparisons, not an entry column.
   */
  public static String getUserClause(String object_id)
  {
    return USER_CLAUSE.replace("REPLACE_ME", object_id);
  }
  
  /**
   * User id is substituted first, then the column. For example, colname "R.source_id" gives "AND
   * (R.source_id in (...) or R.source_id in (...)) ".
   */
  public static String getUserClause(String object_id, String colname)
  {
    String temp = USER_CLAUSE_COL.replace("REPLACE_ME", object_id);
    return temp.replace("REPLACE_COLUMN", colname);
  }
  
  public static String getUserClauseWhere(String object_id)
  {
    return USER_CLAUSE_WHERE.replace("REPLACE_ME", object_id);
  }
  
/**
 * Both CORRELATE slots, in the outer query and in the inner e2 subquery, receive the same field.
 * For example, "E.object_id" ties both to the outer entry row.
 */
public static String isVisibleClause(String userId, String correlateField)
{
  String clause = IS_VISIBLE.replace("REPLACE_ME", userId);
  clause = clause.replace("CORRELATE", correlateField);
  return clause;  
}

/**
 * For example, userId "u1" and fieldName "R.target_id" give "and is_visible(R.target_id,'u1') = 1
 * ".
 */
public static String isVisibleFunction(String userId, String fieldName)
{
  StringBuilder s = new StringBuilder("and is_visible(");
  s.append(fieldName).append(",'").append(userId).append("') = 1 ");
  return s.toString();
}

/**
 * The boolean flags become the 'y' or 'n' arguments of the database functions. Only published=true
 * adds the MODERATION restriction to published targets. COMMENT_TYPES is filled last, and it
 * covers both the IN lists and the VARCHAR2_TT arguments.
 */
public static String getActiveThreadsClause(String object_id, String commentTypes, String targetProject, String sourceProject, boolean published, boolean includeHidden) 
  {
    String temp = ACTIVE_THREADS.replace("REPLACE_ME", object_id);
    temp = temp.replace("TARGET_PROJECT_CLAUSE", targetProject);
    temp = temp.replace("SOURCE_PROJECT_CLAUSE", sourceProject);
    if (published) {
      temp = temp.replace("MODERATION", "and R.target_id in (select entry_id from tsi_published_entry) ");
      temp = temp.replace("PUBMODE", "y");
    } else {
      temp = temp.replace("MODERATION", "");
      temp = temp.replace("PUBMODE", "n");
    }
    if (includeHidden) {
      temp = temp.replace("HIDDENMODE", "y");
    } else {
      temp = temp.replace("HIDDENMODE", "n");
    }
    
    return temp.replace("COMMENT_TYPES", commentTypes);
  }
  
  /**
   * Timestamp.toString renders the date in the JVM's time zone as text with fractional seconds,
   * which to_timestamp then parses with the given mask.
   */
  public static String getDateFormatClause(Date date) {
    return "to_timestamp('"+new Timestamp(date.getTime()).toString()+"','YYYY-MM-DD HH24:MI:SS.FF4')";
  }
  
  public static String betweenClause(Date begin, Date end) 
  {
    // SQL BETWEEN includes both ends. The leading and trailing spaces let it follow a column such
    // as Q.latest_post directly.
    return " between " + getDateFormatClause(begin) + " and " + getDateFormatClause(end) + " ";
  }
  
  /**
   * These predicates assume alias E. Hidden and erased tests look at E.base_id, so they cover
   * every version of a base, while the published tests look at the specific E.object_id.
   */
  public static String notHidden() {
    return "and E.base_id NOT in (select entry_id from tsi_hidden_entry) ";
  }
  
  /**
   * Begins with OR rather than AND, so it widens the preceding condition instead of narrowing it;
   * erased() behaves the same way.
   */
  public static String hidden() {
    return "or E.base_id in (select entry_id from tsi_hidden_entry) ";
  }
  
  public static String andHidden() {
    return "and E.base_id in (select entry_id from tsi_hidden_entry) ";
  }
  
  public static String notLocked() {
    return "and E.locked = 0 ";
  }
  
  public static String locked() {
    return "and E.locked = 1 ";
  }
  
  public static String notErased() {
    return "and E.base_id NOT in (select entry_id from tsi_erased_entry) ";
  }
  
  public static String erased() {
    return "or E.base_id in (select entry_id from tsi_erased_entry) ";
  }
  
  public static String published() {
    return "and E.object_id in (select entry_id from tsi_published_entry) ";
  }
  
  public static String notPublished() {
    return "and E.object_id NOT in (select entry_id from tsi_published_entry) ";
  }
  
  /**
   * String.replace is case-sensitive, so the lowercase source_id column names are untouched and
   * only the uppercase SOURCE token receives the id.
   */
  public static String visibleCommentTarget(String commentTypes, String sourceId, String userId)
  {
    // the source id is quoted as a SQL literal, so embedded quotes are doubled
    return VISIBLE_COMMENT_TARGET.replace("COMMENT_TYPES",commentTypes).replace("REPLACE_ME", userId).replace("SOURCE",sourceId.replace("'", "''"));
  }
}
