package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.tag.VariableLocalGet;
import com.bralatix.sdk.sdl.tag.VariableLocalSet;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Base for tags that apply an arithmetic operation to an existing variable. You can customize how
 * double values are rounded off back to string value by populating the tag attribute <b>roundingfactor</b>.
 * 
 * A rounding factor of 0 disables rounding.
 * 
 */
public abstract class ArithmeticTag extends Tag implements AssignmentTag
{
	protected ArithmeticTag(Configuration config)
	{
		super(config);
	}

	//----------------------------------------
	// Constants
	//----------------------------------------
	
	public static final String ATTR_NAME = "name";
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_INDEX = "index";
	
   // rounding factor = step the result is rounded to
   // value=1.875
   // roundingfactor=0.5 rounds to 2 (1.875 / 0.5 = 3.75 = 4, then 4 * 0.5 = 2)
   // roundingfactor=0.125 rounds to 1.875 (1.875 / 0.125 = 15, then 15 * 0.125 = 1.875)
   public static final String ATTR_ROUND = "roundingfactor";
   /** default true **/
   public static final String ATTR_TRIM_ZEROS = "trimzeroes";

   /** default value for a NaN result double **/
   public static final String ATTR_NAN_DEFAULT = "nandefault";
   
	//----------------------------------------
	// Methods
	//----------------------------------------

	
   /**
    * subclasses must implement this method with the appropriate arithmetic operation
    */
   public abstract Double getResult(double current, double other);

   /**
    * Reads the variable, applies the operation, formats the result, and writes it back to the same
    * variable or indexed slot.
    */
   public final void eval(Scope scope, PrintWriter out) throws IOException
	{		
		String name = VariableLocalSet.getNameFromAttribute(scope, this, false);
   		
		// Without a resolvable name the tag does nothing.
		if (name == null)
			return;

      // get whether an index variable is present
      Attribute[] indices = getAttributesByName(ATTR_INDEX).toArray(new Attribute[0]);
      int sz = indices != null ? indices.length : 0;
      Object indexablevar = null;

      // get the current value
      double cur;
      
      if( sz == 0 )
      {
         //NO INDEX
   		cur = NativeTypeConversion.stringToDouble(
   				String.valueOf(get(scope, name)),0);
      }
      else
      {
         //INDEXED SO USE AN "APPLIED INDEXATOR"
         indexablevar = VariableLocalSet.getIndexableVariable(scope, name, indices, this);
         cur = NativeTypeConversion.stringToDouble(
            String.valueOf(VariableLocalGet.applyIndex(indexablevar, scope, indices[sz-1])),0);
      }

		String value = VariableLocalSet.getValueStringFromAttribute( name, scope, this, false);
      // The operand defaults to 1, so an absent value adds or multiplies by 1.
      double other = NativeTypeConversion.stringToDouble(value, 1);
   
		Double result = getResult(cur, other);
		
      //if it is NaN use the nandefault attribute ("NaN" when not given)
      String NANDefault =  getAttributeValue(ATTR_NAN_DEFAULT, scope, "NaN");
	   String roundfactorstr = getAttributeValue(ATTR_ROUND, scope, null);
	   String trimZerosString = getAttributeValue(ATTR_TRIM_ZEROS, scope, null);
	   String finalvalstr = double2string(result, roundfactorstr, trimZerosString, NANDefault);
	      
      //put it in the original variable
      if( sz == 0 )
         set(scope, name, finalvalstr);
	   else if( indexablevar != null )
	   {
		   VariableLocalSet.applyIndex( 
			   indexablevar, /* indexableVar*/
			   finalvalstr, /* value */
			   scope, 
			   indices[sz-1] /* indexChain */);
	   }
	}
	
   public static final String double2string(Double value, String roundFactorAttr, String trimZerosAttr, String nanDefault)
   {
      //detect (Double)NaN
      if( new Double(Double.NaN).equals(value) )
         return nanDefault;
      
      double finalval = value;  
      boolean trimZeros = NativeTypeConversion.stringToBoolean(trimZerosAttr, true);
      
	   if( roundFactorAttr != null )
	   {
         //use the rounding factor
         double roundfactor = NativeTypeConversion.stringToDouble(roundFactorAttr, 1);
         // A factor of 0 turns rounding off and avoids dividing by zero.
         if( roundfactor != 0 )
         {
         	double multipler = 1/roundfactor;
         	// With a factor of 0.25, 2.6 becomes round(10.4)/4 = 2.5.
         	finalval = Math.round(finalval*multipler)/multipler;
         }
	   }
	   
      String finalvalstr;
      if( trimZeros )
         finalvalstr = trimDecimalZeros( finalval );
      else
         finalvalstr = NativeTypeConversion.doubleToString(finalval);
      
	   return finalvalstr;
   }

   public Object get(Scope scope, String name)
	{
		return scope.getVariable(name);
	}
	
   public void set(Scope scope, String name, Object value)
   {
      scope.setVariable(name, value);
   }
      
	public static final String trimDecimalZeros(double d)
	{
      StringBuffer dstr = new StringBuffer(NativeTypeConversion.doubleToString(d) );
      
      //clip off trailing zeros after the decimal point,
      //and the decimal point itself if it becomes the last character

      if( dstr.indexOf(".") != -1 )
      {
         // Strips zeros only after a decimal point; for 2.500 this gives 2.5 and for 3.0 it gives
         // 3.
         while( dstr.charAt(dstr.length()-1) == '0' )
         dstr.deleteCharAt(dstr.length()-1);
         if( dstr.charAt(dstr.length()-1) == '.' )
            dstr.deleteCharAt(dstr.length()-1);
      }

	   return dstr.toString();
	}

}
