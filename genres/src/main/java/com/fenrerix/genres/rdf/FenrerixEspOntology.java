/*
 * Loads the ESP genre ontology from a classpath Turtle resource; its namespace lets relative IRIs
 * resolve.
 */
package com.fenrerix.genres.rdf;

import java.io.IOException;

/**
 * <code>GenreOntology</code> for ESP genres.
 */
public class FenrerixEspOntology extends RDFGenreOntology {

    public FenrerixEspOntology() throws IOException {
        super("/com/fenrerix/genres/rdf/fenrerix_esp_2016_11_11.ttl", "http://www.fenrerix.com/genres/esp/2016-11-11/");
    }
}
