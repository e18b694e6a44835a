package tsi.sdk.data;

import com.google.common.collect.ImmutableSet;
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

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Moves the entries listed in the "entries" value into the project chosen on the form. Subclasses
 * react to the outcome through the three on* hooks.
 */
public class MoveSource extends ClassicEntrySource {
  
   /** 
    * Creates a source for moving entries.
    */
   public MoveSource(Context context, Configuration sourceFactoryConfig,
         GetProperty config, String fqidKey, FormDefinition form)
               throws AuthenticationException {
      super(context, sourceFactoryConfig, config, fqidKey, form);
   }

   @Override
   public void getValues(Map<String, String> defaultValues, GetPutProperty store) {
      applyDefaults(defaultValues, store);
   }

   @Override
   public final void setValues(GetProperty values, GetPutProperty errors) {
      // The project is read before anything else because both the permission filter and the move
      // depend on it.
      setCookieValues(values);
      final Project project = getProject(values);
      
      // this is set if there was an error somewhere
      Move move = null;
      Exception error = null;
      try {
         // get entries to move
         final Set<? extends TractionId> entriesToMove = getEntriesToMove(values, project);
         
         // Returns early with an error, calling none of the hooks, when nothing is left to move
         // after the permission filter.
         if (entriesToMove.isEmpty()) {
            errors.putProperty("_entry", "No entries were specified to be moved, or there were no entries that you have permission to move.");
            return;
         }
         
         // create move object
         move = ctx.getSdkFactory().createMove(entriesToMove, project);
         
         // perform the move
         move.submit();
      } catch (Exception  e) {
         Debug.logWarning(Debug.forms, e, "There was an error performing this move operation");
         error = e;
      }
      
      // get result
      final MoveResult result = getResult(move);
      
      if (result == null) {
         // fatal error
         
         // set the error property so that the form has something to display
         errors.putProperty("_entry", (error == null) ? "" : error.getMessage());
         
         // we didn't save.
         onFatalError(error, errors);
      } else {
         // successful move
         onSuccessfulMove(result);
         
         if (error != null) {
            // other error
            onOtherError(error, errors);
         }
      }
   }
   
   private final MoveResult getResult(Move move) {
      if (move == null) {
         return null;
      } else {
         return move.getResult();
      }
   }

   /**
    * Returns the set of entries to move.
    * 
    * This filters off all the entries that the current user does not have permission to
    * move. 
    * 
    * @param values the get properties
    * @param destinationProject the destination project
    * @return the entries, possibly empty
    */
   protected Set<? extends TractionId> getEntriesToMove(GetProperty values, Project destinationProject) {
      final String entries = values.getProperty("entries");
      
      if (entries == null) {
         return ImmutableSet.of();
      }

      // Insertion order from the parsed specification is kept by the LinkedHashSet.
      final Set<? extends TractionId> ids = ctx.getRapidSelector().parseTractionIds(entries);
      if (ids.isEmpty()) {
         return ids;
      } else {
         return ids.stream()
               .filter(id->ctx.getSecurityManager().checkMoveQ(id, destinationProject))
               .collect(Collectors.toCollection(LinkedHashSet::new));
      }
   }

   /**
    * Called when the move succeeds.
    */
   protected void onSuccessfulMove(MoveResult result) {
   }

   protected void onFatalError(Exception e, GetPutProperty errors) {
   }
   
   protected void onOtherError(Exception e, GetPutProperty errors) {
   }
}
