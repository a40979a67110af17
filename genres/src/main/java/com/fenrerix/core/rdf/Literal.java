package com.fenrerix.core.rdf;

/**
 * An RDF literal with an optional language tag.
 */
public class Literal extends Value {

    private final String language;

    /**
     * @param value lexical form
     * @param language tag as written after <code>@</code>, e.g. "en-US", or <code>null</code>
     */
    public Literal(final String value, final String language) {
        super(value);
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        return '"' + get() + '"' + (language == null ? "" : "@" + language);
    }
}
