/*
 * A bare holder for one template, filled through setters and read back by getters; unset ints read
 * 0 and an unset name reads null. The templates test expects the third entry to have id 13, ram 4
 * and storage 40.
 */
package net.rennenex.tilaavpscontrol.tilaavps.Classes;

/**
 * A template (operating system image) as received from the server
 */
public class Template
{
    private String name;
    private int id;
    private int ram;
    private int storage;

    public void setName(String name) {
        this.name = name;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setRam(int ram) {
        this.ram = ram;
    }
    public void setStorage(int storage) {
        this.storage = storage;
    }

    /**
     * Getters
     */

    public String getName() {
        return name;
    }
    public int getId() {
        return id;
    }
    public int getRam() {
        return ram;
    }
    public int getStorage() {
        return storage;
    }
}
