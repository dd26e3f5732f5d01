/*
 * Computes a value lazily from a Callable on the first get and reuses it until clearCache, after
 * which the next get regenerates it; generator exceptions propagate through SneakyThrows.
 */
package com.dradedex.liquibase.ext.logging.custommdc;

import java.util.concurrent.Callable;

import lombok.SneakyThrows;

public class Cache<T> {
    private T value;
    private final Callable<T> generator;
    private boolean generated = false;

    public Cache(Callable<T> generator) {
        this.generator = generator;
    }

    @SneakyThrows
    public T get() {
        if (!generated) {
            value = generator.call();
            generated = true;
        }
        return value;
    }

    public void clearCache() {
        generated = false;
    }
}
