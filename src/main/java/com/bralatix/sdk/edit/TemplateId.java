/*
 * Wraps a template's entry ID, shared flag and title, reading the title from the journal once at
 * construction. The three values are exposed both through getters and as string properties, and a
 * static comparator sorts templates by title, then shared-first.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty2;

import com.google.common.collect.ImmutableSet;

import java.util.Comparator;
import java.util.Set;

/**
 * Identifies a template.
 *
 */
public class TemplateId implements GetProperty2 {
   private TractionId id;
   private boolean shared;
   private String title;

   /**
    * The shared flag defaults to true.
    */
   public TemplateId(Context context, TractionId id_) {
      this(context, id_, true);
   }

   public TemplateId(Context context, TractionId id_, boolean shared_) {
      this.id = id_;
      this.shared = shared_;

      this.title = null;
      // Authentication and journal failures are swallowed here, so construction succeeds and the
      // title falls through to the empty-string default below.
      try {
      this.title = context.getJournal().getEntry(this.id, context.getDefaultJournalRequest()).getTitle();
      }
      catch(AuthenticationException e) { }
      catch(JournalException e) { }

      // getName and the comparator's title comparison always see a string, even when the lookup
      // failed.
      if(this.title == null) this.title = "";
   }

   /**
    * @return The entry ID for a template.
    */
   public TractionId getId() { return this.id; }

   /**
    * @return The entry's title.
    */
   public String getName() { return this.title; }

   /**
    * @return Is this template shared?
    */
   public boolean isShared() { return this.shared; }

   /* uses property names "id", "shared", "name" */
   public String getProperty(String name) {
      // Unrecognized names return an empty string rather than null.
      if("id".equals(name)) return this.id.toString();
      else if("shared".equals(name)) return Boolean.toString(this.shared);
      else if("name".equals(name)) return this.title;
      else return "";
   }

   /**
    * These are the same three names getProperty answers to.
    */
   public static final Set<String> TEMPLATE_ID_PROPERTY_NAMES = ImmutableSet.of("id", "shared", "name");
   public Set<String> getPropertyNames() { return TEMPLATE_ID_PROPERTY_NAMES; }

   /**
    * For sorting of TemplateId lists by title, case-insensitively.
    * Nulls sort first; on equal titles, shared templates sort first.
    */
   public static Comparator<TemplateId> TEMPLATE_ID_ORDER = new Comparator<TemplateId>() {
      public int compare(TemplateId t1, TemplateId t2) {
         // A null argument orders before any template, and two nulls are equal.
         if(t1 == null) {
            if(t2 == null) return 0;
            else return -1;
         }
         else if(t2 == null) return 1;

         // Titles "report" and "Report" compare as 0 here, so the shared flag decides their order.
         int ret = String.CASE_INSENSITIVE_ORDER.compare(t1.getName(), t2.getName());
         if(ret == 0) {
            // When titles tie, a shared template precedes an unshared one, and two with the same
            // flag are equal.
            if(t1.isShared()) {
               if(t2.isShared()) return 0;
               return -1;
            }
            else {
               if(t2.isShared()) return 1;
               return 0;
            }
         }
         else return ret;
      }
      // Equality is by identity, and the hash derives from the class name.
      public boolean equals(Object other) { return this == other; }
      public int hashCode() { return this.getClass().getName().hashCode(); }
   };

}
