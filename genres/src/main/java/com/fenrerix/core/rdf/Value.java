/*
 * Wraps a term's text and compares by exact class and text, so a Literal never equals a plain
 * Value with the same text.
 */
package com.fenrerix.core.rdf;

/**
 * An RDF term: an IRI, or a blank node written as <code>_:label</code>.
 */
public class Value {

    private final String value;

    public Value(final String value) {
        this.value = value;
    }

    public String get() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return value.equals(((Value) o).value);
    }

    @Override
    public int hashCode() {
        // Mixes in the class hash to stay consistent with the class check in equals.
        return 31 * getClass().hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
