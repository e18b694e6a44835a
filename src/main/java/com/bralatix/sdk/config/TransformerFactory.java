/*
 * Supplies transformers, either a single one looked up by name or all of them as an array.
 */
package com.bralatix.sdk.config;

import com.bralatix.sdk.util.Transformer;

public interface TransformerFactory {

    Transformer getTransformer(String name);

    Transformer[] getTransformers();
}
