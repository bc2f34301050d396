/*
 * Calls ApiServerInterfaceIplm directly, with no activity, and checks what each request hands its
 * callback. It covers parsed machines, templates, sites and presets, task and snapshot result
 * texts, and failures for a wrong password, a locked machine, an error status and a body that is
 * not JSON. Results are moved out of the callbacks into AtomicReference or TaskResult fields and
 * read through await. The constructor forms match MainActivity's use: two arguments to read lists,
 * three with machines for snapshots, and five or six for tasks.
 */
package net.rennenex.tilaavpscontrol.tilaavps.Service.Implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.rennenex.tilaavpscontrol.tilaavps.Classes.Presets;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.Site;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.Snapshot;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.Template;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.vMachine;
import net.rennenex.tilaavpscontrol.tilaavps.Service.ApiServerInterface;
import net.rennenex.tilaavpscontrol.tilaavps.StandInTest;

import org.junit.Test;

public class ApiServerInterfaceIplmTest extends StandInTest
{
    private static vMachine machine(List<vMachine> machines, String name)
    {
        // Machines are looked up by name rather than index, so the checks do not depend on list
        // order; a missing name fails with that name as the message.
        for (vMachine m : machines)
            if (m.getName().equals(name))
                return m;
        throw new AssertionError(name);
    }

    private static String task(String machine_id, String task) throws InterruptedException
    {
        TaskResult result = new TaskResult();
        new ApiServerInterfaceIplm(USER, PASS, machine_id, task, true).getVirtualMachineTask(result);
        // Only the success text is returned; the failure field is never read here.
        return await(result.success);
    }

    private static List<Snapshot> snapshots() throws InterruptedException
    {
        final AtomicReference<List<Snapshot>> result = new AtomicReference<>();
        // machines() is passed so each snapshot can be linked to its machine. The empty onFailure
        // means a failed request leaves result unset.
        new ApiServerInterfaceIplm(USER, PASS, machines()).getSnapshots(new ApiServerInterface.Snapshotcallback()
        {
            @Override
            public void onSuccess(List<Snapshot> snapshots)
            {
                result.set(snapshots);
            }

            @Override
            public void onFailure(byte[] responseBody, Throwable error)
            {
            }
        });
        return await(result);
    }

    @Test
    public void machinesAreParsedAndWrongPasswordFails() throws Exception
    {
        // Three machines: web01 with id 101, db01, and win01 with id 103. The task tests address
        // them by these ids.
        List<vMachine> machines = machines();
        assertEquals(3, machines.size());
        vMachine web = machine(machines, "web01");
        assertEquals(101, web.getId());
        assertEquals("Debian 12", web.getTempl_name());
        assertEquals("web01.example.net", web.getNet_dns_name());
        assertEquals(0, web.getLocked());
        // locked arrives as an int: 0 for web01 and 1 for db01.
        assertEquals(1, machine(machines, "db01").getLocked());

        final AtomicReference<Throwable> failure = new AtomicReference<>();
        new ApiServerInterfaceIplm(USER, "wrong").getVirtualMachines(new ApiServerInterface.VirtualMachinescallback()
        {
            @Override
            public void onSuccess(List<vMachine> machines)
            {
                throw new AssertionError("logged in with a wrong password");
            }

            @Override
            public void onFailure(byte[] responseBody, Throwable error)
            {
                failure.set(error);
            }
        });
        // The failure's message carries the HTTP reason phrase, here Unauthorized.
        assertTrue(await(failure).getMessage().contains("Unauthorized"));
    }

    @Test
    public void taskChangesStatusAndLockedMachineFails() throws Exception
    {
        // The stop task returns "Task: OK", and a fresh read of the machines shows its effect.
        assertEquals("Task: OK", task("101", "stop"));
        assertEquals("stopped", machine(machines(), "web01").getStatus());

        TaskResult locked = new TaskResult();
        // 102 is db01, which is locked, as checked above, so start must end in failure.
        new ApiServerInterfaceIplm(USER, PASS, "102", "start", true).getVirtualMachineTask(locked);
        await(locked.failure);
        // A null success shows that onSuccess never ran, not only that onFailure did.
        assertNull(locked.success.get());
    }

    @Test
    public void createdSnapshotIsListedWithItsMachine() throws Exception
    {
        // The result text is "Snapshot", then the machine name and its template name, then
        // "created"; the snapshot takes that middle part as its name.
        assertEquals("Snapshot win01 Windows Server 2019 created", task("103", "create_snapshot"));
        List<Snapshot> snapshots = snapshots();
        assertEquals(1, snapshots.size());
        assertEquals("win01 Windows Server 2019", snapshots.get(0).getName());
        // 103 is win01's id, as in the machine list.
        assertEquals(103, snapshots.get(0).getVmachine_id());
    }

    @Test
    public void restoreChangesTheMachine() throws Exception
    {
        task("101", "create_snapshot");
        // The only snapshot, which is web01's.
        Snapshot snapshot = snapshots().get(0);
        TaskResult result = new TaskResult();
        // The six-argument form: the target machine 103, which is win01, then the snapshot id,
        // then the task.
        new ApiServerInterfaceIplm(USER, PASS, "103", String.valueOf(snapshot.getId()), "restore_snapshot", true)
                .getSnapshotsTask(result);
        assertEquals("Snapshot web01 Debian 12 restored onto win01", await(result.success));
        vMachine win = machine(machines(), "win01");
        assertEquals("Debian 12", win.getTempl_name());
        // win01 now reports 4 as its RAM value after taking web01's snapshot.
        assertEquals(4, win.getRam());
    }

    @Test
    public void deleteRemovesTheSnapshot() throws Exception
    {
        task("101", "create_snapshot");
        TaskResult result = new TaskResult();
        // The five-argument form with false carries the snapshot id where the machine id usually
        // goes, as the Delete branch of snapshotSelected does.
        new ApiServerInterfaceIplm(USER, PASS, String.valueOf(snapshots().get(0).getId()), "delete", false)
                .getSnapshotsTask(result);
        assertEquals("Snapshot web01 Debian 12 deleted", await(result.success));
        assertTrue(snapshots().isEmpty());
    }

    @Test
    public void tasksFailOnErrorStatusOrBrokenBody() throws Exception
    {
        // A host that answers every request with 200 and the body set here
        final String[] reply = new String[1];
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path under /v1/ gets the same reply, whatever the task.
        host.createContext("/v1/", exchange -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so the body goes with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        // api.base is pointed at this host's /v1 before any request is made.
        System.setProperty("api.base", "http://127.0.0.1:" + host.getAddress().getPort() + "/v1");
        try
        {
            // Two bodies: a JSON error with a message, and plain text that is not JSON. Both
            // arrive with status 200.
            for (String body : new String[]{"{\"status\":\"ERROR\",\"message\":\"Busy\"}", "Busy"})
            {
                reply[0] = body;
                // All four task forms are sent in each round, so every request path receives both
                // bodies.
                TaskResult snapshot = new TaskResult(), stop = new TaskResult(), restore = new TaskResult(), delete = new TaskResult();
                new ApiServerInterfaceIplm(USER, PASS, "101", "create_snapshot", true).getVirtualMachineTask(snapshot);
                new ApiServerInterfaceIplm(USER, PASS, "101", "stop", true).getVirtualMachineTask(stop);
                new ApiServerInterfaceIplm(USER, PASS, "101", "1", "restore_snapshot", true).getSnapshotsTask(restore);
                new ApiServerInterfaceIplm(USER, PASS, "1", "delete", false).getSnapshotsTask(delete);
                for (TaskResult result : new TaskResult[]{snapshot, stop, restore, delete})
                {
                    Throwable failure = await(result.failure);
                    // Only the JSON body carries a message to compare; for the plain text, only
                    // the failure itself is required.
                    if (body.startsWith("{"))
                        assertEquals("Busy", failure.getMessage());
                    assertNull(result.success.get());
                }
            }
        }
        finally
        {
            // stop(0) closes the host at once, even when an assertion has failed.
            host.stop(0);
        }
    }

    @Test
    public void presetsAreFlattenedRamFirst() throws Exception
    {
        final AtomicReference<List<Presets>> result = new AtomicReference<>();
        // getPresets returns one flat list. The expected order is every RAM size first, then each
        // storage type's sizes in turn.
        new ApiServerInterfaceIplm(USER, PASS).getPresets(new ApiServerInterface.Presetscallback()
        {
            @Override
            public void onSuccess(List<Presets> presets)
            {
                result.set(presets);
            }

            @Override
            public void onFailure(byte[] responseBody, Throwable error)
            {
            }
        });
        StringBuilder flat = new StringBuilder();
        for (Presets preset : await(result))
            flat.append(preset.getType()).append(preset.getSize()).append(' ');
        assertEquals("ram1024 ram2048 ram4096 ram8192 ssd20 ssd40 ssd80 hdd100 hdd200 ", flat.toString());
    }

    @Test
    public void templatesAndSitesAreParsed() throws Exception
    {
        final AtomicReference<List<Template>> templates = new AtomicReference<>();
        final AtomicReference<List<Site>> sites = new AtomicReference<>();
        new ApiServerInterfaceIplm(USER, PASS).getTemplates(new ApiServerInterface.Templatescallback()
        {
            @Override
            public void onSuccess(List<Template> template)
            {
                templates.set(template);
            }

            @Override
            public void onFailure(byte[] responseBody, Throwable error)
            {
            }
        });
        // Both requests are sent before either await, and each await reads only its own reference.
        new ApiServerInterfaceIplm(USER, PASS).getSites(new ApiServerInterface.Sitescallback()
        {
            @Override
            public void onSuccess(List<Site> site)
            {
                sites.set(site);
            }

            @Override
            public void onFailure(byte[] responseBody, Throwable error)
            {
            }
        });
        assertEquals(4, await(templates).size());
        // Index 2 is the third template, which is expected to have id 13, RAM 4 and storage 40.
        Template windows = templates.get().get(2);
        assertEquals("Windows Server 2019", windows.getName());
        assertEquals(13, windows.getId());
        assertEquals(4, windows.getRam());
        assertEquals(40, windows.getStorage());
        assertEquals(2, await(sites).size());
        assertEquals("Rotterdam", sites.get().get(1).getName());
        assertEquals(2, sites.get().get(1).getId());
    }
}
