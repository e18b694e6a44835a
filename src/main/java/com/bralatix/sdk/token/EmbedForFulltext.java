package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

/**
 * This is only for fulltext purpose. It converts base64 encoded string in
 * the token to fulltext format.
 *
 */
public final class EmbedForFulltext extends TokenRenderer {

    /**
     * Property name read when the token carries no first unnamed value; isEmpty and
     * getBase64EncodedValue must use the same key so both agree on what counts as content.
     */
    private final String TOKEN_ATTR_NAME_BASE64_ENCODED = "embed_base64_encoded";

    public EmbedForFulltext(Configuration config) {
        super(config);
    }

    /**
     * 渲染 Token 内容，解码 base64 字符串，转换 HTML 为纯文本并输出到 out 流中
     *
     * @param token 包含 base64 编码内容的 Token
     * @param tokenContext 上下文对象
     * @param out 输出内容的 PrintWriter 流
     */
    @Override
    public final void render(Token token, TokenContext tokenContext, PrintWriter out) {

        // 获取 base64 编码的内容
        String base64Value = getBase64EncodedValue(token);
        // Null only when neither the unnamed value nor the named property is present; nothing is
        // written to out in that case.
        if (base64Value == null) {
            // 如果没有 base64 编码的内容，直接返回
            return;
        }

        // 将解码后的 HTML 转换为纯文本并输出
        Transformer.htmlToTextOnlyForHtml().transform(Base64Util.getDecodedString(base64Value, Debug.render), out);
    }

    // 检查是否为空，Token 中是否包含有效的 base64 编码字符串
    @Override
    public final boolean isEmpty(Token token, TokenContext tokenContext) {
        // A token is empty only when both sources are absent, matching the fallback order in
        // getBase64EncodedValue.
        return (!token.hasFirstUnnamedProperty() && !token.hasProperty(TOKEN_ATTR_NAME_BASE64_ENCODED));
    }

    /**
     * 获取 Token 中的 base64 编码内容
     *
     * @param token 包含 base64 编码内容的 Token
     * @return base64 编码的字符串，如果没有找到则返回 null
     */
    private final String getBase64EncodedValue(Token token) {
        String base64Value = token.getFirstUnnamedProperty();
        // The first unnamed value wins; the named property is consulted only when it is missing,
        // so a token with both never uses the property.
        if (base64Value == null) {
            // 如果 Token 中没有直接的 base64 编码内容，则从属性中获取
            base64Value = SimpleProperties.loadString(token, TOKEN_ATTR_NAME_BASE64_ENCODED);
        }
        return base64Value;
    }
}
