/*
 * Checks the bundled ontologies: each loads with the expected depth, labels match after
 * normalization, IRIs from other sources resolve to the same genre object, secondary ontologies
 * translate foreign labels, locale variants fall back to English, and genres answer through
 * AudioGenre. The English ontology is built once in load and shared by every test, and the tests
 * only read it.
 */
package com.fenrerix.genres.rdf;

import com.fenrerix.audiokern.AudioGenre;
import com.fenrerix.audiokern.AudioId;
import com.fenrerix.audiokern.StandardAudioId;
import com.fenrerix.genres.GenreOntology;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FenrerixOntologyTest {

    /**
     * Namespace of the English ontology; eng appends a local name to it.
     */
    private static final String ENG = "http://www.fenrerix.com/genres/eng/2016-11-11/";
    private static RDFGenreOntology eng;

    @BeforeAll
    static void load() throws IOException {
        eng = new FenrerixEngOntology();
    }

    private static AudioGenre eng(final String local) {
        return eng.getGenreWithIRI(ENG + local);
    }

    @Test
    void everyClassLoadsItsFile() throws IOException {
        // Expected depth for each ontology; each key is constructed here, so a load failure shows
        // up in this test.
        final Map<RDFGenreOntology, Integer> depths = Map.of(eng, 3, new FenrerixIntlOntology(), 2,
                new FenrerixEspOntology(), 2, new FenrerixDeuOntology(), 2, new FenrerixFraOntology(), 2,
                new FenrerixNldOntology(), 2, new DBpediaOntology(), 3, new WikidataOntology(), 2);
        depths.forEach((ontology, depth) -> {
            assertFalse(ontology.getGenres().isEmpty(), ontology.toString());
            assertEquals(depth, ontology.getDepth(), ontology.toString());
            // Each toString is expected to contain the namespace, and it also labels the failure
            // message.
            assertTrue(ontology.toString().contains(ontology.getNamespace()), ontology.toString());
        });
    }

    @Test
    void findsGenresByLabel() {
        assertEquals(Set.of(eng("rock")), eng.getGenres("Rock"));
        // The NFD input still matches because the normalizer decomposes with NFKD and drops the
        // combining accent.
        assertEquals(Set.of(eng("musique_concrete")), eng.getGenres(Normalizer.normalize("Musique concrète", Normalizer.Form.NFD)));
        assertEquals(Set.of(eng("synthpop")), eng.getGenres("synth pop"));
        // Unlike "Rock/Jazz" below, this slash form is expected to stay a single genre.
        assertEquals(Set.of(eng("synthpop")), eng.getGenres("Synth/Pop"));
        assertEquals(Set.of(eng("rnb")), eng.getGenres("r&b"));
        assertEquals(Set.of(eng("drum_and_bass")), eng.getGenres("Drum & Bass"));
        // Combined labels split into their parts, and both the slash and the comma forms give two
        // genres.
        assertEquals(Set.of(eng("rock"), eng("jazz")), eng.getGenres("Rock/Jazz"));
        assertEquals(Set.of(eng("rock"), eng("jazz")), eng.getGenres("Rock, Jazz"));
        assertTrue(eng.getGenres("Polka").isEmpty());
        assertTrue(eng.getGenres(null).isEmpty());
        assertTrue(eng.getLabels().containsAll(Set.of("Synthpop", "Synth-Pop", "R&B", "Musique concrète")));
    }

    @Test
    void findsGenresByIRI() {
        final AudioGenre rock = eng("rock");
        assertNotNull(rock);
        // A bare local name resolves against the namespace, and both the DBpedia and the live
        // DBpedia IRI of rock give the identical object.
        assertSame(rock, eng.getGenreWithIRI("rock"));
        assertSame(rock, eng.getGenreWithIRI("http://dbpedia.org/resource/Rock_music"));
        assertSame(rock, eng.getGenreWithIRI("http://live.dbpedia.org/resource/Rock_music"));
        assertNull(eng.getGenreWithIRI("http://dbpedia.org/resource/Polka"));
        assertNull(eng.getGenreWithIRI(null));
    }

    @Test
    void asksSecondaryOntologies() throws IOException {
        final List<GenreOntology> deu = List.of(new FenrerixDeuOntology());
        // The German label is found only through the secondary ontology and comes back as the
        // English genre; "Synthpop" is already an English label.
        assertEquals(Set.of(eng("electronic")), eng.getGenres("Elektronische Musik", deu));
        assertEquals(Set.of(eng("synthpop")), eng.getGenres("Synthpop", deu));
        assertTrue(eng.getGenres("Polka", deu).isEmpty());
    }

    @Test
    void readsTheBuiltDBpediaAndWikidataFiles() throws IOException {
        final DBpediaOntology dbpedia = new DBpediaOntology();
        final AudioGenre synthpop = dbpedia.getGenreWithIRI("Synth-pop");
        assertEquals(Set.of(synthpop), dbpedia.getGenres("Technopop"));
        assertEquals(Set.of(dbpedia.getGenreWithIRI("Rock_music")), dbpedia.getGenreWithIRI("Hard_rock").getParents());
        try (InputStream in = DBpediaOntology.class.getResourceAsStream("/com/fenrerix/genres/rdf/dbpedia.ttl")) {
            final String file = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Checks the file's text for a prefixed triple on one line ending in " .\n", and for
            // the absence of any type statement with the ya prefix.
            assertTrue(file.contains("dbr:Synth-pop rdfs:label \"Technopop\"@en .\n"));
            assertFalse(file.contains("rdf:type ya:"));
        }
        final WikidataOntology wikidata = new WikidataOntology();
        assertEquals(Set.of(wikidata.getGenreWithIRI("Q37073"), wikidata.getGenreWithIRI("Q9778")), wikidata.getGenreWithIRI("Q1298934").getParents());
        // The English ontology reaches the DBpedia label Technopop when DBpedia is passed as a
        // secondary ontology.
        assertEquals(Set.of(eng("synthpop")), eng.getGenres("Technopop", List.of(dbpedia)));
    }

    @Test
    void localizedOntologyFallsBackToEnglish() throws IOException {
        final FenrerixLocalizedOntology german = new FenrerixLocalizedOntology(Locale.GERMANY);
        // Only the German labels are present, and the depth is 2 rather than the English file's 3.
        assertEquals(Set.of("Rock", "Hardrock", "Pop", "Elektronische Musik", "Synthiepop"), german.getLabels());
        assertEquals(2, german.getDepth());
        assertEquals(german.getGenreWithIRI("electronic"), german.getGenres("Elektronische Musik", List.of()).iterator().next());
        final FenrerixLocalizedOntology japanese = new FenrerixLocalizedOntology(Locale.JAPAN);
        // The Japanese variant is expected to match the English ontology in both labels and genre
        // count.
        assertEquals(eng.getLabels(), japanese.getLabels());
        assertEquals(eng.getGenres().size(), japanese.getGenres().size());
        assertEquals(1, japanese.getGenres("Jazz").size());
    }

    @Test
    void genreAnswersThroughAudioGenre() {
        final Locale defaultLocale = Locale.getDefault();
        // Under a German default, getName() still gives the US name while getName(GERMAN) is null;
        // the finally block restores the default so other tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            final AudioGenre synthpop = eng("synthpop");
            assertEquals("Synth-Pop", synthpop.getName(Locale.US));
            assertEquals("Synthpop", synthpop.getName(Locale.UK));
            // Names are kept per locale: there is no German name, and the US and UK spellings
            // differ.
            assertNull(synthpop.getName(Locale.GERMAN));
            assertEquals("Synth-Pop", synthpop.getName());
            assertEquals("Pop music led by synthesizers.", synthpop.getDescription());
            assertEquals("Pop music led by synthesizers.", synthpop.getDescription(Locale.UK));
            assertEquals(Set.of(eng("pop"), eng("electronic")), synthpop.getParents());
            assertEquals(Set.<AudioId>of(new StandardAudioId("Fenrerix Eng Genre IRI", ENG + "synthpop"),
                    new StandardAudioId("DBpedia Genre IRI", "http://dbpedia.org/resource/Synth-pop"),
                    new StandardAudioId("Wikidata Genre IRI", "http://www.wikidata.org/entity/Q1298934")), synthpop.getIds());
            // getLevel is the shortest root path minus one: a path of two genres, synthpop and one
            // parent, gives 1.
            assertEquals(1, synthpop.getLevel());
            assertEquals(2, eng("heavy_metal").getLevel());
        } finally {
            Locale.setDefault(defaultLocale);
        }
    }
}
