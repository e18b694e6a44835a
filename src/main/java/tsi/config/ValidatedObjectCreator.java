/*
 * Pairs an ObjectCreator with an instance, both required to be non-null, and gives the pair value
 * semantics. equals and hashCode compare both parts, so two pairs are equal only when their
 * creators and their instances are equal.
 */
package tsi.config;

import java.util.Objects;

public final class ValidatedObjectCreator<C>
{
   /**
    * Null arguments fail here with a message naming the argument. This lets equals call
    * creator.equals and instance.equals without null checks.
    */
   public static final <C> ValidatedObjectCreator<C> createInstance(ObjectCreator<? extends C> creator,
                                                                    C instance)
   {
      Objects.requireNonNull(creator,
                             "creator");
      Objects.requireNonNull(instance,
                             "instance");
      return new ValidatedObjectCreator<>(creator,
                                          instance);
   }

   private final ObjectCreator<? extends C> creator;

   private final C instance;

   private ValidatedObjectCreator(ObjectCreator<? extends C> creator,
                                  C instance)
   {
      this.creator = creator;
      this.instance = instance;
   }

   @Override
   public final boolean equals(Object other)
   {
      if(other instanceof ValidatedObjectCreator<?> otherCreator)
      {
         if(!creator.equals(otherCreator.creator))
         {
            return false;
         }
         if(!instance.equals(otherCreator.instance))
         {
            return false;
         }
         return true;
      }
      return false;
   }

   @Override
   public final int hashCode()
   {
      return Objects.hash(creator,
                          instance);
   }

   @Override
   public final String toString()
   {
      // Renders as "creator -> instance", using each part's own toString.
      return creator + " -> " + instance;
   }

   public final ObjectCreator<? extends C> getCreator()
   {
      return creator;
   }

   public final C getInstance()
   {
      return instance;
   }
}
