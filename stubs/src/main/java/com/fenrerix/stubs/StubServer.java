/*
 * Stand-in for DBpedia's and Wikidata's web services, so that DBpediaBuilder and WikidataBuilder run
 * without the internet. It serves the small hand-written data sets dbpedia.nt and wikidata.nt on
 * 127.0.0.1, port 80 (http) and 443 (https), and hands the SPARQL work to Apache Jena.
 */
package com.fenrerix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QueryParseException;
import org.apache.jena.query.ResultSetFormatter;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.riot.out.NodeFmtLib;
import org.apache.jena.sparql.core.Var;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Answers <code>GET /sparql?query=...</code> with SPARQL JSON results, <code>GET /data/NAME.ntriples</code>
 * (DBpedia) and <code>GET /entity/QID</code> (Wikidata) with N-Triples, and anything else with 404.
 * The Host header picks the data set. Answers are sorted, so the same data gives the same files.
 */
public class StubServer {

    /** Prefixes that DBpedia's endpoint predefines. */
    private static final String PREFIXES = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
            + "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"
            + "PREFIX owl: <http://www.w3.org/2002/07/owl#>\n"
            + "PREFIX dbo: <http://dbpedia.org/ontology/>\n"
            + "PREFIX dbr: <http://dbpedia.org/resource/>\n";

    private final Model dbpedia;
    private final Model wikidata;

    private StubServer(final Model dbpedia, final Model wikidata) {
        this.dbpedia = dbpedia;
        this.wikidata = wikidata;
    }

    /**
     * @param args folder of the data sets, PKCS12 keystore, its password
     */
    public static void main(final String[] args) throws Exception {
        final Path stubs = Path.of(args[0]);
        final StubServer stub = new StubServer(RDFDataMgr.loadModel(stubs.resolve("dbpedia.nt").toString()),
                RDFDataMgr.loadModel(stubs.resolve("wikidata.nt").toString()));
        final char[] password = args[2].toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", stub::handle);
        https.createContext("/", stub::handle);
        http.start();
        https.start();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String host = exchange.getRequestHeaders().getFirst("Host");
        final Model model = host != null && host.contains("wikidata") ? wikidata : dbpedia;
        final String path = exchange.getRequestURI().getRawPath();
        int status = 200;
        String type = "application/n-triples";
        byte[] body;
        try {
            if (path.equals("/sparql")) {
                type = "application/sparql-results+json";
                body = select(model, parameter(exchange.getRequestURI().getRawQuery(), "query"));
            } else if (path.startsWith("/data/") && path.endsWith(".ntriples")) {
                final Resource resource = model.createResource("http://dbpedia.org/resource/" + decode(path.substring(6, path.length() - 9)));
                body = nTriples(model, resource, true);
            } else if (path.startsWith("/entity/")) {
                // This stub answers /entity/QID itself with N-Triples and ignores the Accept
                // header, whereas Wikidata answers that path with a redirect to its
                // Special:EntityData page.
                final Resource resource = model.createResource("http://www.wikidata.org/entity/" + decode(path.substring(8)));
                body = nTriples(model, resource, false);
            } else {
                status = 404;
                type = "text/plain";
                body = "Not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (QueryParseException e) {
            status = 400;
            type = "text/plain";
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] select(final Model model, final String text) {
        final Query query = QueryFactory.create(PREFIXES + text);
        // When the query has no ORDER BY, this stub sorts the rows by every result variable in
        // ascending order, whereas DBpedia's endpoint, like SPARQL in general, promises no row
        // order without ORDER BY.
        if (!query.hasOrderBy()) {
            query.getResultVars().forEach(var -> query.addOrderBy(Var.alloc(var), Query.ORDER_ASCENDING));
        }
        try (QueryExecution execution = QueryExecutionFactory.create(query, model)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            ResultSetFormatter.outputAsJSON(out, execution.execSelect());
            return out.toByteArray();
        }
    }

    /**
     * Statements with <code>resource</code> as subject, and as object too where <code>asObject</code>,
     * sorted, as N-Triples.
     */
    private static byte[] nTriples(final Model model, final Resource resource, final boolean asObject) {
        final TreeSet<String> lines = new TreeSet<>();
        model.listStatements(resource, null, (Resource) null).forEachRemaining(statement -> lines.add(NodeFmtLib.strNT(statement.asTriple())));
        if (asObject) {
            model.listStatements(null, null, resource).forEachRemaining(statement -> lines.add(NodeFmtLib.strNT(statement.asTriple())));
        }
        final StringBuilder sb = new StringBuilder();
        lines.forEach(line -> sb.append(line).append('\n'));
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String parameter(final String rawQuery, final String name) {
        return Arrays.stream(rawQuery == null ? new String[0] : rawQuery.split("&"))
                .filter(pair -> pair.startsWith(name + "="))
                .map(pair -> decode(pair.substring(name.length() + 1)))
                .findFirst().orElse("");
    }

    private static String decode(final String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
