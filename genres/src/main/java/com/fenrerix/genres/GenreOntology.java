package com.fenrerix.genres;

import com.fenrerix.audiokern.AudioGenre;
import com.fenrerix.audiokern.AudioId;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * An ontology of audio genres that can be looked up by label or by IRI.
 */
public interface GenreOntology {

    /**
     * Return all genres in this ontology.
     * @return collection of genres
     */
    Collection<AudioGenre> getGenres();

    /**
     * Get genres matching the given <code>label</code>. Since many
     * genres can have the same label (e.g. "synth-pop"), this
     * returns a set of genres.
     * @param label label
     * @return genres
     */
    Set<AudioGenre> getGenres(String label);

    /**
     * Returns the genre, whose IRI is <code>iri</code> or <code>null</code>
     * in case this ontology does not contain such a genre.
     * @param iri iri
     * @return genre, or <code>null</code>
     */
    AudioGenre getGenreWithIRI(String iri);

    /**
     * Returns a collection of genres matching the given <code>label</code>.
     * If this ontology has no genre with that label, the label is looked up in the
     * secondary ontologies and the found genres' ids are resolved as IRIs in this ontology.
     * @param label label
     * @param secondaryOntologies ontologies in which to look for genres matching the given <code>label</code>
     * @return set of genres matching the given label
     */
    default Set<AudioGenre> getGenres(final String label, final Collection<GenreOntology> secondaryOntologies) {
        // Secondary ontologies are only consulted when this ontology has no genre with the label;
        // a non-empty result is returned unchanged.
        Set<AudioGenre> genres = getGenres(label);
        if (genres.isEmpty()) {
            // Results from all secondary ontologies collect in one set, so a genre reached through
            // several ids is added once; with no secondary ontologies the set stays empty.
            genres = new HashSet<>();
            // find equivalent genre in a different ontology
            for (final GenreOntology lookupOntology : secondaryOntologies) {
                final Set<AudioGenre> lookupGenres = lookupOntology.getGenres(label);
                for (final AudioGenre g : lookupGenres) {
                    for (final AudioId id : g.getIds()) {
                        // Each id of a secondary genre is tried as an IRI of this ontology, and
                        // ids that resolve to nothing are skipped.
                        final AudioGenre genreWithIRI = getGenreWithIRI(id.getId());
                        if (genreWithIRI != null) genres.add(genreWithIRI);
                    }
                }
            }
        }
        return genres;
    }

    /**
     * Return all genre labels.
     *
     * @return set of labels
     */
    Set<String> getLabels();

    /**
     * Return the maximum depth of the hierarchy.
     *
     * @return maximum depth of the ontology
     */
    int getDepth();

}
