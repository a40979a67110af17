/*
 * Holds an immutable subject, predicate and object; any position may be a Literal, since the
 * reader accepts a quoted subject.
 */
package com.fenrerix.core.rdf;

/**
 * An RDF triple.
 */
public class Statement {

    private final Value subject;
    private final Value predicate;
    private final Value object;

    public Statement(final Value subject, final Value predicate, final Value object) {
        this.subject = subject;
        this.predicate = predicate;
        this.object = object;
    }

    public Value getSubject() {
        return subject;
    }

    public Value getPredicate() {
        return predicate;
    }

    public Value getObject() {
        return object;
    }
}
