/*
 * Renders a token by running an SDL template, with the token's data placed in the template's
 * scope. render goes through renderDefault to renderUsingSdl, which wraps the token, its context,
 * a scope and the writer in a TokenTarget and passes it to one SDLRenderer built from this
 * object's options. The target's callbacks supply the template text from the subclass's
 * getTemplate and fill the scope through modifyScopeForRendering. Rendering may be timed, and
 * closing the target ends the timing and hands the measured duration to the checker that
 * setConfiguration installs.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDLRenderer;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.util.OperationDurationChecker;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;

public abstract
class AbstractSDLTokenRenderer
    extends    TokenRenderer
{
    //==========================================================================
    // Constants
    //==========================================================================

    public static final String VAR_TOKEN_ITEM_ID = "token.itemid";

    public static final String VAR_TOKEN_RENDERER = "current.TokenRenderer";

    /**
     * Scope variable that holds the token being rendered; setCurrentToken and getCurrentToken both
     * use this name.
     */
    public static final String VAR_TOKEN = "current.Token"; 


    /**
     * Key in the server settings read to set the same-type recursion limit.
     */
    private static final
    String SERVER_PROP_NAME_MAX_DEPTH = "max_token_renderer_depth";


    private static final
    int getMaximumRecursionDepthForSdlTokenRenderers(Context context){
        int max = SimpleProperties.loadInt(context.getServer().getSettings(), SERVER_PROP_NAME_MAX_DEPTH);
        // A value of 0 gives 2 and a negative value gives 10. Any positive value is floored at 10,
        // so 3 gives 10 and 25 stays 25.
        if (max == 0) return 2; // default
        if (max < 0)  return 10;
        return Math.max(max,10); // values below 10 are raised to 10
    }

    //==========================================================================
    // Statics
    //==========================================================================

    private static final
    void setCurrentToken(Scope scope, Token token){
        scope.setVariable(VAR_TOKEN, token);
    }

    public static final
    Token getCurrentToken(Scope scope){
        // Typed lookup of the VAR_TOKEN variable, which modifyScopeForRendering sets before the
        // template runs.
        return scope.getVariable(VAR_TOKEN,  Token.class);
    }

    public static final
    void setCurrentTokenRenderer(Scope scope, TokenRenderer renderer){
        scope.setVariable(VAR_TOKEN_RENDERER, renderer);
    }

    public static final
    TokenRenderer getCurrentTokenRenderer(Scope scope){
        return scope.getVariable(VAR_TOKEN_RENDERER, TokenRenderer.class);
    }

    //==========================================================================
    // Nested Types
    //==========================================================================

    private final
    SDLRenderer.Options renderOptions = new SDLRenderer.Options(){

        /**
         * Describes the owning token renderer in debugging output.
         */
        @Override
        public final
        String toString(){
            return AbstractSDLTokenRenderer.this.toString();
        }

        @Override
        public final
        boolean renderHtmlCommentOnError(Exception x){
            // Defers to an overridable hook so subclasses can decide whether a failure shows up as
            // an HTML comment in the output.
            return AbstractSDLTokenRenderer.this.renderHtmlCommentOnRenderingError(x);
        }

        @Override
        public final
        int getMaximumRecursionDepthForSameType(Scope scope){
            // Kept relatively high; the per-token limit comes from
            // getMaximumRecursionDepthCount().
            return getMaximumRecursionDepthForSdlTokenRenderers(scope.getContext());
        }



        @Override
        public final
        DebugWriter getDebugWriter(){
            // The same debug channel is used for the warning in renderUsingSdl and for the
            // duration check.
            return Debug.render;
        }

        @Override
        public final 
        String getTypeName(){
            return "SDLTokenRenderer";
        }
    };



    /**
     * Binds one render call's token, context, scope and writer for the SDL renderer. It is
     * AutoCloseable so that try-with-resources stops the render timer.
     */
    private final
    class TokenTarget
        implements SDLRenderer.Target
                 , AutoCloseable
    {
        private final Token        token;
        private final TokenContext tokenContext;
        private final Scope        scope;
        private final PrintWriter  out;

        private
        TokenTarget(Token token, TokenContext tokenContext, Scope scope, PrintWriter out){
            this.token        = token;
            this.tokenContext = tokenContext;
            this.scope        = scope;
            this.out          = out;
            // This must come after the field assignments, because startRenderTimer reads
            // target.token and target.tokenContext.
            this.runningTimer = startRenderTimer(/*target=*/this, /*scope=*/scope);
        }

        private Resource runningTimer;

        @Override
        public final
        void close(){
            // runningTimer is null when no timer was started. Setting it to null after closing
            // means a second close does nothing.
            if(this.runningTimer != null){
                this.runningTimer.close();
                this.runningTimer = null;
            }
        }

        @Override
        public final
        String toString(){
            return token.toDebugString(tokenContext);
        }

        @Override
        public final
        String getTemplateSpec(){
            // The template text is fetched from the subclass each time it is asked for, with this
            // target's token, context and scope.
            return getTemplate(token, tokenContext, scope);
        }

        @Override
        public final
        Scope getCurrentScope(){
            return scope;
        }

        @Override
        public final
        PrintWriter getWriter(){
            return out;
        }

        /**
         * For example, if the original traction id prints as T1 and the item id is 5, the result
         * is T1.05.
         */
        @Override
        public final
        String getDataId(){
            // Original traction id of the data followed by ".0" and the item id.
            return tokenContext.getTractionId().getOriginal().toString()+".0"+tokenContext.getItemId();
        }

        @Override
        public final
        boolean modifyScope(Scope scope){
            // Uses the scope passed in by the renderer rather than the target's own field, and
            // returns false if the subclass hook rejects the scope.
            return AbstractSDLTokenRenderer.this.modifyScopeForRendering(token, tokenContext, scope);
        }

        @Override
        public final
        String getRecursionDepthCountVariableName(){
            return AbstractSDLTokenRenderer.this.getRecursionDepthCountVariableName(token, tokenContext, scope);
        }

        @Override
        public final 
        int getMaximumRecursionDepthCount(){
            // Fixed at 1 for every token, whereas the options allow a higher same-type depth.
            return 1;    
        }
    }

    //==========================================================================
    // Setup
    //==========================================================================

    public
    AbstractSDLTokenRenderer(){
    }



    /**
     * Field initializers run in order, so renderOptions is already set when this one renderer is
     * created.
     */
    private final
    SDLRenderer renderer = SDLRenderer.createInstance(renderOptions);



    @Override
    public
    void setConfiguration(Configuration config){
        super.setConfiguration(config);
        // The checker stays null until the configuration is set. It is read later from the timer
        // callback.
        this.renderDurationChecker = OperationDurationChecker.getInstance(config);
    }

    //==========================================================================
    // Runtime
    //==========================================================================




    @Override
    public
    void render(Token token, TokenContext tokenContext, PrintWriter out){
        renderDefault(token, tokenContext, out);
    }



    protected final
    void renderDefault(Token token, TokenContext tokenContext, PrintWriter out){

        // Renders into the scope that is current on the token context's context.
        renderUsingSdl(token, tokenContext, tokenContext.getContext().getCurrentScope(), out);

    }

    protected final
    void renderUsingSdl(Token token, TokenContext tokenContext, Scope scope, PrintWriter out){
    
        // try-with-resources closes the target even if rendering throws, so the timer is always
        // stopped. Only IOException is caught here.
        try(TokenTarget target = new TokenTarget(token, tokenContext, scope, out)){

            renderer.render(target);

        }catch(IOException x){

            // The failure is only logged, and nothing further is written to out.
            Debug.logWarning(Debug.render, x, "Failed to render " + token + " via SDL (" + tokenContext + ")");

        }
    }

    protected
    boolean renderHtmlCommentOnRenderingError(Exception x){
        // Subclasses may return false to avoid exposing details about a failed rendering.
        return true;
    }

    private final
    boolean modifyScopeForRendering(Token token, TokenContext tokenContext, Scope scope){

        // All standard variables are set before the subclass hook runs, so the hook can read or
        // replace them.
        scope.setCurrent(TokenContext.class, tokenContext);
        
        setCurrentToken(scope, token);

        scope.setCurrentEntry(tokenContext.getEntry());

        scope.setVariable(VAR_TOKEN_ITEM_ID, tokenContext.getItemId());

        PropertyProvider.setCurrentGetProperty(scope, token);

        setCurrentTokenRenderer(scope, this);

        // A false result from the subclass is passed back through TokenTarget.modifyScope.
        if(!modifyScope(token, tokenContext, scope)){
            return false;
        }


        return true;
    }

    /**
     * Subclass hook for adding template variables. Returning false reports that the scope was not
     * prepared.
     */
    public
    boolean modifyScope(Token token, TokenContext tokenContext, Scope scope){

      
        return true;
    }

    /**
     * Returns null by default, and the result goes straight to the SDL renderer through the
     * target.
     */
    protected
    String getRecursionDepthCountVariableName(Token token, TokenContext tokenContext, Scope scope){
        return null;
    }

    protected
    Timer getSdlRenderTimer(Token token, TokenContext tokenContext, Scope scope){
        // Only a ConfiguredToken gets the renderer set's timer. Every other token gets
        // Timer.NO_OP.
        if(token instanceof ConfiguredToken){
            return tokenContext.getTokenRendererSet().getConfiguredSdlTokenRendererTimer();
        }else{
            return Timer.NO_OP;
        }
    }

    /**
     * Returns the SDL template text for this token. It is called through
     * TokenTarget.getTemplateSpec.
     */
    protected abstract
    String getTemplate(Token token, TokenContext tokenContext, Scope scope);

    private volatile OperationDurationChecker renderDurationChecker;

    private final
    Resource startRenderTimer(TokenTarget target, Scope scope){
        Timer timer = getSdlRenderTimer(target.token, target.tokenContext, scope);
        // Returning null here makes TokenTarget.close skip the timer entirely.
        if(!timer.willRun()){
            return null;
        }else{
            // When the timer stops, it calls back with the elapsed duration, which goes to
            // checkRenderDuration.
            return timer.start((renderDuration) -> checkRenderDuration(target, scope, renderDuration));
        }
    }

    private volatile long tooLongErrorMillis;

    private final
    void checkRenderDuration(TokenTarget target, Scope scope, Duration renderDuration){
        // Hands the duration, the target and the configured checker to the inherited checkDuration
        // on the render debug channel.
        checkDuration(Debug.render, target, scope, this.renderDurationChecker, renderDuration);
    }
}
