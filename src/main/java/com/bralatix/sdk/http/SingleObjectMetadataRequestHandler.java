/*
 * Resolves the single object a metadata request is aimed at and exposes it to the scope before
 * subclass scope changes run. modifyScope reads the target path parts from a request attribute,
 * dispatches on the first part to a per-type resolver, and then passes the resolved object to an
 * overridable hook. Most resolvers validate the remaining path parts with the static part helpers,
 * load the object through the context's factory, journal or selector, and then record it in the
 * scope. A malformed path or unknown ID therefore surfaces as a MessageException before the hook
 * runs.
 */
package com.bralatix.sdk.http;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SingleObjectMetadataRequestHandler extends SimpleSdlRequestHandler {

  /**
   * Consumes every remaining part and returns all of them, treating requiredPartCount as a
   * minimum; a blank part anywhere, or fewer parts than the minimum, throws. For example, with a
   * minimum of 3, parts a,b,c,d yield [a,b,c,d] while a,b throws.
   */
  protected static final List<String> getAtLeastRequiredParts(Iterator<String> otherParts,
      int requiredPartCount) {
    List<String> requiredParts = new ArrayList<>();
    while (otherParts.hasNext()) {
      String part = otherParts.next();
      if (StringUtils.isBlank(part)) {
        throw new MessageException("Invalid request.");
      }
      requiredParts.add(part);
      // Counts down only to zero; parts past the minimum are still collected.
      if (requiredPartCount > 0) {
        requiredPartCount--;
      }
    }
    if (requiredPartCount > 0) {
      throw new MessageException("Invalid request.");
    }
    return requiredParts;
  }

  /**
   * Takes exactly requiredPartCount non-blank parts and throws if the iterator runs out early or
   * still has parts afterwards. For example, a count of 1 accepts a single part x but rejects both
   * no parts and x,y.
   */
  protected static final List<String> getRequiredParts(Iterator<String> otherParts, int requiredPartCount, boolean exactCount) {
    List<String> requiredParts = new ArrayList<>(requiredPartCount);
    while (requiredPartCount > 0 && otherParts.hasNext()) {
      String part = otherParts.next();
      if (StringUtils.isBlank(part)) {
        throw new MessageException("Invalid request.");
      }
      requiredParts.add(part);
      requiredPartCount--;
    }
    // The hasNext check is what rejects extra trailing parts.
    if (requiredPartCount > 0 || otherParts.hasNext()) {
      throw new MessageException("Invalid request.");
    }
    return requiredParts;
  }

  /**
   * Exactly one part; used by the user, project, entry and attachment resolvers.
   */
  protected static final String getRequiredOnlyPart(Iterator<String> otherParts) {
    return getRequiredParts(otherParts, 1, true).getFirst();
  }

  public SingleObjectMetadataRequestHandler(Configuration config) {
    super(config);
  }

  /**
   * Final so the target is always resolved before the two-argument hook runs; subclasses customize
   * through modifyScope(Scope, Object) instead.
   */
  @Override
  protected final void modifyScope(Scope scope) throws TractionException {
    Object target = setTarget(scope);
    modifyScope(scope, target);
  }

  /**
   * No-op hook that receives the object returned by setTarget.
   */
  protected void modifyScope(Scope scope, Object target) {}

  /**
   * Reads the path parts stored under the "RequestHandler.target" request attribute; the first
   * part selects the target type and the rest go to that type's resolver. A missing, empty or
   * unknown type throws MessageException.
   */
  protected Object setTarget(Scope scope) throws AuthenticationException, DocumentLoadFailedException {
    SimpleTractionHttpServlet.TargetPathParts pathParts =
        scope.getContext().getRequest().getAttribute(
            "RequestHandler.target",
            SimpleTractionHttpServlet.TargetPathParts.class);
    if (pathParts == null || pathParts.isEmpty()) {
      throw new MessageException("No target specified.");
    }
    String type = pathParts.getFirst();
    Object target;
    switch (type) {
      case "user":
        target = setTargetUser(scope, pathParts.getOthers());
        break;
      case "project":
        target = setTargetProject(scope, pathParts.getOthers());
        break;
      case "entry":
        target = setTargetEntry(scope, pathParts.getOthers());
        break;
      case "attachment":
        target = setTargetAttachment(scope, pathParts.getOthers());
        break;
      case "file":
        target = setTargetFile(scope, pathParts.getOthers());
        break;
      case "document":
        target = setTargetDocument(scope, pathParts.getOthers());
        break;
      case "proxy":
        target = setTargetProxy(scope, pathParts.getOthers());
        break;
      default:
        throw new MessageException("No target specified.");
    }
    // Set only after the resolver returned, so a failed lookup leaves targetType unset.
    scope.setVariable("targetType", type);
    return target;
  }

  protected final User setTargetUser(Scope scope, Iterator<String> otherParts) {
    String userNameOrIdSpec = getRequiredOnlyPart(otherParts);
    Context context = scope.getContext();
    User user = context.getSdkFactory().createUserFromIdOrName(userNameOrIdSpec);
    // The spec may be an ID or a name; an object that reports itself invalid becomes an
    // "Unrecognized ID." error instead of being placed in the scope.
    if (!user.isValid()) {
      throw new MessageException("Unrecognized ID.");
    }
    scope.setCurrentUser(user);
    return user;
  }

  protected final Project setTargetProject(Scope scope, Iterator<String> otherParts) {
    String projectNameOrIdSpec = getRequiredOnlyPart(otherParts);
    Context context = scope.getContext();
    Project project = context.getSdkFactory().createProjectFromIdOrName(projectNameOrIdSpec);
    if (!project.isValid()) {
      throw new MessageException("Unrecognized ID.");
    }
    scope.setCurrentProject(project);
    return project;
  }

  protected final Entry setTargetEntry(Scope scope, Iterator<String> otherParts) throws AuthenticationException, JournalException {
    String targetIdSpec = getRequiredOnlyPart(otherParts);
    Context context = scope.getContext();
    // Returns null for a numeric ID that is not valid, which is turned into an error below.
    TractionId id = getTargetEntryId(context, targetIdSpec);
    if (id == null) {
      throw new MessageException("Unrecognized ID specification.");
    }
    Entry entry = context.getJournal().getEntry(id, context.getDefaultJournalRequest());
    Entries.modifyScopeForDocument(scope, entry, null, true);
    return entry;
  }

  protected final Attachment setTargetAttachment(Scope scope, Iterator<String> otherParts) throws AuthenticationException, DocumentLoadFailedException {
    String targetIdSpec = getRequiredOnlyPart(otherParts);
    Context context = scope.getContext();
    // Unlike entries, attachment IDs are only parsed by the rapid selector, with no numeric
    // shortcut.
    TractionId id = context.getRapidSelector().parseTractionId(targetIdSpec);
    if (id == null) {
      throw new MessageException("Unrecognized ID specification.");
    }
    Attachment attachment = context.getJournal().getAttachment(id, context.getDefaultJournalRequest());
    Entries.modifyScopeForDocument(scope, attachment, null, true);
    return attachment;
  }

  protected final File setTargetFile(Scope scope, Iterator<String> otherParts) throws AuthenticationException, DocumentLoadFailedException {
    Context context = scope.getContext();
    // Joins every remaining part under a leading slash, so parts a and b load "/a/b"; parts are
    // not checked for blanks here.
    File file = context.getJournal().getFile("/" + StringUtil.join(otherParts, '/'), context.getDefaultJournalRequest());
    scope.setCurrentFile(file);
    return file;
  }

  protected final Document setTargetDocument(Scope scope, Iterator<String> otherParts) throws AuthenticationException, DocumentLoadFailedException {
    // The first three parts are joined with ':' and any further parts are appended with '/'. For
    // example, "a/b/c/d/e" becomes "a:b:c/d/e".
    List<String> documentIdParts = getAtLeastRequiredParts(otherParts, 3);
    Context context = scope.getContext();
    StringBuilder documentId = new StringBuilder();
    // Only the first three parts are joined with ':'; getAtLeastRequiredParts already guaranteed
    // that at least three exist.
    StringUtil.getNullSkippingJoiner(':').appendTo(documentId, documentIdParts.subList(0, 3));
    int partCount = documentIdParts.size();
    if (partCount > 3) {
      documentId.append('/');
      StringUtil.getNullSkippingJoiner('/').appendTo(documentId, documentIdParts.subList(3, partCount));
    }
    Document document = context.getJournal().getDocument(documentId.toString(), context.getDefaultJournalRequest());
    Entries.modifyScopeForDocument(scope, document, null, true);
    return document;
  }

  protected final Proxy setTargetProxy(Scope scope, Iterator<String> otherParts) {
    // The whole remaining path, joined with '/', is the proxy ID.
    String proxyId = StringUtil.join(otherParts, '/');
    try {
      Proxy proxy = Proxy.fromProxyId(scope.getContext(), proxyId);
      scope.setCurrent(Proxy.class, proxy);
      return proxy;
    } catch (NullPointerException | IllegalArgumentException e) {
      throw new MessageException(e.getMessage());
    }
  }

  /**
   * A spec that converts to a non-negative long is taken as a numeric ID and returned only if
   * valid, otherwise null; anything else, including non-numeric text that falls back to
   * Long.MIN_VALUE or a negative number, is parsed by the rapid selector. For example, "42" uses
   * createTractionId(42), while a non-numeric spec goes to parseTractionId.
   */
  private final TractionId getTargetEntryId(Context context, String targetIdSpec) {
    long fqid = NativeTypeConversion.stringToLong(targetIdSpec, Long.MIN_VALUE);
    if (fqid >= 0) {
      TractionId fromFqid = context.getSdkFactory().createTractionId(fqid);
      if (fromFqid.isValid()) {
        return fromFqid;
      }
      return null;
    }
    return context.getRapidSelector().parseTractionId(targetIdSpec);
  }

}
