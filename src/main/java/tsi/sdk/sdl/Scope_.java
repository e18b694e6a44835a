/*
 * Provides the variable scope used while rendering a template: each scope keeps its own locals map
 * and "current" objects, and forwards any lookup it cannot answer to its parent, forming a chain
 * from innermost to outermost scope. Global variables, the function mapping and clearing globals
 * are always forwarded to the parent here, so only a scope that needs no parent can answer them
 * itself. create copies the field-held current objects into a child, while locals, loop state and
 * the function name stay behind and are reached through parent lookups. Current project, section,
 * skin and other typed values live in the locals map under keys built by VariableUtil, so they
 * follow the same shadowing rules as ordinary variables.
 */
package tsi.sdk.sdl;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.StaticForwardingGetProperty;
import com.bralatix.sdk.sdl.ReadOnlyLoopState;
import com.bralatix.sdk.sdl.ReadWriteLoopState;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.view.OnThisPage;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.TractionView;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.sdk.view.OnThisPage_;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import tsi.config.ConfigurationManager;

public class Scope_ implements Scope {

	/**
	 * Keys into the locals map, so the current section and project are inherited by child scopes
	 * through getVariable rather than copied by create.
	 */
	public static final String VAR_CURRENT_SECTION = VariableUtil.getVariableNameForCurrentTypeInstance(Section.class);
	public static final String VAR_CURRENT_PROJECT = VariableUtil.getVariableNameForCurrentTypeInstance(Project.class);

	protected final Context context;
	protected final Tag tag;
	protected final Scope_ parent;

	/**
	 * Created lazily by getReadWriteLoopState, or by getLoopState at a scope with no parent;
	 * create does not copy it into a child.
	 */
	protected ReadWriteLoopState loop;
	/**
	 * The current-object fields from here to curFile are copied into each child by create, so
	 * setting one in a child does not change the parent's.
	 */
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

	/**
	 * A null value here reads the same as a missing key in getVariable and getProperty, so the
	 * lookup falls through to the parent.
	 */
	protected final HashMap<String, Object> locals = new HashMap<String, Object>();

	public Scope_(Context context, Tag tag, Scope_ parent) {
		// The check goes through an overridable method, so a subclass that returns false from
		// requiresParentScope may be built with a null parent.
		if (requiresParentScope()) {
			Objects.requireNonNull(parent, () -> getClass().getName() + " requires parent Scope");
		}
		this.context = context;
		this.tag = tag;
		this.parent = parent;
	}

	@Override
	public String toString() {
		// With one parent that itself has no parent, the result is "scope:
		// locals={...}[globals={...}]": one '[' is opened per ancestor and numNested closing
		// brackets are appended at the end.
		final StringBuilder ret = new StringBuilder();
		ret.append("scope: ");
		Scope_ curParent = parent;
		appendLocals(ret);
		int numNested = 0;
		for (; curParent != null; numNested++) {
			ret.append('[');
			curParent.appendLocals(ret);
			curParent = curParent.parent;
		}
		ret.append("]".repeat(Math.max(0, numNested)));
		return ret.toString();
	}

	@Override
	public Scope create(Tag tag) {
		// The child gets the same context and has this scope as its parent; its locals start empty
		// but stay reachable through getVariable.
		final Scope_ ret = new Scope_(context, tag, this);
		ret.curuser = this.curuser;
		ret.curentry = this.curentry;
		ret.curitem = this.curitem;
		ret.curlabel = this.curlabel;
		ret.curreference = this.curreference;
		ret.curattachment = this.curattachment;
		ret.curFile = this.curFile;
		ret.jreq = this.jreq;
		ret.urlgen = this.urlgen;
		return ret;
	}

	@Override
	public final Context getContext() {
		return context;
	}

	@Override
	public final SdlFactory getSdlFactory() {
		// A scope built without a context still gets a factory from the configuration manager.
		if (context == null) {
			return ConfigurationManager.getSdlFactory();
		}
		return context.getSdlFactory();
	}

	@Override
	public final Tag getTag() {
		return tag;
	}

	@Override
	public Map<String, String> getFunctionMapping() {
		return parent.getFunctionMapping();
	}

	@Override
	public Object getGlobalVariable(String name) {
		return parent.getGlobalVariable(name);
	}

	@Override
	public <T> T getGlobalVariable(String name, Class<T> cls) {
		return ObjectsUtil.castIfAssignmentCompatible(getGlobalVariable(name), cls);
	}

	@Override
	public void setGlobalVariable(String name, Object value) {
		parent.setGlobalVariable(name, value);
	}

	@Override
	public Object getVariable(String name) {
		// Innermost scope wins: a local with a non-null value shadows any value of the same name
		// further up the chain.
		final Object ret = this.locals.get(name);
		if (ret != null) {
			return ret;
		}
		return parent.getVariable(name);
	}

	@Override
	public void setVariable(String name, Object value) {
		CollectionsUtil.putOrRemove(this.locals, name, value);
	}

	@Override
	public void clearLocalVariable(String name) {
		locals.remove(name);
	}

	@Override
	public boolean modifyVariable(String name, Object value) {
		// Updates the nearest scope in the chain that already holds the name, and defines it in
		// this scope only when none does; the return value is false in that case.
		final boolean isModified = modifyVariableUpScopeChain(name, value);
		if (!isModified) {
			this.locals.put(name, value);
		}
		return isModified;
	}

	@Override
	public String getProperty(String name) {
		// Resolves the same way as getVariable, but turns the value into text with toString.
		final Object ret = this.locals.get(name);
		if (ret != null) {
			return ret.toString();
		}
		return this.parent.getProperty(name);
	}

	@Override
	public Set<String> getPropertyNames() {
		// Lists only this scope's own names, not those inherited from parents.
		return Collections.unmodifiableSet(this.locals.keySet());
	}

	@Override
	public String getLocalProperty(String name) {
		return Objects.toString(this.locals.get(name), null);
	}

	@Override
	public GetProperty getLocals() {
		return StaticForwardingGetProperty.wrap(SimpleProperties.asGetProperty(this.locals));
	}

	@Override
	public CJournalRequest getCurrentJournalRequest() {
		// The fallback from the view or context is not stored, so each call looks it up again
		// until a request is set explicitly.
		if (this.jreq == null) {
			final TractionView view = context.getTractionView();
			if (view != null) {
				return view.getMainJournalRequest();
			}
			return context.getDefaultJournalRequest();
		}
		return this.jreq;
	}

	@Override
	public void setCurrentJournalRequest(CJournalRequest jreq) {
		this.jreq = jreq;
	}

	@Override
	public TractionUrlGenerator getCurrentUrlGenerator() {
		if (urlgen == null) {
			// Unlike the journal request, the generator from the context URL is cached in this
			// scope after the first call.
			urlgen = context.getUrl().getUrlGenerator();
		}
		return urlgen;
	}

	@Override
	public void setCurrentUrlGenerator(TractionUrlGenerator urlgen) {
		this.urlgen = urlgen;
	}

	@Override
	public User getCurrentUser() {
		// A user set on this scope, or copied in by create, overrides the context user.
		return this.curuser != null ? this.curuser : this.context.getUser();
	}

	@Override
	public void setCurrentUser(User user) {
		this.curuser = user;
	}

	@Override
	public Project getCurrentProject() {
		return getVariable(VAR_CURRENT_PROJECT, Project.class);
	}

	@Override
	public void setCurrentProject(Project project) {
		setVariable(VAR_CURRENT_PROJECT, project);
	}

	@Override
	public Entry getCurrentEntry() {
		return curentry;
	}

	@Override
	public void setCurrentEntry(Entry entry) {
		curentry = entry;
	}

	@Override
	public Item getCurrentItem() {
		return curitem;
	}

	@Override
	public void setCurrentItem(Item item) {
		this.curitem = item;
	}

	@Override
	public Label getCurrentLabel() {
		return curlabel;
	}

	@Override
	public void setCurrentLabel(Label label) {
		curlabel = label;
	}

	@Override
	public Reference getCurrentReference() {
		return this.curreference;
	}

	@Override
	public void setCurrentReference(Reference reference) {
		this.curreference = reference;
	}

	@Override
	public Attachment getCurrentAttachment() {
		return this.curattachment;
	}

	@Override
	public void setCurrentAttachment(Attachment attachment) {
		this.curattachment = attachment;
	}

	@Override
	public File getCurrentFile() {
		return this.curFile;
	}

	@Override
	public void setCurrentFile(File file) {
		this.curFile = file;
	}

	@Override
	public OnThisPage getCurrentOnThisPage() {
		// There is only one onthispage variable for the whole request.
		final String varName = VariableUtil.getVariableNameForCurrentTypeInstance(OnThisPage.class);
		// A single instance is stored as a global, so the first call from any scope creates it and
		// every later call in the chain shares it.
		OnThisPage otp = getGlobalVariable(varName, OnThisPage.class);
		if (otp == null) {
			otp = new OnThisPage_();
			setGlobalVariable(varName, otp);
		}
		return otp;
	}

	@Override
	public TokenRenderer getCurrentTokenRenderer() {
		// No setter exists here; the value has to be set as a variable under this exact name, in
		// this scope or an ancestor.
		return getVariable("current.TokenRenderer", TokenRenderer.class);
	}

	@Override
	public Section getCurrentSection() {
		return getVariable(VAR_CURRENT_SECTION, Section.class);
	}

	@Override
	public void setCurrentSection(Section section) {
		setVariable(VAR_CURRENT_SECTION, section);
	}

	@Override
	public void setCurrentSkin(Skin skin) {
		setCurrent(Skin.class, skin);
	}

	@Override
	public Skin getCurrentSkin() {
		final Skin skin = getCurrent(Skin.class);
		if (skin == null) {
			// With no skin set in this scope or any ancestor, the skin of the context's view
			// assembly is used.
			return getContext().getViewAssembly().getSkin();
		}
		return skin;
	}

	@Override
	public void buildStackTrace(StringBuilder stack) {
		// Frames are appended innermost first, then each ancestor in turn; scopes without a tag
		// add nothing.
		if (this.tag != null) {
			this.tag.addToStack(this, stack);
		}
		if (this.parent != null) {
			this.parent.buildStackTrace(stack);
		}
	}

	@Override
	public Scope findFunctionScope(String functionName) {
		// Returns the nearest scope, starting with this one, whose function name matches; if no
		// scope matches, this scope is returned.
		if (functionName == null) {
			return this;
		}
		Scope_ cur = this;
		do {
			if (functionName.equals(cur.functionName)) {
				return cur;
			}
		} while ((cur = cur.parent) != null);
		return this;
	}

	@Override
	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	@Override
	public String getFunctionName() {
		return this.functionName;
	}

	@Override
	public <T> T getCurrent(Class<T> cls) {
		return getVariable(VariableUtil.getVariableNameForCurrentTypeInstance(cls), cls);
	}

	@Override
	public <T> void setCurrent(Class<T> cls, T val) {
		setVariable(VariableUtil.getVariableNameForCurrentTypeInstance(cls), val);
	}

	@Override
	public <T> T getAndSetCurrentLocal(Class<T> cls, T val) {
		final String varName = VariableUtil.getVariableNameForCurrentTypeInstance(cls);
		// Reads only this scope's locals, not the parent's, so the returned value is what this
		// scope held before; it is null if nothing was set or the type does not fit.
		final T currentLocal = ObjectsUtil.castIfAssignmentCompatible(this.locals.get(varName), cls);
		setVariable(varName, val);
		return currentLocal;
	}

	@Override
	public <T> T getCurrentGlobal(Class<T> cls) {
		return getGlobalVariable(VariableUtil.getVariableNameForCurrentTypeInstance(cls), cls);
	}

	@Override
	public <T> void setCurrentGlobal(Class<T> cls, T val) {
		setGlobalVariable(VariableUtil.getVariableNameForCurrentTypeInstance(cls), val);
	}

	@Override
	public ReadOnlyLoopState getLoopState() {
		// Returns the nearest loop state up the chain; a new one is created only at a scope with
		// no parent and no state of its own.
		if (this.loop != null) {
			return this.loop;
		} else if (this.parent != null) {
			return this.parent.getLoopState();
		}
		this.loop = new ReadWriteLoopState();
		return this.loop;
	}

	@Override
	public ReadWriteLoopState getReadWriteLoopState() {
		// Creates the state in this scope, so from then on it shadows any ancestor's state for
		// getLoopState calls from this scope and its children.
		if (this.loop == null) {
			this.loop = new ReadWriteLoopState();
		}
		return this.loop;
	}

	@Override
	public void clearLocalVariables() {
		this.locals.clear();
	}

	@Override
	public void clearGlobalVariables() {
		this.parent.clearGlobalVariables();
	}

	public final Scope getParent() {
		return parent;
	}

	protected boolean requiresParentScope() {
		return true;
	}

	protected boolean modifyVariableUpScopeChain(String name, Object value) {
		// containsKey also counts names mapped to null, so such an entry is updated here instead
		// of further up.
		final boolean isLocal = this.locals.containsKey(name);
		if (isLocal) {
			this.locals.put(name, value);
			return true;
		}
		return modifyVariableInParent(name, value);
	}

	protected boolean modifyVariableInParent(String name, Object value) {
		return this.parent.modifyVariableUpScopeChain(name, value);
	}

	private final void appendLocals(StringBuilder ret) {
		// Only a scope with no parent is labelled as holding globals.
		if (this.parent == null) {
			ret.append("globals");
		} else {
			ret.append("locals");
		}
		ret.append('=');
		ret.append(CollectionsUtil.safeToString(this.locals));
	}
}
