package com.fenrerix.audiokern;

/**
 * Identifier of an audio entity, e.g. a genre IRI, together with the name of what generated it.
 */
public interface AudioId {

    /**
     * @return the id, e.g. an IRI
     */
    String getId();

    /**
     * @return name of the id's generator, e.g. "DBpedia Genre IRI"
     */
    String getGenerator();
}
