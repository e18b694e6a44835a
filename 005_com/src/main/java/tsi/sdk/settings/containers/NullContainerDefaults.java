package tsi.sdk.settings.containers;

/**
 * A settings container that ignores applied changes.
 */
public final class NullContainerDefaults extends NullContainer {

   /**
    * Takes all of its behaviour from NullContainer.
    */
   public NullContainerDefaults() {
      super();
   }
}
