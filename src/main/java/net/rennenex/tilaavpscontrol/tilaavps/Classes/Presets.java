/*
 * A bare holder with no checks: type stays null and size 0 until set, and the presets test reads
 * them back as entries like "ram1024", RAM entries first.
 */
package net.rennenex.tilaavpscontrol.tilaavps.Classes;

/**
 * One size the server offers for a resource, as flattened by getPresets
 */
public class Presets
{
    /**
     * "ram", or the storage type the size belongs to.
     */
    private String type;
    private int size;

    public void setType(String type) {
        this.type = type;
    }
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Getters
     */

    public String getType() {
        return type;
    }
    public int getSize() {
        return size;
    }
}
