/*
 * Detects, adds or strips a quote marker on one text line.
 */
package tsi.text;

public interface QuoteExp
{
   public boolean existsIn(String line);
   
   public String fake(String line);
   
   public String clean(String line);
}
