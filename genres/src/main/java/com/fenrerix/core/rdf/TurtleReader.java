/*
 * Parses Turtle text into statements, returning one triple per readStatement call until it returns
 * null. The current subject and predicate persist between calls: after ';' the subject stays set,
 * after ',' both stay set, and the next call reads only what is missing, while '.' clears both.
 * Prefix directives fill a map that later prefixed names are expanded with, so a prefix must be
 * declared before it is used. All character access goes through peek and read, which keep one
 * character of lookahead and count newlines for error messages.
 */
package com.fenrerix.core.rdf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads Turtle: <code>@prefix</code> and <code>PREFIX</code>, IRIs, prefixed names, blank node
 * labels, <code>a</code>, string literals with language tag or datatype (the datatype is dropped),
 * <code>;</code> and <code>,</code> lists and comments.
 */
public class TurtleReader implements StatementReader {

    private static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
    /**
     * Marks an empty lookahead; it differs from -1 so that the end of input can be peeked and
     * kept.
     */
    private static final int NOTHING = -2;

    private final Reader reader;
    private final boolean intern;
    private final Map<String, String> prefixes = new HashMap<>();
    private int line = 1;
    private int peeked = NOTHING;
    /**
     * Subject and predicate carried across calls while a ';' or ',' list is still open.
     */
    private Value subject;
    private Value predicate;

    /**
     * @param reader source
     * @param intern whether to {@link String#intern()} every IRI, literal and language tag
     */
    public TurtleReader(final Reader reader, final boolean intern) {
        this.reader = new BufferedReader(reader);
        this.intern = intern;
    }

    @Override
    public Statement readStatement() throws IOException {
        while (subject == null) {
            final int c = skipSpace();
            if (c == -1) return null;
            // A quoted subject is read as a Literal; any other start must be a directive keyword
            // or a prefixed name.
            if (c == '<' || c == '"') {
                subject = readTerm();
                continue;
            }
            final boolean at = c == '@';
            if (at) read();
            final String name = readName();
            // A SPARQL-style PREFIX line has no '@' and no closing '.'; '@prefix' needs the '.',
            // and any other '@' word such as '@base' fails.
            if (at || name.equalsIgnoreCase("PREFIX")) {
                if (!name.equalsIgnoreCase("prefix")) throw error("Unsupported directive " + name);
                readPrefix();
                if (at) expect('.');
            } else {
                subject = toValue(name);
            }
        }
        if (predicate == null) predicate = readTerm();
        // The object is read anew on every call, so a ',' list yields one statement per object,
        // all with the same subject and predicate.
        final Statement statement = new Statement(subject, predicate, readTerm());
        final int c = skipSpace();
        // Consumes the separator; at the end of input c is -1, so the error below follows.
        read();
        if (c == ';') {
            predicate = null;
            int next;
            while ((next = skipSpace()) == ';') read();
            // Repeated ';' are skipped just above, and a '.' right after them closes the subject,
            // which allows a trailing "; .".
            if (next == '.') {
                read();
                subject = null;
            }
        } else if (c == '.') {
            subject = null;
            predicate = null;
        } else if (c != ',') {
            throw error("Expected '.', ';' or ',' after " + statement.getObject());
        }
        return statement;
    }

    private void readPrefix() throws IOException {
        skipSpace();
        final String name = readName();
        if (!name.endsWith(":")) throw error("Expected prefix name ending with ':' but got " + name);
        skipSpace();
        expect('<');
        // Stores the prefix without its colon: "g:" maps key "g" to the IRI, and a bare ":" maps
        // the empty key.
        prefixes.put(name.substring(0, name.length() - 1), readIRI());
    }

    private Value readTerm() throws IOException {
        final int c = skipSpace();
        if (c == '<') {
            read();
            return new Value(intern(readIRI()));
        }
        if (c == '"') {
            read();
            return readLiteral();
        }
        return toValue(readName());
    }

    private Value toValue(final String name) throws IOException {
        if (name.equals("a")) return new Value(RDF_TYPE);
        final int colon = name.indexOf(':');
        if (colon < 0) throw error("Unexpected " + name);
        // Blank node labels keep their "_:" text and need no declared prefix.
        if (name.startsWith("_:")) return new Value(intern(name));
        final String namespace = prefixes.get(name.substring(0, colon));
        if (namespace == null) throw error("Undeclared prefix in " + name);
        return new Value(intern(namespace + name.substring(colon + 1)));
    }

    private String readIRI() throws IOException {
        final StringBuilder sb = new StringBuilder();
        int c;
        // The IRI text is taken verbatim up to '>'; a newline or the end of input fails.
        while ((c = read()) != '>') {
            if (c == -1 || c == '\n') throw error("Unterminated IRI <" + sb);
            sb.append((char) c);
        }
        return sb.toString();
    }

    private Literal readLiteral() throws IOException {
        final StringBuilder sb = new StringBuilder();
        int c;
        // Only single-line literals are read: a newline or the end of input before the closing
        // quote fails.
        while ((c = read()) != '"') {
            if (c == -1 || c == '\n') throw error("Unterminated literal \"" + sb);
            if (c == '\\') readEscape(sb);
            else sb.append((char) c);
        }
        String language = null;
        if (peek() == '@') {
            read();
            // The tag runs over letters, digits and '-', so "de-DE" is kept whole.
            final StringBuilder tag = new StringBuilder();
            while (Character.isLetterOrDigit(peek()) || peek() == '-') tag.append((char) read());
            if (tag.length() == 0) throw error("Empty language tag");
            language = intern(tag.toString());
        } else if (peek() == '^') {
            read();
            // Requires the second '^', then reads the datatype as any term, so prefixed and full
            // IRIs both work.
            expect('^');
            // the datatype is read and dropped
            readTerm();
        }
        return new Literal(intern(sb.toString()), language);
    }

    private void readEscape(final StringBuilder sb) throws IOException {
        final int c = read();
        switch (c) {
            case 't': sb.append('\t'); break;
            case 'b': sb.append('\b'); break;
            case 'n': sb.append('\n'); break;
            case 'r': sb.append('\r'); break;
            case 'f': sb.append('\f'); break;
            case '"': case '\'': case '\\': sb.append((char) c); break;
            case 'u': sb.appendCodePoint(readHex(4)); break;
            case 'U': sb.appendCodePoint(readHex(8)); break;
            default: throw error("Unknown escape \\" + (char) c);
        }
    }

    private int readHex(final int digits) throws IOException {
        int codePoint = 0;
        for (int i = 0; i < digits; i++) {
            // Character.digit returns -1 for a non-hex character and for -1 at the end of input,
            // so both fail here.
            final int digit = Character.digit(read(), 16);
            if (digit < 0) throw error("Malformed \\u escape");
            codePoint = codePoint * 16 + digit;
        }
        if (!Character.isValidCodePoint(codePoint)) throw error("Invalid code point " + codePoint);
        return codePoint;
    }

    private String readName() throws IOException {
        final StringBuilder sb = new StringBuilder();
        int c;
        while ((c = peek()) >= 0 && (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == ':')) {
            sb.append((char) read());
        }
        if (sb.length() == 0) throw error(c == -1 ? "Unexpected end of input" : "Unexpected character '" + (char) c + "'");
        return sb.toString();
    }

    /**
     * Skips white space and comments.
     * @return the next character, not consumed, or -1 at the end
     */
    private int skipSpace() throws IOException {
        int c;
        while ((c = peek()) != -1) {
            if (c == '#') {
                while ((c = peek()) != -1 && c != '\n') read();
            } else if (Character.isWhitespace(c)) {
                read();
            } else {
                break;
            }
        }
        return c;
    }

    private void expect(final char expected) throws IOException {
        if (skipSpace() != expected) throw error("Expected '" + expected + "'");
        read();
    }

    private int peek() throws IOException {
        if (peeked == NOTHING) peeked = reader.read();
        return peeked;
    }

    private int read() throws IOException {
        final int c = peek();
        peeked = NOTHING;
        // The line counter moves only when a newline is consumed, so errors name the line being
        // read.
        if (c == '\n') line++;
        return c;
    }

    private String intern(final String s) {
        return intern ? s.intern() : s;
    }

    /**
     * Returns the exception instead of throwing it, so call sites read "throw error(...)" and the
     * compiler sees the branch end.
     */
    private IOException error(final String message) {
        return new IOException("Line " + line + ": " + message);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
