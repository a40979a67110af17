import com.fenrerix.audiokern.AudioGenre;
import com.fenrerix.genres.GenreOntology;
import com.fenrerix.genres.rdf.DBpediaOntology;
import com.fenrerix.genres.rdf.FenrerixLocalizedOntology;
import com.fenrerix.genres.rdf.WikidataOntology;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Looks genres up by label in the Fenrerix ontology of the default locale, with DBpedia and
 * Wikidata as secondary ontologies. Run from the project root after <code>mvn -B package</code>:
 * <pre>java -cp "genres/target/classes:genres/target/lib/*" example/GenreLookup.java LABEL...</pre>
 */
public class GenreLookup {

    public static void main(final String[] args) throws Exception {
        final GenreOntology ontology = new FenrerixLocalizedOntology();
        final List<GenreOntology> secondaryOntologies = List.of(new DBpediaOntology(), new WikidataOntology());
        for (final String label : args) {
            final Set<AudioGenre> genres = ontology.getGenres(label, secondaryOntologies);
            if (genres.isEmpty()) System.out.println("\"" + label + "\": no genre matched");
            for (final AudioGenre genre : genres) {
                final List<String> parents = genre.getParents().stream().map(AudioGenre::getName).collect(Collectors.toList());
                System.out.println("\"" + label + "\": " + genre.getName() + ", ids " + genre.getIds()
                        + ", parents " + parents + ", level " + genre.getLevel());
            }
        }
    }
}
