/*
 * Runs every screen from one activity. A fresh start puts LoginFragment in the container,
 * prefilled from the "credentials" preferences. Its button callback keeps the login and fetches
 * the machines, and the list then replaces the login screen without a back-stack entry. user, pass
 * and machines are the shared state: they are set on login, written in onSaveInstanceState and
 * read back in onCreate. Every later request, and the Snapshots menu item, needs them set first,
 * and each request's outcome comes back as a toast.
 */
package net.rennenex.tilaavpscontrol.tilaavps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.Serializable;
import java.util.List;

import net.rennenex.tilaavpscontrol.tilaavps.Adapters.SnapsotsAdapter;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.Snapshot;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.vMachine;
import net.rennenex.tilaavpscontrol.tilaavps.Fragments.LoginFragment;
import net.rennenex.tilaavpscontrol.tilaavps.Fragments.MachinesListFragment;
import net.rennenex.tilaavpscontrol.tilaavps.Fragments.ServerInfoFragment;
import net.rennenex.tilaavpscontrol.tilaavps.Service.ApiServerInterface;
import net.rennenex.tilaavpscontrol.tilaavps.Service.Implementation.ApiServerInterfaceIplm;

/**
 * Hosts the fragments in one container and joins them to the API: login, then the machines list,
 * then a machine's details or a task on it, and the snapshots from the options menu.
 */
public class MainActivity extends FragmentActivity implements LoginFragment.onLoginClick, MachinesListFragment.onItemClick
{
    /**
     * The keys of the saved credentials, in the preferences and in the saved state. LoginFragment
     * prefills them when they are not empty.
     */
    private static String USERNAME = "user";
    private static String PASSWORD = "pass";
    /**
     * Whether the save box was checked; this key is stored only in the preferences, never in the
     * saved state.
     */
    private static String TOSAVE = "tosave";
    /**
     * Key of the machine list in the saved state only; the list is never put in the preferences.
     */
    private static String MACHINES = "machines";
    /**
     * Opened in onCreate, so it is null until then.
     */
    private SharedPreferences preferences;

    /**
     * The login from the last button press, reused by every later request; null until then, unless
     * restored from the saved state.
     */
    private String user, pass;
    // The list MachinesListFragment shows, so a row position finds its machine.
    private List<vMachine> machines;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be set before the fragment below is built, since the fragment's arguments are read
        // from it.
        preferences = getSharedPreferences("credentials", MODE_PRIVATE);

        // Only a fresh start adds LoginFragment. On recreation the fragment manager restores
        // whichever fragment was shown, and adding one here would put a second fragment in the
        // container.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.main_container,
                    LoginFragment.getinstance(preferences.getString(USERNAME, ""),
                            preferences.getString(PASSWORD, ""),
                            preferences.getBoolean(TOSAVE, false))).commit();
        }
        else
        {
            // The system recreates the activity, maybe in a new process: the shown fragment
            // comes back by itself, the login and the machines from the saved state
            user = savedInstanceState.getString(USERNAME);
            pass = savedInstanceState.getString(PASSWORD);
            // The unchecked cast holds because onSaveInstanceState put this list under the same
            // key; the list is null if the activity was saved before any login.
            machines = (List<vMachine>) savedInstanceState.getSerializable(MACHINES);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // user and pass are still null here when no login has happened, and putString stores the
        // null as it is.
        outState.putString(USERNAME, user);
        outState.putString(PASSWORD, pass);
        // The cast throws ClassCastException unless the list object is Serializable; a null list,
        // before login, passes the cast.
        outState.putSerializable(MACHINES, (Serializable) machines);
    }

    @Override
    public void LoginFragmentButtonLoginClick(String user, String pass, boolean tosave)
    {
        // These are kept before the request is sent, so a failed login still leaves them as the
        // last credentials typed.
        this.user = user;
        this.pass = pass;
        // When checked, all three keys are saved. When unchecked, the whole file is cleared, so an
        // earlier save is forgotten and the next start prefills nothing.
        if (tosave)
            preferences.edit().putString(USERNAME, user).putString(PASSWORD, pass).putBoolean(TOSAVE, true).apply();
        else
            preferences.edit().clear().apply();

        new ApiServerInterfaceIplm(user, pass).getVirtualMachines(new ApiServerInterface.VirtualMachinescallback()
        {
            @Override
            public void onSuccess(List<vMachine> machines)
            {
                MainActivity.this.machines = machines;
                // Offers the Snapshots item, which needs the machines to link each snapshot
                invalidateOptionsMenu();
                // false means the list replaces the login screen with no back-stack entry, so Back
                // from the list leaves the activity instead of going back to the login screen.
                showFragment(MachinesListFragment.getInstance(machines), false);
            }

            @Override
            public void onFailure(byte[] responseBody, Throwable error)
            {
                // The login screen stays shown; the toast carries the error's message, such as the
                // 401 reason the tests expect.
                requestFailed(error);
            }
        });
    }

    @Override
    public void machineListFragmentItemSelected(int pos)
    {
        // pos indexes the same list the fragment was given, so the rows and the machines line up.
        // true lets Back return to the list.
        showFragment(ServerInfoFragment.getInstance(machines.get(pos)), true);
    }

    @Override
    public void machineListFragmentItemContextMenuTask(int pos, String Task)
    {
        // The machine id goes as a string and Task is passed on unchanged. The result is only
        // toasted, and nothing here fetches machines again.
        new ApiServerInterfaceIplm(user, pass, String.valueOf(machines.get(pos).getId()), Task, true)
                .getVirtualMachineTask(new TaskToast());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The first menu is built while machines is still null, so the item is absent until
        // invalidateOptionsMenu rebuilds the menu after login. After recreation, machines comes
        // from the saved state and the item shows at once.
        if (machines != null)
            menu.add(0, R.id.menu_snapshots, 0, R.string.menu_snapshots);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != R.id.menu_snapshots)
            return super.onOptionsItemSelected(item);

        // machines goes with the request so the snapshots come back linked to their machines,
        // which Restore needs.
        new ApiServerInterfaceIplm(user, pass, machines).getSnapshots(new ApiServerInterface.Snapshotcallback()
        {
            @Override
            public void onSuccess(final List<Snapshot> snapshots)
            {
                // A new dialog is built for each pick. The adapter and the click listener share
                // one snapshots list, so which indexes straight into it.
                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.menu_snapshots)
                        .setAdapter(new SnapsotsAdapter(MainActivity.this, snapshots), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                snapshotSelected(snapshots.get(which));
                            }
                        }).show();
            }

            @Override
            public void onFailure(byte[] responseBody, Throwable error)
            {
                requestFailed(error);
            }
        });
        // true marks the item as handled at once; the dialog appears only if the request succeeds.
        return true;
    }

    /**
     * Offers Restore, onto the machine the snapshot is linked to, and Delete.
     */
    private void snapshotSelected(final Snapshot snapshot)
    {
        new AlertDialog.Builder(this).setTitle(snapshot.getName())
                .setItems(R.array.snapshot_tasks, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The order of snapshot_tasks: 0 is Restore, 1 is Delete
                        ApiServerInterfaceIplm api;
                        // Restore sends the linked machine id and then the snapshot id, for
                        // example "103" and "1". Delete sends only the snapshot id, in the same
                        // place, with false.
                        if (which == 0)
                            api = new ApiServerInterfaceIplm(user, pass, String.valueOf(snapshot.getVmachine_id()),
                                    String.valueOf(snapshot.getId()), "restore_snapshot", true);
                        else
                            api = new ApiServerInterfaceIplm(user, pass, String.valueOf(snapshot.getId()), "delete", false);
                        // Both choices go through getSnapshotsTask, and TaskToast shows either the
                        // returned text or the error.
                        api.getSnapshotsTask(new TaskToast());
                    }
                }).show();
    }

    private void showFragment(Fragment fragment, boolean toBackStack)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes the fragment that is shown, so the container never holds two.
        transaction.replace(R.id.main_container, fragment);
        if (toBackStack)
            transaction.addToBackStack(null);
        // commit runs later on the main thread, not at once, which is why the tests idle the main
        // looper before reading the new fragment's views.
        transaction.commit();
    }

    private void requestFailed(Throwable error)
    {
        // If getMessage returns null, the concatenation prints "null" after the prefix.
        Toast.makeText(this, "Login or request failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the text a task returns: "Task: OK", or the server's message.
     */
    private class TaskToast implements ApiServerInterface.VirtualMachineTask, ApiServerInterface.SnapshotTask
    {
        /**
         * One class serves both task callbacks, since both hand over a string on success and the
         * same pair on failure.
         */
        @Override
        public void onSuccess(String str)
        {
            Toast.makeText(MainActivity.this, str, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFailure(byte[] responseBody, Throwable error)
        {
            requestFailed(error);
        }
    }
}
