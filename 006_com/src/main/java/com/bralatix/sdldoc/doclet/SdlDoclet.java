package com.bralatix.sdldoc.doclet;

import com.google.common.io.Files;
import com.sun.javadoc.Doc;
import com.sun.javadoc.DocErrorReporter;
import com.sun.javadoc.RootDoc;
import com.sun.javadoc.SeeTag;
import com.sun.javadoc.Tag;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.FileUtil;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import tsi.config.ConfigurationManager;
import tsi.config.SdlFactory_;
import tsi.sdk.sdl.GlobalScope_;

import util.admin.Util;

/**
 * A simple doclet that reads SDL for a HTML skin and generates HTML documentation for a handful of tags.
 */
public class SdlDoclet 
{
  /** This class represents the command-line options passed in from the javadoc tool.
   * It is created in start() from the root instance's options.
   */
  public static final class Options {

    /** A collection of option data arrays, where each element is an option name followed by an option value */
    private String[][] optionsData;

    /** Constructor */
    public Options(String[][] optionsData)
    {
      this.optionsData = optionsData;
    }
    
    /** 
     * Returns the value of the named option, or a default value if the option does not exist.
     */
    public String getSingleOption(String name, String defaultValue) {
      // Option names are stored with their leading dash, so a bare name such as "tags" is matched
      // as "-tags".
      if (!name.startsWith("-")) name = "-" + name;
      for(int i = 0; i < optionsData.length; i++) {
        // Each entry holds the option name followed by its value. This relies on optionLength
        // reporting 2 for every option read here.
        if (name.equals(optionsData[i][0])) return optionsData[i][1];
      }
      return defaultValue;
    }

    /**
     * Returns the name of the SDL file used to generate the main index page
     */
    public String getIndexSdl() {
      return getSingleOption("indexsdl", "com.bralatix.sdldoc.sdl.index");
    }

    /**
     * Returns the name of the SDL file used to generate individual tag pages
     */
    public String getTagSdl() {
      return getSingleOption("tagsdl", "com.bralatix.sdldoc.sdl.tag");
    }

    /**
     * Returns the name of the SDL file used to generate the guide page
     */
    public String getGuideSdl() {
      return getSingleOption("guidesdl", "com.bralatix.sdldoc.sdl.guide");
    }

    /**
     * Returns a list of the names of the tags that should appear in the output.
     * This value is a comma-delineated string supplied as the -tags option.
     */
    public List<String> getTags() {
      String tags = getSingleOption("tags", null);
      ArrayList<String> ret = new ArrayList<String>();
      // If -tags is absent, null is passed through here; validOptions rejects that case before
      // start runs.
      NativeTypeConversion.string2list(tags, ret);
      return ret;
    }
    
    /**
     * Returns the root of the sdkdoc folder, which will be used to create links to
     * classes that are part of the SDK that are not included in this pass.
     */
    public String getSdkDocRootPath() {
      return getSingleOption("sdkdoc", "https://docs.example/share/sdk/sdkdoc/");
    }
    
    /**
     * Returns the root of the javadoc folder, which will be used to create links to
     * JRE classes in the documentation we build.
     */
    public String getJavaDocRootPath() {
      return getSingleOption("javadoc", "https://docs.oracle.com/javase/8/docs/api/");
    }
  
    /** Returns the output directory for the sdldoc pass */
    public File getOutputDirectory() {
      String dir = getSingleOption("d", ".");
      return new File(dir);
    }

  } /* Options class */
  
  
  /** This performs a direct copy from javadoc into our internal format, so we don't have to mess with tag instances */
  public static final String getProcessedComment(Doc doc) {
    return getProcessedComment(doc.inlineTags());
  }
  
  /** This converts the comment into a string so we can us in templates */
  public static final String getProcessedComment(Tag[] tags) {
    StringBuilder ret = new StringBuilder();
    for(Tag t : tags) {
      String kind = t.kind();
      if ("text".equals(kind)) {
        ret.append(t.text());
      } 
      else if (t instanceof SeeTag) {
        SeeTag s = (SeeTag)t;
        String className = s.referencedClassName();
        // Only SDK and JRE classes get links, each to its own doc root. Any other reference is
        // emitted as its plain text.
        if (className.startsWith("com.bralatix")) {
          // This reads the static options, so it only works after start has set them.
          linkToClassMember(ret, s, className, options.getSdkDocRootPath());
        }
        else if (className.startsWith("java.") || className.startsWith("javax.")) {
          linkToClassMember(ret, s, className, options.getJavaDocRootPath());
        }
        else {
          ret.append(s.text());
        }
      }
      else {
        ret.append(t.text());
      }
    }
    
    return ret.toString();
  }
  
  private static final void linkToClassMember(StringBuilder ret, SeeTag s, String className, String rootPath) {
    ret.append("<a href=\"");
    ret.append(rootPath);
    // A dotted class name becomes a path, e.g. "java.util.List" becomes "java/util/List.html"
    // under the root.
    ret.append(s.referencedClassName().replaceAll("\\.", "/"));
    ret.append(".html\">");
    // The link text is the simple class name, plus ".member" when a member is referenced.
    ret.append(className.substring(className.lastIndexOf(".")+1));
    
    String member = s.referencedMemberName();
    if (member != null) {
      ret.append(".");
      ret.append(member);
    }
    
    ret.append("</a>");
  }

  
  /** The options instance for this pass */
  public static Options options;

  /** The RootDoc instance for this pass */
  public static RootDoc root;
  
  /** The SdlFactory instance used to create tags and evaluators */
  public static SdlFactory_ sdl;
  
  /** The list of tags whose documentation is being generated */
  public static TreeMap<String, SdlTagData> tags = new TreeMap<String, SdlTagData>();
  
  /** 
   * This method takes a command-line option and tells the javadoc tool how many
   * of the following arguments are actually related to the option itself.  SdlDoclet
   * only has options that require a single string of data following it, thus, all
   * known options return 2 for 2 entries in the String[] array.
   * 
   * @param option The command-line option
   * @return The number of arguments related to option
   */
  public static final int optionLength(String option) {
    // Every known option takes one value, hence 2. Returning 0 tells javadoc the option is not
    // this doclet's.
    if ("-d".equals(option)) return 2;
    else if ("-tags".equals(option)) return 2;
    else if ("-tagsdl".equals(option)) return 2;
    else if ("-guidesdl".equals(option)) return 2;
    else if ("-indexsdl".equals(option)) return 2;
    else if ("-sdkdoc".equals(option)) return 2;
    else if ("-javadoc".equals(option)) return 2;

    // unknown option, just return 0 as we have no idea what this means!
    return 0;
  }
  
  /**
   * Validates the command-line options; the -tags option is required.
   */
  public static final boolean validOptions(String[][] options, DocErrorReporter reporter) {
    // make sure the "-tags" option is present somewhere
    boolean hasTags = false;
    for(int i = 0; i < options.length; i++) {
      if (options[i][0].equals("-tags")) {
        hasTags = true;
        break;
      }
    }
    if (!hasTags) {
      reporter.printError("[SDLDoclet] Missing required -tags [tagname0,tagname1,...] argument");
    }
    
    // return whether or not we have tags
    return hasTags;
  }
  
  /**
   * This method is called by javadoc to do the work.
   */
  public static final boolean start(RootDoc root) {
    // The order matters: process and configuration init must run before getSdlFactory, and options
    // and root must be set before any tag lookup, since those read these statics.
    ThreadsUtil.tryToSetCurrentThreadName("SdlDoclet");
    Util.basicInitForOtherProcess();

    ConfigurationManager.initForSdlDoc();

    // save the RootDoc instance for later
    SdlDoclet.root = root;
    
    // copy the options, so we can look them up later
    options = new Options(root.options());

    // get the SdlFactory_ instance
    sdl = ConfigurationManager.getSdlFactory();
    
    // add a list of strings that we want to track
    for(String tag : options.getTags()) {
      // Called only for its side effect: getTagData registers the tag and, recursively, its
      // parents, children and related tags in "tags".
      SdlTagData.getTagData(tag);
    }

    // find all parent/related/child tags so we can avoid infinite recursion
    // when outputting the actual doclets
    matchRelatedTags();
    
    // build the root Index output
    writeIndex();
    
    // build the root Guide output
    writeGuide();
    
    // build the doclets for all tags
    for(SdlTagData data : tags.values()) {
      // A first full pass lets every tag push itself into the sets of its relatives before any
      // page is written. The second pass repeats this and then writes, so a page sees links added
      // by tags later in the order.
      data.matchRelatedTags();
    }
    for(SdlTagData data : tags.values()) {
      data.matchRelatedTags();
      writeTag(data);
    }
    
    return true;
  }
  
  private static void matchRelatedTags() {
    // copy the values (as we're now going to be adding to "tags" and need to 
    // avoid inifinite recursion)
    ArrayList<SdlTagData> values = new ArrayList<SdlTagData>(tags.values());
    
    for(SdlTagData tag : values) {
      tag.matchRelatedTags();
    }
  }
  
  /** 
   * Adds a tag to the output list.
   * @param data The tag data
   */
  public static final void addTagToOutputList(SdlTagData data) {
    // The first registration wins; a later instance with the same name is ignored.
    if (!tags.containsKey(data.getName())) {
      tags.put(data.getName(), data);      
    }
  }
  
  /** Creates the default index file and copies the CSS file to the output directory */
  public static final void writeIndex() {
    writeFile("index.html", options.getIndexSdl());
    
    // copy the CSS file to the output directory
    try {
      Files.copy(
          new File("plugins/com.bralatix.sdldoc/html/css/sdldoc.css"), 
          new File(options.getOutputDirectory(), "sdldoc.css"));
    } catch (Exception e) {
      System.err.println("Failed to copy CSS file:");
      // A missing stylesheet or image aborts the whole run, whereas a failed page write below is
      // only logged.
      throw new RuntimeException(e);
    }
    
    try {
      Files.copy(
          new File("plugins/com.bralatix.sdldoc/images/bg2.png"), 
          new File(options.getOutputDirectory(), "bg2.png"));
    } catch (Exception e) {
      System.err.println("Failed to copy background image file:");
      throw new RuntimeException(e);
    }

  }

  /** Creates the default guide file */
  public static final void writeGuide() {
    writeFile("guide.html", options.getGuideSdl());
  }
  
  /**
   * Writes out a file.
   * @param fileName The name of the file to write the output to
   * @param sdlName The name of the SDL file to use to generate the data
   */
  public static final void writeFile(String fileName, String sdlName) {
    writeFile(fileName, sdlName, null);
  }
  
  /**
   * Writes out a file.
   * @param fileName The name of the file to write the output to
   * @param sdlName The name of the SDL file to use to generate the data
   * @param tag The SDL tag to present in the doc
   */
  public static final void writeFile(String fileName, String sdlName, com.bralatix.sdk.sdl.Tag tag) {
    File file = new File(options.getOutputDirectory(), fileName);
    
    try (PrintWriter pw = FileUtil.getBufferedUtf8PrintWriter(file)) {
      System.out.println("Writing " + file + "...");
      SdlEvaluator eval = sdl.createSdlEvaluator(null, sdlName);
      // The tag is null for the index and guide pages. For tag pages it becomes the tag in scope
      // for the template.
      eval.setScope(new GlobalScope_(null, null, tag));
      eval.eval(pw);
      pw.flush();
      
    } catch (IOException e) {
      // An I/O failure on one page is printed and skipped, so the remaining pages are still
      // written.
      e.printStackTrace();
    }
  }
  
  /**
   * Builds the output for the given tag
   * @param data The tag data
   */
  public static final void writeTag(SdlTagData data) {
    writeFile(data.getName() + ".html", options.getTagSdl(), data.getTag());
  }

}
