/*
 * Wraps a link name as a graph edge; equality and hash use the name alone, so two LinkKeys built
 * from one name are the same edge.
 */
package com.pelnotec.rt;

/**
 * A link as an edge of the topology graph. Each link is its own edge, so parallel links between
 * two nodes stay distinct; toString gives the link name.
 */
public final class LinkKey {

    private final String name;

    /**
     * The name must not be null, since equals and hashCode read it.
     */
    LinkKey(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LinkKey other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
