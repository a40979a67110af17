/*
 * Serializes statements as Turtle with one complete triple per line, never using ';' or ',' lists.
 * writePrefix records a namespace and writes its directive, so IRIs in statements written after it
 * can be shortened to prefix:local.
 */
package com.fenrerix.core.rdf;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Writes statements as Turtle, one triple a line, abbreviating IRIs with the declared prefixes.
 */
public class TurtleWriter implements StatementWriter {

    /**
     * A subset of the characters TurtleReader accepts in names, so every abbreviated IRI reads
     * back to the same text.
     */
    private static final Pattern LOCAL_NAME = Pattern.compile("[\\p{L}\\p{Nd}_-]+");

    private final Writer writer;
    /**
     * Keyed by namespace in declaration order, so the first declared namespace that fits an IRI
     * wins.
     */
    private final Map<String, String> prefixes = new LinkedHashMap<>(); // namespace -> prefix

    public TurtleWriter(final Writer writer) {
        this.writer = writer;
    }

    public void writePrefix(final String prefix, final String namespace) throws IOException {
        prefixes.put(namespace, prefix);
        writer.write("@prefix " + prefix + ": <" + namespace + "> .\n");
    }

    @Override
    public void write(final Statement statement) throws IOException {
        writer.write(toTurtle(statement.getSubject()) + " " + toTurtle(statement.getPredicate()) + " " + toTurtle(statement.getObject()) + " .\n");
    }

    private String toTurtle(final Value value) {
        if (value instanceof Literal) {
            final String language = ((Literal) value).getLanguage();
            // Backslashes are doubled first; doing so after the quote escape would double the
            // backslashes just inserted.
            final String escaped = value.get().replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
            return '"' + escaped + '"' + (language == null ? "" : "@" + language);
        }
        final String iri = value.get();
        for (final Map.Entry<String, String> prefix : prefixes.entrySet()) {
            if (iri.startsWith(prefix.getKey())) {
                final String local = iri.substring(prefix.getKey().length());
                // The remainder must be non-empty and match LOCAL_NAME, so a remainder such as
                // "a/b", or an empty one, is written in angle brackets.
                if (LOCAL_NAME.matcher(local).matches()) return prefix.getValue() + ":" + local;
            }
        }
        return "<" + iri + ">";
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
