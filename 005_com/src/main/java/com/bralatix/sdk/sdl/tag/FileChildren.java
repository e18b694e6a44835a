package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Iterates over the {@code File} children of the current {@code File} in scope.
 * This tag is also responsible for computing the file size variables in the
 * scope.
 *
 */
public class FileChildren extends LoopTag {
    public FileChildren(Configuration config) {
        super(config);
    }


  /**
   * Assembles the list of children for the file in scope and iterates over
   * them, setting the current {@code File} in the scope and performing per-loop
   * evaluation of its child elements.
   * 
   * Before evaluation of the tag's body, the total byte size, directory count,
   * and file count of the listed children are computed and set in the scope,
   * both raw and formatted. These totals are computed after filtering.
   * 
   * If the {@code filter} or {@code regex} attributes are set, they specify
   * patterns files must match in order to be included in the set for display in
   * the children tag. Only one of these is used, with the
   * {@code filter} attribute (a wildcard pattern using {@code *} and {@code ?})
   * taking precedence. The {@code regex} attribute is used as given.
   * 
   * The {@code directories} and {@code files} attributes default to true;
   * setting either to false leaves out directories or files respectively.
   * Filter and regex settings still apply.
   * 
   * By default, directories will be listed, followed by files. This can be
   * changed by setting the {@code lumpdirectories} to {@code false}.
   * 
   * The order can be changed by setting:
   * 
   * <ul>
   *   <li> {@code sort} = {@code "name"} {@code "extension"} {@code "date"} {@code "size"} {@code "owner"}<br /><br />
   *   <li> {@code direction} = {@code "ascending"} {@code "descending"}<br /><br />
   * </ul>
   * With the default settings (sort by name, ascending, directories lumped),
   * the children are kept in the order the parent file returns them.
   * 
   * @param scope
   *          a Scope object representing the variable scope
   * @param out
   *          a PrintWriter in case we need it, now or in the future
   * @throws IOException
   *           thrown when passing the PrintWriter down the chain
   */
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    File f = FileTag.getCurrentFile(scope);
    if (f == null) {
      Debug.sdl.println("File tag used with no file in scope?");
    }
    else {
      int loopcounter = 0;
      List<File> children = getChildren(scope, f);
      Scope s = scope.create(this);
      int max = getMaxAttribute(scope);
      int sz = children.size();
      int skip = getSkipAttribute(scope);
      int dirCount = 0;
      int fileCount = 0;
      long byteSize = 0;
      // The totals count only the entries the loop will show. With skip 1 and max 3, the
      // pre-increment means entries 1 and 2 are counted while loopcounter is 1 and 2, and it stops
      // when it reaches 3. The totals follow that cutoff, not shouldContinueLoop.
      for (int i = skip; (i < sz && ++loopcounter < max); i++) {
        File child = children.get(i);
        if (child.isDirectory()) {
          dirCount++;
        }
        else {
          fileCount++;
          // Directories add nothing to the byte total. Only plain files are summed.
          byteSize += child.getByteSize();
        }
      }
      // The counter is reset so the display loop and evalNones start counting from zero.
      loopcounter = 0;
      s.setVariable(VAR_CHILDREN_BYTE_SIZE, String.valueOf(byteSize));
      s.setVariable(VAR_CHILDREN_DIRECTORIES, String.valueOf(dirCount));
      s.setVariable(VAR_CHILDREN_FILES, String.valueOf(fileCount));
      // The totals are set before any child is evaluated, so the body can read them on every
      // iteration.
      s.setVariable(VAR_CHILDREN_FORMATTED_SIZE, File.getFormattedSize(byteSize));
      s.setVariable(VAR_CHILDREN_FORMATTED_BYTE_SIZE, i18n.getFormattedNumber(byteSize));
      s.setVariable(VAR_CHILDREN_FORMATTED_DIRECTORIES, i18n.getFormattedNumber(dirCount));
      s.setVariable(VAR_CHILDREN_FORMATTED_FILES, i18n.getFormattedNumber(fileCount));
      for (int i = skip; (i < sz); i++) {
        if (shouldContinueLoop(loopcounter++, (i + 1) < sz, s, max)) {
          FileTag.setCurrentFile(s, children.get(i));
          evalChildren(s, out);
        }
        else {
          break;
        }
      }
      evalNones(loopcounter, s, out);
    }
  }

  /**
   * Retrieve the list of file children based on the scope and tag attributes.
   * 
   * @param scope
   *          the current eval scope
   * @param f
   *          the parent file.
   * @return a List of File children
   */
  private final List<File> getChildren(Scope scope, File f) {
    String sortattr = getAttributeValue(ATTR_SORTFIELD, scope, SORTFIELD_FILENAME);
    String dirattr = getAttributeValue(ATTR_SORTDIRECTION, scope, SORTDIRECTION_ASCENDING);
    String lumpattr = getAttributeValue(ATTR_LUMPDIRS, scope, LUMPDIRS_TRUE);

    OrderableFileComparator sorter = null;

    // Name order ascending with lumped directories keeps the parent's own order, so no sorter is
    // made. A name sort is only built when descending or unlumped order is asked for. An unknown
    // sort value also leaves the order unchanged.
    if (sortattr.equals(SORTFIELD_FILENAME) && (dirattr.equals(SORTDIRECTION_DESCENDING) || lumpattr.equals(LUMPDIRS_FALSE))) {
      sorter = new FileNameComparator();
    }
    else if (sortattr.equals(SORTFIELD_MODIFIED)) {
      sorter = new FileModifiedDateComparator();
    }
    else if (sortattr.equals(SORTFIELD_EXT)) {
      sorter = new FileExtensionComparator();
    }
    else if (sortattr.equals(SORTFIELD_SIZE)) {
      sorter = new FileSizeComparator();
    }
    else if (sortattr.equals(SORTFIELD_OWNER)) {
      sorter = new FileOwnerComparator();
    }

    File[] fc = f.getChildren();
    // No children gives an empty list before the filter and regex attributes are read.
    if (fc == null || fc.length == 0) {
      return Collections.emptyList();
    }
    List<File> children = new ArrayList<File>(Arrays.asList(fc));

    String filterattr = getAttributeValue(ATTR_FILTER, scope, "");
    Pattern filter = null;
    try {
      // The filter takes precedence, so the regex attribute is ignored whenever filter is
      // non-empty.
      if (!"".equals(filterattr)) {
        // Every character other than * and ? is quoted so it matches literally.
        StringBuilder sb = new StringBuilder();
        for (char ch : filterattr.toCharArray()) {
          if (ch == '*') {
            sb.append(".*");
          }
          else if (ch == '?') {
            sb.append(".{1}");  // only match one character
          }
          else {
            sb.append(Pattern.quote(String.valueOf(ch)));
          }
        }
        filterattr = sb.toString();

        // matches() is used, so the pattern must cover the whole filename: "*.txt" does not match
        // "a.txt.bak".
        filter = Pattern.compile(filterattr);
      }
      else {
        String regex = getAttributeValue(ATTR_REGEX, scope, "");
        if (!"".equals(regex)) {
          filter = Pattern.compile(regex);
        }
      }
    }
    catch (PatternSyntaxException pse) {
      // On a bad pattern the filter stays null, so every child is kept and the error is only
      // logged.
      Debug.sdl.println("Invalid " + this.getConfiguration().getName() + " tag filter/regex pattern.");
      pse.printStackTrace(Debug.sdl);
    }
    boolean includeDirs = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_DIRECTORIES, scope, null), true);
    boolean includeFiles = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FILES, scope, null), true);

    // When both kinds are included, the filter applies to directories as well as files.
    if (includeDirs && includeFiles) {
      if (filter != null) {
        Iterator<File> childIter = children.iterator();
        while (childIter.hasNext()) {
          File c = childIter.next();
          if (!filter.matcher(c.getFilename()).matches()) {
            childIter.remove();
          }
        }
      }
    }
    else {
      Iterator<File> childIter = children.iterator();
      while (childIter.hasNext()) {
        File c = childIter.next();
        if (c.isDirectory()) {
          if (includeDirs){
            // When only directories are listed, the pattern applies to them. When both kinds are
            // listed, that case is handled above, so this branch never filters then.
            if (!includeFiles && filter != null) {
              if (!filter.matcher(c.getFilename()).matches()){
                childIter.remove();
              }
            }
          }
          else {
            // Directories are removed whatever the filter says when directories are false.
            childIter.remove();
          }
        }
        else {
          if (includeFiles) {
            if (filter != null) {
              if (!filter.matcher(c.getFilename()).matches()) {
                childIter.remove();
              }
            }
          }
          else {          
            childIter.remove();
          }
        }
      }
    }

    if (sorter != null) {
      if (dirattr.equals(SORTDIRECTION_DESCENDING)) {
        // Direction and lumping are applied after construction, so every comparator starts
        // ascending and lumped.
        sorter.setDescending();
      }
      if (lumpattr.equals(LUMPDIRS_FALSE)) {
        sorter.disableLumpDirectories();
      }
      // Collections.sort is stable, so entries that compare as equal keep the parent's order.
      Collections.sort(children, sorter);
    }
    return children;
  }

  /**
   * Base {@code Comparator} for files.
   * 
   * A sort direction may be set to descending. By default the sort is
   * ascending.
   * 
   * 
   *
   */
  private static abstract class OrderableFileComparator implements Comparator<File> {
    /** {@code static final} reference to the {@code EQUALS} {@code int} value. */
    protected static final int EQUALS = 0;
    /** {@code static final} reference to the {@code PRECEDES} {@code int} value. */
    protected static final int PRECEDES = -1;
    /** {@code static final} reference to the {@code SUCCEEDS} {@code int} value. */
    protected static final int SUCCEEDS = 1;

    /** multiplier to handle inverting sort order */
    protected int multiplier = 1;
    /** handle lumping directories together */
    protected boolean lumpdirs = true;

    /**
     * Set the sort order to descending. If not set, the sort is ascending.
     */
    public void setDescending() {
      // Only the comparison between two items of the same kind is flipped. With lumping on,
      // directories stay before files even when the order is descending.
      multiplier = -1;
    }
    
    /**
     * Set the sort to not lump folders together
     * If not set, its treated as true
     */
    public void disableLumpDirectories() {
      lumpdirs = false;
    }
  }

  /**
   * Compares files based on their names. Devised to lump directories together.
   * This ensures that we at least get the directories first, in alphabetical
   * order, and then file order.
   * 
   * 
   *
   */
  private static class FileNameComparator extends OrderableFileComparator {

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(File f1, File f2) {
      // When lumping is on, a directory always precedes a file whatever the direction. Within each
      // group, names compare case-sensitively.
      if (lumpdirs) {
        if (f1.isDirectory()) {
          if (f2.isDirectory()) {
            return multiplier * f1.getFilename().compareTo(f2.getFilename());
          }
          else {
            return PRECEDES;
          }
        }
        else {
          if (f2.isDirectory()) {
            return SUCCEEDS;
          }
          else {
            return multiplier * f1.getFilename().compareTo(f2.getFilename());
          }
        }
      }
      else {
        String n1 = f1.getFilename();
        String n2 = f2.getFilename();
          return multiplier * n1.compareTo(n2);
      }
    }

  }

  /**
   * Compares files based on the last modified date of the file.
   * 
   * 
   *
   */
  private static class FileModifiedDateComparator extends OrderableFileComparator {

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(File f1, File f2) {
      if (lumpdirs) {
        if (f1.isDirectory()) {
          if (f2.isDirectory()) {
            // Modified dates are compared directly, so a file or directory without one cannot be
            // sorted by date.
            return multiplier * f1.getLastModified().compareTo(f2.getLastModified());
          }
          else {
            return PRECEDES;
          }
        }
        else {
          if (f2.isDirectory()) {
            return SUCCEEDS;
          }
          else {
            return multiplier * f1.getLastModified().compareTo(f2.getLastModified());
          }
        }   
      }
      else {
          Date d1 = f1.getLastModified();
          Date d2 = f2.getLastModified();
          return multiplier * d1.compareTo(d2);
      }
    }

  }

  /**
   * Compares files based on their extension, ignoring case. When directories
   * are lumped together, they compare as equal to each other.
   * 
   * 
   *
   */
  private static class FileExtensionComparator extends OrderableFileComparator {

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(File f1, File f2) {
      if (lumpdirs) {
        if (f1.isDirectory()) {
          if (f2.isDirectory()) {
            // With lumping on, all directories are equal, so their relative order comes from the
            // stable sort. Without lumping, directories compare by their own extension.
            return EQUALS;
          }
          else {
            return PRECEDES;
          }
        }   
        else {
          if (f2.isDirectory()) {
            return SUCCEEDS;
          }
          else {
            String x1 = f1.getExtension();
            String x2 = f2.getExtension();
            // A missing extension counts as "", so such files sort before any file with an
            // extension in ascending order.
            x1 = (x1 == null ? "" : x1);
            x2 = (x2 == null ? "" : x2);
            return multiplier * x1.compareToIgnoreCase(x2);
          }
        }
      }
      else {
        String x1 = f1.getExtension();
        String x2 = f2.getExtension();
        x1 = (x1 == null ? "" : x1);
        x2 = (x2 == null ? "" : x2);
        return multiplier * x1.compareToIgnoreCase(x2);
      }
    }

  }

  /**
   * Compares files based on their byte sizes.
   * 
   * 
   *
   */
  private static class FileSizeComparator extends OrderableFileComparator {

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(File f1, File f2) {
      if (lumpdirs) {
        if (f1.isDirectory()) {
          if (f2.isDirectory()) {
            // With lumping on, directories compare as equal rather than by size.
            return EQUALS;
          }
          else {
            return PRECEDES;
          }
        }
        else {
          if (f2.isDirectory()) {
            return SUCCEEDS;
          }
          else {
            // The directory checks are redundant here, since both sides are already known to be
            // files.
            long s1 = f1.isDirectory() ? 0 : f1.getByteSize();
            long s2 = f2.isDirectory() ? 0 : f2.getByteSize();
            return (s1 < s2) ? (multiplier * PRECEDES) : (s1 > s2) ? (multiplier * SUCCEEDS) : EQUALS;
          }
        }
      }
      else {
        // Without lumping, directories count as zero bytes and sort among the smallest files.
        long s1 = f1.isDirectory() ? 0 : f1.getByteSize();
        long s2 = f2.isDirectory() ? 0 : f2.getByteSize();
        return (s1 < s2) ? (multiplier * PRECEDES) : (s1 > s2) ? (multiplier * SUCCEEDS) : EQUALS;
      }
    }
  }

  /**
   * Compares files based on their associated user.
   * 
   * 
   *
   */
  private static class FileOwnerComparator extends OrderableFileComparator {

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(File f1, File f2) {
      if (lumpdirs) {
        if (f1.isDirectory()) {
          if (f2.isDirectory()) {
            // A missing owner name falls back to the localized unknown-owner text, so those files
            // sort by that text.
            String n1 = f1.getOwner().getName();
            String n2 = f2.getOwner().getName();
            n1 = (n1 == null ? i18n.core("unknown_file_owner") : n1);
            n2 = (n2 == null ? i18n.core("unknown_file_owner") : n2);
            return multiplier * n1.compareTo(n2);
          }
          else {
            return PRECEDES;
          }
        }
        else {
          if (f2.isDirectory()) {
            return SUCCEEDS;
          }
          else {
            String n1 = f1.getOwner().getName();
            String n2 = f2.getOwner().getName();
            n1 = (n1 == null ? i18n.core("unknown_file_owner") : n1);
            n2 = (n2 == null ? i18n.core("unknown_file_owner") : n2);
            return multiplier * n1.compareTo(n2);
          }
        }
      }
      else {
        String n1 = f1.getOwner().getName();
        String n2 = f2.getOwner().getName();
        n1 = (n1 == null ? i18n.core("unknown_file_owner") : n1);
        n2 = (n2 == null ? i18n.core("unknown_file_owner") : n2);
        return multiplier * n1.compareTo(n2);
        }
      }
    }

  /** {@code static final} reference to the {@code ATTR_SORTFIELD} {@code String} value. */
  public static final String ATTR_SORTFIELD = "sort";

  /** {@code static final} reference to the {@code SORTFIELD_FILENAME} {@code String} value. */
  public static final String SORTFIELD_FILENAME = "name";

  /** {@code static final} reference to the {@code SORTFIELD_MODIFIED} {@code String} value. */
  public static final String SORTFIELD_MODIFIED = "date";

  /** {@code static final} reference to the {@code SORTFIELD_EXT} {@code String} value. */
  public static final String SORTFIELD_EXT = "extension";

  /** {@code static final} reference to the {@code SORTFIELD_SIZE} {@code String} value. */
  public static final String SORTFIELD_SIZE = "size";

  /** {@code static final} reference to the {@code SORTFIELD_OWNER} {@code String} value. */
  public static final String SORTFIELD_OWNER = "owner";

  /** {@code static final} reference to the {@code ATTR_FILTER} {@code String} value. */
  public static final String ATTR_FILTER = "filter";

  /** {@code static final} reference to the {@code ATTR_REGEX} {@code String} value. */
  public static final String ATTR_REGEX = "regex";
  
  /** {@code static final} reference to the {@code ATTR_DIRECTORIES} {@code String} value. */
  public static final String ATTR_DIRECTORIES = "directories";
  
  /** {@code static final} reference to the {@code ATTR_FILES} {@code String} value. */
  public static final String ATTR_FILES = "files";
  
  /** {@code static final} reference to the {@code ATTR_SORTDIRECTION} {@code String} value. */
  public static final String ATTR_SORTDIRECTION = "direction";

  /** {@code static final} reference to the {@code SORTDIRECTION_ASCENDING} {@code String} value.  Default. */
  public static final String SORTDIRECTION_ASCENDING = "ascending";

  /** {@code static final} reference to the {@code SORTDIRECTION_DESCENDING} {@code String} value. */
  public static final String SORTDIRECTION_DESCENDING = "descending";

  /** {@code static final} reference to the {@code ATTR_LUMPDIRS} {@code String} value. */
  public static final String ATTR_LUMPDIRS = "lumpdirectories";

  /** {@code static final} reference to the string value {@code "false"}. */
  public static final String LUMPDIRS_FALSE= "false";
  
  /** {@code static final} reference to the string value {@code "true"}. Default. */
  public static final String LUMPDIRS_TRUE = "true";

  /** {@code static final} reference to the CHILDREN_BYTE_SIZE variable. */
  public static final String VAR_CHILDREN_BYTE_SIZE = "file.children.bytesize";

  /** {@code static final} reference to the CHILDREN_DIRECTORIES variable. */
  public static final String VAR_CHILDREN_DIRECTORIES = "file.children.directories";

  /** {@code static final} reference to the CHILDREN_FILES variable. */
  public static final String VAR_CHILDREN_FILES = "file.children.files";

  /** {@code static final} reference to the CHILDREN_FORMATTED_SIZE variable. */
  public static final String VAR_CHILDREN_FORMATTED_SIZE = "file.children.formattedsize";

  /** {@code static final} reference to the CHILDREN_FORMATTED_BYTE_SIZE variable. */
  public static final String VAR_CHILDREN_FORMATTED_BYTE_SIZE = "file.children.formattedbytesize";

  /** {@code static final} reference to the CHILDREN_FORMATTED_DIRECTORIES variable. */
  public static final String VAR_CHILDREN_FORMATTED_DIRECTORIES = "file.children.formatteddirectories";

  /** {@code static final} reference to the CHILDREN_FORMATTED_FILES variable. */
  public static final String VAR_CHILDREN_FORMATTED_FILES = "file.children.formattedfiles";

}
