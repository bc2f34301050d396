/*
 * Shows the details of one machine on a single screen. getInstance puts the vMachine into the
 * argument Bundle, and onCreateView reads it back, finds each view in fragment_server_info and
 * fills it. Along the way it turns some numbers into text with units and picks icons from the
 * storage type and the template name. The fragment keeps no fields and no callbacks and only
 * displays data.
 */
package net.rennenex.tilaavpscontrol.tilaavps.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.rennenex.tilaavpscontrol.tilaavps.Classes.vMachine;
import net.rennenex.tilaavpscontrol.tilaavps.R;

/**
 * מקבל נתונים ויקבל מידע על איתם קשור להצגה של שרת אחד.
 */
public class ServerInfoFragment extends Fragment
{
    private static String BUNDLE_MACHINE = "machine";

    /**
     * Create the fragment through this method, because onCreateView reads the Bundle and the
     * machine without null checks.
     */
    public static ServerInfoFragment getInstance(vMachine machine)
    {
        ServerInfoFragment serverInfoFragment = new ServerInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_MACHINE, machine);
        serverInfoFragment.setArguments(bundle);

        return serverInfoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View info_view = inflater.inflate(R.layout.fragment_server_info,container, false);
        Bundle bundle = getArguments();
        // The machine, its storage type and its template name must be non-null, since methods are
        // called on all three below.
        vMachine machine = (vMachine) bundle.getSerializable(BUNDLE_MACHINE);

        TextView server_dns = (TextView) info_view.findViewById(R.id.fragment_info_serverdns);
        TextView server_ip = (TextView) info_view.findViewById(R.id.fragment_info_serverip);
        TextView status = (TextView) info_view.findViewById(R.id.fragment_info_status);
        TextView admin_pass = (TextView) info_view.findViewById(R.id.fragment_info_admin_pass);
        TextView cpu = (TextView) info_view.findViewById(R.id.fragment_info_cpu);
        TextView cpu_cap = (TextView) info_view.findViewById(R.id.fragment_info_cpu_cap);
        TextView ram = (TextView) info_view.findViewById(R.id.fragment_info_ram);
        TextView storage_info = (TextView) info_view.findViewById(R.id.fragment_info_storage_info);
        TextView storage = (TextView) info_view.findViewById(R.id.fragment_info_storage);
        TextView template = (TextView) info_view.findViewById(R.id.fragment_info_template);
        TextView created = (TextView) info_view.findViewById(R.id.fragment_info_created);
        TextView location = (TextView) info_view.findViewById(R.id.fragment_info_location);
        TextView isLocked = (TextView) info_view.findViewById(R.id.fragment_info_locked);
        TextView isManaged = (TextView) info_view.findViewById(R.id.fragment_info_managed);
        ImageView thumbnail = (ImageView) info_view.findViewById(R.id.fragment_info_image);



        server_dns.setText(machine.getNet_dns_name());
        server_ip.setText(machine.getNet_address());
        status.setText(machine.getStatus());
        admin_pass.setText(machine.getAdmin_init_password());
        cpu.setText(String.valueOf(machine.getCpu_count()));

        // One StringBuilder is reused for each formatted value and emptied with delete(0, length)
        // between uses. Each setText gets its own String from toString, so emptying the builder
        // leaves earlier text untouched. For example, cpu_cap 50 gives "50%".
        StringBuilder sb = new StringBuilder();
        sb.append(machine.getCpu_cap()).append("%");
        cpu_cap.setText(sb.toString());

        sb.delete(0, sb.length());
        sb.append(machine.getRam());
        // The unit depends only on the number. RAM of 16 shows "16 GB", 512 shows "512 MB", and
        // exactly 256 shows "256 MB".
        if (machine.getRam() < 256)
            sb.append(" GB");
        else
            sb.append(" MB");

        ram.setText(sb.toString());

        sb.delete(0, sb.length());

        // The comparison is exact and case-sensitive, so only "hdd" gets the HDD icon and "HDD" or
        // "ssd" get the SSD icon. The icon sits to the left of the text, and the zeros leave the
        // other three sides empty.
        if (machine.getStorage_type().equals("hdd"))
        {
            getResources().getDrawable(R.drawable.hdd32);
            storage_info.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hdd32,0,0,0);
        }
        else
        {
            getResources().getDrawable(R.drawable.ssd32);
            storage_info.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ssd32,0,0,0);
        }

        // Storage size always carries " GB", so 40 shows "40 GB".
        sb.append(machine.getStorage_size()).append(" GB");
        storage.setText(sb.toString());
        sb.delete(0, sb.length());

        String template_name = machine.getTempl_name();

        template.setText(template_name);

        // This uses the same first-match, case-sensitive keyword order as the snapshot rows.
        // "CentOS 7" gets the CentOS icon, and a template with none of the words gets the generic
        // linux icon.
        if (template_name.contains("ArchLinux"))
            thumbnail.setImageResource(R.drawable.archlinux92);

        else if (template_name.contains("CentOS"))
            thumbnail.setImageResource(R.drawable.centos92);

        else if (template_name.contains("Debian"))
            thumbnail.setImageResource(R.drawable.debian92);

        else if (template_name.contains("Fedora"))
            thumbnail.setImageResource(R.drawable.fedora92);

        else if (template_name.contains("FreeBSD"))
            thumbnail.setImageResource(R.drawable.freebsd92);

        else if (template_name.contains("Gentoo"))
            thumbnail.setImageResource(R.drawable.gentoo92);

        else if (template_name.contains("Ubuntu"))
            thumbnail.setImageResource(R.drawable.ubuntu92);

        else if (template_name.contains("Windows"))
            thumbnail.setImageResource(R.drawable.windows);
        else
            thumbnail.setImageResource(R.drawable.linux);


        created.setText(machine.getCreated());
        location.setText(machine.getSite_name());

        // Only exactly 1 shows TRUE. Values such as 0, 2 or -1 all show FALSE, and the managed
        // flag below follows the same rule.
        if (machine.getLocked() == 1)
            isLocked.setText("TRUE");
        else
            isLocked.setText("FALSE");

        if (machine.getIsmanaged() == 1)
            isManaged.setText("TRUE");
        else
            isManaged.setText("FALSE");

        return  info_view;
    }
}
