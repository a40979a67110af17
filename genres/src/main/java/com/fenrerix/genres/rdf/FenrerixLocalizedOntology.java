/*
 * Chooses one genre ontology at construction from the locale's three-letter ISO language code and
 * forwards every GenreOntology call to it unchanged. When no matching resource loads, it falls
 * back to the English ontology, so only a failure to load English reaches the caller. The locale
 * is kept only for toString.
 */
package com.fenrerix.genres.rdf;

import com.fenrerix.audiokern.AudioGenre;
import com.fenrerix.genres.GenreOntology;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the Fenrerix ontology matching a locale's language, falling back to English, and delegates
 * every call to it.
 */
public class FenrerixLocalizedOntology implements GenreOntology {

    private static final Logger LOG = LoggerFactory.getLogger(FenrerixLocalizedOntology.class);

    private GenreOntology inner;
    private Locale locale;

    public FenrerixLocalizedOntology() throws IOException {
        // The JVM default locale is read once here, so later changes to the default do not switch
        // the chosen ontology.
        this(Locale.getDefault());
    }

    public FenrerixLocalizedOntology(final Locale locale) throws IOException {
        this.inner = getGenreOntology(locale);
        this.locale = locale;
    }

    private static GenreOntology getGenreOntology(final Locale locale) throws IOException {
        // Lowercasing with Locale.US keeps the result independent of the default locale's case
        // rules. For example, Locale.GERMANY gives deu and Locale.FRANCE gives fra, and that code
        // names both the resource and the namespace.
        final String iso3Language = locale.getISO3Language().toLowerCase(Locale.US);
        GenreOntology ontology;
        try {
            ontology = new RDFGenreOntology("/com/fenrerix/genres/rdf/fenrerix_" + iso3Language + "_2016_11_11.ttl", "http://www.fenrerix.com/genres/" + iso3Language + "/2016-11-11/");
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) LOG.debug("Failed to find localized ontology for " + locale + " and language " + iso3Language + ". Falling back to English.");
            ontology = new RDFGenreOntology("/com/fenrerix/genres/rdf/fenrerix_eng_2016_11_11.ttl", "http://www.fenrerix.com/genres/eng/2016-11-11/");
        }

        return ontology;
    }

    @Override
    public Collection<AudioGenre> getGenres() {
        return inner.getGenres();
    }

    @Override
    public Set<AudioGenre> getGenres(final String label) {
        return inner.getGenres(label);
    }

    @Override
    public AudioGenre getGenreWithIRI(String iri) {
        return inner.getGenreWithIRI(iri);
    }

    @Override
    public Set<String> getLabels() {
        return inner.getLabels();
    }

    @Override
    public int getDepth() {
        return inner.getDepth();
    }

    @Override
    public Set<AudioGenre> getGenres(String label, Collection<GenreOntology> secondaryOntologies) {
        return inner.getGenres(label, secondaryOntologies);
    }

    @Override
    public String toString() {
        return "FenrerixLocalizedOntology{" +
                "locale=" + locale +
                ", inner=" + inner +
                '}';
    }
}
