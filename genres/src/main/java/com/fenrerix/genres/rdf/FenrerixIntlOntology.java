/*
 * Loads the intl genre ontology from a classpath Turtle resource; its namespace lets relative IRIs
 * resolve.
 */
package com.fenrerix.genres.rdf;

import java.io.IOException;

/**
 * <code>GenreOntology</code> for intl genres.
 */
public class FenrerixIntlOntology extends RDFGenreOntology {

    public FenrerixIntlOntology() throws IOException {
        super("/com/fenrerix/genres/rdf/fenrerix_intl_2016_11_11.ttl", "http://www.fenrerix.com/genres/intl/2016-11-11/");
    }
}
