package com.bralatix.sdldoc.doclet;

import com.sun.javadoc.ClassDoc;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.DynamicIncludeTag;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.BlockTag;
import com.bralatix.sdk.sdl.tag.FunctionTag;
import com.bralatix.sdk.sdl.tag.ImportTag;
import com.bralatix.sdk.util.FormUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import tsi.config.ConfigurationManager;
import tsi.config.VirtualConfiguration;

/** 
 * This class is used to lookup and parsed JavaDoc information based on 
 * a SDL tag name. 
 */
public class SdlTagData implements Comparable<SdlTagData> {

  public static SdlTagData getCurrent(Scope scope) {
    return (SdlTagData)scope.getVariable("current.SdlTagData");
  }
  
  public static void setCurrent(Scope scope, SdlTagData cur) {
    scope.setVariable("current.SdlTagData", cur);
    cur.modifyScope(scope);
  }
  
  private static final CompiledTemplate fakeCompiledTemplate() {
    return ConfigurationManager.getSdlFactory().createTemplate(
            "com.bralatix.sdl.gwtrpc.shared");
  }
  
  private static final Configuration fakeConfiguration(String name, String filepath) {
    return (Configuration)new VirtualConfiguration(name, filepath, new HashMap<>(), new HashMap<>());
  }
  
  public static final SdlTagData getTagData(String tagname) {
    
    // return the existing data, if any
    SdlTagData exist = SdlDoclet.tags.get(tagname);
    // The lookup is by name. This cache is what stops recursion through parent/child/related
    // references from looping forever.
    if (exist != null) return exist;

    // we need to create and store the tag data
    Tag tag;
    String className;
    
    // handle special cases here
    if ("sdl.include".equals(tagname)) {
      // These built-in tags are not created from configuration, so each gets a hand-made tag plus
      // a virtual configuration and a fixed class name.
      tag = new DynamicIncludeTag(fakeCompiledTemplate(), null);
      tag.setConfiguration(fakeConfiguration("sdl.include",
              "config/sdl/tags/sdl.include.properties"));
      className = "com.bralatix.sdk.sdl.DynamicIncludeTag";
    } 
    else if ("sdl.function".equals(tagname)) {
      tag = new FunctionTag("");
      tag.setConfiguration(fakeConfiguration("sdl.function", "config/sdl/tags/sdl.function.properties"));
      className = "com.bralatix.sdk.sdl.tag.FunctionTag";
    }
    else if ("sdl.block".equals(tagname)) {
      tag = new BlockTag("");
      tag.setConfiguration(fakeConfiguration("sdl.block", "config/sdl/tags/sdl.block.properties"));
      className = "com.bralatix.sdk.sdl.tag.BlockTag";
    }
    else if ("sdl.import".equals(tagname)) {
      tag = new ImportTag();
      tag.setConfiguration(fakeConfiguration("sdl.import", "config/sdl/tags/sdl.import.properties"));
      className = "com.bralatix.sdk.sdl.tag.ImportTag";
    }
    else {
      // create a tag from the configuration
      tag = SdlDoclet.sdl.createTag(null, tagname);

      // make sure we have a configuration
      if (tag == null || tag.getConfiguration() == null) {
        System.err.println("ERROR with " + tagname);
        className = null;
      }
      else {
        // find the class that holds this tag definition
        className = tag.getConfiguration().getProperty("class");      
      }
    }
    
    // if we couldn't find a class name, bail here
    if (className == null) return null;
    
    // now, using the root javadoc, find the javadoc for the given class
    ClassDoc doc = SdlDoclet.root.classNamed(className);
    if (doc == null) {
      // Tags whose class is not part of this javadoc pass are skipped, and null is returned to
      // callers.
      return null;
    }
    
    // create and return the SdlTagData instance
    SdlTagData data = new SdlTagData(tag, doc);
    
    // add this to the output list
    SdlDoclet.addTagToOutputList(data);

    // force the generation of the relevent tags before returning the value
    // calling these methods will populate the internal lists with the reference
    // values, faster assuming we need these values anyway.
    data.getParents();
    data.getChildren();
    data.getRelated();
    
    // return the data
    return data;
  }
  
  public final SdlTagData getSuper() {
    ClassDoc sprdoc = doc.superclass();
        
    // we dont want to make data for the basic tag class
    if (! "Tag".equals(sprdoc.typeName())) {
        SdlTagData data = new SdlTagData(null, sprdoc);
        return data;
    }

    return null;
  }
  
  /** The SDL tag instance that defines this tag, or null if none found */
  private Tag tag;
  
  /** The class that this tag is defined by */
  private ClassDoc doc;
  
  /** A sorted list of parent tags */
  private TreeSet<SdlTagData> parents = null;
  
  /** A sorted list of child tags */
  private TreeSet<SdlTagData> children = null;
  
  /** A sorted list of related tags */
  private TreeSet<SdlTagData> related = null;
  
  /** Constructor. */
  public SdlTagData(Tag tag, ClassDoc doc) {
    this.tag = tag;
    this.doc = doc;
  }
  
  /**
   * Returns the name of the tag. 
   */
  public String getName() {
    try {
    return tag.getName();
    }
    catch (NullPointerException e) {
      return doc.typeName();
    }
  }
  
  public Tag getTag() {
    return tag;
  }
  
  public boolean isDeprecated() {
    return tag != null ? SimpleProperties.loadBoolean(tag.getConfiguration(), "deprecated", false) : false;
  }
  public String getReplacement() {
    return tag != null ? SimpleProperties.loadString(tag.getConfiguration(), "replacement", null) : null;
  }
  public String getType() {
    if (tag instanceof LoopTag) {
      return "loop";
    }
    if (tag instanceof BooleanTag) {
      return "boolean";
    }
    if (tag instanceof DateTag) {
      return "date";
    }
    return "value";
  }
  
  public com.sun.javadoc.Tag[] getAttributes() {
    return doc.tags("attribute");
  }
  
  /**
   * This is used to map related tags immediately after reading the data in.
   * It populates the internal maps with the appropriaet SdlTagData instances.
   */
  public void matchRelatedTags() {
    // put this tag into the "parent" set of its children
    for(SdlTagData child : getChildren()) {
      child.addParent(this);
    }
    
    // put this tag into the "child" set of its parent
    for(SdlTagData parent : getParents()) {
      parent.addChild(this);
    }

    // copy the related set to each related tag
    for(SdlTagData tag : getRelated()) {
      // The whole related set, less the related tag itself, is merged into that tag. Adding
      // this then makes the relation symmetric.
      tag.addRelated(related);
      tag.getRelated().remove(tag);
      tag.addRelated(this);
    }
  }
  
  public void addParent(SdlTagData parent) {
    getParents().add(parent);
  }
  public Set<SdlTagData> getParents() {
    // Filled lazily on first access, from the configuration property and then the javadoc tags,
    // including those of superclasses.
    if (parents == null) {
      parents = new TreeSet<SdlTagData>();
      getTagsFromProperty("parent", parents);
      getTagsFromJavaDoc("parent", parents);
    }
    return parents;
  }
  
  public void addChild(SdlTagData child) {
    getChildren().add(child);
  }
  public Set<SdlTagData> getChildren() {
    if (children == null) {
      children = new TreeSet<SdlTagData>();
      getTagsFromProperty("child", children);
      getTagsFromJavaDoc("child", children);
    }
    return children;
  }
  
  public void addRelated(Collection<SdlTagData> tags) {
    getRelated().addAll(tags);
  }
  public void addRelated(SdlTagData tag) {
    getRelated().add(tag);
  }
  public Set<SdlTagData> getRelated() {
    if (related == null) {
      related = new TreeSet<SdlTagData>();
      getTagsFromProperty("related", related);
      getTagsFromJavaDoc("related", related);
    }
    return related;
  }
  
  private void getTagsFromProperty(String propertyName, TreeSet<SdlTagData> set) {
    // Superclass instances have no tag, so they contribute only javadoc tags. Note this also skips
    // their own superclasses here.
    if (tag == null) return;
    List<String> taglist = SimpleProperties.loadList(tag.getConfiguration(), propertyName);
    getTags(taglist, set);

    // if there is a superclass, get the tags from it, too
    SdlTagData spr = getSuper();
    if (spr != null)
      spr.getTagsFromProperty(propertyName, set);
  }
  
  private void getTagsFromJavaDoc(String attributeName, TreeSet<SdlTagData> set) {
    if (doc == null) return;
    com.sun.javadoc.Tag[] tags = doc.tags(attributeName);
    List<String> taglist = Arrays.stream(tags).map( tag -> tag.text().trim() ).collect(Collectors.toList());
    getTags(taglist, set);
    
    // if there is a superclass, get the tags from it, too
    SdlTagData spr = getSuper();
    if (spr != null)
      spr.getTagsFromJavaDoc(attributeName, set);
  }

  private void getTags(Collection<String> tags, TreeSet<SdlTagData> set) {
    if (tags == null) return;
    
    ArrayList<String> sortedMatches = new ArrayList<>();

    for (String value : tags) {
      // get all tag names that match the text
      String[] tagNames = SdlDoclet.sdl.getMatchingTagNames(value);
      
      // collect the distinct tag names
      for(String tagName : tagNames) {
        if (!sortedMatches.contains(tagName)) {
          sortedMatches.add(tagName);
        }
      }
    }
    
    // Names are resolved in case-insensitive order, which fixes the order in which new tag data
    // gets created.
    Collections.sort(sortedMatches, String.CASE_INSENSITIVE_ORDER);
    
    for(String tagName : sortedMatches) {
      // Unknown or undocumented names return null and are dropped.
      SdlTagData data = SdlTagData.getTagData(tagName);
      if (data != null) {
        set.add(data);
      }
    }
  }

  /** Cleans the example text */
  private static final String cleanExample(String text) {
    text = text.trim();
    if (text.startsWith("<pre>")) text = text.substring(5);
    // Strips a single wrapping pre element; the 5 and 6 are the lengths of "<pre>" and "</pre>".
    if (text.endsWith("</pre>")) text = text.substring(0, text.length()-6);
    text = text.trim();
    // The text is escaped for XML so template output shows the markup literally.
    return FormUtil.cvtForXML(text);
  }
  
  public String[] getExamples() {
    // create the set of example texts to return
    TreeSet<String> set = new TreeSet<String>();
    
    if (tag != null) {
      // get the list of example arguments from the Tag configuration
      List<String> taglist = SimpleProperties.loadList(tag.getConfiguration(), "example")
              .stream()
              .map( propValue -> { return cleanExample(propValue); })
              .collect(Collectors.toList());
    
      // fill out the set
      set.addAll(taglist);
    }
    
    if (doc != null) {
      // get the list of example arguments from the class JavaDoc
      com.sun.javadoc.Tag[] tags = doc.tags("example");
      List<String> taglist = Arrays.stream(tags)
              .map( tag -> { return cleanExample(tag.text()); })
              .collect(Collectors.toList());
      
      // fill out the set
      set.addAll(taglist);
    }

    // create and fill out the array
    String[] ret = new String[set.size()];
    set.toArray(ret);
    return (ret);
  }

  public String getHref() {
    return getName() + ".html";
  }
  
  public String getComment() {
    // Blank lines, meaning paragraph breaks, under any of the three newline styles become two line
    // breaks.
    return getRawComment().replaceAll("(\\r\\n\\s*\\r\\n|\\n\\s*\\n|\\n\\r\\s*\\n\\r)", "<br><br>");
  }
  protected String getRawComment() {
    // try pulling the description from the tag
    String fromTagConfig = (tag == null) ? null : tag.getDescription();
    if (fromTagConfig != null) {
      return fromTagConfig;
    }
    
    // we couldn't get it from the tag, or there is no tag, so pull the description from JavaDoc
    if (doc == null) System.err.println("NULL: " + getName());
    return SdlDoclet.getProcessedComment(doc);
  }
  
  
  /**
   * Dumps out the data in a given ClassDoc instance.
   * @param cls The ClassDoc for the class that represents the tag definition
   */
  private static final void dumpClass(ClassDoc cls) {
    System.err.println("----------------------------------------------------------------------");
    System.err.println(cls.commentText());
    System.err.println("----------------------------------------------------------------------");
    com.sun.javadoc.Tag[] attributes = cls.tags("attribute");
    for(com.sun.javadoc.Tag attr : attributes) {
      System.err.println("kind: " + attr.kind());
      System.err.println("name: " + attr.name());
      System.err.println("text: " + attr.text());
    }
    System.err.println(cls);
  }

  public void modifyScope(Scope scope) {
    scope.setVariable("sdldoc.tag.name", getName());
    scope.setVariable("sdldoc.tag.comment", getComment());
    scope.setVariable("sdldoc.tag.type", getType());
    scope.setVariable("sdldoc.tag.deprecated", NativeTypeConversion.boolean2string(isDeprecated()));
    scope.setVariable("sdldoc.tag.replacement", getReplacement());
    scope.setVariable("sdldoc.tag.href", getHref());
    scope.setVariable("current.SdlTagData", this);
  }
  

  
  @Override
  public boolean equals(Object other) {
    if (other instanceof SdlTagData) {
      // Identity is the tag name alone, consistent with hashCode. compareTo, however, ignores
      // case, so names differing only in case collide in the TreeSets.
      return getName().equals(((SdlTagData)other).getName());
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    return getName().hashCode();
  }
  
  @Override
  public int compareTo(SdlTagData other) {
    return String.CASE_INSENSITIVE_ORDER.compare(this.getName(), other.getName());
  }

  public boolean isOkForDocumentation() {
      if(doc != null) {
          com.sun.javadoc.Tag[] tags = doc.tags("nosdldoc");
          // A class carrying a nosdldoc tag is excluded; instances without a class doc are never
          // documented.
          return (tags == null || tags.length == 0);
      }
      return false;
  }
  
}
