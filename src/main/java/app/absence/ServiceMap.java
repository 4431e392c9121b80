/*
 * A LinkedHashMap of names keyed by row id, which keeps the order in which entries were added.
 */
package app.absence;

import java.util.LinkedHashMap;

/**
 * Names by row id, kept in the order they were put in.
 */
public class ServiceMap extends LinkedHashMap<Long, String> {

    /**
     * Puts the entry that stands for "none": the given id with an empty name.
     */
    public void addDefault(long id) {
        // Adding an id that is already present overwrites its name with "" but keeps the entry in
        // its first position.
        put(id, "");
    }
}
