/*
 * Builds ontologies from inline Turtle and from one N-Triples resource to check parsing, error
 * reporting, normalized label lookup, the parent graph with its levels, and that TurtleWriter
 * output reads back unchanged through TurtleReader. turtle prefixes every body with HEADER, which
 * declares g, rdfs and wd, so bodies can use those prefixes directly.
 */
package com.fenrerix.genres.rdf;

import com.fenrerix.audiokern.AudioGenre;
import com.fenrerix.core.rdf.Literal;
import com.fenrerix.core.rdf.Statement;
import com.fenrerix.core.rdf.TurtleReader;
import com.fenrerix.core.rdf.TurtleWriter;
import com.fenrerix.core.rdf.Value;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RDFGenreOntologyTest {

    private static final String NS = "http://example.org/g/";
    private static final String HEADER = "@prefix g: <" + NS + "> .\n"
            + "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"
            + "@prefix wd: <http://www.wikidata.org/entity/> .\n";

    private static RDFGenreOntology turtle(final String body) throws IOException {
        return new RDFGenreOntology(new TurtleReader(new StringReader(HEADER + body), true), NS);
    }

    private static AudioGenre genre(final RDFGenreOntology ontology, final String local) {
        return ontology.getGenreWithIRI(local);
    }

    @Test
    void readsTurtle() throws IOException {
        // Covers a comment, the a keyword, ';' and ',' lists, escapes, a dropped datatype, a
        // trailing "; ." and a full IRI subject.
        final RDFGenreOntology ontology = turtle("# a comment\n"
                + "g:rock a wd:Q188451 ;\n"
                + "    rdfs:label \"Rock\"@en , \"Rockmusik\"@de-DE ;\n"
                + "    rdfs:comment \"Say \\\"hi\\\"\\tnow\\u00E9\"^^<http://www.w3.org/2001/XMLSchema#string> ;\n"
                + "    rdfs:comment \"Rock music\"@en ; .\n"
                + "<http://example.org/g/pop> a wd:Q188451 ; rdfs:subClassOf g:rock .\n");
        final AudioGenre rock = genre(ontology, "rock");
        assertEquals(Set.of("Rock", "Rockmusik"), ontology.getLabels());
        assertEquals("Rockmusik", rock.getName(Locale.GERMANY));
        assertEquals("Say \"hi\"\tnow\u00e9", rock.getDescription());
        // The @en comment is chosen for English, while getDescription() is expected to return the
        // untagged one.
        assertEquals("Rock music", rock.getDescription(Locale.ENGLISH));
        assertEquals(Set.of(rock), genre(ontology, "pop").getParents());
    }

    @Test
    void readsNTriplesResource() throws IOException {
        final RDFGenreOntology ontology = new RDFGenreOntology("/com/fenrerix/genres/rdf/escapes.nt", NS);
        final AudioGenre blues = ontology.getGenreWithIRI("blues");
        assertEquals("Blues", blues.getName(Locale.US));
        assertEquals("a\tb\bc\nd\re\ff\"g'h\\i\u00e9\uD83C\uDFB8", blues.getDescription());
        // The blank node label is expected to resolve to the same genre as blues.
        assertEquals(blues, ontology.getGenreWithIRI("_:b1"));
        assertEquals(List.of(blues), List.copyOf(ontology.getGenres()));
    }

    @Test
    void rejectsMalformedInput() {
        for (final String body : List.of("g:a a wd:Q188451\n", "g:a rdfs:label \"open ;\n.", "g:a x:b g:c .",
                "g:a rdfs:label \"\\q\" .", "g:a rdfs:label <http://x .", "g:a rdfs:label \"\\u12\" .", "@base <x> .")) {
            final IOException e = assertThrows(IOException.class, () -> turtle(body), body);
            assertTrue(e.getMessage().startsWith("Line "), e.getMessage());
        }
        final IOException e = assertThrows(IOException.class, () -> turtle("\ng:a\n rdfs:label \"x\" ; g:b ."));
        // The reader's counter gives 6: three header lines and a blank line come first, g:a is on
        // 5, and the label line is on 6, where the object read after g:b meets '.' and fails.
        assertTrue(e.getMessage().startsWith("Line 6:"), e.getMessage());
        assertThrows(IOException.class, () -> new RDFGenreOntology("/com/fenrerix/genres/rdf/escapes.rdf", NS));
    }

    @Test
    void looksUpNormalizedLabels() throws IOException {
        final RDFGenreOntology ontology = turtle("g:synthpop a wd:Q188451 ; rdfs:label \"Synth-Pop\"@en .\n"
                + "g:classic a wd:Q188451 ; rdfs:label \"Música Clásica\"@es .\n"
                + "g:rnb a wd:Q188451 ; rdfs:label \"R & B\"@en .\n"
                + "g:rockpop a wd:Q188451 ; rdfs:label \"Rock/Pop\"@en .\n");
        assertEquals(Set.of(genre(ontology, "synthpop")), ontology.getGenres("synth pop"));
        // After NFKD drops the accents and both sides are lower-cased, both normalize to
        // "musicaclasica".
        assertEquals(Set.of(genre(ontology, "classic")), ontology.getGenres("MUSICA clasica"));
        assertEquals(Set.of(genre(ontology, "rnb")), ontology.getGenres("r&b"));
        assertEquals(Set.of(genre(ontology, "rockpop")), ontology.getGenres("rock / pop"));
        // The normalizer keeps '/', so "rock / pop" becomes "rock/pop" and matches, while
        // "rockpop" does not.
        assertTrue(ontology.getGenres("rockpop").isEmpty());
        assertTrue(ontology.getGenres(null).isEmpty());
    }

    @Test
    void linksParentsPathsAndLevels() throws IOException {
        // doom has the parents metal and pop; x and y form a cycle, and y also points at
        // g:unknown, which has no type statement.
        final RDFGenreOntology ontology = turtle("g:rock a wd:Q188451 . g:metal a wd:Q188451 . g:doom a wd:Q188451 .\n"
                + "g:pop a wd:Q188451 . g:x a wd:Q188451 . g:y a wd:Q188451 .\n"
                + "g:metal rdfs:subClassOf g:rock . g:doom rdfs:subClassOf g:metal , g:pop .\n"
                + "g:x rdfs:subClassOf g:y . g:y rdfs:subClassOf g:x , g:unknown .\n");
        final AudioGenre rock = genre(ontology, "rock");
        final AudioGenre metal = genre(ontology, "metal");
        final AudioGenre doom = genre(ontology, "doom");
        final AudioGenre pop = genre(ontology, "pop");
        assertEquals(Set.of(metal, pop), doom.getParents());
        // Both root paths are kept, and doom's level is min(3, 2) - 1 = 1, decided by the shorter
        // path through pop.
        assertEquals(Set.of(List.of(doom, metal, rock), List.of(doom, pop)), Set.copyOf(doom.pathsToRoot()));
        assertEquals(0, rock.getLevel());
        assertEquals(1, metal.getLevel());
        assertEquals(1, doom.getLevel());
        // The expected -1 is orElse(0) minus one, the value when no path from x reaches a root.
        assertEquals(-1, genre(ontology, "x").getLevel());
        assertEquals(2, ontology.getDepth());
        // An IRI used only as a parent, with no type statement, is expected not to be a genre.
        assertNull(ontology.getGenreWithIRI("unknown"));
    }

    @Test
    void writtenTurtleReadsBack() throws IOException {
        final List<Statement> statements = List.of(
                new Statement(new Value(NS + "rock"), new Value("http://www.w3.org/2000/01/rdf-schema#label"), new Literal("Rock \"n\" \\ Roll\n\r\t", "en-US")),
                new Statement(new Value(NS + "a/b"), new Value(NS + "c-d_1"), new Literal("é", null)),
                new Statement(new Value("http://other.org/x"), new Value(NS), new Value(NS + "rock")));
        final StringWriter out = new StringWriter();
        try (TurtleWriter writer = new TurtleWriter(out)) {
            writer.writePrefix("g", NS);
            for (final Statement statement : statements) writer.write(statement);
        }
        // Only g is declared, so rdfs:label stays a full IRI; NS+"a/b" and NS alone cannot be
        // shortened, but "c-d_1" can.
        assertTrue(out.toString().contains("\ng:rock <http://www.w3.org/2000/01/rdf-schema#label> \"Rock \\\"n\\\" \\\\ Roll\\n\\r\\t\"@en-US .\n"
                + "<" + NS + "a/b> g:c-d_1 \"é\" .\n<http://other.org/x> <" + NS + "> g:rock .\n"), out.toString());
        final List<String> read = new ArrayList<>();
        try (TurtleReader reader = new TurtleReader(new StringReader(out.toString()), false)) {
            Statement statement;
            while ((statement = reader.readStatement()) != null) read.add(toString(statement));
        }
        // Compares toString forms, which show each literal's raw text and its language tag, so
        // escaping must round-trip exactly.
        assertEquals(statements.stream().map(RDFGenreOntologyTest::toString).toList(), read);
    }

    private static String toString(final Statement statement) {
        return statement.getSubject() + " " + statement.getPredicate() + " " + statement.getObject();
    }
}
