/*
 * Checks the two list adapters row by row under Robolectric, with no list or activity involved.
 * MachinesAdapter must show each machine's name and colour its status text by the status value.
 * SnapsotsAdapter must pick each row's icon from the snapshot name and fill in the created text.
 * Rows are built straight through getView with a throwaway LinearLayout as parent.
 */
package net.rennenex.tilaavpscontrol.tilaavps.Adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rennenex.tilaavpscontrol.tilaavps.Classes.Snapshot;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.vMachine;
import net.rennenex.tilaavpscontrol.tilaavps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest
{
    /**
     * The Robolectric application supplies the resources and the inflater the adapters need,
     * without an activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void machineStatusColours()
    {
        List<vMachine> machines = new ArrayList<>();
        // This order fixes the colours expected below: running is green, stopped is red and rescue
        // is yellow.
        for (String status : new String[]{"running", "stopped", "rescue"})
        {
            vMachine machine = new vMachine();
            machine.setName("vm-" + status);
            machine.setStatus(status);
            machines.add(machine);
        }
        MachinesAdapter adapter = new MachinesAdapter(context, machines);
        int[] colours = {R.color.status_text_green, R.color.status_text_red, R.color.status_text_yellow};
        for (int i = 0; i < colours.length; i++)
        {
            // A null convertView makes each row freshly inflated.
            View row = adapter.getView(i, null, new LinearLayout(context));
            TextView status = (TextView) row.findViewById(R.id.list_vmachine_item_status);
            assertEquals("vm-" + machines.get(i).getStatus(),
                    ((TextView) row.findViewById(R.id.list_vmachine_item_name)).getText().toString());
            // Resolved colour values are compared, because getCurrentTextColor returns a colour,
            // not a resource id.
            assertEquals(context.getResources().getColor(colours[i]), status.getCurrentTextColor());
        }
    }

    @Test
    public void snapshotIconIsFirstMatch()
    {
        List<Snapshot> snapshots = new ArrayList<>();
        // The first name matches two icon keywords, and the expected debian92 shows which one
        // wins. The lowercase second name expects the generic linux icon.
        for (String name : new String[]{"Debian on Ubuntu host", "ubuntu"})
        {
            Snapshot snapshot = new Snapshot();
            snapshot.setName(name);
            snapshot.setCreated("2026-12-01");
            snapshots.add(snapshot);
        }
        SnapsotsAdapter adapter = new SnapsotsAdapter(context, snapshots);
        int[] icons = {R.drawable.debian92, R.drawable.linux};
        // The second row reuses the first, so a kept icon would show here too
        View row = null;
        for (int i = 0; i < icons.length; i++)
        {
            row = adapter.getView(i, row, new LinearLayout(context));
            ImageView icon = (ImageView) row.findViewById(R.id.list_snapshots_ic);
            // getCreatedFromResId gives the drawable resource the icon was loaded from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // row now holds the second snapshot's view; both snapshots carry the same created text.
        assertEquals("2026-12-01", ((TextView) row.findViewById(R.id.list_snapshots_item_created)).getText().toString());
    }
}
