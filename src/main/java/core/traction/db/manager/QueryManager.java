/*
 * Builds a SQL subquery that selects E2.object_id from tsi_full_entry_mat for one base id, from an
 * Evaluator's function tree, limited to versions the configured user may see in draft or published
 * mode. Callers set the user, evaluator, draft mode and comment reference types, then call
 * getQueryString. Each call makes a new inner QueryBuilder that walks the tree recursively,
 * appending one clause per node to a single StringBuilder. The builder reads the outer manager's
 * settings and resets and sets its flags, so those flags only reflect the most recent build. Tree
 * values are placed inside SQL string literals with single quotes doubled.
 */
package core.traction.db.manager;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.eval.AuthorMatchingFunction;
import tsi.eval.BinaryFunction;
import tsi.eval.ContentMatchingFunction;
import tsi.eval.EntryEvalFunction;
import tsi.eval.EntryTypeMatchingFunction;
import tsi.eval.Evaluator;
import tsi.eval.LabelMatchingFunction;
import tsi.eval.NOT;
import tsi.eval.ProjectMatchingFunction;
import tsi.eval.StatusMatchingFunction;
import tsi.eval.UpdateAuthorMatchingFunction;

/**
 * <code>QueryManager</code> builds SQL query strings from an evaluator's function tree,
 * filtered by draft visibility for the current user.
 */
public class QueryManager {

  public static final char TEXT_QUERY_WILDCARD_MULTI = '%';  // zero or more chars
  
  public static final char TEXT_QUERY_WILDCARD_SINGLE = '_'; // single char
  
  /**
   * Paired by position with WILDCARD_REPLACEMENTS: '*' maps to '%' and '?' maps to '_'.
   */
  private static final String WILDCARDS =  String.valueOf( new char[] {'*', '?'} );
  
  private static final String WILDCARD_REPLACEMENTS = String.valueOf( 
      new char[] { TEXT_QUERY_WILDCARD_MULTI, TEXT_QUERY_WILDCARD_SINGLE } );
  
  /**
   * StringUtils.replaceChars swaps each character found in WILDCARDS for the one at the same index
   * in WILDCARD_REPLACEMENTS, e.g. "ab*c?" becomes "ab%c_". A '%' or '_' already in the term is
   * left as is, so it also acts as a wildcard in LIKE or CONTAINS.
   */
  public static final String replaceWildCardsForQuery(String term) {
    String escaped = StringUtils.replaceChars(term, WILDCARDS, WILDCARD_REPLACEMENTS);
    return escaped;
  }
  
  private RepositoryManager repmgr;
  
  /**
   * When true, the header and status clauses let the user's visible drafts match; when false, only
   * the latest published version of an entry matches.
   */
  private boolean isDraft = false;
  
  /**
   * The UUID of this user is inserted into every draft-mode clause; both getQueryString overloads
   * assert it is set even in published mode.
   */
  private User_ theUser;
  
  private boolean includeHidden = false;
  
  private Evaluator evaluator;
  
  /**
   * Set only while QueryBuilder renders a TYPE node; reset to false at the start of every build.
   */
  private boolean hasTypeFunction = false;
  
  private boolean hasLabelFunction = false;
  
  /**
   * Set from the final status set of the last STATUS node rendered; false when the tree has none.
   */
  private boolean hasStatusHidden = false;
  
  /**
   * Reference type names treated as comments; each TYPE clause that excludes or includes comments
   * iterates this list, so it must be set before such a tree is rendered.
   */
  private List<String> commentTypes;
  
  public QueryManager() {
    
  }
  
  public QueryManager(RepositoryManager repmgr) {
    this.repmgr = repmgr;
  }

  /**
   * @return the repmgr
   */
  public RepositoryManager getRepositoryManager() {
    return repmgr;
  }

  /**
   * @param repmgr the repmgr to set
   */
  public void setRepositoryManager(RepositoryManager repmgr) {
    this.repmgr = repmgr;
  }

  /**
   * Uses the builder's default base field "E.base_id", so the enclosing query must alias its entry
   * table as E.
   */
  public  String getQueryString(Evaluator eval) {
    assert theUser != null;
    QueryBuilder bldr = new QueryBuilder(eval);
    return bldr.getQueryString();
  }
  
  public  String getQueryString(Evaluator eval, String baseField) {
    assert theUser != null;
    QueryBuilder bldr = new QueryBuilder(eval);
    return bldr.getQueryString(baseField);
  }
  
  /**
   * The flag exists only as a side effect of rendering, so the query is rebuilt from the stored
   * evaluator and the string is discarded.
   */
  public boolean hasTypeFunction() {
    assert evaluator != null;
    getQueryString(evaluator); // do this get a full parse done
    return hasTypeFunction;
  }
  
  public boolean hasStatusHidden() {
    assert evaluator != null;
    // Same as above: hasStatusHidden is set only while a STATUS node is rendered, and stays false
    // if the tree has no STATUS node.
    getQueryString(evaluator); // do this get a full parse done
    return hasStatusHidden;
  }
  
  public  String getQueryString() {
    assert evaluator != null;
    return getQueryString(evaluator);
  }
  
  public  String getQueryString(String baseField) {
    assert evaluator != null;
    return getQueryString(evaluator,baseField);
  }
  
  public void setIsDraft(boolean isDraft) {
    this.isDraft = isDraft;
  }
  
  public boolean getIsDraft() {
    return isDraft;
  }
  
  public User_ getTheUser() {
    return theUser;
  }
  
  public void setTheUser(User_ theUser) {
    this.theUser = theUser;
  }
  
  public boolean isIncludeHidden() {
    return includeHidden;
  }
  
  public void setIncludeHidden(boolean includeHidden) {
    this.includeHidden = includeHidden;
  }
  
  public Evaluator getEvaluator() {
    return evaluator;
  }
  
  public void setEvaluator(Evaluator eval) {
    this.evaluator = eval;
  }
  
  /**
   * Non-static so that it reads isDraft, theUser and commentTypes and writes the flag fields of
   * the enclosing manager.
   */
  private class QueryBuilder {
    
    private final Evaluator eval;
    
    public QueryBuilder(Evaluator eval) {
      this.eval = eval;
    }
    
    /**
     * baseField is inserted as raw SQL text. With "E.base_id" in published mode the result starts
     * "select E2.object_id from tsi_full_entry_mat E2 where E2.base_id = E.base_id AND
     * E2.object_id = E2.latest_pub_id  and ( ", then the rendered tree and ") ". A null evaluator
     * returns null.
     */
    public String getQueryString(String baseField) {
      
      if ( eval == null ) return null;
      
      EntryEvalFunction root = eval.getFunctionTree();
      // Reset before walking so flags from an earlier build do not leak into this one.
      hasTypeFunction = false;
      hasLabelFunction = false;
      hasStatusHidden = false;
  
      StringBuilder buffer = new StringBuilder();
      buffer.append("select E2.object_id from tsi_full_entry_mat E2 ");
      buffer.append("where E2.base_id = ").append(baseField).append(" ");
  
      if ( getIsDraft() ) {
        draftClause(getTheUser().getUuid().toString(), buffer);
      } else {
        publishedClause(buffer);
      }
      
      buffer.append(" and ( ");
      
      // The root must be non-null, since handleNode calls getType on it at once.
      handleNode(buffer, root);
      buffer.append(") ");
  
      return buffer.toString();
    }
  
    
    
    public String getQueryString() {
      return getQueryString("E.base_id"); // default
    }
    
    /**
     * A row passes if the database function is_visible reports it visible to the user, or if it is
     * the latest published version. The id is read again from theUser rather than from userId.
     */
    private void draftClause(String userId, StringBuilder buffer) {
      
      buffer.append("AND ( ");
      buffer.append("is_visible(E2.object_id,'").append(theUser.getUuid().toString()).append("') = 1 ");
      buffer.append("OR  ");
      buffer.append("E2.object_id = E2.latest_pub_id ");
      buffer.append(") ");
  
    }
  
    private void publishedClause(StringBuilder buffer) {
      buffer.append("AND E2.object_id = E2.latest_pub_id ");
    }
  
    /**
     * Dispatches on the node type and casts to the matching function class. EXPANSION only logs,
     * and unlisted types append nothing to the buffer.
     */
    private void handleNode(StringBuilder buffer, EntryEvalFunction node) {
  
      switch (node.getType()) {
        
      case AND : 
      case OR :
        BinaryFunction pnode = (BinaryFunction)node;
        handleLogicalNode(buffer, pnode);
        break;
      case NOT :
        NOT npnode = (NOT)node;
        handleNotNode(buffer, npnode);
        break;
      case PROJECT :
        ProjectMatchingFunction ppnode = (ProjectMatchingFunction)node;
        handleProjectNode(buffer, ppnode);
        break;
      case LABEL :
        hasLabelFunction = true;
        LabelMatchingFunction lpnode = (LabelMatchingFunction)node;
        handleLabelNode(buffer, lpnode);
        break;
      case TYPE :
        hasTypeFunction = true;
        EntryTypeMatchingFunction tpnode = (EntryTypeMatchingFunction)node;
        handleTypeNode(buffer, tpnode);
        break;
      case STATUS :
        StatusMatchingFunction spnode = (StatusMatchingFunction)node;
        handleStatusNode(buffer, spnode);
        break;
      case UPDATE :
        UpdateAuthorMatchingFunction updpnode = (UpdateAuthorMatchingFunction)node;
        handleUpdateNode(buffer, updpnode);
        break;
      case AUTHOR :
        AuthorMatchingFunction aupnode = (AuthorMatchingFunction)node;
        handleAuthorNode(buffer, aupnode);
        break;
      case CONTAINS :
        ContentMatchingFunction cntpnode = (ContentMatchingFunction)node;
        handleContainsNode(buffer, cntpnode);
        break;
      case EXPANSION :
        Debug.err.println("Got EXPANSION node: " + node);
        break;
      default :
        
      }
    }
  
    /**
     * Each operand gets its own parentheses so grouping follows the tree, e.g. AND(PROJECT,
     * NOT(LABEL)) renders "\n(project) AND \n( NOT (label))". Every type other than OR renders
     * AND.
     */
    private void handleLogicalNode(StringBuilder buffer, BinaryFunction node) {
      
      buffer.append("\n(");
      handleNode(buffer, node.getLhs());
      buffer.append(")");
      
      if ( node.getType() == EntryEvalFunction.NodeType.OR ) {
        buffer.append(" OR ");
      } else {
        buffer.append(" AND ");
      }
      
      buffer.append("\n(");
      handleNode(buffer, node.getRhs());
      buffer.append(")");
      
    }
  
    private void handleNotNode(StringBuilder buffer, NOT node) {
      
      buffer.append(" NOT (");
      handleNode(buffer, node.getChild());
      buffer.append(")");
  
    }
  
    /**
     * One project compares project_id with = against a single-row name lookup. Any other set size,
     * including zero, takes the IN form with a comma-joined list of quoted names.
     */
    private void handleProjectNode(StringBuilder buffer, ProjectMatchingFunction node) {
      
      Debug.jpa.println("In handleProjectNode....");
      final Set<Project_> projects = node.projects();
      if (projects.size() == 1) {
        buffer
            .append(" E2.project_id ")
            .append(" = (select object_id from tsi_project where name = '")
            .append(quote(projects.iterator().next().getName()))
            .append("') ");
      } else {
        buffer
            .append(" E2.project_id ")
            .append(" in (select object_id from tsi_project where name in (");
        
        StringUtil.getNullSkippingJoiner(", ")
            .appendTo(buffer, projects.stream().map(p -> "'" + quote(p.getName()) + "'").iterator());

        buffer.append(")) ");
      }
    }
  
    /**
     * Matches entries whose base carries the label id in tsi_entry_label_mat, correlated on
     * E2.base_id. A null node logs and appends nothing.
     */
    private void handleLabelNode(StringBuilder buffer, LabelMatchingFunction node) {
  
      if ( node == null ) {
        Debug.jpa.println("Null LabelMatcher node");
        return;
      }
      
      long catid = node.getLabelName().getId();
      
      buffer.append(" E2.object_id in ");
      buffer.append("(select EL.entry_id ");
      buffer.append("from tsi_entry_label_mat EL ");
      buffer.append("where EL.label_label_id = ").append(catid).append(" ");
      buffer.append("and EL.entry_base_id = E2.base_id) ");
      
    }
  
    /**
     * Matches on the original author of the base entry, case-insensitive through upper on both
     * sides. A name with '*' or '?' switches = to LIKE after wildcard replacement, e.g. "sm*th"
     * becomes LIKE upper('sm%th'). Quoting runs after replacement.
     */
    private void handleAuthorNode(StringBuilder buffer, AuthorMatchingFunction node) {
  
      buffer.append(" E2.base_id in (select object_id from tsi_entry where author_id ");
      buffer.append("in (select object_id from tsi_user where upper(name) ");
      
      String name = node.toAuthorSpecString();
      
      if ( ! hasWildChars(name) ) {
        buffer.append(" = upper('");
      } else {
        buffer.append(" LIKE upper('");
        name = replaceWildCardsForQuery(name);
      }
      buffer.append(quote(name)).append("'))) ");
      
    }
  
    /**
     * Matches the author of this particular version exactly and case-sensitively; wildcards get no
     * special treatment here.
     */
    private void handleUpdateNode(StringBuilder buffer, UpdateAuthorMatchingFunction node) {
  
      buffer.append(" E2.author_id");
      buffer.append(" = (select object_id from tsi_user where name = '");
      buffer.append(quote(node.toAuthorSpecString()));
      buffer.append("') ");
      
    }
    
    // doubles single quotes so the value stays inside its SQL string literal
    private String quote(String value) {
      return StringUtils.replace(value, "'", "''");
    }
    
    private boolean justAComment(int [] types) {
      
      if ( types.length == 1 && types[0] == 30) {
        return true;
      }
      
      return false;
    }
    
    /**
     * Checks the same two characters that replaceWildCardsForQuery rewrites.
     */
    private boolean hasWildChars(String theString) {
      if ( StringUtils.containsAny(theString, new char [] {'*', '?'} ) ) {
        return true;
      }
      return false;
    }
  
    /**
     * Emits an exists subquery over the entry's base with an entry_type IN list. idx counts
     * elements so a comma follows every element but the last. Type 0 expands to four content
     * codes, e.g. {0, 30} gives "in (100,150,160,151,30)" in set iteration order. Returns true
     * when 0 was present.
     */
    private boolean appendTypeList(StringBuilder buffer, Set<Integer> types) {
      
      int idx =1;
      StringBuilder buf = new StringBuilder();
      boolean includeContent = false;
      buffer.append( "( exists (select 1 from tsi_full_entry_mat ");
      buffer.append("where base_id = E2.base_id and entry_type in (");
      for ( int type : types) {
        if ( type == 0 ) {
          // type 0 expands to the content entry types
          includeContent = true;
          buf.append(100).append(",");
          buf.append(150).append(",");
          buf.append(160).append(",");
          buf.append(151);
        } else {
          buf.append(type);
        }
        if ( idx != types.size() ) {
          buf.append(",");
        }
        idx++;
      }
      buffer.append(buf);
      buffer.append(")"); // "in ("
      buffer.append(")"); // "exists ("
      buffer.append(") "); // behind pred
     
      return includeContent;
    }
    
    /**
     * A match-all node emits a tautology and returns before any comment handling.
     */
    private void handleTypeNode(StringBuilder buffer, EntryTypeMatchingFunction node) {
      
      boolean includeContent = false;
      final Set<Integer> types = node.getTypes();
      
      if ( node.matchingAllTypes() ) {
        Debug.jpa.println("handleTypeNode found -1 for type, querying across all types....");
        buffer.append( "(E2.entry_type = E2.entry_type) ");  // tautology!! but appeases many constraints
        return;
      }
      
      // comments are matched through references of the comment reference types
      boolean includeComment;
      Integer commentTypeObj = Integer.valueOf(30);
      // A set holding only type 30 emits no type list. The whole match then comes from the
      // comment-reference clause appended below, after an always-false predicate that keeps the SQL
      // well formed.
      if ( types.equals(ImmutableSet.of(commentTypeObj)) ) {
        includeComment = true;
        buffer.append( "(1 = 0) "); // always false, so only the comment clause below can match
      } else {
        includeContent = appendTypeList(buffer, types);
        includeComment = types.contains(commentTypeObj);
      }
      
      // Content types requested without comments: entry versions that are the source of a comment
      // reference are excluded.
      if ( includeContent && ! includeComment ) {
        buffer.append( "and NOT ").append(isCommentClause());
      } 
      
      // Comments are found through references of the comment types whose source is the base. The
      // OR is bounded by the parentheses that handleLogicalNode or the outer "and ( " place around
      // this node.
      if ( includeComment ) {
        buffer.append( "OR exists (select 1 from tsi_reference where reference_type_name in (")
        .append( getCommentRefTypes() ).append( ") and source_id = E2.base_id) ");
      }
      
    }
  
    /**
     * Normalises the requested states, drops CURRENT and HISTORIC because version selection is
     * already done by the header clause, and falls back to the default statuses when nothing is
     * left. It then joins one predicate per status with OR inside a single pair of parentheses.
     */
    private void handleStatusNode(StringBuilder buffer, StatusMatchingFunction node) {
  
      int idx = 1;
      Set<Status> statuses = statusesToSearch(node.getStates());
      Debug.jpa.println("Statuses: ",statuses);
      
      // next two will be handled by the isDraft / isPublished!
      
      statuses.remove(Status.CURRENT);
      statuses.remove(Status.HISTORIC);
      
      if ( statuses.isEmpty() ) {
        Debug.jpa.println("Status set is empty, using defaultSearchStatuses");
        statuses = Status.getDefaultSearchStatuses();
      }
      
      Debug.jpa.println("Statuses: ",statuses);
      
      hasStatusHidden = statuses.contains(Status.HIDDEN);
      
      buffer.append(" ( ");
      for ( Status stat : statuses ) {
        
        // OR precedes every status but the first; idx never exceeds the set size inside the loop,
        // so only the first test decides.
        if ( idx > 1 && idx <= statuses.size() ) {
          buffer.append(" OR ");
        }
        idx++;
        
        switch (stat) {
        case DRAFT :
          // Drafts can match only in draft mode, and only when the latest version is the draft and
          // the user can see it; published mode emits a false predicate.
          if ( isDraft ) {
            // the draft must also be the latest version
            buffer.append("(E2.latest_draft_id is not null and E2.latest_id ")
            .append("= E2.latest_draft_id ");
            buffer.append("and is_visible(E2.latest_draft_id,'").append(theUser.getUuid().toString()).append("') = 1 ) ");
          } else {
            buffer.append(" 1 = 0 ");
          }
          break;
        // In draft mode the split on has_read_drafts means users who can read drafts in the
        // project match only when the latest version is published, while others match on the
        // published row itself.
        case PUBLISHED :
          if ( ! isDraft ) {
            buffer.append(" E2.latest_pub_id is not null ");
          } else {
            // latest_pub_id not null and it is latest.
            buffer.append( "( (has_read_drafts(E2.project_id,'")
            .append( theUser.getUuid().toString() )
            .append( "') = 1 ")
            .append( "and E2.latest_pub_id is not null and E2.latest_id = E2.latest_pub_id)  ");
            
            buffer.append("OR (has_read_drafts(E2.project_id,'")
              .append( theUser.getUuid().toString() )
              .append("') = 0 and E2.object_id = E2.latest_pub_id) ) ");
          }
          break;
        case LOCKED :
          buffer.append(" E2.locked = 1 ");
          break;
        case UNLOCKED :
          buffer.append(" E2.locked = 0 ");
          break;
        case HIDDEN :
          buffer.append(" E2.base_hidden = 1 ");
          break;
        case VISIBLE :
          buffer.append(" E2.base_hidden = 0 ");
          break;
        // CURRENT and HISTORIC are removed beforehand, so they reach here only if the default set
        // contains them; a tautology keeps the OR list well formed.
        case HISTORIC :
        case CURRENT :
          Debug.jpa.println("Status not handled: ", stat);
          buffer.append(" 1 = 1 "); // tautology!
          break;
        default : Debug.err.println("Unhandled status code: " + stat);
        }
      }
      buffer.append(" )");
  
    }
  
    /**
     * Returns a new mutable EnumSet, so the later removals do not touch the node's own set.
     * Opposite pairs requested together impose no filter and are dropped, e.g. {DRAFT, PUBLISHED,
     * LOCKED} becomes {LOCKED}. DRAFT and PUBLISHED stay when HIDDEN is also present, and {LOCKED,
     * UNLOCKED} empties to the defaults.
     */
    private Set<Status> statusesToSearch(Set<Status> statuses) {
  
      if ( statuses == null ) return Status.getDefaultSearchStatuses();
      
      final Set<Status> all = EnumSet.allOf(Status.class);
      if ( all.equals(statuses)) {
        statuses = all;
      } else {
        statuses = EnumSet.copyOf(statuses);
      }
      
      if ( statuses.contains(Status.DRAFT) && statuses.contains(Status.PUBLISHED) &&
          ! statuses.contains(Status.HIDDEN) )  {
        statuses.remove(Status.DRAFT);
        statuses.remove(Status.PUBLISHED);
      }
      
      if ( statuses.contains(Status.LOCKED) && statuses.contains(Status.UNLOCKED) ) {
        statuses.remove(Status.LOCKED);
        statuses.remove(Status.UNLOCKED);
      }
      
      if ( statuses.isEmpty() ) return Status.getDefaultSearchStatuses();
      
      return statuses;
       
    }
  
    /**
     * Full-text match through the database CONTAINS function on the items of the same entry
     * version. In draft mode a version matches when the user holds permission code 'D' on its
     * project and its draft is newer than its publication and is the latest, or when it is the
     * latest published version. The search text is wildcard-converted and then quoted.
     */
    private void handleContainsNode(StringBuilder buffer, ContentMatchingFunction node) {
  
      buffer.append("exists (");
      buffer.append("select EI.entry_id from tsi_item I, tsi_entry_item EI, tsi_full_entry_mat fe ");
      buffer.append( "where EI.entry_id = fe.object_id "); 
      buffer.append("and fe.object_id = E2.object_id ");
      if ( getIsDraft() ) {
        buffer.append("and (( ");
        buffer.append("fe.project_id ");
        buffer.append("in (select project_id ");
        buffer.append("  from tsi_effective_permissions ");
        buffer.append("  where user_id = '").append(getTheUser().getUuid().toString()).append("' ");
        buffer.append("  and permission_code = 'D') ");
        buffer.append("and fe.latest_draft_date > fe.latest_pub_date ");
        buffer.append("and fe.latest_id = fe.latest_draft_id ");
        buffer.append(") OR fe.object_id = fe.latest_pub_id) ");
      } else {
        buffer.append("and fe.object_id = fe.latest_pub_id ");
      }
      
      buffer.append("and EI.item_id = I.object_id ");
      buffer.append("and CONTAINS( I.full_text, '").append(quote(replaceWildCardsForQuery(node.getOriginal()))).append("') > 0 ");
      buffer.append(" ) ");
  
    }
    
    /**
     * True when this E2 version is the source of a comment-type reference; keyed on object_id,
     * while the include clause in handleTypeNode uses base_id.
     */
    private String isCommentClause() {
      return "exists (select 1 from tsi_reference where source_id = E2.object_id and " +
                   "reference_type_name in (" + getCommentRefTypes() + ")) ";
    }
    
    /**
     * Wraps each name in single quotes and separates with commas, e.g. ["note", "reply"] gives
     * 'note','reply'.
     */
    private String getCommentRefTypes() {
      StringBuilder buf = new StringBuilder();
      int idx = 1;
      for ( String name : commentTypes ) {
        buf.append("'").append(name).append("'");
        if ( idx != commentTypes.size() ) {
          buf.append(",");
        }
        idx++;
      }
      return buf.toString();
    }
  
  }

  /**
   * The list is kept by reference and read again at every build.
   */
  public void setCommentTypes(List<String> commentTypes) {
    this.commentTypes = commentTypes;
  }

}
