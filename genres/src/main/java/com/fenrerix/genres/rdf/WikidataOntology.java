package com.fenrerix.genres.rdf;

import java.io.IOException;

/**
 * <p><code>WikidataOntology</code> is a genre ontology backed by the bundled wikidata.ttl resource.</p>
 */
public class WikidataOntology extends RDFGenreOntology {

    /**
     * Reads the file WikidataBuilder writes, whose entities share this prefix.
     */
    public WikidataOntology() throws IOException {
        super("/com/fenrerix/genres/rdf/wikidata.ttl", "http://www.wikidata.org/entity/");
    }
}
