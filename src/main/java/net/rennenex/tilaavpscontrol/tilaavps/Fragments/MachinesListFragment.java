/*
 * Lists machines and turns taps and long-press menu choices into callbacks on the hosting
 * activity, passing the row position and, for menu choices, a task name. getInstance copies the
 * given list into an ArrayList in the argument Bundle, and onCreateView reads it back and binds it
 * to a MachinesAdapter. Positions are indexes into that list, so the activity must resolve them
 * against a list in the same order. onAttach stores the activity as the callback before taps or
 * menu choices can arrive.
 */
package net.rennenex.tilaavpscontrol.tilaavps.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.rennenex.tilaavpscontrol.tilaavps.Adapters.MachinesAdapter;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.vMachine;
import net.rennenex.tilaavpscontrol.tilaavps.R;

public class MachinesListFragment extends Fragment
{
    /**
     * This is the Bundle key written by getInstance and read in onCreateView.
     */
    private static String BUNDLE_MACHINES = "machines";

    /**
     * Read from the arguments Bundle, so the list is still there after the system recreates the
     * fragment.
     */
    private List<vMachine> local_machine_list;
    /**
     * The activity is set in onAttach and receives both the tap and the context-menu callbacks.
     */
    private onItemClick onItemClick;

    ListView list;

    public static MachinesListFragment getInstance(List<vMachine> vmachines_list)
    {
        MachinesListFragment machinesListFragment = new MachinesListFragment();
        Bundle bundle = new Bundle();
        // The list is wrapped in an ArrayList because putSerializable needs a Serializable and the
        // List interface is not one. Adding or removing items in the caller's list afterwards does
        // not change this fragment's rows.
        bundle.putSerializable(BUNDLE_MACHINES, new ArrayList<vMachine>(vmachines_list));
        machinesListFragment.setArguments(bundle);

        return  machinesListFragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (! (activity instanceof MachinesListFragment.onItemClick))
        {
            throw new IllegalArgumentException("Activity must implement onItemClick");
        }
        this.onItemClick = (onItemClick) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View machine_view = inflater.inflate(R.layout.fragment_machine_list, container, false);
        list = (ListView) machine_view.findViewById(R.id.machines_list);
        // This routes a long press on any row to onCreateContextMenu and makes the pressed row's
        // AdapterContextMenuInfo available in onContextItemSelected.
        registerForContextMenu(list);
        // The unchecked cast matches what getInstance stores, an ArrayList of vMachine.
        local_machine_list = (List<vMachine>) getArguments().getSerializable(BUNDLE_MACHINES);
        MachinesAdapter adapter = new MachinesAdapter(getActivity(), local_machine_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only the index is passed, so the activity looks up the machine itself.
                onItemClick.machineListFragmentItemSelected(position);
            }
        });

        return machine_view;
    }



    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every item uses group 0 and order 0, so the six entries appear in the order they are
        // added here.
        menu.add(0,R.id.server_task_start,0,getString(R.string.menu_start));
        menu.add(0,R.id.server_task_stop,0,getString(R.string.menu_stop));
        menu.add(0,R.id.server_task_restart,0,getString(R.string.menu_restart));
        menu.add(0,R.id.server_task_poweroff,0,getString(R.string.menu_poweroff));
        menu.add(0,R.id.server_task_rescue,0,getString(R.string.menu_rescue));
        menu.add(0,R.id.server_task_snapshot,0,"Snapshot");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // info.position is the long-pressed row, the same index that a tap on that row would
        // report.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menu_item_selected = info.position;
        // Each menu id maps to a fixed task string. For example, picking the snapshot entry on the
        // third row sends (2, "create_snapshot"). Ids not listed go to the superclass, whose
        // result is returned so that other handlers can still see them.
        switch (item.getItemId())
        {
            case R.id.server_task_start:
                onItemClick.machineListFragmentItemContextMenuTask(menu_item_selected, "start");
                break;

            case R.id.server_task_stop:
                onItemClick.machineListFragmentItemContextMenuTask(menu_item_selected, "stop");
                break;

            case R.id.server_task_restart:
                onItemClick.machineListFragmentItemContextMenuTask(menu_item_selected, "restart");
                break;

            case R.id.server_task_poweroff:
                onItemClick.machineListFragmentItemContextMenuTask(menu_item_selected, "poweroff");
                break;

            case R.id.server_task_rescue:
                onItemClick.machineListFragmentItemContextMenuTask(menu_item_selected, "rescue");
                break;

            case R.id.server_task_snapshot:
                onItemClick.machineListFragmentItemContextMenuTask(menu_item_selected, "create_snapshot");
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Returning true marks the item as handled once a task has been sent.
        return true;
    }

    /**
     * The hosting activity must implement this. onAttach rejects any activity that does not.
     */
    public interface onItemClick
    {
        void machineListFragmentItemSelected(int pos);
        void machineListFragmentItemContextMenuTask(int pos, String Task);
    }
}
