package com.fenrerix.audiokern;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A genre with ids, localized names and descriptions, and parent genres.
 */
public interface AudioGenre {

    Set<AudioId> getIds();

    String getName();

    String getName(Locale locale);

    String getDescription();

    String getDescription(Locale locale);

    Set<AudioGenre> getParents();

    /**
     * Every path from this genre up to a genre without parents.
     * @return paths, each starting with this genre and ending with a root
     */
    List<List<AudioGenre>> pathsToRoot();

    /**
     * Distance to the nearest root: 0 for a genre without parents, -1 if no path reaches a root.
     * @return level
     */
    default int getLevel() {
        return pathsToRoot().stream().mapToInt(List::size).min().orElse(0) - 1;
    }

    /**
     * Every path from <code>genre</code> up to a genre without parents. Paths that run into a
     * cycle are dropped.
     * @param genre genre to start with
     * @param path genres already walked below <code>genre</code>; callers pass an empty list
     * @return paths, each starting with <code>genre</code> and ending with a root
     */
    static List<List<AudioGenre>> pathsToRoot(final AudioGenre genre, final List<AudioGenre> path) {
        final List<List<AudioGenre>> paths = new ArrayList<>();
        if (path.contains(genre)) return paths;
        if (genre.getParents().isEmpty()) {
            paths.add(List.of(genre));
            return paths;
        }
        path.add(genre);
        for (final AudioGenre parent : genre.getParents()) {
            for (final List<AudioGenre> parentPath : pathsToRoot(parent, path)) {
                final List<AudioGenre> p = new ArrayList<>(parentPath.size() + 1);
                p.add(genre);
                p.addAll(parentPath);
                paths.add(p);
            }
        }
        path.remove(path.size() - 1);
        return paths;
    }
}
