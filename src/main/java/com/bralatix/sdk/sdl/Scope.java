package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.view.OnThisPage;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Map;
import java.util.function.Supplier;

/**
 * A scope defines the variable namespace for an SDL template.  The base type
 *  is a global scope, which is local to one template.  All other scope types
 *  are "local", and the variables defined within them can only be used within
 *  them (and their lexical block within the template) and their children.
 * <p>
 * Scopes are <em>not</em> thread-safe.  They also have a concept of being "current"
 *  which is used to infer the current item while looping.
 *  
 */
public interface Scope extends GetPutProperty
{
  /**
   * Returns the context that was used to create this scope.
   */
  public Context getContext();

  /**
   * The current tag being evaluated in the scope.
   */
  public Tag getTag();
  
  public SdlFactory getSdlFactory();
  
  /**
   * Creates a new scope using this one as the parent.
   */
  public Scope create(Tag tag);

  //--------------------------------------------------------------------------
  // Local Variables API (Parent Function Variables, Local To Scope/Function Variables)
  //--------------------------------------------------------------------------

  /**
   * Returns true if the named variable is defined in this scope or any ancestor scope.
   */
  default public boolean hasVariable(String name)
  {
    // A variable explicitly set to null counts as undefined here, since only null is tested.
    return (getVariable(name) == null) ? false : true;
  }

  /**
   * Returns true if the named variable is defined and of the given type in this
   *  scope or any ancestor scope.
   */
  public default boolean hasVariable(String name, Class<?> type)
  {
    // A variable that exists but is of another type reports false, so this can disagree with the
    // one-argument form.
    return (getVariable(name, type) == null) ? false : true;
  }

  /**
   * Looks for the variable in this scope and returns the object, going back up
   *  the scope tree to locate the definition.  Returns null if not defined.
   */
  public Object getVariable(String name);

  /**
   * Looks for the variable in this scope and returns the object, going back up
   *  the scope tree to locate the definition.  Returns null if not defined, or if not of the expected type.
   */
  public default <T> T getVariable(String name, Class<T> type)
  {
    // Yields null both when the name is undefined and when the value is not assignable to the
    // type, so callers cannot tell the two apart.
    return ObjectsUtil.castIfAssignmentCompatible(getVariable(name), type);
  }

  /**
   * Explicitly creates/sets the variable in this scope, overriding any existing
   *  definition from a parent scope.
   */
  public void setVariable(String name, Object object);

  /**
   * Clears the named variable defined in this local scope or any ancestor loop scope. Same effect as
   *  {@link #setVariable(String, Object)} with null, but also eliminates variable shadowing.
   */
  public void clearLocalVariable(String name);

  /**
   * Finds the last CALL scope or the top level scope and defines it there.  
   *  Returns false if no match found (nothing is modified in that case).
   *  Normally used by <sdl:module>.
   * <p>
   *  NOTE: if the value is null, the variable is deleted.
   */
  public boolean modifyVariable(String name, Object object);

  //--------------------------------------------------------------------------
  // Global Variables API
  //--------------------------------------------------------------------------

  /**
   * Returns the named variable from the outermost scope, null if not defined.
   */
  public Object getGlobalVariable(String name);

  /**
   * Returns the named variable from the outermost scope, or null if undefined or incompatible type.
   */
  public <T> T getGlobalVariable(String name, Class<T> type);

  /**
   * Set the named variable in the outermost scope, ignoring any intermediate scopes (note: <code>null</code> values are permitted).
   */
  public void setGlobalVariable(String name, Object object);

  //--------------------------------------------------------------------------
  // Function Mappings
  //--------------------------------------------------------------------------

  /**
   * Returns the function mapping used to intercept include calls in
   *  this scope.
   */
  public Map<String,String> getFunctionMapping();

  //--------------------------------------------------------------------------
  // Current SDK Object API
  //--------------------------------------------------------------------------

  public CJournalRequest getCurrentJournalRequest();

  public void setCurrentJournalRequest(CJournalRequest journalRequest);

  public TractionUrlGenerator getCurrentUrlGenerator();

  public void setCurrentUrlGenerator(TractionUrlGenerator urlGenerator);

  public User getCurrentUser();

  public void setCurrentUser(User user);

  public Project getCurrentProject();

  public void setCurrentProject(Project project);

  public Entry getCurrentEntry();

  public void setCurrentEntry(Entry entry);

  public Item getCurrentItem();

  public void setCurrentItem(Item item);

  public Label getCurrentLabel();

  public void setCurrentLabel(Label label);

  public Reference getCurrentReference();

  public void setCurrentReference(Reference reference);

  public Attachment getCurrentAttachment();

  public void setCurrentAttachment(Attachment attachment);

  public File getCurrentFile();

  public void setCurrentFile(File file);

  /**
   * Read from the context, not from a scope variable, so setting a current object of this type on
   * the scope has no effect here.
   */
  default public Logo getCurrentLogo()
  {
    return getContext().getLogo();
  }

  /**
   * Fails with a NullPointerException when there is no current user.
   */
  default public IdCollectionSet getCurrentCollectionSet()
  {
    return getCurrentUser().getIdCollections(getContext());
  }

  public TokenRenderer getCurrentTokenRenderer();

  public Section getCurrentSection();

  public void setCurrentSection(Section section);

  public void setCurrentSkin(Skin skin);

  public Skin getCurrentSkin();

  /**
   * Looks in the current scope for a variable being used to track the current object of
   *  the class given.
   */
  public <T> T getCurrent(Class<T> clazz);

  /**
   * Defines a variable for the current object of the class given allowing it to be
   *  used on the current scope (or any child scope) for this template and any
   *  include templates.
   */
  public <T> void setCurrent(Class<T> clazz, T obj);

  /**
   * Looks for a variable for the current object of the class given, and if not set,
   *  registers the passed in object in the current scope (only).
   */
  public <T> T getAndSetCurrentLocal(Class<T> clazz, T obj);

  /**
   * Undefines the variable for the current object on the current scope.  Since the
   *  variable is defined locally, this does not affect the parent scope.
   */
  default public <T> void removeCurrent(Class<T> clazz)
  {
    // Passing null through setCurrent defines the slot locally as null, which hides any parent
    // value instead of exposing it.
    setCurrent(clazz, null);
  }

  /**
   * Looks in the current scope for a variable being used to track the current object of
   *  the class given <em>at the top level scope for this template</em>.  NOTE: this is
   *  used by <sdl:module> tags so that they don't have to care about the current objects (see
   *  <sdl:module><sdl:get> for easy access to the "current" object for this scope).
   */
  public <T> T getCurrentGlobal(Class<T> clazz);

  /**
   * Defines a variable for the current object of the class given so that all templates
   *  can access it, as long as they are using the same global scope. See {@link #getCurrentGlobal(Class)}
   *  See the comments on get up above for how this works.
   */
  public <T> void setCurrentGlobal(Class<T> clazz, T obj);

  //--------------------------------------------------------------------------
  // Stack Trace API
  //--------------------------------------------------------------------------

  /**
   * This adds to the stack trace for this scope (parent scopes are added too).
   */
  public void buildStackTrace(StringBuilder buf);

  //--------------------------------------------------------------------------
  // Function API
  //--------------------------------------------------------------------------
  
  public Scope findFunctionScope(String name);
    
  /**
   * Sets the name of the function that this scope is eval'ing, which is
   *  used to find overrides.
   */
  public void setFunctionName(String name);

  /**
   * Returns the name of the function that this scope is eval'ing, which is
   *  used to find overrides.  This is used exclusively for <sdl:yield>.
   */
  public String getFunctionName();
  
  //--------------------------------------------------------------------------
  // Looping Support
  //--------------------------------------------------------------------------

  /**
   * This returns the state of this scope, including a sane set of defaults 
   *  for things like loop count and index, if there is  a previous state then
   *  it also has the index of the previous looping construct.
   */
  public ReadOnlyLoopState getLoopState();

  public ReadWriteLoopState getReadWriteLoopState();

  //--------------------------------------------------------------------------
  // OnThisPage Tracking
  //--------------------------------------------------------------------------

  public OnThisPage getCurrentOnThisPage();
  
  /**
   * Fixed property-source name, so every scope reports the same name whatever its depth.
   */
  @Override public default String getName() { return "scope"; }

  /**
   * Properties written through the property API become local string variables in this scope,
   * shadowing any parent definition.
   */
  @Override public default void putProperty(String name, String value)
  {
    setVariable(name, value);
  }

  @Beta
  public void clearLocalVariables();

  @Beta
  public void clearGlobalVariables();

  /**
   * Lazily fills the current object: the supplier runs only when nothing is current yet, and a
   * null result is returned without being stored, so the supplier runs again on the next call.
   */
  default <T> T getOrCreateCurrent(Class<T> clazz, Supplier<? extends T> func)
  {
    T current = getCurrent(clazz);
    // An object that is current but explicitly null is treated the same as an absent one and gets
    // replaced.
    if (current == null)
    {
      current = func.get();
      if (current != null)
      {
        setCurrent(clazz, current);
      }
    }
    return current;
  }
}
