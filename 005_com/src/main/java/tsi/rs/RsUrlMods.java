/*
 * Collects pending URL parameter changes and slice adjustments, then writes them to a URLspec when
 * modify is called. setParam routes each axis one of three ways. "edate" and "type" are kept as
 * single values, and "cat", "proj" and "rec" gather distinct values, both held in an ordered map.
 * Every other axis goes straight to lookup.url at once. modify then writes the held axes in
 * first-set order, turns "rec" values into entry lists on lookup.entry, and applies the minus,
 * plus and move slice amounts, skipping any that are zero.
 */
package tsi.rs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Vector;

import tsi.view.URLspec;

public final class RsUrlMods
{
   /**
    * Holds the values given for one axis. In accumulate mode it collects distinct values;
    * otherwise each new value replaces the old one. The list stays null while only the first value
    * has been seen.
    */
   private static final class AccumulatedValued
   {
      private final String name;
      /**
       * The first value given; in accumulate mode it never changes, so getSingleValue keeps
       * returning it even after more values are added.
       */
      private Object value;
      private final boolean accumulate;
      /**
       * Created lazily; valueset mirrors it so duplicate checks need no list scan.
       */
      private ArrayList<Object> values;
      private HashSet<Object> valueset;


      public AccumulatedValued(String name, Object value, boolean accumulate)
      {
         this.name=name;
         this.value=value;
         this.accumulate=accumulate;
         return;
      }


      /**
       * For example, accumulating from "a", adding "b" and then "a" leaves [a, b]. A
       * non-accumulating entry drops its lists so that getParamValue falls back to the replaced
       * single value.
       */
      public void addValue(Object another)
      {
         if (accumulate)
         {
            // The first addition starts the list with the original value and then adds the new
            // one only if it differs, so no value is held twice.
            if (values==null)
            {
               values=new ArrayList<>();
               valueset=new HashSet<>();
               values.add(value);
               valueset.add(value);
            }
            if (!valueset.contains(another))
            {
               values.add(another);
               valueset.add(another);
            }
         }
         else
         {
            value=another;
            values=null;
            valueset=null;
         }
         return;
      }


      /**
       * Joins the list with commas, for example [a, b] gives "a,b". Without a list it calls
       * toString on the single value, so that value must be non-null.
       */
      public String getParamValue()
      {
         if (values==null)
            return value.toString();

         StringBuilder ret=new StringBuilder();
         ret.append(values.get(0));
         int sz=values.size();
         for (int i=1; i<sz; ++i)
         {
            ret.append(',');
            ret.append(values.get(i));
         }
         return ret.toString();
      }


      /**
       * Also true when every added value duplicated the first one, since the list then has size 1.
       */
      public boolean isSingleValue()
      {
         return values==null || values.size()==1;
      }


      public String getName()
      {
         return name;
      }


      public Object getSingleValue()
      {
         return value;
      }


      /**
       * Builds the list on demand and returns the live list itself. A later addValue appends to
       * that same list rather than starting a new one.
       */
      public ArrayList<Object> getValues()
      {
         if (values==null)
         {
            values=new ArrayList<>();
            valueset=new HashSet<>();
            values.add(value);
            valueset.add(value);
         }
         return values;
      }


      @Override
      public String toString()
      {
         return name+"="+getParamValue();
      }
   }

   /**
    * Null until the first stored axis arrives. Insertion order decides the order modify writes
    * parameters. Re-putting an existing key on override keeps its original position.
    */
   private LinkedHashMap<String, AccumulatedValued> fields=null;
   private final RsLookup lookup;
   /**
    * plusSlice and minusSlice keep only the last amount given, while moveSlice adds each call's
    * amount together.
    */
   private int plusSlice=0;
   private int minusSlice=0;
   private int moveSlice=0;


   public RsUrlMods(RsLookup lookup)
   {
      this.lookup=lookup;
      return;
   }


   public void setParam(String axis, Object value)
   {
      setParam(axis,value,false);
      return;
   }


   /**
    * If the axis is already held and override is false, the value is added under that entry's own
    * mode. For example, "cat" x then y gives "x,y", while "type" a then b keeps b. Otherwise a
    * fresh entry replaces any old one. An axis outside the five named ones is passed through to
    * lookup.url as a string, or as null when the value is null.
    */
   public void setParam(String axis, Object value, boolean overridePrevious)
   {
      AccumulatedValued v=fields!=null?fields.get(axis):null;
      if (v!=null && !overridePrevious)
         v.addValue(value);
      else
      {
         boolean store=false;
         boolean accumulate=false;
         if (axis.equals("edate") || axis.equals("type"))
            store=true;
         else if (axis.equals("cat") || axis.equals("proj") || axis.equals("rec"))
            accumulate=true;

         if (store || accumulate)
         {
            if (fields==null)
               fields=new LinkedHashMap<>();
            fields.put(axis, new AccumulatedValued(axis, value, accumulate));
         }
         else lookup.url.setParam(axis,value!=null?value.toString():null);
      }
      return;
   }


   /**
    * Returns null when nothing is held for the axis. Otherwise it returns the live value list, so
    * edits by the caller change what modify writes.
    */
   public ArrayList<Object> getParams(String axis)
   {
      if (fields!=null)
      {
         AccumulatedValued v=fields.get(axis);
         return v!=null?v.getValues():null;
      }
      return null;
   }


   public void plusSlice(int amount)
   {
      plusSlice=amount;
      return;
   }


   public void minusSlice(int amount)
   {
      minusSlice=amount;
      return;
   }


   /**
    * Adds rather than replaces, so moveSlice(2) followed by moveSlice(-1) moves by 1.
    */
   public void moveSlice(int amount)
   {
      moveSlice+=amount;
      return;
   }


   /**
    * Each "rec" entry replaces lookup.entry.misc with a new Vector, and its values must be
    * RsProjectEntryID objects. A single value sets type "single", the project and the entry
    * number. Several values set type "multi" and join each project name directly to its entry,
    * separated by commas. Slice changes are applied after all fields, in minus, plus, move order.
    */
   public void modify(URLspec url)
   {
      if (fields!=null)
         for (AccumulatedValued v : fields.values())
         {
            String name=v.getName();
            if (name.equals("rec")) // Record entry
            {
               lookup.entry.misc=new Vector<>();
               if (v.isSingleValue())
               {
                  RsProjectEntryID pei=(RsProjectEntryID)v.getSingleValue();
                  lookup.entry.misc.addElement(pei);
                  url.setType("single");
                  url.setProj(pei.projectName);
                  url.setParam(name, String.valueOf(pei.entry));
               }
               else
               {
                  ArrayList<Object> p=v.getValues();
                  int psz=p.size();
                  RsProjectEntryID pei=(RsProjectEntryID)p.get(0);
                  lookup.entry.misc.addElement(pei);
                  StringBuilder sb=new StringBuilder();
                  sb.append(pei.projectName);
                  sb.append(pei.entry);
                  for (int j=1; j<psz; ++j)
                  {
                     pei=(RsProjectEntryID)p.get(j);
                     sb.append(',');
                     sb.append(pei.projectName);
                     sb.append(pei.entry);
                     lookup.entry.misc.addElement(pei);
                  }
                  url.setType("multi");
                  url.setParam(name, sb.toString());
               }
            }
            else url.setParam(name,v.getParamValue());
         }

      if (minusSlice!=0)
         url.minusSlice(minusSlice);
      if (plusSlice!=0)
         url.plusSlice(plusSlice);
      if (moveSlice!=0)
         url.moveSlice(moveSlice);
      return;
   }


   /**
    * Prints "null" when no axis has been stored.
    */
   @Override
   public String toString()
   {
      return String.valueOf(fields);
   }
}
