/*
 * Renders user reference tokens by checking the token type and then branching on whether the
 * referenced user is invalid or null. Invalid users go to a hook that writes nothing by default;
 * valid ones go to the abstract renderValidUserReferenceToken. isEmpty applies the same user
 * check, gated by isEmptyOnInvalidUser.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.HasBasicProperties;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public abstract
class AbstractUserReferenceTokenRenderer
    extends    TokenRenderer
{
    /**
     * True only when the flag is set and the user is invalid or null; with the flag off, every
     * token counts as non-empty here.
     */
    protected static final
    boolean defaultIsEmpty(UserReferenceToken urt, boolean isEmptyOnInvalidUser){

        if(isEmptyOnInvalidUser && HasBasicProperties.isInvalidOrNull(urt.getUser())){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Falls back to the user's display name when the label is null, empty or only whitespace, so a
     * label of "  " yields the display name.
     */
    protected static final
    String getDefaultUserLinkText(UserReferenceToken urt){

        String rv = urt.getLabel();
        if(StringUtils.isBlank(rv)){
            rv = urt.getUser().getDisplayName();
        }
        return rv;
    }

    public
    AbstractUserReferenceTokenRenderer(){
    }



    /**
     * Final so the type check always runs; any other token type logs a warning and writes nothing.
     */
    @Override
    public final
    void render(Token token, TokenContext tokenContext, PrintWriter out){

        if(!(token instanceof UserReferenceToken)){
            logUnsupportedTokenTypeWarning(token, tokenContext, UserReferenceToken.class);
            return;
        }

        renderUserReferenceToken((UserReferenceToken) token, tokenContext, out);
    }

    @Override
    public boolean isEmpty(Token token, TokenContext tokenContext){

        UserReferenceToken userRefToken = getSupportedTokenType(token,
                                                                tokenContext,
                                                                UserReferenceToken.class);

        // A null result from getSupportedTokenType also counts as empty.
        if((userRefToken == null) || defaultIsEmpty(userRefToken, isEmptyOnInvalidUser())){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returning false leaves tokens with an invalid user non-empty, to be drawn by
     * renderInvalidUserReferenceToken.
     */
    protected
    boolean isEmptyOnInvalidUser(){
        return true;
    }



    private final
    void renderUserReferenceToken(UserReferenceToken urt, TokenContext tokenContext, PrintWriter out){
        if(HasBasicProperties.isInvalidOrNull(urt.getUser())){
            renderInvalidUserReferenceToken(urt, tokenContext, out);
        }else{
            renderValidUserReferenceToken(urt, tokenContext, out);
        }
    }

    protected
    void renderInvalidUserReferenceToken(UserReferenceToken urt, TokenContext tokenContext, PrintWriter out){
    }

    protected abstract
    void renderValidUserReferenceToken(UserReferenceToken urt, TokenContext tokenContext, PrintWriter out);



}
