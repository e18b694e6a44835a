package tsi.config;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.skin.Skin;

/**
 * Parameter object representing a request to create a Skin instance.
 * 
 * <p>Skins have a rather complex pipeline and this interface abstracts it a bit to simplify the
 * construction process.
 * 
 */
public interface SkinRequest {

  /**
   * The request context or <code>null</code> if this is not associated with one.
   * 
   * @return The context.
   */
  public Context getContext();

  /**
   * The selection source, effectively how the skin was chosen.
   * 
   * @return The enum constant.
   */
  public Skin.SelectionSource getSelectionSource();

  /**
   * Custom skin name to use, otherwise <code>null</code>.
   * 
   * @return The skin name.
   */
  public String getSkinName();

  /**
   * The skin name used when an unsupported skin configuration is request (null if not applicable).
   * 
   * @return The skin name.
   */
  public String getUnsupportedSkinName();

  /**
   * Set to <code>true</code> if simple mode is required.
   * 
   * @return Whether simple mode is required.
   */
  public boolean useSimpleMode();

  /**
   * Binds this to the request.
   * 
   * @return <code>true</code> if associated with a request <code>false</code> if generic.
   */
  public boolean isForRequest();

  /**
   * Returns the 'global' override store for a request.
   * 
   * @return The store.
   */
  public GetProperty getOverrideStore();
}
