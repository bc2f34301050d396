/*
 * Fills a ListView with one row per vMachine, showing the machine's name and its status text in a
 * colour chosen by that status. getView reuses the row the list passes back when it has one.
 * Otherwise initView inflates list_vmachine and createHolder stores the two TextViews in the row's
 * tag, so later binds skip findViewById.
 */
package net.rennenex.tilaavpscontrol.tilaavps.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.rennenex.tilaavpscontrol.tilaavps.Classes.vMachine;
import net.rennenex.tilaavpscontrol.tilaavps.R;

/**
 * Extends ArrayAdapter<vMachine>
 * Shows for every machine:
 *  - name
 *  - status
 *
 */
public class MachinesAdapter extends ArrayAdapter<vMachine>
{
    public MachinesAdapter(Context context, List<vMachine> vmachines)
    {
        super(context, R.layout.list_vmachine, vmachines);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        if (rowView == null)
            rowView = initView(parent);

        // The tag is always a machinesItemHolder, because every row comes from initView, which
        // sets the tag before returning the row.
        machinesItemHolder holder = (machinesItemHolder) rowView.getTag();

        final vMachine item = getItem(position);

        String machine_name = item.getName();
        String machine_status = item.getStatus();

        holder.machineName.setText(machine_name);

        // Matching is exact and case-sensitive. "running" is green, "stopped" is red, and any
        // other value, such as "suspended" or "Running", is yellow. The status must not be null,
        // since equals is called on it.
        if (machine_status.equals("running"))
            holder.machineStatus.setTextColor(getContext().getResources().getColor(R.color.status_text_green));
        else if (machine_status.equals("stopped"))
            holder.machineStatus.setTextColor(getContext().getResources().getColor(R.color.status_text_red));
        else
            holder.machineStatus.setTextColor(getContext().getResources().getColor(R.color.status_text_yellow));

        holder.machineStatus.setText(machine_status);

        return rowView;
    }

    private View initView(ViewGroup parent)
    {
        View initView = LayoutInflater.
                        from(getContext()).inflate(R.layout.list_vmachine, parent, false);

        machinesItemHolder holder = createHolder(initView);
        initView.setTag(holder);
        return initView;
    }

    private machinesItemHolder createHolder(View item)
    {
        machinesItemHolder holder = new machinesItemHolder();
        holder.machineName = (TextView) item.findViewById(R.id.list_vmachine_item_name);
        holder.machineStatus = (TextView) item.findViewById(R.id.list_vmachine_item_status);
        return holder;
    }

    /**
     * Caches one row's views so that each rebind is two setText calls and no view lookups.
     */
    private class machinesItemHolder
    {
        private TextView machineName;
        private TextView machineStatus;
    }
}
