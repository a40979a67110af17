/*
 * Loads the ENG genre ontology from a classpath Turtle resource; its namespace lets relative IRIs
 * resolve.
 */
package com.fenrerix.genres.rdf;

import java.io.IOException;

/**
 * <code>GenreOntology</code> for ENG genres.
 */
public class FenrerixEngOntology extends RDFGenreOntology {

    public FenrerixEngOntology() throws IOException {
        super("/com/fenrerix/genres/rdf/fenrerix_eng_2016_11_11.ttl", "http://www.fenrerix.com/genres/eng/2016-11-11/");
    }
}
