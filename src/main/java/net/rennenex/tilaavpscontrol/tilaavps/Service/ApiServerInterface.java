/*
 * Declares the asynchronous calls a client makes to the hosting API. Five calls fetch lists of
 * machines, presets, templates, sites and snapshots, and two run a task on a machine or a
 * snapshot. Each method takes a callback and returns nothing. Parsed results come back through
 * onSuccess, either as a list of model objects or as a message string. Any failure comes back
 * through onFailure.
 */
package net.rennenex.tilaavpscontrol.tilaavps.Service;

import java.util.List;

import net.rennenex.tilaavpscontrol.tilaavps.Classes.Presets;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.Site;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.Snapshot;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.Template;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.vMachine;

public interface ApiServerInterface {

    void getVirtualMachines(VirtualMachinescallback callback);
    void getVirtualMachineTask(VirtualMachineTask callback);
    void getSnapshotsTask(SnapshotTask callback);
    void getPresets(Presetscallback callback);
    void getTemplates(Templatescallback callback);
    void getSites(Sitescallback callback);
    void getSnapshots(Snapshotcallback callback);

    interface VirtualMachinescallback {
        void onSuccess(List<vMachine> machines);
        /**
         * responseBody is the raw server reply and may be empty on transport errors. Error holds
         * either the HTTP error, a JSON parse error or an API error message.
         */
        void onFailure(byte[] responseBody, Throwable error);
    }
    interface Snapshotcallback {
        void onSuccess(List<Snapshot> snapshots);
        void onFailure(byte[] responseBody, Throwable error);
    }
    interface Presetscallback{
        void onSuccess(List<Presets> presets);
        void onFailure(byte[] responseBody, Throwable error);
    }
    interface Templatescallback{
        void onSuccess(List<Template> template);
        void onFailure(byte[] responseBody, Throwable error);
    }
    interface Sitescallback{
        void onSuccess(List<Site> sites);
        void onFailure(byte[] responseBody, Throwable error);
    }
    /**
     * Task callbacks report success as a single text message rather than a list, because a task
     * returns no records to parse.
     */
    interface VirtualMachineTask{
        void onSuccess(String str);
        void onFailure(byte[] responseBody, Throwable error);
    }
    interface SnapshotTask{
        void onSuccess(String str);
        void onFailure(byte[] responseBody, Throwable error);
    }
}
