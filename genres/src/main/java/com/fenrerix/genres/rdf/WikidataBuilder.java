/*
 * Queries the Wikidata SPARQL endpoint for the entities that are instances of a fixed class. It
 * then downloads each entity's N-Triples description and writes a filtered subset of it to a
 * Turtle resource file. main calls build, which fetches the full IRI list first, then opens the
 * writer, declares prefixes and passes each IRI to copyAndFilterIRI. That method keeps only
 * statements whose subject is the requested IRI and whose predicate is in a fixed allow-list,
 * rewriting two Wikidata properties to their RDF and RDFS equivalents. open resolves 301 and 302
 * redirects itself before the body is read.
 */
package com.fenrerix.genres.rdf;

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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * <p><code>WikidataBuilder</code> fetches music genre entities from Wikidata and writes
 * a filtered selection of their statements to a wikidata.ttl file.</p>
 */
public class WikidataBuilder {

    private static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
    private static final String RDFS_LABEL = "http://www.w3.org/2000/01/rdf-schema#label";
    private static final String RDFS_SUB_CLASS_OF = "http://www.w3.org/2000/01/rdf-schema#subClassOf";
    /**
     * The two Wikidata direct properties below are rewritten to RDF_TYPE and RDFS_SUB_CLASS_OF on
     * output, while FREEBASE_ID and MUNZINGER_POP_ID are copied unchanged.
     */
    private static final String WIKIDATA_SUB_CLASS_OF = "http://www.wikidata.org/prop/direct/P279";
    private static final String WIKIDATA_TYPE_OF = "http://www.wikidata.org/prop/direct/P31";
    private static final String FREEBASE_ID = "http://www.wikidata.org/prop/direct/P646";
    private static final String MUNZINGER_POP_ID = "http://www.wikidata.org/prop/direct/P1286";



    private void build() throws IOException, ParseException {
        final List<String> iris = fetchGenreIRIs();
        // The relative path resolves against the working directory, so the builder must run from
        // the folder that contains genres; Files.newBufferedWriter truncates any existing file.
        final Path path = Paths.get("genres/src/main/resources/com/fenrerix/genres/rdf/wikidata.ttl");
        try (final TurtleWriter writer = new TurtleWriter(Files.newBufferedWriter(path, StandardCharsets.UTF_8))) {
            writer.writePrefix("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            writer.writePrefix("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
            writer.writePrefix("wdp", "http://www.wikidata.org/prop/direct/");
            writer.writePrefix("wde", "http://www.wikidata.org/entity/");
            writer.writePrefix("wb", "http://wikiba.se/ontology-beta#");

            // A failure for one IRI is printed and skipped, so the remaining entities are still
            // written, but the file then lacks that entity's statements.
            iris.forEach(iri -> {
                try {
                    copyAndFilterIRI(writer, iri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private void copyAndFilterIRI(final StatementWriter writer, final String iri) throws IOException {
        final URL url = new URL(iri);
        final HttpURLConnection con = open(url);

        try (final InputStream in = con.getInputStream()) {
            final NTripleReader reader = new NTripleReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Statement statement;
            while ((statement = reader.readStatement()) != null) {
                // Only statements about the requested entity itself pass; other resources in the
                // response and objects under the yago class namespace are dropped. The comparison
                // uses the original IRI even when open followed a redirect.
                if (statement.getSubject().get().equals(iri) && !statement.getObject().get().startsWith("http://dbpedia.org/class/yago/")) {

                    // The set's content never changes, but it is rebuilt for every statement that
                    // reaches this point.
                    final HashSet<String> allowedPredicates = new HashSet<>(Arrays.asList(
                            RDF_TYPE,
                            WIKIDATA_TYPE_OF,
                            WIKIDATA_SUB_CLASS_OF,
                            RDFS_LABEL,
                            FREEBASE_ID,
                            MUNZINGER_POP_ID
                    ));

                    if (allowedPredicates.contains(statement.getPredicate().get())) {
                        final Statement actualStatement;
                        // For example, a statement with subject X, predicate P279 and object Y is
                        // written as X rdfs:subClassOf Y, and P31 likewise becomes rdf:type; all
                        // other allowed statements pass through untouched.
                        if (statement.getPredicate().get().equals(WIKIDATA_SUB_CLASS_OF)) {
                            actualStatement = new Statement(
                                    statement.getSubject(),
                                    new Value(RDFS_SUB_CLASS_OF),
                                    statement.getObject()
                            );
                        } else if (statement.getPredicate().get().equals(WIKIDATA_TYPE_OF)) {
                            actualStatement = new Statement(
                                    statement.getSubject(),
                                    new Value(RDF_TYPE),
                                    statement.getObject()
                            );
                        } else {
                            actualStatement = statement;
                        }
                        writer.write(actualStatement);
                    }
                }
            }
        }
    }

    /**
     * HttpURLConnection does not follow a redirect that switches protocol, such as http to https,
     * so 301 and 302 responses are followed here by recursing on the Location header. Calling
     * getResponseCode sends the request.
     */
    public HttpURLConnection open(final URL url) throws IOException {
        final HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setInstanceFollowRedirects(true);
        con.setRequestProperty("Accept", "application/n-triples");

        if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
            final String newLocation = con.getHeaderField("Location");
            return open(new URL(newLocation));
        }
        return con;
    }

    @SuppressWarnings("unchecked")
    private List<String> fetchGenreIRIs() throws IOException, ParseException {
        final String query = "PREFIX wd: <http://www.wikidata.org/entity/> \n" +
                "PREFIX wdt: <http://www.wikidata.org/prop/direct/>\n" +
                "SELECT ?g WHERE {?g wdt:P31 wd:Q188451 .}";
        // The JSON result format is requested both by the format parameter and by the Accept
        // header below.
        final URL url = new URL("https://query.wikidata.org/sparql?query=" +
                URLEncoder.encode(query, StandardCharsets.UTF_8) + "&format=json");
        final HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestProperty("Accept", "application/sparql-results+json");
        try (final InputStream in = con.getInputStream()) {
            final JSONParser parser = new JSONParser();
            final JSONObject result = (JSONObject) parser.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            final JSONObject results = (JSONObject) result.get("results");
            final JSONArray bindings = (JSONArray) results.get("bindings");
            // Each binding is a map holding one entry for the single selected variable ?g, such as
            // {"g": {"type": "uri", "value": "<IRI>"}}. The first entry's value map is taken, and
            // its "value" string is the entity IRI. The cast is unchecked because json-simple
            // exposes raw collections.
            return (List<String>) bindings.stream()
                    .map(binding -> ((Map) binding).values().iterator().next())
                    .map(o -> ((Map) o).get("value"))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Command-line arguments are ignored, and any IOException or ParseException from the genre
     * query ends the run.
     */
    public static void main(final String[] args) throws IOException, ParseException {
        final WikidataBuilder builder = new WikidataBuilder();
        builder.build();
    }

}
