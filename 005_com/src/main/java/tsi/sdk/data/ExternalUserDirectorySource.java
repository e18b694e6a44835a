package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Basic (empty) read-only data source implementation for the profile
 * of an externally defined user principal:
 *
 * <ul>
 *   <li>applicable only to externally defined user principals.</li>
 *   <li>submitted values are not stored.</li>
 *   <li>no personal draft and no draft display title are provided.</li>
 * </ul>
 */
public final class ExternalUserDirectorySource
    extends AbstractDataSource
{
  /**
   * The externally defined user principal whose profile this source represents.
   */
  private final Principal userPrincipal;

  /**
   * Creates a new external user directory data source implementation.
   * @param context
   *   The current Traction execution context.
   * @param sourceFactoryConfig
   *   The source factory configuration for the target-specific data source implementation.
   * @param definition
   *   The form definition for which the data source implementation is being requested.
   * @param userPrincipal
   *   The user principal with which the form is associated.
   * @throws IllegalArgumentException
   *   if {@code userPrincipal} is a group or isn't externally defined.
   */
  public ExternalUserDirectorySource(final Context context,
                                     final Configuration sourceFactoryConfig,
                                     final FormDefinition definition,
                                     final Principal userPrincipal)
  {
    // The principal is validated only after the superclass constructor runs, so a rejected
    // principal still constructs the base class first.
    super(context, sourceFactoryConfig, definition);
    // Groups are rejected before the external check; both failures throw IllegalArgumentException.
    if (userPrincipal.isGroup())
      throw new IllegalArgumentException("Not a user principal.");
    if (!userPrincipal.getType().isExternal())
      throw new IllegalArgumentException("Not an externally defined principal.");
    this.userPrincipal = userPrincipal;
  }

  /**
   * This data source is always read only.
   * @return Always {@code true}.
   */
  @Override
  public final boolean isReadOnly()
  {
    // Because the source is read-only, setValues below stores nothing.
    return true;
  }

  /**
   * Returns the current user's personal draft.
   *
   * @return {@code null} as the current user profile does not
   *         support personal drafts.
   */
  @Override
  public final PersonalDraftType getDraftType(final GetProperty formValues)
  {
    return null;
  }

  /**
   * Always returns {@code null}, since user properties do not define a string representation.
   */
  @Override
  public final String getDraftDisplayTitle(final GetProperty formValues)
  {
    return null;
  }

  /**
   * Copies the user profile form values into the form store.
   */
  @Override
  public final void getValues(final Map<String, String> defaultValues, final GetPutProperty formStore)
  {
    // The profile values are always empty, so this adds nothing and leaves the defaults ignored.
    formStore.putAllProperties(getUserProfileFormValues());
  }

  /**
   * Does nothing, since no properties are stored.
   */
  @Override
  public final void setValues(final GetProperty formValues, final GetPutProperty errors)
  {
  }

  /**
   * Does nothing in that no field value dependencies are defined
   * in user form definitions.
   */
  @Override
  public final Map<String, Set<String>> getFieldValueDependencies()
  {
    // Returns an immutable empty map; callers must not modify it.
    return Collections.emptyMap();
  }

  /**
   * @return An empty (read-only) property map, since
   *      fields in this data source do not depend on
   *      one another in any way.
   */
  @Override
  public final Map<String, String> getUpdatedDependentValues(final GetProperty formValues, final String modifiedFieldName)
  {
    return Collections.emptyMap();
  }

  /**
   * @return No property values, since properties of the {@link #userPrincipal} are not stored in this data source.
   */
  private final GetProperty getUserProfileFormValues()
  {
    // Profile attributes of the principal are never loaded here.
    return SimpleProperties.emptyGetProperty();
  }

}
