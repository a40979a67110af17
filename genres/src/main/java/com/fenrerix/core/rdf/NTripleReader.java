package com.fenrerix.core.rdf;

import java.io.Reader;

/**
 * Reads N-Triples. N-Triples is a subset of Turtle, so this uses the Turtle parser.
 */
public class NTripleReader extends TurtleReader {

    public NTripleReader(final Reader reader) {
        this(reader, false);
    }

    /**
     * @param reader source
     * @param intern whether to {@link String#intern()} every IRI, literal and language tag
     */
    public NTripleReader(final Reader reader, final boolean intern) {
        super(reader, intern);
    }
}
