package com.fenrerix.genres.rdf;

import java.io.IOException;

/**
 * <code>GenreOntology</code> for NLD genres.
 */
public class FenrerixNldOntology extends RDFGenreOntology {

    public FenrerixNldOntology() throws IOException {
        // The namespace lets getGenreWithIRI resolve IRIs relative to the NLD release.
        super("/com/fenrerix/genres/rdf/fenrerix_nld_2016_11_11.ttl", "http://www.fenrerix.com/genres/nld/2016-11-11/");
    }
}
