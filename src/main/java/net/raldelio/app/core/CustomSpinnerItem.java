/*
 * Pairs an id with a display name. toString returns the name, which is what an ArrayAdapter shows
 * for each spinner entry.
 */
package net.raldelio.app.core;

/** A spinner entry: the id sent to the servers and the name shown. */
public class CustomSpinnerItem {
    private String id;
    private String name;

    public CustomSpinnerItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String get_id() {
        return id;
    }

    public String get_name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
