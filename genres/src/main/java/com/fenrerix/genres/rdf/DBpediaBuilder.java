/*
 * Builds the bundled DBpedia genre Turtle file from live DBpedia data. A SPARQL query lists every
 * resource typed as a music genre. The N-Triples of each one are downloaded and filtered, and its
 * statements are streamed into one shared TurtleWriter, followed by rdfs:label literals taken from
 * its redirect pages. Subgenre and fusion links are also turned into inverted rdfs:subClassOf
 * statements, which are collected across all genres and written last, sorted by subject. The order
 * is fixed: prefixes first, then per-genre statements, then the subclass statements.
 */
package com.fenrerix.genres.rdf;

import com.fenrerix.core.rdf.Literal;
import com.fenrerix.core.rdf.NTripleReader;
import com.fenrerix.core.rdf.Statement;
import com.fenrerix.core.rdf.StatementWriter;
import com.fenrerix.core.rdf.TurtleWriter;
import com.fenrerix.core.rdf.Value;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DBpediaBuilder {

    /**
     * Full predicate IRIs, compared as plain strings against each statement's predicate value, so
     * they must match the downloaded N-Triples exactly.
     */
    private static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
    private static final String RDFS_LABEL = "http://www.w3.org/2000/01/rdf-schema#label";
    private static final String RDFS_COMMENT = "http://www.w3.org/2000/01/rdf-schema#comment";
    private static final String RDFS_SUB_CLASS_OF = "http://www.w3.org/2000/01/rdf-schema#subClassOf";
    private static final String DBPEDIA_MUSIC_FUSION_GENRE = "http://dbpedia.org/ontology/musicFusionGenre";
    private static final String DBPEDIA_MUSIC_SUBGENRE = "http://dbpedia.org/ontology/musicSubgenre";
    private static final String DBPEDIA_MUSIC_STYLISTIC_ORIGIN = "http://dbpedia.org/ontology/stylisticOrigin";
    private static final String DBPEDIA_ABSTRACT = "http://dbpedia.org/ontology/abstract";

    /**
     * Runs the whole export; a failure while fetching the genre list aborts it, but a failure on
     * one genre only skips that genre.
     */
    private void build() throws IOException, ParseException {
        final List<String> iris = fetchGenreIRIs();
        // A relative path resolves against the working directory, so the builder must be started
        // from the project root for the resource to land in the source tree.
        final Path path = Paths.get("genres/src/main/resources/com/fenrerix/genres/rdf/dbpedia.ttl");
        try (TurtleWriter writer = new TurtleWriter(Files.newBufferedWriter(path, StandardCharsets.UTF_8))) {
            // add some useful prefixes
            writer.writePrefix("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            writer.writePrefix("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
            writer.writePrefix("dbr", "http://dbpedia.org/resource/");
            writer.writePrefix("dbo", "http://dbpedia.org/ontology/");
            writer.writePrefix("wde", "http://www.wikidata.org/entity/");
            writer.writePrefix("owl", "http://www.w3.org/2002/07/owl#");
            writer.writePrefix("dul", "http://www.ontologydesignpatterns.org/ont/dul/DUL.owl#");
            writer.writePrefix("ya", "http://dbpedia.org/class/yago/");
            writer.writePrefix("u", "http://umbel.org/umbel/rc/");
            final List<Statement> subClassStatements = new ArrayList<>();
            // The lambda cannot throw checked exceptions, so each genre's error is printed and the
            // loop goes on; statements that genre had already streamed stay in the file, but its
            // subclass statements are not collected.
            iris.forEach(iri -> {
                try {
                    subClassStatements.addAll(copyAndFilterIRI(writer, iri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // sort the sub-class statements by subject and write them out last
            subClassStatements.sort(Comparator.comparing(o -> o.getSubject().get()));
            for (Statement statement : subClassStatements) {
                writer.write(statement);
            }
        }
    }

    /**
     * Streams the filtered statements about iri into writer and returns the derived subClassOf
     * statements instead of writing them, so the caller decides when they appear.
     */
    private List<Statement> copyAndFilterIRI(final StatementWriter writer, final String iri) throws IOException, ParseException {
        final URL url = new URL(toURL(iri));
        final HttpURLConnection connection = open(url);

        // we'll save all subClassOf statements and return them, so they can be written out at the end
        final List<Statement> subClassStatements = new ArrayList<>();

        try (final InputStream in = connection.getInputStream()) {
            final NTripleReader reader = new NTripleReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Statement statement;
            while ((statement = reader.readStatement()) != null) {
                // filter out all statements where the subject IRI is not the iri, which we are currently expanding
                if (statement.getSubject().get().equals(iri)) {
                    // filter out self-references and yago classes
                    if ((statement.getSubject().equals(statement.getObject()) && statement.getPredicate().get().equals(DBPEDIA_MUSIC_SUBGENRE))
                            || (statement.getSubject().equals(statement.getObject()) && statement.getPredicate().get().equals(DBPEDIA_MUSIC_FUSION_GENRE))
                            || (statement.getSubject().equals(statement.getObject()) && statement.getPredicate().get().equals(DBPEDIA_MUSIC_STYLISTIC_ORIGIN))
                            || statement.getObject().get().startsWith("http://dbpedia.org/class/yago/")) {
                        continue;
                    }
                    // take specific information only
                    HashSet<String> allowedPredicates = new HashSet<>(Arrays.asList(new String[]{
                            RDFS_COMMENT,
                            RDF_TYPE,
                            RDFS_LABEL,
                            DBPEDIA_MUSIC_FUSION_GENRE,
                            DBPEDIA_MUSIC_SUBGENRE,
                            DBPEDIA_ABSTRACT,
                            DBPEDIA_MUSIC_STYLISTIC_ORIGIN
                    }));
                    // Any predicate outside the allowed set, for example owl:sameAs, is silently
                    // discarded.
                    if (allowedPredicates.contains(statement.getPredicate().get())) {
                        // The link is inverted: if rock has musicSubgenre punk, then punk
                        // rdfs:subClassOf rock is collected, while the original statement is still
                        // written as well.
                        if (statement.getPredicate().get().equals(DBPEDIA_MUSIC_FUSION_GENRE) || statement.getPredicate().get().equals(DBPEDIA_MUSIC_SUBGENRE)) {
                            // put the sub-class statements aside, we'll add those at the end
                            subClassStatements.add(new Statement(statement.getObject(), new Value(RDFS_SUB_CLASS_OF), statement.getSubject()));
                        }
                        writer.write(statement);
                    }
                }
            }
        }
        // Labels of redirect pages become extra rdfs:label literals, with their language tag.
        final Map<String, List<String>> alternativeLabels = fetchAlternativeLabels(iri);
        for (final Map.Entry<String, List<String>> e : alternativeLabels.entrySet()) {
            final String language = e.getKey();
            final List<String> labels = e.getValue();
            for (final String label : labels) {
                writer.write(new Statement(new Value(iri), new Value(RDFS_LABEL), new Literal(label, language)));
            }
        }
        return subClassStatements;
    }

    private String toURL(final String iri) {
        final int i = iri.lastIndexOf('/');
        return iri.substring(0, i + 1).replace("resource", "data").replace("&", "%26") + URLEncoder.encode(iri.substring(i + 1), StandardCharsets.UTF_8) + ".ntriples";
    }

    /**
     * Calling getResponseCode sends the request; on 301 or 302 the Location target is opened
     * recursively, and any other status, including 303 and 307, comes back unchanged to the
     * caller.
     */
    public HttpURLConnection open(final URL url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // This flag does not follow redirects that switch protocol, such as http to https, which
        // is what the explicit Location handling below covers.
        connection.setInstanceFollowRedirects(true);
        if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
            final String newLocation = connection.getHeaderField("Location");
            return open(new URL(newLocation));
        }
        return connection;
    }

    /**
     * Asks the SPARQL endpoint for the labels of every page redirecting to iri and groups them by
     * their xml:lang value, e.g. {en=[Synthpop, Synth pop]}.
     */
    private Map<String, List<String>> fetchAlternativeLabels(final String iri) throws IOException, ParseException {
        final String query =
                "SELECT ?label\n" +
                "WHERE {\n" +
                "?nickname <http://dbpedia.org/ontology/wikiPageRedirects> <" + iri+ ">; \n" +
                "    rdfs:label ?label . \n" +
                "}";
        // The query is form-encoded into the URL and JSON results are requested both by the format
        // parameter and by the Accept header.
        final URL url = new URL("http://dbpedia.org/sparql?query="+URLEncoder.encode(query, StandardCharsets.UTF_8)+"&format=json");
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept", "application/sparql-results+json");
        try (final InputStream in = connection.getInputStream()) {
            JSONParser parser = new JSONParser();
            final JSONObject result = (JSONObject) parser.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            // The SPARQL JSON result nests rows as results.bindings, each row mapping a variable
            // name to an object with value and, for literals, xml:lang.
            final JSONObject results = (JSONObject) result.get("results");
            final JSONArray bindings = (JSONArray) results.get("bindings");
            final Map<String, List<String>> labelMap = new HashMap<>();
            bindings.stream()
                    .map(binding -> ((Map) binding).get("label"))
                    .forEach(label -> {
                        final Map<String, String> map = (Map<String, String>) label;
                        final String language = map.get("xml:lang");
                        final String value = map.get("value");
                        // A label without a language tag is grouped under a null key, which
                        // HashMap allows.
                        List<String> labels = labelMap.get(language);
                        if (labels == null) {
                            labels = new ArrayList<>();
                            labelMap.put(language, labels);
                        }
                        labels.add(value);
                    });
            return labelMap;
        }
    }

    /**
     * Returns the IRIs of all resources whose rdf:type is dbo:MusicGenre; the prefix names wd and
     * wdt are local to the query and stand for the ontology and rdf namespaces.
     */
    private List<String> fetchGenreIRIs() throws IOException, ParseException {
        final String query =
                "PREFIX wd: <http://dbpedia.org/ontology/> \n" +
                "PREFIX wdt: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
                "SELECT ?g WHERE {?g wdt:type wd:MusicGenre .}";
        final URL url = new URL("http://dbpedia.org/sparql?query="+URLEncoder.encode(query, StandardCharsets.UTF_8)+"&format=json");
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept", "application/sparql-results+json");
        try (final InputStream in = connection.getInputStream()) {
            JSONParser parser = new JSONParser();
            final JSONObject result = (JSONObject) parser.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            final JSONObject results = (JSONObject) result.get("results");
            final JSONArray bindings = (JSONArray) results.get("bindings");
            // Each row has a single binding, for ?g, so its first value is that variable's object
            // and its value field is the genre IRI.
            return (List) bindings.stream()
                    // no idea what the key will be (comes from the query),
                    // just get the first value...
                    .map(binding -> ((Map) binding).values().iterator().next())
                    .map(o -> ((Map)o).get("value")) // get the IRI
                    .collect(Collectors.toList());
        }
    }

    /**
     * Takes no arguments; everything is fetched from DBpedia and written to the fixed resource
     * path.
     */
    public static void main(final String[] args) throws IOException, ParseException {
        final DBpediaBuilder builder = new DBpediaBuilder();
        builder.build();
    }
}
