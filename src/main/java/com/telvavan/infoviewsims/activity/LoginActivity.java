package com.telvavan.infoviewsims.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.IOnFragmentCommit;
import com.telvavan.infoviewsims.fragment.IOnFragmentResume;
import com.telvavan.infoviewsims.fragment.LoginFragment;

/**
 * The launcher. It shows LoginFragment, which starts MainActivity once the user is signed in and
 * finishes this activity. Register and new school setup are opened from the login screen through
 * onFragmentCommit, in this activity's container, so Back returns to the login form. Exit in
 * MainActivity and on the dashboard comes back here.
 */
public class LoginActivity extends AppCompatActivity implements IOnFragmentCommit, IOnFragmentResume {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // After a configuration change the fragment manager restores the screen that was shown.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new LoginFragment(), LoginFragment.class.getName())
                    .commit();
        }
    }

    @Override
    public void onFragmentCommit(Fragment fragment, boolean isAllowBackNavigation) {
        String tag = fragment.getClass().getName();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment, tag);
        if (isAllowBackNavigation) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    @Override
    public void onSetTitle(String title) {
        setTitle(title);
    }
}
