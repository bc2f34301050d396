/*
 * Runs MainActivity end to end under Robolectric, against the server that the base class's USER,
 * PASS and helpers reach. Each test starts a fresh activity, types into the login fields, clicks
 * through lists, context menus and dialogs, and then reads toasts, fragments and views. Results
 * arrive after a delay, so every step that depends on a request goes through await with a
 * condition. Idling the main looper runs the fragment commits and view work before the checks. The
 * helpers build on one another: machinesList logs in, twoSnapshots adds two snapshots after that,
 * and snapshotsDialog and snapshotTask drive the options-menu dialogs.
 */
package net.rennenex.tilaavpscontrol.tilaavps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import net.rennenex.tilaavpscontrol.tilaavps.Fragments.LoginFragment;
import net.rennenex.tilaavpscontrol.tilaavps.Fragments.MachinesListFragment;
import net.rennenex.tilaavpscontrol.tilaavps.Fragments.ServerInfoFragment;
import net.rennenex.tilaavpscontrol.tilaavps.Service.Implementation.ApiServerInterfaceIplm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends StandInTest
{
    private static MainActivity start()
    {
        // setup runs the activity through create, start and resume, so the login fragment is added
        // and its views exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment shown(MainActivity activity)
    {
        // The fragment the container holds now; a commit that has not run yet is not counted until
        // the looper runs it.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static void login(MainActivity activity, String user, String pass, boolean save)
    {
        ((EditText) activity.findViewById(R.id.fragment_login_username)).setText(user);
        ((EditText) activity.findViewById(R.id.fragment_login_password)).setText(pass);
        ((CheckBox) activity.findViewById(R.id.fragment_login_savecredent)).setChecked(save);
        // The button's handling decides whether MainActivity.LoginFragmentButtonLoginClick is
        // reached; the empty-password test expects a refusal toast instead.
        activity.findViewById(R.id.fragment_login_button).performClick();
    }

    private static void awaitToast(final String text) throws InterruptedException
    {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // If the toasts differ, this assertEquals reports the latest toast that actually arrived.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Logs in with the stand-in's user and waits for the machines list.
     */
    private static ListView machinesList(final MainActivity activity) throws InterruptedException
    {
        login(activity, USER, PASS, false);
        // The list replaces the login screen only after the request ends, so this waits for the
        // fragment instead of checking once.
        await(() -> shown(activity) instanceof MachinesListFragment);
        // Idling runs the pending work, so the list's views exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.machines_list);
        // Robolectric does not lay out views by itself. Giving the ListView a size makes it create
        // the child rows that getChildAt and getChildCount read.
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Long-presses a row and picks an item of its context menu.
     */
    private static void contextMenuTask(ListView list, int row, String item)
    {
        // The long press opens the row's context menu, which the next line reads as the latest
        // AlertDialog.
        list.getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // Items are matched by exact title, so a misspelled item clicks nothing and the later
        // await is what fails.
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(item))
                shadowOf(items).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in and creates two snapshots from the machines' context menu.
     */
    private static void twoSnapshots(MainActivity activity) throws InterruptedException
    {
        ListView list = machinesList(activity);
        contextMenuTask(list, 0, "Snapshot");
        // Rows 0 and 2 are web01 and win01, so these two toasts give the snapshot names the later
        // tests list.
        awaitToast("Snapshot web01 Debian 12 created");
        contextMenuTask(list, 2, "Snapshot");
        awaitToast("Snapshot win01 Windows Server 2019 created");
    }

    /**
     * Picks the options menu's Snapshots item and returns the list its dialog shows.
     */
    private static ListView snapshotsDialog(MainActivity activity) throws InterruptedException
    {
        // The item exists only after a successful login calls invalidateOptionsMenu; before that,
        // findItem returns null.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_snapshots);
        assertEquals("Snapshots", item.getTitle().toString());
        // The dialog from before the click is kept, so the wait ends only when a new dialog
        // appears, built after getSnapshots returns.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).clickMenuItem(R.id.menu_snapshots);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    private static String snapshotName(ListView snapshots, int row)
    {
        // Calling getView on the adapter directly reads a row without laying out the dialog's
        // list.
        View view = snapshots.getAdapter().getView(row, null, snapshots);
        return ((TextView) view.findViewById(R.id.list_snapshots_item_name)).getText().toString();
    }

    /**
     * Chooses a snapshot in the Snapshots dialog, then Restore (0) or Delete (1).
     */
    private static void snapshotTask(ListView snapshots, int row, int task)
    {
        shadowOf(snapshots).performItemClick(row);
        // Clicking a snapshot opens the task dialog, which is now the latest AlertDialog; task
        // indexes its items.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(task);
    }

    private static String text(MainActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsOnLoginScreen()
    {
        assertTrue(shown(start()) instanceof LoginFragment);
    }

    @Test
    public void emptyPasswordIsRefused() throws Exception
    {
        MainActivity activity = start();
        login(activity, USER, "", false);
        awaitToast("Please enter username and/or password");
        // A request would end in a failure toast or in the machines list
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter username and/or password", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void loginShowsMachinesOrTellsOfFailure() throws Exception
    {
        // Three machines in the server's order, web01, db01 and win01; the later tests index rows
        // by this order.
        ListView list = machinesList(start());
        assertEquals(3, list.getChildCount());
        String[] names = {"web01", "db01", "win01"};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.list_vmachine_item_name)).getText().toString());

        // A fresh activity, so the failure is seen from the login screen.
        MainActivity activity = start();
        login(activity, USER, "wrong", false);
        // The toast is requestFailed's prefix followed by the error's message for a 401 answer.
        awaitToast("Login or request failed: status code: 401, reason phrase: Unauthorized");
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void savedCredentialsArePrefilledOnlyWhenChecked() throws Exception
    {
        // A checked save stores the login, so the next start finds all three inputs prefilled.
        login(start(), USER, PASS, true);
        MainActivity saved = start();
        assertEquals(USER, text(saved, R.id.fragment_login_username));
        assertEquals(PASS, text(saved, R.id.fragment_login_password));
        assertTrue(((CheckBox) saved.findViewById(R.id.fragment_login_savecredent)).isChecked());

        // machinesList logs in again with the box unchecked, which clears the file, so the next
        // start shows empty fields.
        machinesList(saved);
        MainActivity cleared = start();
        assertEquals("", text(cleared, R.id.fragment_login_username));
        assertEquals("", text(cleared, R.id.fragment_login_password));
        assertFalse(((CheckBox) cleared.findViewById(R.id.fragment_login_savecredent)).isChecked());
    }

    @Test
    public void tappingRowShowsItsDetails() throws Exception
    {
        MainActivity activity = start();
        // Row 1 is db01. Its details must show its RAM as "2048 MB" and locked as "TRUE", coming
        // from db01's locked value of 1.
        shadowOf(machinesList(activity)).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ServerInfoFragment);
        assertEquals("db01.example.net", text(activity, R.id.fragment_info_serverdns));
        assertEquals("2048 MB", text(activity, R.id.fragment_info_ram));
        assertEquals("TRUE", text(activity, R.id.fragment_info_locked));

        // Back pops the entry that showFragment added with true, so the list is shown again.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof MachinesListFragment);
    }

    @Test
    public void recreatedInNewProcessKeepsListAndLogin() throws Exception
    {
        // The controller keeps the first activity so its state can be saved and the activity
        // destroyed, as the system does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        machinesList(controller.get());
        Bundle state = new Bundle();
        // saveInstanceState fills state through onSaveInstanceState, which stores the login and
        // the machines.
        controller.pause().saveInstanceState(state).stop().destroy();
        // A new process starts without the old one's static fields
        for (Field field : MachinesListFragment.class.getDeclaredFields())
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == List.class)
            {
                field.setAccessible(true);
                field.set(null, null);
            }

        // setup(state) hands state to onCreate, which takes the restoring branch, and the fragment
        // manager brings back the list fragment.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        ListView list = (ListView) activity.findViewById(R.id.machines_list);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getChildCount());
        // This task succeeds only if user, pass and machines all came back from the saved state.
        contextMenuTask(list, 0, "Stop");
        awaitToast("Task: OK");
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("db01.example.net", text(activity, R.id.fragment_info_serverdns));
    }

    @Test
    public void longPressStopReachesTheApi() throws Exception
    {
        contextMenuTask(machinesList(start()), 0, "Stop");
        awaitToast("Task: OK");
        // The status read back through machines() must now be stopped.
        assertEquals("stopped", machines().get(0).getStatus());
    }

    @Test
    public void snapshotItemCreatesAndMenuListsThem() throws Exception
    {
        MainActivity activity = start();
        twoSnapshots(activity);
        ListView snapshots = snapshotsDialog(activity);
        // Two rows in creation order, each named by its machine's template name after the machine
        // name.
        assertEquals(2, snapshots.getCount());
        assertEquals("web01 Debian 12", snapshotName(snapshots, 0));
        assertEquals("win01 Windows Server 2019", snapshotName(snapshots, 1));
    }

    @Test
    public void restoreChangesItsMachine() throws Exception
    {
        MainActivity activity = start();
        twoSnapshots(activity);
        // Give win01 the web01 snapshot first, so restoring its own shows a change
        TaskResult restored = new TaskResult();
        // Snapshot id 1 is the first one created, web01's, and 103 is win01, so win01 takes
        // web01's template before the restore through the dialog.
        new ApiServerInterfaceIplm(USER, PASS, "103", "1", "restore_snapshot", true).getSnapshotsTask(restored);
        await(restored.success);
        assertEquals("Debian 12", machines().get(2).getTempl_name());

        // Row 1 is win01's own snapshot and task 0 is Restore, which sends vmachine_id 103 and
        // that snapshot's id.
        snapshotTask(snapshotsDialog(activity), 1, 0);
        awaitToast("Snapshot win01 Windows Server 2019 restored onto win01");
        assertEquals("Windows Server 2019", machines().get(2).getTempl_name());
    }

    @Test
    public void deleteRemovesTheSnapshot() throws Exception
    {
        MainActivity activity = start();
        twoSnapshots(activity);
        // Row 0 is web01's snapshot, and task 1 is Delete.
        snapshotTask(snapshotsDialog(activity), 0, 1);
        awaitToast("Snapshot web01 Debian 12 deleted");
        // The dialog is fetched again, so the count reflects what the server holds after the
        // delete.
        ListView left = snapshotsDialog(activity);
        assertEquals(1, left.getCount());
        assertEquals("win01 Windows Server 2019", snapshotName(left, 0));
    }
}
