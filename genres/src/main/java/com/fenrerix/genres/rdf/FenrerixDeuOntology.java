/*
 * Loads the DEU genre ontology from a classpath Turtle resource; its namespace lets relative IRIs
 * resolve.
 */
package com.fenrerix.genres.rdf;

import java.io.IOException;

/**
 * <code>GenreOntology</code> for DEU genres.
 */
public class FenrerixDeuOntology extends RDFGenreOntology {

    public FenrerixDeuOntology() throws IOException {
        super("/com/fenrerix/genres/rdf/fenrerix_deu_2016_11_11.ttl", "http://www.fenrerix.com/genres/deu/2016-11-11/");
    }
}
