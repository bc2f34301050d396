/*
 * Holds the details of one virtual machine as private fields, each with one setter and one getter
 * and no validation or derived values. It implements Serializable so that single machines, or
 * ArrayLists of them, can be put into fragment argument Bundles and read back when the fragment
 * builds its view. Every field is a primitive or a String, so default serialization covers them
 * all.
 */
package net.rennenex.tilaavpscontrol.tilaavps.Classes;

import java.io.Serializable;

/**
 * A virtual machine as received from the server
 */
public class vMachine implements Serializable
{
    private int id;
    private String name;
    private int cpu_count;
    /**
     * ServerInfoFragment shows this with a "%" suffix, so 75 displays as "75%".
     */
    private int cpu_cap;
    /**
     * This carries no unit. ServerInfoFragment shows values below 256 with " GB" and all others
     * with " MB".
     */
    private int ram;
    private int storage_size;
    /**
     * ServerInfoFragment compares this exactly to "hdd" for the HDD icon, and every other value
     * gets the SSD icon. It must not be null there.
     */
    private String storage_type;
    private int site_id;
    private String site_name;
    private int templ_id;
    /**
     * Both ServerInfoFragment and the icon choice read this, searching it for distribution names
     * such as "Debian". It must not be null there.
     */
    private String templ_name;
    private String net_address;
    private String net_dns_name;
    private String admin_account;
    /**
     * ServerInfoFragment displays this value as plain text.
     */
    private String admin_init_password;
    /**
     * This is an int flag that ServerInfoFragment reads as true only when it equals 1. The same
     * rule applies to locked below.
     */
    private int ismanaged;
    private int locked;
    /**
     * MachinesAdapter colours this: "running" is green, "stopped" is red, and anything else is
     * yellow. Both the adapter and the info screen need it non-null.
     */
    private String status;
    /**
     * This is kept as the raw string and displayed unchanged, with no date parsing anywhere in
     * these classes.
     */
    private String created;



    public void setId(int id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setCpu_count(int cpu_count) {
        this.cpu_count = cpu_count;
    }
    public void setCpu_cap(int cpu_cap) {
        this.cpu_cap = cpu_cap;
    }
    public void setRam(int ram) {
        this.ram = ram;
    }
    public void setStorage_size(int storage_size) {
        this.storage_size = storage_size;
    }
    public void setStorage_type(String storage_type) {
        this.storage_type = storage_type;
    }
    public void setSite_id(int site_id) {
        this.site_id = site_id;
    }
    public void setSite_name(String site_name) {
        this.site_name = site_name;
    }
    public void setTempl_id(int templ_id) {
        this.templ_id = templ_id;
    }
    public void setTempl_name(String templ_name) {
        this.templ_name = templ_name;
    }
    public void setNet_address(String net_address) {
        this.net_address = net_address;
    }
    public void setNet_dns_name(String net_dns_name) {
        this.net_dns_name = net_dns_name;
    }
    public void setAdmin_account(String admin_account) {
        this.admin_account = admin_account;
    }
    public void setAdmin_init_password(String admin_init_password) {
        this.admin_init_password = admin_init_password;
    }
    public void setIsmanaged(int ismanaged) {
        this.ismanaged = ismanaged;
    }
    public void setLocked(int locked) {
        this.locked = locked;
    }
    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setCreated(String created)
    {
        this.created = created;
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
    public int getCpu_count() {
        return cpu_count;
    }
    public int getCpu_cap() {
        return cpu_cap;
    }
    public int getRam() {
        return ram;
    }
    public int getStorage_size() {
        return storage_size;
    }
    public String getStorage_type() {
        return storage_type;
    }
    public int getSite_id() {
        return site_id;
    }
    public String getSite_name() {
        return site_name;
    }
    public int getTempl_id() {
        return templ_id;
    }
    public String getTempl_name() {
        return templ_name;
    }
    public String getNet_address() {
        return net_address;
    }
    public String getNet_dns_name() {
        return net_dns_name;
    }
    public String getAdmin_account() {
        return admin_account;
    }
    public String getAdmin_init_password() {
        return admin_init_password;
    }
    public int getIsmanaged() {
        return ismanaged;
    }
    public int getLocked() {
        return locked;
    }
    public String getStatus() {
        return status;
    }
    public String getCreated()
    {
        return created;
    }


}
