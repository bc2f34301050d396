/*
 * A bare holder filled through setters with no checks, so unset ints read 0 and unset strings
 * null. The snapshots dialog shows name and created, and MainActivity sends id and vmachine_id
 * with restore and delete.
 */
package net.rennenex.tilaavpscontrol.tilaavps.Classes;

/**
 * A snapshot as received from the server
 */
public class Snapshot
{
    private int id;
    /**
     * SnapsotsAdapter picks the icon by substring match on this name, so it must not be null.
     */
    private String name;
    private int storage;
    private int ram;
    private String status;
    private String created;
    /**
     * Not sent by the server: getSnapshots sets it to the id of the machine whose name the
     * snapshot name contains, and leaves it 0 when none does.
     */
    private int vmachine_id;

    public void setId(int id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setStorage(int storage) {
        this.storage = storage;
    }
    public void setRam(int ram) {
        this.ram = ram;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public void setCreated(String created) {
        this.created = created;
    }
    public void setVmachine_id(int vmachine_id) {
        this.vmachine_id = vmachine_id;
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
    public String getCreated() {
        return created;
    }
    /**
     * snapshotSelected sends this as the target machine id of a restore, written as a string, for
     * example "103".
     */
    public int getVmachine_id() {
        return vmachine_id;
    }
}
