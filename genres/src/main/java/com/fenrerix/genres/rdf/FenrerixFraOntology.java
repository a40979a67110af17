/*
 * Loads the FRA genre ontology from a classpath Turtle resource; its namespace lets relative IRIs
 * resolve.
 */
package com.fenrerix.genres.rdf;

import java.io.IOException;

/**
 * <code>GenreOntology</code> for FRA genres.
 */
public class FenrerixFraOntology extends RDFGenreOntology {

    public FenrerixFraOntology() throws IOException {
        super("/com/fenrerix/genres/rdf/fenrerix_fra_2016_11_11.ttl", "http://www.fenrerix.com/genres/fra/2016-11-11/");
    }
}
