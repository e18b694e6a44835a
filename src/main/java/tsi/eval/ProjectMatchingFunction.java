package tsi.eval;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.token.ProjectNameEntryField;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.Strings;

import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLspec;

final public class ProjectMatchingFunction extends ScorableEntryEvalFunction {
  static private enum RequestedProjectStatus { OK, INVALID, INVALID_OR_INVISIBLE };
  
  /** Return an instance holding the scored matching projects, or a known false function if 
   * there is no matching project. */
  static final public EntryEvalFunction createFilterForNameSearch(SearchFilterTerm term, 
      EntryEvalContext contextPlusOne, URLspec url) {
    final var ctx = url.getUserContext().getContext();
    // A trailing "*" is stripped once, so a term like "abc*" searches for "abc". An asterisk
    // elsewhere in the term is kept.
    final var results = 
      ProjectNameEntryField.findProjects(ctx, Strings.CS.removeEnd(term.getValue(), "*"));
    if (!results.hasNext()) {
      Debug.logWarning(
        Debug.eval, 
        new InvalidSearchException(term.getValue()), 
        "No spaces can be matched by name or display name for this term.");
      // When no project matches, a constant false function is returned instead of an instance with
      // an empty map, and a warning is logged.
      return DefaultFunctionFactory.createKnownValueFunction(contextPlusOne, false);
    }
    final var project2score = ImmutableMap.<Project_, Integer>builder();
    while (results.hasNext()) {
      var result = results.next();
      // Each project key must appear only once in the results, because the builder's build()
      // throws on duplicate keys.
      project2score.put((Project_)result.getObject(), result.getScoredHit().getScore());
    }
    return new ProjectMatchingFunction(contextPlusOne, project2score.build());
  }
  
  /** Given a node and a set of projects, return an instance for the valid projects, or null if 
   * there are none. */
  static final public ProjectMatchingFunction createInstanceForAnyProject(
      EntryEvalContext contextPlusOne, Set<Project_> processedProjects) {
    final var project2score = ImmutableMap.<Project_, Integer>builder();
    for (var project : processedProjects) {
      // A score of -1 marks a project chosen without a scored search, as opposed to a name-search
      // hit. Null and invalid projects are dropped quietly.
      if ((project != null) && project.isValid()) project2score.put(project, -1);
    }
    var p2s = project2score.build();
    // The caller must handle null; no empty instance is ever built here.
    if (p2s.isEmpty()) return null;
    return new ProjectMatchingFunction(contextPlusOne, p2s);
  }
  
  /** Return an instance of this class populated with a single project or throw 
   * EvalSyntaxException if the assigned project does not exist or is inaccessible. */
  static final public ProjectMatchingFunction createInstanceForSingleProject(
      EntryEvalContext contextPlusOne, URLspec url, String processedProjectName) 
          throws EvalSyntaxException {
    return 
      createInstanceForSingleProject(
        contextPlusOne, 
        url, 
        Engine.atoms.getProject(processedProjectName), 
        "space name " + processedProjectName);
  }
  
  /** Return an instance of this class populated with a single specified project. No 
   * error checking occurs.*/
  static final public EntryEvalFunction createFilterInstanceForSingleProject(Project_ project) 
          throws EvalSyntaxException {
    // The default context is used here rather than a caller's context, and no validity or access
    // check is made.
    return 
      new ProjectMatchingFunction(
        EntryEvalContext.getDefaultInstance(), 
        ImmutableMap.of(project, -1));
  }
  
  /** Return an instance of this class populated with a single project or throw 
   * EvalSyntaxException if the assigned project does not exist or is inaccessible. */
  static final public EntryEvalFunction createFilterInstanceForSingleProject(
      SearchFilterTerm term, EntryEvalContext contextPlusOne, URLspec url) 
          throws EvalSyntaxException {
    return 
      createInstanceForSingleProject(
        contextPlusOne, 
        url, 
        Engine.atoms.getProjectFromIdOrName(term.getSearchValueText()), 
        "space ID or name from filter " + term.getEncoding());
  }
  
  /** Given a project, check that it is valid and accessible. An invalid project is reported 
   * as invalid only to a server admin; every other failure is reported as invalid or 
   * invisible. */
  static final private RequestedProjectStatus getRequestedProjectStatus(Project project, 
      TractionSecurityManager_ securityManager) {
    // A project that is valid but not accessible gets the same status as an invalid one for a
    // non-admin, so the error does not reveal whether the project exists.
    if (project.isValid()) {
      if (securityManager.checkAccessQ(project)) {
        return RequestedProjectStatus.OK;
      } else {
        return RequestedProjectStatus.INVALID_OR_INVISIBLE;
      }
    } else {
      return
        securityManager.checkServerAdminQ() ? 
          RequestedProjectStatus.INVALID : 
          RequestedProjectStatus.INVALID_OR_INVISIBLE;
    }
  }
  
  /** Return an instance of this class populated with a single project or throw 
   * EvalSyntaxException if the assigned project does not exist or is inaccessible. */
  static final private ProjectMatchingFunction createInstanceForSingleProject(
      EntryEvalContext contextPlusOne, URLspec url, Project_ requestedProject, 
        String requestedProjectDescription) 
          throws EvalSyntaxException {
    var requestedProjectStatus = 
      getRequestedProjectStatus(requestedProject, url.getUserContext().getSecurityManager());
    return switch(requestedProjectStatus) {
    case OK -> 
      new ProjectMatchingFunction(
        contextPlusOne, 
        ImmutableMap.of(requestedProject, -1));
    // Only a server admin gets to learn that the project is invalid rather than hidden.
    case INVALID -> 
      throw new EvalSyntaxException("Invald " + requestedProjectDescription + ".");
    case INVALID_OR_INVISIBLE -> 
      throw new EvalSyntaxException(
        "Invalid or invisible " 
          + requestedProjectDescription
          + ".");
    default -> throw new MatchException(null, null);
    };
  }
  
  /**
   * Maps each project to its search score, or to -1 when the project was not found by a scored
   * name search.
   */
  final private ImmutableMap<Project_, Integer> project2score;
  
  private ProjectMatchingFunction(EntryEvalContext context, ImmutableMap<Project_, Integer> project2score0) { 
    super(context); 
    project2score = project2score0; 
  }
  
   // ---- Equals/hashCode support.

  @Override final public boolean equals(Object o) {
    // Context is not compared, so instances that differ only in context are equal. hashCode agrees
    // with this.
    ProjectMatchingFunction c = null;
    if (o instanceof ProjectMatchingFunction) c = (ProjectMatchingFunction)o;
    else return false;
    if (!project2score.equals(c.project2score)) return false;
    return true;
  }

  @Override final public int hashCode() { return Objects.hash(NodeType.PROJECT, project2score); }

  // ---- Members required by the parent class.

  @Override final public NodeType getType() { return NodeType.PROJECT; }
  
   // ---- Serialization members.

  @Override public void printPreorder(StringBuilder result, EntryEvalContext prev) { 
    boolean needParen = contextChange(result, prev);
    StringUtil.getNullSkippingJoiner(' ').appendTo(
      result, 
      project2score.keySet().stream().map(Project::getRapidSelectorFormat).iterator());
    if (needParen) result.append(")");
  }
  
  @Override final public void printInorder(StringBuilder result, EntryEvalContext prev) { 
    boolean needParen = inorderContextChange(result, prev);
    StringUtil.getNullSkippingJoiner(' ').appendTo(result, projectRsIterator());
    if (needParen) result.append(")");
  }
  
  @Override final public void printDisplayText(StringBuilder result, EntryEvalContext prev) { 
    printInorder(result, prev); 
  }
  
  @Override final public SearchExpressionList getSearchExpressions(
      SearchExpressionList exprList, EntryEvalContext prev) {
    exprList.addFunction(FunctionType.PROJECT);
    return exprList;
  }
  
  @Override final public void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev) {
     // Only the pending token and any closing paren are handled here. No project names are added
     // as tokens.
     boolean parenRequired = inOrderContextChange(set.curToken, prev);
     set.tokens.addElement(set.curToken.toString());
     set.curToken = new StringBuilder();
     if (parenRequired) set.curToken.append(")");
  }
  
  @Override final public boolean visitPreOrder(Visitor visitor) { 
    return visitor.onProjectMatchingFunction(this); 
  }
  
  @Override final public boolean visitInOrder(Visitor visitor) { 
    return visitor.onProjectMatchingFunction(this); 
  }
  
  @Override final public boolean visitPostOrder(Visitor visitor) { 
    return visitor.onProjectMatchingFunction(this); 
  }
  
  /**
   * Always zero: scoring is only a map lookup on the entry's project.
   */
  @Override final public int getWorstCaseCost(JournalRequest_ jreq) { return 0; }
  
  final public Set<Project_> projects() { return project2score.keySet(); }
  
   // ---- Core.
  
  @Override final protected String toInfoString() {
    return StringUtil.join(projectRsIterator(), ',');
  }

  @Override final protected int getEntryMatchScore(Operand o) {
     // An entry whose project is not in the map scores 0, which per the Factory contract means no
     // match.
     var score = project2score.get(o.entry.project());
     return (score == null) ? 0 : score;
  }
  
  final private Iterator<String> projectRsIterator() {
    return project2score.keySet().stream().map(Project::getRapidSelectorFormat).iterator(); 
  }
}
