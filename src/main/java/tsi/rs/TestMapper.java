package tsi.rs;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.NativeTypeConversion;

public class TestMapper extends RsStringMapper {

  private static final String[] projects = { "Traction", "Server", "jqs" };
  private static final String[] labels = { "headline", "news" };

  @Override
  public String getGenericLabel(RsProjectTypeValue ptv) {
    return null;
  }

  @Override
  public String getGenericProject(String projectName) {
    return null;
  }

  @Override
  public String getGenericProject(Project project) {
    return null;
  }

  @Override
  public String getGenericUrl(String url) {
    return null;
  }

  @Override
  public String getGenericProjectUrl(Project p, TokenType t, String path) {
    return null;
  }

  /**
   * Maps a numeric key to the project or label at that index.
   */
  @Override
  public String getSpecificString(String key, TokenType type) {
    String ret = null;
    // A non-numeric key gives -1, so it maps to null rather than to an index.
    int keynum = NativeTypeConversion.string2int(key, -1);
    if(keynum >= 0) {
      if(type == TokenType.PROJECT) {
        // A key past the end of the array maps to null; only keys 0 to 2
        // are mapped here.
        if(keynum < projects.length) {
          ret = projects[keynum];
        }
      } else if(type == TokenType.LABEL) {
        // Only keys 0 and 1 are mapped for labels; any other token type yields null.
        if(keynum < labels.length) {
          ret = labels[keynum];
        }
      }
    }
    return ret;
  }

  /**
   * A main routine that lets you test results.
   *
   * @param args one single string parameter
   */
  public final static void main(String args[]) {

    if(args.length == 0) {
      System.err.println("add a parameter");
      return;
    }

    TestMapper tm = new TestMapper();

    System.out.println(args[0]);
    // getSpecificExpression is inherited; the result is printed after the raw argument for
    // comparison.
    System.out.println(tm.getSpecificExpression(args[0]));
  }

}
