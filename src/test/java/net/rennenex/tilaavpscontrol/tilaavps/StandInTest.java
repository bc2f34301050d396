package net.rennenex.tilaavpscontrol.tilaavps;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.rennenex.tilaavpscontrol.tilaavps.Classes.vMachine;
import net.rennenex.tilaavpscontrol.tilaavps.Service.ApiServerInterface;
import net.rennenex.tilaavpscontrol.tilaavps.Service.Implementation.ApiServerInterfaceIplm;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts a fresh API stand-in for every test and points api.base at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest
{
    protected static final String USER = "demo", PASS = "secret";
    private HttpServer server;

    @Before
    public void startStandIn() throws Exception
    {
        server = api.ApiServer.start(0, USER, PASS);
        // The port picked for port 0 is known only after binding, so it is read back from
        // getAddress().
        System.setProperty("api.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    @After
    public void stopStandIn()
    {
        // Each test gets a new server, so snapshots or status changes made in one test never carry
        // into the next.
        server.stop(0);
    }

    /**
     * Records the outcome of a machine or snapshot task.
     */
    public static class TaskResult implements ApiServerInterface.VirtualMachineTask, ApiServerInterface.SnapshotTask
    {
        /**
         * Both stay null until a callback runs, and a later callback overwrites the earlier value.
         */
        public final AtomicReference<String> success = new AtomicReference<>();
        public final AtomicReference<Throwable> failure = new AtomicReference<>();

        @Override
        public void onSuccess(String str)
        {
            success.set(str);
        }

        @Override
        public void onFailure(byte[] responseBody, Throwable error)
        {
            failure.set(error);
        }
    }

    /**
     * Runs the main looper, where AsyncHttpClient posts its callbacks, until done is set.
     */
    protected static void await(BooleanSupplier done) throws InterruptedException
    {
        // The loop gives up silently after 200 rounds of 25 ms, so the caller must check the
        // outcome itself.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    protected static <T> T await(final AtomicReference<T> result) throws InterruptedException
    {
        await(() -> result.get() != null);
        // A callback that stores null looks the same as no callback and fails here.
        assertNotNull("no callback", result.get());
        return result.get();
    }

    protected static List<vMachine> machines() throws InterruptedException
    {
        final AtomicReference<List<vMachine>> result = new AtomicReference<>();
        new ApiServerInterfaceIplm(USER, PASS).getVirtualMachines(new ApiServerInterface.VirtualMachinescallback()
        {
            @Override
            public void onSuccess(List<vMachine> machines)
            {
                result.set(machines);
            }

            // Errors are ignored, so result stays null and the test fails with "no callback" after
            // the timeout.
            @Override
            public void onFailure(byte[] responseBody, Throwable error)
            {
            }
        });
        return await(result);
    }
}
