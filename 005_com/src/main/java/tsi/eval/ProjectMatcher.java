/*
 * Leaf of the evaluation tree that matches entries belonging to one project. The project is looked
 * up by name once, in the constructor, and eval, the printers and the two getters all read its id
 * or name from that stored result. The printers write the name after a "::" prefix, and the
 * search-expression code is 4096.
 */
package tsi.eval;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import tsi.view.URLspec;

/**
 * this is just a utility class in the evaluation - purpose is to check if the entry is for a certain project
 */
public class ProjectMatcher extends Function
{
  //----------------------------------------------------------------
  //  Member Attributes
  //----------------------------------------------------------------

  /**
   * the project to check
   */
  private Project_ project = null;


  //----------------------------------------------------------------
  //  Construction
  //----------------------------------------------------------------

  public ProjectMatcher(String projectName, Context c, URLspec url)
  {
    super(c);
    project = Engine.atoms.getProject(projectName);
  }


  //----------------------------------------------------------------
  //  Methods
  //----------------------------------------------------------------

  @Override
  /** {@inheritDoc}	*/
  public NodeType getType()
  {
    return NodeType.PROJECT;
  }


  @Override
  /** {@inheritDoc}	*/
  public Matches eval(Operand o)
  {
    // Matching is by project id: an entry matches when the project of its traction id has the same
    // id as the stored project.
    if(o.entry.getTractionId().getProject().getId() == this.project.getId())
      return new Matches(true);
    else
      return new Matches(false);
  }


  @Override
  /** {@inheritDoc}	*/
  public void printPreorder(StringBuffer result, Context prev)
  {
    boolean c = contextChange(result, prev);
    result.append("::" + project.getName());
    if(c) result.append(")");
  }


  @Override
  /** {@inheritDoc}	*/
  public void printInorder(StringBuffer result, Context prev)
  {
    boolean c = inorderContextChange(result, prev);
    result.append("::" + project.getName());
    if(c) result.append(")");
  }


  @Override
  /** {@inheritDoc}	*/
  public void printDisplayText(StringBuffer result, Context prev)
  {
    // Display text is identical to the inorder form, including any context prefix.
    printInorder(result, prev);
  }


  @Override
  /** {@inheritDoc}	*/
  public SearchExpressionList getSearchExpressions(SearchExpressionList ret, Context prev)
  {
    ret.addFunction(4096L);
    return ret;
  }


  @Override
  /** {@inheritDoc}	*/
  public void getNonLeafTokens(NonLeafTokenSet set, Context prev)
  {
    // No leaf text is added. The text gathered so far is flushed as one token and a fresh buffer
    // starts, which gets the closing parenthesis if the context changed.
    boolean c = inOrderContextChange(set.curToken, prev);
    set.tokens.addElement(set.curToken.toString());
    set.curToken = new StringBuffer();
    if(c) set.curToken.append(")");
  }


  public int getProjectId()
  {	return project.getId();
  }


  public String getProjectName()
  {	return project.getName();
  }


}
