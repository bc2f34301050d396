/*
 * Shows a username and password form, pre-filled from the values given to getinstance, and hands
 * the entered values to the hosting activity when the login button is pressed. getinstance stores
 * the three values in the argument Bundle, and onCreateView reads them back, fills the fields and
 * wires the button. onAttach must have stored the activity as the callback before any click. Empty
 * input is stopped here with a toast and never reaches the activity.
 */
package net.rennenex.tilaavpscontrol.tilaavps.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import net.rennenex.tilaavpscontrol.tilaavps.R;

public class LoginFragment extends Fragment
{
    /**
     * These are the Bundle keys shared by getinstance and onCreateView. Renaming one on only one
     * side makes the read-back return nothing.
     */
    private static String USERNAME = "user";
    private static String PASSWORD = "pass";
    private static String TOSAVE = "tosave";
    private String login_user;
    private String login_pass;
    private boolean login_save;

    //View members
    private EditText username_view;
    private EditText password_view;
    private CheckBox save_view;

    private onLoginClick onLoginClick;

    public interface onLoginClick
    {
        void LoginFragmentButtonLoginClick(String user, String pass, boolean tosave);
    }

    /**
     * Create the fragment through this method. onCreateView reads the arguments without a null
     * check and calls equals on user and pass, so a missing Bundle or a null user or pass throws
     * there.
     */
    public static LoginFragment getinstance(String user, String pass, boolean tosave)
    {
        LoginFragment loginFragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putString(USERNAME, user);
        bundle.putString(PASSWORD, pass);
        bundle.putBoolean(TOSAVE, tosave);
        loginFragment.setArguments(bundle);

        return loginFragment;
    }

    // The hosting activity must implement onLoginClick to receive the login button clicks.
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // An activity without onLoginClick makes the attach fail with IllegalArgumentException,
        // before the form is ever shown.
        if (!(activity instanceof onLoginClick))
        {
            throw  new IllegalArgumentException("Activity must implement onItemClick");
        }
        else
        {
            onLoginClick = (onLoginClick) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View loginview = inflater.inflate(R.layout.fragment_login, container, false);
        Bundle insert_data = getArguments();
        this.login_user = insert_data.getString(USERNAME);
        this.login_pass = insert_data.getString(PASSWORD);
        this.login_save = insert_data.getBoolean(TOSAVE);

        assert loginview != null;
        username_view = (EditText) loginview.findViewById(R.id.fragment_login_username);
        password_view = (EditText) loginview.findViewById(R.id.fragment_login_password);
        save_view = (CheckBox) loginview.findViewById(R.id.fragment_login_savecredent);
        Button login_button_view = (Button) loginview.findViewById(R.id.fragment_login_button);

        //Here we insert the user name and pass
        // if the user saved the credentials
        if (!login_user.equals("") && !login_pass.equals(""))
        {
            username_view.setText(login_user);
            password_view.setText(login_pass);
            save_view.setChecked(this.login_save);
        }


        login_button_view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String login_user_string = username_view.getText().toString();
                String login_pass_string = password_view.getText().toString();
                // The flag is reset and read again from the checkbox on every click. The saved
                // value from the arguments therefore only sets the checkbox's starting state.
                login_save = false;

                if (save_view.isChecked())
                    login_save = true;

                // There is no trimming, so a username of a single space counts as filled and is
                // passed on.
                if (login_user_string.equals("") || login_pass_string.equals(""))
                {
                    Toast.makeText(getActivity(), "Please enter username and/or password", Toast.LENGTH_SHORT).show();
                }
                else //when the password and username filed
                {
                    // The listener calls the callback on the activity stored in onAttach.
                    onLoginClick.LoginFragmentButtonLoginClick(login_user_string, login_pass_string, login_save);
                }
            }
        });

        return loginview;
    }
}
