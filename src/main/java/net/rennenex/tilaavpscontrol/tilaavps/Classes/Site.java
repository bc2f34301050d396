/*
 * A bare holder filled through setters with no checks; id stays 0 and name null until set, and the
 * sites test reads both back.
 */
package net.rennenex.tilaavpscontrol.tilaavps.Classes;

/**
 * A site (location) as received from the server
 */
public class Site
{
    private int id;
    private String name;

    public void setId(int id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getters
     */

    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
}
