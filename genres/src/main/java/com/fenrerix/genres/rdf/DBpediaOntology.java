package com.fenrerix.genres.rdf;

import java.io.IOException;

/**
 * Genre ontology based on the DBpedia music genres, loaded from
 * the bundled <code>dbpedia.ttl</code> resource.
 */
public class DBpediaOntology extends RDFGenreOntology {

    /**
     * Loads the bundled resource, using DBpedia resource IRIs as base.
     */
    public DBpediaOntology() throws IOException {
        super("/com/fenrerix/genres/rdf/dbpedia.ttl", "http://dbpedia.org/resource/");
    }
}
