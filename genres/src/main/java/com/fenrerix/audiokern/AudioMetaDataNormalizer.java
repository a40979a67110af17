package com.fenrerix.audiokern;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Normalizes metadata strings so that spelling variants share one key.
 */
public final class AudioMetaDataNormalizer {

    private AudioMetaDataNormalizer() {
    }

    /**
     * Decomposes, lower-cases and keeps only letters, digits, <code>&amp;</code> and <code>/</code>,
     * so "Synth-Pop" and "synth pop" both give "synthpop". Combining marks are neither letters nor
     * digits, so accents go too.
     * @param genre genre name
     * @return normalized name, or <code>null</code> for <code>null</code>
     */
    public static String normalizeGenre(final String genre) {
        if (genre == null) return null;
        final String decomposed = Normalizer.normalize(genre, Normalizer.Form.NFKD).toLowerCase(Locale.ROOT);
        final StringBuilder sb = new StringBuilder(decomposed.length());
        decomposed.codePoints()
                .filter(c -> Character.isLetterOrDigit(c) || c == '&' || c == '/')
                .forEach(sb::appendCodePoint);
        return sb.toString();
    }
}
