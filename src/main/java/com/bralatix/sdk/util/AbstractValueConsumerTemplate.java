package com.bralatix.sdk.util;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Template;

import java.io.PrintWriter;
import java.util.function.Consumer;

public abstract class AbstractValueConsumerTemplate<T> implements Template
{
    private final Consumer<? super T> consumer;

    public AbstractValueConsumerTemplate(Consumer<? super T> consumer)
    {
        this.consumer = consumer;
    }

    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // out is not used; the value is handed to the consumer instead
        consumer.accept(getValue(scope));
    }

    protected abstract T getValue(Scope scope);
}
