/*
 * Holds two values, either of which may be null. Equality and hashing go through Objects.equals
 * and Objects.hash, so equal pairs have equal hash codes and work as map keys.
 */
package com.bralatec.atlas.sdk.library;

import java.util.Objects;

/**
 * An immutable pair of values, equal to another pair with equal members.
 */
public class Pair<A, B> {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        // Any Pair can match regardless of type arguments, so a Pair<String,Integer> of "a" and 1
        // equals a Pair<Object,Object> with the same members.
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
