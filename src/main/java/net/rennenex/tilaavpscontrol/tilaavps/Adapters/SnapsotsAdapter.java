/*
 * Fills a ListView with one row per Snapshot, showing its name, its creation text and an icon
 * picked from words in the name. Rows are recycled the same way as machine rows. initView inflates
 * list_snapshots once and stores a holder with the three views in the row tag, and getView rebinds
 * that holder for each position.
 */
package net.rennenex.tilaavpscontrol.tilaavps.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.rennenex.tilaavpscontrol.tilaavps.Classes.Snapshot;
import net.rennenex.tilaavpscontrol.tilaavps.R;

/**
 * Extends ArrayAdapter<Snapshot>
 * מקבל אובייקט Snapshot ולפיו הוא מגדיר אל המתאים.
 * - Name of Snapshot
 * - Date Created Snapshot
 * - The icon Os snapshot
 */
public class SnapsotsAdapter extends ArrayAdapter<Snapshot>
{
    public  SnapsotsAdapter(Context context, List<Snapshot> snapshots)
    {
        super(context, R.layout.list_snapshots, snapshots);
    }

    public void updatelist()
    {

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View row_view = convertView;
        if (row_view == null)
            row_view = initView(parent);

        // The cast holds because every row is built by initView, which always attaches a
        // snapshotItemHolder.
        snapshotItemHolder holder = (snapshotItemHolder) row_view.getTag();

        final Snapshot item = getItem(position);

        // The name must not be null, because contains is called on it below to choose the icon.
        String snapshot_name = item.getName();
        String snapshot_create_date = item.getCreated();

        holder.snapshotName.setText(snapshot_name);
        holder.snapshotCreated.setText(snapshot_create_date);

        // The first match wins and matching is a case-sensitive substring test. "Ubuntu on
        // Windows" gets the Ubuntu icon because Ubuntu is tested first, and "ubuntu-22" or a name
        // with none of the words gets the generic linux icon. Every branch sets an image, so a
        // recycled row never keeps the icon of the item it showed before.
        if (snapshot_name.contains("ArchLinux"))
            holder.snapshotImage.setImageResource(R.drawable.archlinux92);

        else if (snapshot_name.contains("CentOS"))
            holder.snapshotImage.setImageResource(R.drawable.centos92);

        else if (snapshot_name.contains("Debian"))
            holder.snapshotImage.setImageResource(R.drawable.debian92);

        else if (snapshot_name.contains("Fedora"))
            holder.snapshotImage.setImageResource(R.drawable.fedora92);

        else if (snapshot_name.contains("FreeBSD"))
            holder.snapshotImage.setImageResource(R.drawable.freebsd92);

        else if (snapshot_name.contains("Gentoo"))
            holder.snapshotImage.setImageResource(R.drawable.gentoo92);

        else if (snapshot_name.contains("Ubuntu"))
            holder.snapshotImage.setImageResource(R.drawable.ubuntu92);

        else if (snapshot_name.contains("Windows"))
            holder.snapshotImage.setImageResource(R.drawable.windows);
        else
            holder.snapshotImage.setImageResource(R.drawable.linux);




        return row_view;
    }

    private View initView(ViewGroup parent)
    {
        View initview = LayoutInflater.
                        from(getContext())
                        .inflate(R.layout.list_snapshots, parent, false);

        snapshotItemHolder holder = createHolder(initview);
        initview.setTag(holder);

        return initview;
    }

    /**
     * The three ids must exist in list_snapshots, or the holder fields stay null and getView fails
     * on its first bind.
     */
    private snapshotItemHolder createHolder(View view)
    {
        snapshotItemHolder holder = new snapshotItemHolder();
        holder.snapshotName = (TextView) view.findViewById(R.id.list_snapshots_item_name);
        holder.snapshotCreated = (TextView) view.findViewById(R.id.list_snapshots_item_created);
        holder.snapshotImage = (ImageView) view.findViewById(R.id.list_snapshots_ic);

        return holder;
    }

    /**
     * A plain bag of view references, filled once per inflated row and read on every later rebind.
     */
    private class snapshotItemHolder
    {
        private TextView snapshotName;
        private TextView snapshotCreated;
        private ImageView snapshotImage;
    }
}
