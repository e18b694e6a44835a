package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.Move;
import com.bralatix.sdk.edit.MoveResult;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class MoveSource extends ClassicEntrySource {

  public MoveSource(Context context, Configuration sourceFactoryConfig,
      GetProperty config, String fqidKey, FormDefinition form)
      throws AuthenticationException {
    super(context, sourceFactoryConfig, config, fqidKey, form);
  }

  @Override
  public final boolean isReadOnly() {
    return false;
  }

  @Override
  public void getValues(Map<String, String> defaultValues, GetPutProperty store) {
    applyDefaults(defaultValues, store);
  }

  @Override
  public final void setValues(GetProperty values, GetPutProperty errors) {
    // Cookie values are stored before the move is attempted, so they persist even when it fails.
    this.setCookieValues(values);

    Project project = getProject(values);
    Move move = null;
    Exception error = null;

    try {
      TractionId[] entriesToMove = getEntriesToMove(values, project);
      // An empty list covers both no entries given and none the user may move.
      if(entriesToMove.length == 0) {
        errors.putProperty("_entry", "No entries were specified to be moved, or there " +
            "were no entries that you have permission to move.");
        return;
      }
      move = context.getSdkFactory().createMove(entriesToMove, project, context);
      // Any exception is caught below so a partial result can still be reported.
      move.submit();
    }
    catch(Exception e) {
      Debug.logWarning(Debug.forms,
          e,
          "There was an error performing this move operation");
      error = e;
    }

    MoveResult result = this.getResult(move);
    if(result == null) {
      // Reached when the move was never created or gave no result; error may be unset when the
      // move gave no result without failing.
      if(error == null) {
        error = new Exception("The move operation did not produce a result.");
      }
      errors.putProperty("_entry", error.getMessage());
      this.onFatalError(error, errors);
    } else {
      // A result with an error counts as a move followed by a non-fatal error.
      this.onSuccessfulMove(result);
      if(error != null) {
        this.onOtherError(error, errors);
      }
    }
  } // end setValues(GetProperty, GetPutProperty)

  /**
   * Gets the result object of the attempt to execute the specified move object,
   * when configured.
   * @param move can be <code>null</code>
   * @return the result or <code>null</code>
   */
  private final MoveResult getResult(Move move) {
    if(move == null) {
      return null;
    } else {
      return move.getResult();
    }
  }

  /**
   * Subclass hook that gets a list of TractionIds for the entries to be moved
   * that the user has permission to move.
   */
  protected TractionId[] getEntriesToMove(GetProperty values,
      Project destinationProject) {
    String entries = values.getProperty("entries");
    if(entries == null) {
      // A missing entries property moves nothing.
      return new TractionId[0];
    }
    TractionId[] ids = this.context.getRapidSelector().parseTractionIds(entries);
    if(ids.length == 0) {
      // short-circuit optimization
      return ids;
    }
    // Cull security-illegal ids
    Collection<TractionId> entriesToMove = new ArrayList<TractionId>();
    for(TractionId id : ids) {
      // Ids the user cannot move into the destination are dropped silently.
      if(this.context.getSecurityManager().checkMoveQ(id, destinationProject)) {
        entriesToMove.add(id);
      }
    }
    if(entriesToMove.isEmpty()) {
      return new TractionId[0];
    }
    ids = new TractionId[entriesToMove.size()];
    entriesToMove.toArray(ids);
    return ids;
  } // end getEntriesToMove


  /**
   * Subclass hook called when a move operation successfully produced a
   * move result.
   * @param result
   */
  protected void onSuccessfulMove(MoveResult result) {
    // stub
  }

  /**
   * Subclass hook called when a move operation did not produce a result.
   * @param e the fatal error
   * @param errors the errors to add to
   */
  protected void onFatalError(Exception e, GetPutProperty errors) {
    // stub
  }

  /**
   * Called when there was some other error even though a move operation
   * produced a result.
   * @param e the error
   * @param errors the errors to add to
   */
  protected void onOtherError(Exception e, GetPutProperty errors) {
    // stub
  }
  
}
