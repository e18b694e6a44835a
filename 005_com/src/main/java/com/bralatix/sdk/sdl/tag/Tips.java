package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Tip;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

/**
 * Generates a list of the tips available in the SDK, one of them randomly
 * marked as selected.
 * 
 * Scoped variables:
 *  - &lt;current.Tip&gt; &mdash; valid when the loop is running, the current tip
 *  - &lt;tip.selected&gt; &mdash; valid when the loop is running, 't' if this is
 *   the randomly selected tip, 'f' otherwise
 *  
 */
public class Tips extends LoopTag
{
    public Tips(Configuration config)
    {
        super(config);
    }

    /** Attribute name for type of tips */
    public static final String ATTR_TYPE = "type";
    
    /**
     * One generator per tag instance, reused on every evaluation.
     */
    private Random random = new Random();
    
    @Override
    public void eval( Scope scope, PrintWriter out ) throws IOException
    {
        int loopcounter = 0;
        
        Scope s = scope.create( this );
    
        Context context = scope.getContext();
        SdkFactory sdk = context.getSdkFactory();
        // A missing type is passed to the factory as null.
        Tip tips[] = sdk.getTips( this.getAttributeValue( ATTR_TYPE, scope, null ) );
        if ( tips != null && tips.length > 0 )
        {
            // select a random tip
            int selected = random.nextInt( tips.length );
            
            // iterate over the tips
            int max = this.getMaxAttribute( scope );
            int skip = this.getSkipAttribute( scope );
            // The selected index is chosen from every tip, so when skip or max leaves it out, no
            // shown tip is marked "t".
            for ( int i = skip; i < tips.length; i++ )
            {
                if ( this.shouldContinueLoop( loopcounter++, ( i + 1 < tips.length ), s, max ) )
                {
                    s.setVariable( "current.Tip", tips[i] );
                    s.setVariable( "tip.selected", ( i == selected ? "t" : "f" ) );
                    this.evalChildren( s, out );
                }
                else
                {
                    // Stops at the first refusal, unlike the segment loop, which keeps checking
                    // until the end.
                    break;
                }
            }
        }
        
        this.evalNones( loopcounter, s, out );
    }
}
