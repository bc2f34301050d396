package net.rennenex.tilaavpscontrol.tilaavps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import java.util.List;

import net.rennenex.tilaavpscontrol.tilaavps.Classes.vMachine;
import net.rennenex.tilaavpscontrol.tilaavps.Fragments.LoginFragment;
import net.rennenex.tilaavpscontrol.tilaavps.Fragments.MachinesListFragment;
import net.rennenex.tilaavpscontrol.tilaavps.Fragments.ServerInfoFragment;
import net.rennenex.tilaavpscontrol.tilaavps.Service.ApiServerInterface;
import net.rennenex.tilaavpscontrol.tilaavps.Service.Implementation.ApiServerInterfaceIplm;

/**
 * Hosts the fragments in one container and joins them to the API: login, then the machines list,
 * then a machine's details or a task on it.
 */
public class MainActivity extends FragmentActivity implements LoginFragment.onLoginClick, MachinesListFragment.onItemClick
{
    /**
     * The saved credentials. LoginFragment prefills them when they are not empty.
     */
    private static String USERNAME = "user";
    private static String PASSWORD = "pass";
    private static String TOSAVE = "tosave";
    private SharedPreferences preferences;

    private String user, pass;
    // The list MachinesListFragment shows, so a row position finds its machine.
    private List<vMachine> machines;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = getSharedPreferences("credentials", MODE_PRIVATE);

        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.main_container,
                    LoginFragment.getinstance(preferences.getString(USERNAME, ""),
                            preferences.getString(PASSWORD, ""),
                            preferences.getBoolean(TOSAVE, false))).commit();
        }
    }

    @Override
    public void LoginFragmentButtonLoginClick(String user, String pass, boolean tosave)
    {
        this.user = user;
        this.pass = pass;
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
                showFragment(MachinesListFragment.getInstance(machines), false);
            }

            @Override
            public void onFailure(byte[] responseBody, Throwable error)
            {
                requestFailed(error);
            }
        });
    }

    @Override
    public void machineListFragmentItemSelected(int pos)
    {
        showFragment(ServerInfoFragment.getInstance(machines.get(pos)), true);
    }

    @Override
    public void machineListFragmentItemContextMenuTask(int pos, String Task)
    {
        new ApiServerInterfaceIplm(user, pass, String.valueOf(machines.get(pos).getId()), Task, true)
                .getVirtualMachineTask(new TaskToast());
    }

    private void showFragment(Fragment fragment, boolean toBackStack)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container, fragment);
        if (toBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    private void requestFailed(Throwable error)
    {
        Toast.makeText(this, "Login or request failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the text a task returns: "Task: OK", or the server's message.
     */
    private class TaskToast implements ApiServerInterface.VirtualMachineTask
    {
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
