package tsi.sdk.sdl;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.props.LeafPropStore2;
import com.bralatix.sdk.props.ObjectStore;
import com.bralatix.sdk.props.SimpleObjectStore;
import com.bralatix.sdk.sdl.ReadOnlyLoopState;
import com.bralatix.sdk.sdl.ReadWriteLoopState;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.view.OnThisPageEntry;
import com.bralatix.sdk.view.TractionView;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Template evaluation scope. Variable reads fall through to the parent chain; writes with
 * setVariable stay local. Everything "global" is delegated to the parentless root, GlobalScope_.
 */
public class Scope_ implements Scope
{
   protected Context context;
   protected Tag tag;
   protected Scope_ parent;
   protected ReadWriteLoopState loop;
   
   protected User curuser;
   protected Entry curentry;
   protected Item curitem;
   protected Label curlabel;
   protected Reference curreference;
   protected Attachment curattachment;
   protected File curFile;
   protected CJournalRequest jreq;
   protected TractionUrlGenerator urlgen;


   protected String functionName;
   protected final HashMap<String,Object> locals = new HashMap<String,Object>();
   
   @Override
  public String toString() {
     StringBuilder ret = new StringBuilder();
     ret.append("scope: ");
     // Each ancestor's locals are nested one bracket deeper, e.g. "scope:
     // locals={a=1}[globals={b=2}]" for a two-level chain.
     Scope_ curParent = this.parent;
     this.appendLocals(ret);
     int nested = 0;
     while (curParent != null) {
        nested++;
        ret.append("[");
        curParent.appendLocals(ret);
        
        // descend ...
        curParent = curParent.parent;
     }
     for (int i=0 ; i < nested ; i++) {
        ret.append("]");
     }
     
     return ret.toString();
  }

  private final void appendLocals(StringBuilder ret) {
     if (parent == null) {
        ret.append("globals");
     } else {
        ret.append("locals");
     }
     ret.append("=");
     ret.append(CollectionsUtil.safeToString(this.locals));
  }

  
   
   public Scope_(Context context, Tag tag, Scope_ parent)
   {
       // Subclasses that override requiresParentScope() are exempt from this check.
       if (parent == null && requiresParentScope()) {
           throw new NullPointerException("Scope_ should always have a parent!");
       }

       this.context = context;
       this.tag = tag;
       this.parent = parent;
   }

   /**
    * Sub-classes must override this to return <code>false</code>
    * to allow a <code>null</code> parent.
    * 
    * @return <code>True</code> by default.
    */
   protected boolean requiresParentScope() {
       return true;
   }
   
   /**
    * @see com.bralatix.sdk.sdl.Scope#create(com.bralatix.sdk.sdl.Tag)
    */
   @Override
   public Scope create(Tag tag)
   {
       // The current-object fields are copied by reference at creation time. Later setters on the
       // parent do not reach an already-created child.
       Scope_ ret = new Scope_(context, tag, this);
       ret.curuser = curuser;
       ret.curentry = curentry;
       ret.curitem = curitem;
       ret.curlabel = curlabel;
       ret.curreference = curreference;
       ret.curattachment = curattachment;
       ret.curFile = curFile;
       ret.jreq = jreq;
       ret.urlgen = urlgen;
       
       // don't copy the function name
       return ret;
   }

   @Override
   public final Context getContext()
   {
      return context;
   }

   @Override
   public final Tag getTag()
   {
      return tag;
   }

   public final Scope getParent()
   {
      return parent;
   }

   /**
    * @see Scope#getFunctionMapping()
    */
   @Override
   public Map<String,String> getFunctionMapping()
   {
      // This and the other global delegations dereference parent directly, so they rely on the
      // root scope overriding them.
      return parent.getFunctionMapping();
   }

   /**
    * @see Scope#getGlobalVariable(String)
    */
   @Override
   public Object getGlobalVariable(String name)
   {
      return parent.getGlobalVariable(name);
   }

   /**
    * @see Scope#getGlobalVariable(String, Class)
    */
   @Override
   @SuppressWarnings("unchecked")
   public <T> T getGlobalVariable(String name, Class<T> cls)
   {
      return (T) ObjectsUtil.castIfAssignmentCompatible(getGlobalVariable(name), cls);
   }

   @Override
   public void setGlobalVariable(String name, Object value)
   {
      parent.setGlobalVariable(name, value);
   }

   @Override
   public Object getVariable(String name)
   {
      Object ret = locals.get(name);
      // A local mapped to null is never stored (setVariable removes it), so a null here always
      // means look further up.
      return ret != null ? ret : parent.getVariable(name);
   }

   /**
    * @see Scope#getVariable(String, Class)
    */
   @Override
   @SuppressWarnings("unchecked")
   public <T> T getVariable(String name, Class<T> cls)
   {
      return (T) ObjectsUtil.castIfAssignmentCompatible(getVariable(name), cls);
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#setVariable(java.lang.String, java.lang.Object)
    */
   @Override
   public void setVariable(String name, Object value)
   {
      // Setting null removes the local, which uncovers any parent value of the same name instead
      // of hiding it.
      if(value == null) {
         locals.remove(name);
      }
      else {
         locals.put(name, value);
      }
   }

   /**
    * Updates the nearest scope that already defines the name. Otherwise it creates the variable
    * locally and returns false. Unlike setVariable, a null value is stored, not removed.
    */
   @Override
   public boolean modifyVariable(String name, Object value) {
      // Look up the scope chain, starting with this scope ...
      boolean isModified = modifyVariableUpScopeChain(name, value);

      // if we made it back here and it wasn't modified ... set in our local scope
      if (!isModified) {
         this.locals.put(name, value);
      }
      
      // return if it's modified or not ...
      return isModified;
   }
   
   /** 
    * Scan up the chain to see if the variable's there
    */
   protected boolean modifyVariableUpScopeChain(String name, Object value) {
      // See if we're local or not
      boolean isLocal = this.locals.containsKey(name);
      if (isLocal) {
         this.locals.put(name, value);
         return true;
      }

      // nope ... keep going
      return modifyVariableInParent(name, value);
   }
   
   /**
    * Do the parent scope lookup ...
    */
   protected boolean modifyVariableInParent(String name, Object value) {
      return parent.modifyVariableUpScopeChain(name, value);
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#getProperty(java.lang.String)
    */
   @Override
   public String getProperty(String name)
   {
      // fetch the variable
      Object ret = locals.get(name);

      // variables can be anything, but properties are traditionally
      // always strings, so we return a string version of the result
      return (ret != null ? ret.toString() : parent.getProperty(name));
   }


   @Override
   public String[] getPropertyNames()
   {
      // Lists only this scope's own names, not inherited ones.
      Set<? super String> set = locals.keySet();
      return set.toArray(new String[set.size()]);
   }

   @Override
   public void putProperty(String name, String value)
   {
      setVariable(name, value);
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#getCurrentJournalRequest()
    */
   @Override
   public CJournalRequest getCurrentJournalRequest()
   {
       // An unset request falls back to the view's main request, or the context default when there
       // is no view. The fallback is not cached.
       if (jreq == null) {
           TractionView view = context.getTractionView();
           return (view != null
                   ? view.getMainJournalRequest()
                   : context.getDefaultJournalRequest());
       }
       else {
           return jreq;
       }
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#setCurrentJournalRequest(com.bralatix.sdk.CJournalRequest)
    */
   @Override
   public void setCurrentJournalRequest(CJournalRequest jreq)
   {
      this.jreq = jreq;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#getCurrentUrlGenerator()
    */
   @Override
   public TractionUrlGenerator getCurrentUrlGenerator()
   {
      // The generator is cached on first use, but only in this scope, not in the parent.
      if (urlgen == null) {
         urlgen = context.getUrl().getUrlGenerator();
      }
      return urlgen;
   }
   
   /**
    * Wrapper for {@link #getCurrentUrlGenerator()}.
    */
   @Override
   public final TractionUrlGenerator getCurrentUrl_Urlgen() {
       return getCurrentUrlGenerator();
   }
   
   /* 
    * @see com.bralatix.sdk.sdl.Scope#getCurrentServerSettings() :
    * does not require either a subviewreq or a TractionView instantiation.
    */
   @Override
   public ServerSettings getCurrentServerSettings() {
       return context.getServer().getSettings();
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#setCurrentUrlGenerator(com.bralatix.sdk.TractionUrlGenerator)
    */
   @Override
   public void setCurrentUrlGenerator(TractionUrlGenerator urlgen)
   {
      this.urlgen = urlgen;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#getCurrentUser()
    */
   @Override
   public User getCurrentUser()
   {
      return (curuser != null ? curuser : context.getUser());
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#setCurrentUser(com.bralatix.sdk.User)
    */
   @Override
   public void setCurrentUser(User user)
   {
      curuser = user;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#getCurrentEntry()
    */
   @Override
   public Entry getCurrentEntry()
   {
      return curentry;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#setCurrentEntry(com.bralatix.sdk.Entry)
    */
   @Override
   public void setCurrentEntry(Entry entry)
   {
      curentry = entry;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#getCurrentItem()
    */
   @Override
   public Item getCurrentItem()
   {
      return curitem;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#setCurrentItem(com.bralatix.sdk.Item)
    */
   @Override
   public void setCurrentItem(Item item)
   {
      curitem = item;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#getCurrentLabel()
    */
   @Override
   public Label getCurrentLabel()
   {
      return curlabel;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#setCurrentLabel(com.bralatix.sdk.Label)
    */
   @Override
   public void setCurrentLabel(Label label)
   {
      curlabel = label;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#getCurrentReference()
    */
   @Override
   public Reference getCurrentReference()
   {
      return curreference;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#setCurrentReference(com.bralatix.sdk.Reference)
    */
   @Override
   public void setCurrentReference(Reference reference)
   {
      curreference = reference;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#getCurrentAttachment()
    */
   @Override
   public Attachment getCurrentAttachment()
   {
      return curattachment;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#setCurrentAttachment(com.bralatix.sdk.Attachment)
    */
   @Override
   public void setCurrentAttachment(Attachment attachment)
   {
      curattachment = attachment;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#getCurrentLogo()
    */
   @Override
   public Logo getCurrentLogo()
   {
      return context.getLogo();
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#getCurrentFile()
    */
   @Override
   public File getCurrentFile()
   {
      return curFile;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#setCurrentFile(com.bralatix.sdk.File)
    */
   @Override
   public void setCurrentFile(File file)
   {
      curFile = file;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#getCurrentOnThisPage()
    */
   @Override
   public Map<String,OnThisPageEntry> getCurrentOnThisPage()
   {
      // Stored as a global so every scope in the chain shares one map, created on first access.
      @SuppressWarnings("unchecked")
      Map<String,OnThisPageEntry> otp = (Map<String,OnThisPageEntry>)getGlobalVariable("Global.OnThisPage");
      if(otp == null) {
         otp = new HashMap<String,OnThisPageEntry>();
         setGlobalVariable("Global.OnThisPage", otp);
      }
      return otp;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#getCurrentCollectionSet()
    */
   @Override
   public IdCollectionSet getCurrentCollectionSet()
   {
      return getCurrentUser().getIdCollections(getContext());
   }
   
   /**
    * @see com.bralatix.sdk.sdl.Scope#getCurrentTokenRenderer()
    */
   @Override
   public TokenRenderer getCurrentTokenRenderer() {
       return getVariable("current.TokenRenderer", TokenRenderer.class);
   }

   @Override
   public void buildStackTrace(StringBuffer stack)
   {
      // Ask the current Tag to add itself
      if(tag != null) {
         tag.addToStack(this, stack);
      }

      // Ask the parent to do the same
      if(parent != null) {
         parent.buildStackTrace(stack);
      }
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#findFunctionScope(java.lang.String)
    */
   @Override
   public Scope findFunctionScope(String functionName)
   {
      if(functionName == null) {
         return this;
      }
      
      // Look through the scope hierarchy to find the function's scope
      Scope_ cur = this;
      // Walks from this scope to the root. If no scope carries the name, this scope is returned,
      // same as for a null name.
      do {
         if(functionName.equals(cur.functionName)) {
            return cur;
         }
      }
      while((cur = cur.parent) != null);
      
      return this;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#setFunctionName(java.lang.String)
    */
   @Override
   public void setFunctionName(String functionName)
   {
      this.functionName = functionName;
   }

   /**
    * @see com.bralatix.sdk.sdl.Scope#getFunctionName()
    */
   @Override
   public String getFunctionName()
   {
      return functionName;
   }
   
   private static final <T> String cls2var(Class<T> cls) {
       // e.g. a TokenRenderer.class argument gives the variable "current.TokenRenderer". Classes
       // with the same simple name share one key.
       return "current." + cls.getSimpleName();
   }

   /* (non-Javadoc)
    * @see com.bralatix.sdk.sdl.Scope#getCurrent(java.lang.Class)
    */
   @Override
   public <T> T getCurrent(Class<T> cls) {
       return getVariable(cls2var(cls), cls);
   }

   /* (non-Javadoc)
    * @see com.bralatix.sdk.sdl.Scope#setCurrent(java.lang.Class, java.lang.Object)
    */
   @Override
   public <T> void setCurrent(Class<T> cls, T val) {
       setVariable(cls2var(cls), val);
   }

   /**
    * Returns the current loop state.
    */
   @Override
   public ReadOnlyLoopState getLoopState() {
       ReadOnlyLoopState loop;
       // Uses the nearest loop state up the chain. Only the root creates and keeps a new one when
       // none exists.
       if (this.loop != null) {
           loop = this.loop;
       }
       else if (parent != null) {
           loop = parent.getLoopState();
       }
       else {
           ReadWriteLoopState state = new ReadWriteLoopState();
           loop = state;
           this.loop = state;
       }
       return loop;
   }

    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Scope#getReadWriteLoopState()
     */
    @Override
    public ReadWriteLoopState getReadWriteLoopState() {
        ReadWriteLoopState loop;
        if (this.loop != null) {
            loop = this.loop;
        }
        else {
            // Unlike getLoopState, this never looks at the parent. It gives this scope its own
            // loop state, which shadows any ancestor's for later reads.
            this.loop = loop = new ReadWriteLoopState();
        }
        return loop;
    }
    
    /** 
     * Clears out the local variables of this scope.
     */
    public void clearVariables() {
       this.locals.clear();
    }
    
    /**
     * Delegates to the parent scope; the global scope clears its own variables.
     */
    public void clearGlobalVariables() {
       // recurse on the parent scope 
       this.parent.clearGlobalVariables();
    }
    
    /**
     * Essentially a wrapper that adds a view to the object store
     * @return an object store backed by this scope
     */
    @Override
    public final ObjectStore asObjectStore() {
        // Each call wraps this live scope, so property writes through the store land in this
        // scope's locals.
        return new SimpleObjectStore(new ScopePropStore2());
    }
    

   /**
    * Wrapper to allow this scope object to be used as a property store.
    * 
    */
   private final class ScopePropStore2 extends LeafPropStore2 {               
      @Override
      public final String getName() {
          return "scope"; // some arbitrary constant
      }
      
      @Override
      public final String getProperty(String name) {
          return Scope_.this.getProperty(name);
      }
      
      @Override
      public final String[] getPropertyNames() {
          return Scope_.this.getPropertyNames();
      }
      
      @Override
      public final void putProperty(String name, String value) {
          Scope_.this.putProperty(name, value);
      }

      @Override
      public final int commitChanges(AdminRecord rec) {
          // there's nothing to actually commit
          return 2;
      }
      
   }

}
