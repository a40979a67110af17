/*
 * Builds an in-memory genre graph from RDF statements and answers lookups by label and by IRI.
 * Construction reads all statements and then makes two passes. The first pass creates a genre for
 * every subject typed as a Wikidata music genre. The second attaches labels, parent links, sameAs
 * aliases and descriptions from statements whose subject is already a known genre. Labels are
 * indexed under an NFC key and a genre-normalized key, which the lookup methods try in turn, and
 * only the per-label cache is written after construction.
 */
package com.fenrerix.genres.rdf;

import com.fenrerix.audiokern.AudioGenre;
import com.fenrerix.audiokern.AudioId;
import com.fenrerix.audiokern.AudioMetaDataNormalizer;
import com.fenrerix.audiokern.StandardAudioId;
import com.fenrerix.core.rdf.Literal;
import com.fenrerix.core.rdf.NTripleReader;
import com.fenrerix.core.rdf.Statement;
import com.fenrerix.core.rdf.StatementReader;
import com.fenrerix.core.rdf.TurtleReader;
import com.fenrerix.genres.GenreOntology;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Genre ontology backed by RDF triples.
 * Effectively just a thin wrapper around a couple of maps.
 */
public class RDFGenreOntology implements GenreOntology {

    private static final Logger LOG = LoggerFactory.getLogger(RDFGenreOntology.class);

    private static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
    private static final String RDFS_LABEL = "http://www.w3.org/2000/01/rdf-schema#label";
    private static final String RDFS_SUB_CLASS_OF = "http://www.w3.org/2000/01/rdf-schema#subClassOf";
    private static final String RDFS_COMMENT = "http://www.w3.org/2000/01/rdf-schema#comment";
    private static final String WIKIDATA_SUB_CLASS_OF = "http://www.wikidata.org/prop/direct/P279";
    private static final String OWL_SAME_AS = "http://www.w3.org/2002/07/owl#sameAs";

    private static final String WIKIDATA_MUSIC_GENRE = "http://www.wikidata.org/entity/Q188451";

    /**
     * Keyed by genre IRI and, after sameAs statements, by alias IRIs too, so one genre can be the
     * value of several keys.
     */
    private final Map<String, AudioGenre> iriToGenre = new HashMap<>();
    /**
     * Maps each NFC-normalized label to every genre carrying it; two genres that share a label
     * both land in the set.
     */
    private final Map<String, Set<AudioGenre>> nameToGenre = new HashMap<>();
    /**
     * Maps each label passed through AudioMetaDataNormalizer.normalizeGenre to its genres, for
     * loose matching of caller-supplied text.
     */
    private final Map<String, Set<AudioGenre>> normNameToGenre = new HashMap<>();
    /**
     * Memoizes getGenres(label) results, empty sets included, so a repeated miss skips the
     * fallback chain. It is a concurrent map because, unlike the others, it is written during
     * lookups.
     */
    private final Map<String, Set<AudioGenre>> labelCache = new ConcurrentHashMap<>();
    private final String namespace;
    /**
     * One more than the highest genre level, computed once at the end of construction.
     */
    private final int depth;

    /**
     * Resolves the resource to a reader, reads every statement, then builds the maps; the reader
     * is closed once reading ends.
     */
    public RDFGenreOntology(final String resource, final String namespace) throws IOException {
        this(getReader(resource), namespace);
    }

    /**
     * Picks the parser by extension, ignoring case, so a name ending in .TTL still gets the Turtle
     * reader; any other extension throws IOException. A path starting with a slash is resolved
     * from the classpath root.
     */
    private static StatementReader getReader(String resource) throws IOException {
        if (resource.toLowerCase(Locale.US).endsWith(".nt")) {
            return new NTripleReader(new InputStreamReader(FenrerixEngOntology.class.getResourceAsStream(resource), StandardCharsets.UTF_8), true);
        }
        if (resource.toLowerCase(Locale.US).endsWith(".ttl")) {
            return new TurtleReader(new InputStreamReader(FenrerixEngOntology.class.getResourceAsStream(resource), StandardCharsets.UTF_8), true);
        }
        throw new IOException("Failed to find reader for " + resource);
    }

    public RDFGenreOntology(final StatementReader reader, final String namespace) throws IOException {
        this(readAll(reader), namespace);
    }

    /**
     * Two passes are needed because a genre's labels or parents may appear before its type
     * statement. The first pass fixes the full set of genres before any of them is linked.
     */
    public RDFGenreOntology(final Collection<Statement> statements, final String namespace) {
        this.namespace = namespace;
        statements.stream().filter(statement -> RDF_TYPE.equals(statement.getPredicate().get())).
                filter(statement -> WIKIDATA_MUSIC_GENRE.equals(statement.getObject().get())).
                map(statement -> statement.getSubject().get()).forEach(iri -> {
                    final MutableRDFGenre genre = new MutableRDFGenre(new StandardAudioId(toGeneratorName(iri), iri));
                    iriToGenre.put(iri, genre);
                });
        // The filter is checked element by element, so an alias added by a sameAs statement admits
        // later statements about that alias IRI, but not earlier ones.
        statements.stream().filter(statement -> iriToGenre.containsKey(statement.getSubject().get())).forEach(statement -> {
            final String predicateValue = statement.getPredicate().get();
            // Statements with any other predicate, including the type statement itself, are
            // ignored here.
            if (RDFS_LABEL.equals(predicateValue)) addLabel(statement);
            else if (RDFS_SUB_CLASS_OF.equals(predicateValue) || WIKIDATA_SUB_CLASS_OF.equals(predicateValue)) addParent(statement);
            else if (OWL_SAME_AS.equals(predicateValue)) addId(statement);
            else if (RDFS_COMMENT.equals(predicateValue)) addDescription(statement);
        });

        // Levels are first read here, after all parents are linked. If the highest level is 3,
        // depth is 4, and an empty ontology gives -1 + 1 = 0.
        depth = 1 + iriToGenre.values().stream().map(AudioGenre::getLevel).mapToInt(i -> i).max().orElse(-1);
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * The object must be a Literal. A second description in the same language replaces the first.
     */
    private void addDescription(final Statement statement) {
        final MutableRDFGenre genre = (MutableRDFGenre) iriToGenre.get(statement.getSubject().get());
        final Literal literal = (Literal) statement.getObject();
        genre.addDescription(literal.get(), literal.getLanguage());
    }

    /**
     * The alias is recorded as an extra id and becomes a lookup key, but it never displaces an IRI
     * that already maps to a genre, such as another typed genre.
     */
    private void addId(final Statement statement) {
        final MutableRDFGenre genre = (MutableRDFGenre) iriToGenre.get(statement.getSubject().get());
        final String sameAsIRI = statement.getObject().get();
        final AudioId id = new StandardAudioId(toGeneratorName(sameAsIRI), sameAsIRI);
        genre.addId(id);
        if (!iriToGenre.containsKey(sameAsIRI)) {
            iriToGenre.put(sameAsIRI, genre);
        }
    }

    /**
     * The caller's filter guarantees the subject is a genre, so a null here means the object IRI
     * is not a known genre; such links are logged and skipped. A self-link, direct or through an
     * alias, throws IllegalArgumentException and aborts construction.
     */
    private void addParent(final Statement statement) {
        final MutableRDFGenre genre = (MutableRDFGenre) iriToGenre.get(statement.getSubject().get());
        final MutableRDFGenre parent = (MutableRDFGenre) iriToGenre.get(statement.getObject().get());
        if (genre != null && parent != null) {
            genre.addParent(parent);
        } else {
            LOG.info("Failed to establish parent relationship between genre=" + genre + " and parent=" + parent);
        }
    }

    /**
     * NFC folds composed and decomposed accents into one form, so equal-looking labels share a
     * key. The normalized key is built from the raw label, not from the NFC one.
     */
    private void addLabel(final Statement statement) {
        final MutableRDFGenre genre = (MutableRDFGenre) iriToGenre.get(statement.getSubject().get());
        final Literal label = (Literal) statement.getObject();
        final String nfcNormalizedName = Normalizer.normalize(label.get(), Normalizer.Form.NFC);
        String language = label.getLanguage();
        genre.addName(nfcNormalizedName, language);
        Set<AudioGenre> nameList = nameToGenre.get(nfcNormalizedName);
        if (nameList == null) {
            nameList = new HashSet<>();
            nameToGenre.put(nfcNormalizedName, nameList);
        }
        nameList.add(genre);
        final String normName = AudioMetaDataNormalizer.normalizeGenre(label.get());
        Set<AudioGenre> normNameList = normNameToGenre.get(normName);
        if (normNameList == null) {
            normNameList = new HashSet<>();
            normNameToGenre.put(normName, normNameList);
        }
        normNameList.add(genre);
    }

    /**
     * Collects statements until readStatement returns null. The try-with-resources closes the
     * reader even if parsing throws.
     */
    private static Collection<Statement> readAll(final StatementReader reader) throws IOException {
        final List<Statement> list = new ArrayList<>();
        try (StatementReader source = reader) {
            Statement statement;
            while ((statement = reader.readStatement()) != null) {
                list.add(statement);
            }
        }
        return list;
    }

    @Override
    public Collection<AudioGenre> getGenres() {
        // A genre with sameAs aliases is a value under several keys, but is returned once.
        return new HashSet<>(iriToGenre.values());
    }

    @Override
    public Set<AudioGenre> getGenres(final String label) {
        // Null is answered before the cache because ConcurrentHashMap rejects null keys.
        if (label == null) return Collections.emptySet();
        // Each distinct label string is resolved once and its result stored; case or spacing
        // variants get separate entries.
        return labelCache.computeIfAbsent(label, this::lookupGenres);
    }

    /**
     * A whole-label match wins. Only when it finds nothing are the split pieces' matches unioned:
     * if Rock, Pop has no whole match, the matches of Rock and Pop are returned together. Rock,
     * yields a single piece, so its empty result stands.
     */
    private Set<AudioGenre> lookupGenres(final String label) {
        Set<AudioGenre> audioGenres = getNonCompositeGenres(label);
        if (audioGenres.isEmpty()) {
            // Inside the character class the escaped & is a literal ampersand, so the separators
            // are slash, ampersand, comma and semicolon; split drops trailing empty pieces.
            final String[] splits = label.split("[/\\&,;]");
            if (splits.length > 1) {
                audioGenres = new HashSet<>();
                for (final String split : splits) {
                    audioGenres.addAll(getNonCompositeGenres(split.strip()));
                }
                audioGenres = Collections.unmodifiableSet(audioGenres);
            }
        }
        return audioGenres;
    }

    /**
     * Tries keys in order and stops at the first hit: the label as given in the NFC map, then in
     * the normalized map, then its normalized form in both maps. Last, and only for labels
     * containing / or &, it tries the normalized form with those characters removed.
     */
    private Set<AudioGenre> getNonCompositeGenres(String label) {
        if (label == null) return Collections.emptySet();
        Set<AudioGenre> audioGenres = nameToGenre.get(label);
        if (audioGenres == null) {
            audioGenres = normNameToGenre.get(label);
        }
        if (audioGenres == null) {
            final String normLabel = AudioMetaDataNormalizer.normalizeGenre(label);
            audioGenres = nameToGenre.get(normLabel);
            if (audioGenres == null) {
                audioGenres = normNameToGenre.get(normLabel);
            }
            if (audioGenres == null && (label.indexOf('/') >= 0 || label.indexOf('&') >= 0)) {
                final String strippedNormLabel = AudioMetaDataNormalizer.normalizeGenre(label.replace("/", "").replace("&", ""));
                audioGenres = nameToGenre.get(strippedNormLabel);
                if (audioGenres == null) {
                    audioGenres = normNameToGenre.get(strippedNormLabel);
                }
            }
        }
        // The result is an unmodifiable view of the index set, so callers cannot alter the
        // ontology through it.
        return audioGenres == null ? Collections.emptySet() : Collections.unmodifiableSet(audioGenres);
    }

    @Override
    public AudioGenre getGenreWithIRI(final String iri) {
        // Resolution tries the exact key first. Next it tries the namespace-prefixed key, so a
        // relative name like rock matches namespace + rock. Last it rewrites live.dbpedia to
        // dbpedia; each rewrite shortens the string, so the recursion ends.
        if (iri == null) return null;
        AudioGenre audioGenre = iriToGenre.get(iri);
        if (audioGenre == null && namespace != null) audioGenre = iriToGenre.get(namespace + iri);
        if (audioGenre == null && iri.contains("live.dbpedia")) audioGenre = getGenreWithIRI(iri.replace("live.dbpedia", "dbpedia"));
        return audioGenre;
    }

    @Override
    public Set<String> getLabels() {
        // Only NFC labels are listed, not normalized keys, and the set is the map's live key view.
        return nameToGenre.keySet();
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{namespace=" + namespace + ", size=" + iriToGenre.size() + ", depth=" + depth + "}";
    }

    /**
     * Order matters: the dbpedia and wikidata checks run before the fenrerix ones. Any other IRI
     * becomes its own generator name.
     */
    private static String toGeneratorName(final String iri) {
        // Matching is by substring anywhere in the IRI. An IRI passing the intl check gets the
        // Intl name, and one with no known language segment falls through to the IRI itself.
        if (iri.contains("dbpedia")) return "DBpedia Genre IRI";
        if (iri.contains("wikidata")) return "Wikidata Genre IRI";
        if (iri.contains("fenrerix") && iri.contains("/eng/")) return "Fenrerix Eng Genre IRI";
        if (iri.contains("fenrerix") && iri.contains("/intl/")) return "Fenrerix Intl Genre IRI";
        if (iri.contains("fenrerix") && iri.contains("/esp/")) return "Fenrerix Esp Genre IRI";
        if (iri.contains("fenrerix") && iri.contains("/deu/")) return "Fenrerix Deu Genre IRI";
        if (iri.contains("fenrerix") && iri.contains("/fra/")) return "Fenrerix Fra Genre IRI";
        if (iri.contains("fenrerix") && iri.contains("/nld/")) return "Fenrerix Nld Genre IRI";
        return iri;
    }

    /**
     * Internal class containing statements associated with a Genre.
     */
    private static class MutableRDFGenre implements AudioGenre {

        /**
         * Maps each language tag to its names in insertion order, with the empty key for untagged
         * names. Every list holds at least one name, which getName relies on.
         */
        private final Map<String, List<String>> names = new HashMap<>(); // language -> names
        /**
         * One description per language tag; the empty key holds an untagged one.
         */
        private final Map<String, String> descriptions = new HashMap<>(); // language -> description
        private final Set<AudioGenre> parents = new HashSet<>();
        private final Set<AudioId> ids = new HashSet<>();

        /**
         * -2 marks the level as not yet computed.
         */
        private int level = -2;
        /**
         * The field is volatile so a computed path list is visible across threads; concurrent
         * first calls may each compute it.
         */
        private volatile List<List<AudioGenre>> cachedPathsToRoot;

        /**
         * An initial name goes under the empty key. In this class the id passed in is always the
         * genre's own IRI.
         */
        public MutableRDFGenre(final AudioId id, final String name) {
            if (name != null) {
                final List<String> names = new ArrayList<>(1);
                names.add(name);
                this.names.put("", names);
            }
            this.ids.add(id);
        }

        public MutableRDFGenre(final AudioId id) {
            this(id, null);
        }

        @Override
        public int getLevel() {
            // The level is computed lazily from the parents and kept until addParent resets it.
            // Parents are only added during construction, before depth reads any level.
            if (level == -2) level = AudioGenre.super.getLevel();
            return level;
        }

        public void addDescription(final String description, final String locale) {
            descriptions.put(locale == null ? "" : locale, description);
        }

        public void addName(final String name, final String locale) {
            final String key = locale == null ? "" : locale;
            List<String> list = names.get(key);
            if (list == null) {
                list = new ArrayList<>(1);
                names.put(key, list);
            }
            list.add(name);
        }

        public void addId(final AudioId audioId) {
            ids.add(audioId);
        }

        /**
         * Only this genre's cached level and paths are reset. That is enough because no level is
         * read until all parents are linked.
         */
        public void addParent(final AudioGenre parent) {
            if (parent == this) throw new IllegalArgumentException("A genre cannot be its own parent: "+ parent);
            if (parent == null) throw new NullPointerException("Can't add null as a parent for " + getName());
            parents.add(parent);
            // force level calculation
            level = -2;
            cachedPathsToRoot = null;
        }

        public List<List<AudioGenre>> pathsToRoot() {
            List<List<AudioGenre>> paths = cachedPathsToRoot;
            if (paths == null) {
                paths = AudioGenre.pathsToRoot(this, new ArrayList<>());
                cachedPathsToRoot = paths;
            }
            return paths;
        }

        @Override
        public Set<AudioId> getIds() {
            return Collections.unmodifiableSet(ids);
        }

        /**
         * Tries the untagged description first, then the default locale, US, France, Spain and
         * Germany, and finally any stored language in HashMap order.
         */
        public String getDescription() {
            if (descriptions.isEmpty()) return null;
            // check for a non-localized description:
            final String defaultDescription = descriptions.get("");
            if (defaultDescription != null) return defaultDescription;
            // fall back to any of the most popular languages:
            return Stream.of(Locale.getDefault(), Locale.US, Locale.FRANCE, new Locale("es", "ES"), Locale.GERMANY)
                    .filter(locale -> getDescription(locale) != null)
                    .map(this::getDescription)
                    .findFirst()
                    // and if all else fails, any language will do:
                    .orElse(descriptions.values().iterator().next());
        }

        @Override
        public String getName() {
            // Follows the same order as getDescription. The orElse argument is evaluated even when
            // a locale matches, which works because every names list is non-empty.
            if (names.isEmpty()) return null;
            // check for a non-localized name:
            final List<String> defaultList = names.get("");
            if (defaultList != null && !defaultList.isEmpty()) return defaultList.get(0);
            // fall back to any of the most popular languages:
            return Stream.of(Locale.getDefault(), Locale.US, Locale.FRANCE, new Locale("es", "ES"), Locale.GERMANY)
                    .filter(locale -> getName(locale) != null)
                    .map(this::getName)
                    .findFirst()
                    // and if all else fails, any language will do:
                    .orElse(names.values().iterator().next().get(0));
        }

        /**
         * For Locale.US it tries en-US, then en, then the first key beginning with en, such as
         * en-GB. A locale with an empty language makes the prefix step match any key, the untagged
         * one included.
         */
        public String getName(final Locale locale) {
            if (names.isEmpty()) return null;
            // try language + country (as we have it in the RDF):
            if (locale.getCountry() != null && !locale.getCountry().isEmpty() && locale.getLanguage() != null && !locale.getLanguage().isEmpty()) {
                final List<String> nameList = names.get(locale.getLanguage() + "-" + locale.getCountry());
                if (nameList != null) return nameList.get(0);
            }
            // try language only:
            if (locale.getLanguage() != null && !locale.getLanguage().isEmpty()) {
                final List<String> nameList = names.get(locale.getLanguage());
                if (nameList != null) return nameList.get(0);
            }
            // search all languages for a prefix match:
            final List<String> nameList = names.keySet().stream()
                    .filter(key -> key != null && key.startsWith(locale.getLanguage()))
                    .map(names::get)
                    .findFirst().orElse(null);
            return nameList != null && !nameList.isEmpty() ? nameList.get(0) : null;
        }

        /**
         * Runs the same three steps as getName(Locale), over the descriptions.
         */
        public String getDescription(final Locale locale) {
            if (descriptions.isEmpty()) return null;
            // try language + country (as we have it in the RDF):
            if (locale.getCountry() != null && !locale.getCountry().isEmpty() && locale.getLanguage() != null && !locale.getLanguage().isEmpty()) {
                final String description = descriptions.get(locale.getLanguage() + "-" + locale.getCountry());
                if (description != null) return description;
            }
            // try language only:
            if (locale.getLanguage() != null && !locale.getLanguage().isEmpty()) {
                final String description = descriptions.get(locale.getLanguage());
                if (description != null) return description;
            }
            // search all languages for a prefix match:
            return descriptions.keySet().stream()
                    .filter(key -> key != null && key.startsWith(locale.getLanguage()))
                    .map(descriptions::get)
                    .findFirst().orElse(null);
        }

        public Set<AudioGenre> getParents() {
            return Collections.unmodifiableSet(parents);
        }

        @Override
        public String toString() {
            // Prints parent names only, because each parent's full toString would walk the whole
            // ancestry. The level shows -2 if it was never computed.
            final StringBuilder sb = new StringBuilder("[");
            parents.forEach(parent -> sb.append(parent.getName()).append(','));
            if (!parents.isEmpty()) sb.setLength(sb.length() - 1);
            sb.append(']');
            return "RDFGenre{" +
                    "names=" + names +
                    ", ids=" + ids +
                    ", parents=" + sb +
                    ", level=" + level +
                    '}';
        }
    }
}
