package oracle.cloud.storage.model;

import java.util.Collections;
import java.util.List;

/**
 * This class is used to return the result of a container query.
 * The query result includes a list of {@link Key} objects, that
 * match the query, and a list of sub-paths.
 */
public final class QueryResult {
    private final List<Key> keys;
    private final List<String> paths;
    
    public static QueryResult create(List<Key> k, List<String> p){
        return new QueryResult(k, p);
    }

    private QueryResult(List<Key> k, List<String> p){
        this.keys = k;
        this.paths = p;
    }
    
    /**
     * Gets the keys (objects) specified by the Container
     * query.
     *
     * @return the list of the keys.
     */
    public List<Key> getKeys(){
        // Wraps the list as given, so a null list makes this throw.
        return Collections.unmodifiableList(this.keys);
    }

    /**
     * Gets the list of sub-paths listed.
     * 
     * @return the list of sub-paths specified by the Container
     * query.
     */
    public List<String> getPaths(){
        return Collections.unmodifiableList(this.paths);
    }
}
