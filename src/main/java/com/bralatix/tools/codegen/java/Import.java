package com.bralatix.tools.codegen.java;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Immutable representation of an import definition (but not statement).
 */
public abstract class Import
{
   /**
    * The generic "import" modifier (for class imports).
    */
   public static final String IMPORT_DIRECTIVE = "import";

   /**
    * The "static import" modifier (for "static member" imports).
    */
   public static final String STATIC_IMPORT_DIRECTIVE = "static import";

   /**
    * The line template for "regular" import statements.
    */
   public static final String IMPORT_DIRECTIVE_LINE_FORMAT = "import %s;";

   /**
    * The line template for "static member" import statements.
    */
   public static final String STATIC_IMPORT_DIRECTIVE_LINE_FORMAT = "import static %s;";

   /**
    * PackageImport appends this to the package name, so "java.util" becomes "java.util.*".
    */
   public static final String IMPORT_WILDCARD = "*";

   private static final class ClassImport
      extends Import
   {
      private final Class<?>  type;


      public ClassImport(Class<?> type)
      {
         this.type = type;
      }


      @Override
      public final boolean equals(Object other)
      {
         // The pattern match rejects null and other Import kinds, so imports of different kinds
         // are never equal even for the same class.
         if (other instanceof ClassImport otherImport)
         {
            if (!this.type.equals(otherImport.type)) return false;

            return true;
         }

         return false;
      }


      @Override
      public final int hashCode()
      {
         return Objects.hash(this.type);
      }


      @Override
      public final String getTargetSpecification()
      {
         return JavaCodeGenUtil.getClassSpec(type);
      }

   }


   private static final class ClassMemberImport
      extends Import
   {
      private final Class<?>  type;
      private final Member    staticMember;


      private ClassMemberImport(Class<?> type, Member staticMember)
      {
         this.type         = type;
         this.staticMember = staticMember;
      }


      @Override
      public final boolean equals(Object other)
      {
         if (other instanceof ClassMemberImport otherImport)
         {
            if (!this.type.equals(otherImport.type)) return false;
            // Both the class and the member must match. Two static imports of one class are
            // distinct when their members differ.
            if (!this.staticMember.equals(otherImport.staticMember)) return false;

            return true;
         }

         return false;
      }


      @Override
      public final int hashCode()
      {
         // This hashes the same fields that equals compares, so the hash stays consistent with
         // equality in sets.
         return Objects.hash(this.type, this.staticMember);
      }


      @Override
      public final boolean isStatic()
      {
         return true;
      }


      @Override
      public String getTargetSpecification()
      {
         // Only the member name is used, so overloaded methods of one class print the same import
         // line even though they compare unequal.
         return JavaCodeGenUtil.getClassSpec(type) + "." + staticMember.getName();
      }

   }


   private static final class AllClassMembersImport
      extends Import
   {
      private final Class<?> type;


      public AllClassMembersImport(Class<?> type)
      {
         this.type = type;
      }


      @Override
      public final boolean equals(Object other)
      {
         if (other instanceof AllClassMembersImport otherImport)
         {
            if (!this.type.equals(otherImport.type)) return false;
            return true;
         }

         return false;
      }


      @Override
      public final int hashCode()
      {
         return Objects.hash(this.type);
      }


      @Override
      public final boolean isStatic()
      {
         return true;
      }


      @Override
      public final String getTargetSpecification()
      {
         return JavaCodeGenUtil.getClassSpec(type) + ".*";
      }

   }


   private static final class PackageImport
      extends Import
   {
      private final String packageSpec;


      private PackageImport(String packageSpec)
      {
         this.packageSpec = packageSpec;
      }


      @Override
      public final boolean equals(Object other)
      {
         if (other instanceof PackageImport otherImport)
         {
            if (!this.packageSpec.equals(otherImport.packageSpec)) return false;
            return true;
         }

         return false;
      }


      @Override
      public final int hashCode()
      {
         return Objects.hash(this.packageSpec);
      }


      @Override
      public final String getTargetSpecification()
      {
         return this.packageSpec + "." + IMPORT_WILDCARD;
      }

   }


   /**
    * Create an "import" directive for a single class.
    *
    * @param type  the class being imported (not null)
    *
    * @return the instance
    *
    * @exception NullPointerException if a null {@code class} parameter is provided
    */
   public static final Import forClass(Class<?> type)
   {
      Objects.requireNonNull(type, "class");

      return new ClassImport(type);
   }


   /**
    * Create an "import" directive that imports all classes in a given package.
    *
    * @param packageSpec  the package specification being imported (not null)
    *
    * @return the instance
    *
    * @exception NullPointerException if the {@code packageSpec} parameter is null
    */
   public static final Import forAllPackageClasses(String packageSpec)
   {
      Objects.requireNonNull(packageSpec, "package spec");

      return new PackageImport(packageSpec);
   }


   /**
    * Create an "import" directive which imports all class members of a given class.
    *
    * @param type                         the class being imported (not null)
    *
    * @return the instance
    *
    * @exception NullPointerException     if the {@code type} parameter is null
    */
   public static final Import forAllMemberReferences(Class<?> type)
   {
      Objects.requireNonNull(type, "class");

      return new AllClassMembersImport(type);
   }


   /**
    * Create an "import" directive which imports a reference to a single static method.
    *
    * @param method                       the method being imported (not null)
    *
    *
    * @return the instance
    *
    * @exception IllegalArgumentException if the method is not static
    */
   public static final Import forMemberReference(Method method)
   {
      // A static import of an instance method would not compile, so it is rejected when the import
      // is created.
      if (JavaReflectUtil.isStatic(method))
      {
         return new ClassMemberImport(method.getDeclaringClass(), method);
      }
      else throw new IllegalArgumentException("Method must be static.");
   }


   /**
    * Create an "import" directive which imports a reference to a single public static field.
    *
    * @param field                        the field being imported (not null)
    *
    *
    * @return the instance
    *
    * @exception IllegalArgumentException if the field is not both static and public
    */
   public static final Import forMemberReference(Field field)
   {
      // The field must be both static and public. The message says "Method" for fields too.
      if (JavaReflectUtil.isStatic(field) && JavaReflectUtil.isPublic(field))
      {
         return new ClassMemberImport(field.getDeclaringClass(), field);
      }
      else throw new IllegalArgumentException("Method must be static.");
   }


   /**
    * The private constructor limits subclasses to the nested kinds above, so
    * getTargetSpecification has a fixed set of forms.
    */
   private Import()
   {
   }


   /**
    * Printable representation.  Identical to {@link #getTargetSpecification()}.
    *
    * @return a string value
    */
   @Override
   public String toString()
   {
      return getTargetSpecification();
   }


   /**
    * Returns true if the import references a class member (a static import declaration).
    */
   public boolean isStatic()
   {
      return false;
   }


   /**
    * Returns the import target.
    *
    * @return the target specification
    */
   public abstract String getTargetSpecification();


   /**
    * Returns the import declaration in a formatted string.
    *
    * @return the formatted directive
    */
   public final String getImportDirective()
   {
      if (isStatic())
      {
         // The static form is chosen here, so callers do not need to know which kind they hold.
         return STATIC_IMPORT_DIRECTIVE_LINE_FORMAT.formatted(getTargetSpecification());
      }
      else return IMPORT_DIRECTIVE_LINE_FORMAT.formatted(getTargetSpecification());
   }


   /**
    * Prints the correct import type in the correct format to a print stream.  The {@code \n}
    * character is not printed.
    *
    * @param out    the {@link java.io.PrintWriter} instance (not null)
    */
   public final void printImportDirective(PrintWriter out)
   {
      if (isStatic())
      {
         // No line separator is printed, so the caller adds one between directives.
         out.format(STATIC_IMPORT_DIRECTIVE_LINE_FORMAT, getTargetSpecification());
      }
      else out.format(IMPORT_DIRECTIVE_LINE_FORMAT, getTargetSpecification());
   }

}
