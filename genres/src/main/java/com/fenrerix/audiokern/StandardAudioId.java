/*
 * Holds an id together with the name of its generator and compares by both, so equal pairs
 * collapse into one entry in sets such as a genre's id set.
 */
package com.fenrerix.audiokern;

import java.util.Objects;

/**
 * Value implementation of {@link AudioId}.
 */
public class StandardAudioId implements AudioId {

    private final String generator;
    private final String id;

    public StandardAudioId(final String generator, final String id) {
        this.generator = generator;
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getGenerator() {
        return generator;
    }

    /**
     * Uses instanceof, so subclasses can compare equal; either field may be null because
     * Objects.equals tolerates it.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof StandardAudioId)) return false;
        final StandardAudioId that = (StandardAudioId) o;
        return Objects.equals(generator, that.generator) && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(generator, id);
    }

    @Override
    public String toString() {
        return generator + ":" + id;
    }
}
