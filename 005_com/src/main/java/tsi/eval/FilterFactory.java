/*
 * Builds FilterFunction leaves and reports itself as leaf-only, so infix parsing under it keeps
 * the whole text, operators included, as one filter.
 */
package tsi.eval;

import tsi.view.URLspec;

public class FilterFactory extends FunctionFactory {
  /**
   * @see tsi.eval.FunctionFactory#createLeaf(java.lang.String, tsi.eval.Context, tsi.view.URLspec)
   */
  public Function createLeaf(String data, Context c, URLspec url) {
    return new FilterFunction(data, c);
  }

  /**
   * @see tsi.eval.FunctionFactory#isLeafFunction()
   */
  public boolean isLeafFunction() {
    return true;
  }

}
