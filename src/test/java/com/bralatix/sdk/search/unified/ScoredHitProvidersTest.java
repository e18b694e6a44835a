package com.bralatix.sdk.search.unified;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bralatix.sdk.File;
import com.bralatix.sdk.props.SimpleProperties;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Scoring of file search results by the search scope.
 */
class ScoredHitProvidersTest {

    /** An interface instance that answers the given methods by name, and the rest with their default or null. */
    private static <T> T instance(Class<T> type, Map<String, Object> answers) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            }
            return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }

    @Test
    void suggestionScopeScoresAFileByItsSuggestionCandidates() {
        SearchResultTextScorer exactMatch = (text, scale) -> "pdf".equals(text) ? 100 : scale.noMatch();
        UnifiedSearchQuery query = instance(UnifiedSearchQuery.class, Map.of(
                "getText", "pdf", "getSimpleTextMatchingScorer", exactMatch, "getAdvancedTextMatchingScorer", exactMatch));
        File file = instance(File.class, Map.of("getFilename", "report.pdf", "getExtension", "pdf", "getSearchHitScore", 0));

        ScoredHit hit = ScoredHitProviders.getScoredHit(query,
                SimpleProperties.asGetProperty(Map.of("boost_favorite_project", "false")), "suggestion", file);

        assertEquals("extension", hit.getHitPropertyName());
    }
}
