package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.util.FormUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;

import tsi.http.InternalRequestState;
import tsi.http.TsiServletRequest;

/**
 * 
 * Mark a file as attached using a mechanism other than attachment.
 *
 *
 * 
 */
public class FileSend extends Tag {

  public FileSend(Configuration config) {
    super(config);
  }

  public static final String ATTR_RELATED = "related";

  public static final String KEY_ATTACHED_RELATED = "_attached_related";
  public static final String KEY_ATTACHED_NORMAL = "_attached_normal";

  /*
   * (non-Javadoc)
   * 
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope,
   * java.io.PrintWriter)
   */
  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // A null file makes the tag a no-op.
    FileInfo file = getFileInfo(scope);
    if (file == null) {
      return;
    }

    // The direct URL is stored decoded, so readers of these lists get decoded strings.
    String url = FormUtil.decodeURL(file.getDirectURL(null));
    // A missing or unparsable "related" attribute defaults to false, which puts the URL in the
    // normal list.
    if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_RELATED, scope, null), false)) {
      getAttachmentsRelated(scope).add(url);
    } else {
      getAttachmentsOther(scope).add(url);
    }
  }

  /**
   * @return the file to be marked as attached, or null if this should be a
   *         no-op.
   */
  protected FileInfo getFileInfo(Scope scope) {
    return scope.getCurrentFile();
  }

  /**
   * Return a mutable collection of the related file attachments marked up so
   * far with this FileSend.
   */
  private final Collection<String> getAttachmentsRelated(Scope scope) {
    return getAttachmentsListFromInternalRequestState(scope, KEY_ATTACHED_RELATED);
  }

  /**
   * Return a mutable list of the normal file atttachments marked up so far with
   * this FileSend.
   */
  private final Collection<String> getAttachmentsOther(Scope scope) {
    return getAttachmentsListFromInternalRequestState(scope, KEY_ATTACHED_NORMAL);
  }

  /**
   * Creates and stores the list on first use. Later file.send tags in the same request then append
   * to the same collection.
   */
  private final Collection<String> getAttachmentsListFromInternalRequestState(Scope scope, final String attachmentsListKeyName) {
    // This assumes the request is a TsiServletRequest, and the cast fails otherwise.
    TsiServletRequest req = (TsiServletRequest) scope.getContext().getRequest();
    InternalRequestState state = req.getInternalRequestState();
    Collection<String> ret = getAttachmentsFromState(state, attachmentsListKeyName);
    if (ret == null) {
      ret = new ArrayList<String>();
      state.setValue(attachmentsListKeyName, ret);
    }
    return ret;
  }

  /**
   * Given a request, get the collection of strings which represent files that
   * should be attached as related files, determined by the file.send tags used,
   * or null if there are none.
   */
  public static final Collection<String> getAttachmentsRelated(TsiServletRequest req) {
    // Returns null, not an empty collection, when no file.send tag has run in this request.
    InternalRequestState state = req.getInternalRequestState();
    return getAttachmentsFromState(state, KEY_ATTACHED_RELATED);
  }

  /**
   * Given a request, get the collection of strings which represent non-related
   * files that should be attached, determined by the file.send tags used, or
   * null if there are none.
   */
  public static final Collection<String> getAttachmentsNormal(TsiServletRequest req) {
    InternalRequestState state = req.getInternalRequestState();
    return getAttachmentsFromState(state, KEY_ATTACHED_NORMAL);
  }

  private static final Collection<String> getAttachmentsFromState(InternalRequestState state, final String attachmentsListKeyName) {
    return state.getValue(attachmentsListKeyName, Collection.class);
  }

}
