/*
 * Builds the screen, hides the action bar and wires the navigation listener, so that each
 * selection replaces the content area with a newly created fragment.
 */
package com.melvenex.thecopyme;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.melvenex.thecopyme.service.ScreenOrientationService;
import com.melvenex.thecopyme.ui.clipboard.ClipboardFragment;
import com.melvenex.thecopyme.ui.settings.SettingsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Hosts the clipboard and the settings, one at a time, switched by the bottom navigation bar.
 * It opens on the clipboard.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        new ScreenOrientationService().manageScreen(this, this);
        getSupportActionBar().hide();

        BottomNavigationView navView = findViewById(R.id.navView);
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Any item other than settings opens the clipboard. A new instance is made each
                // time, so a fragment's state is not carried across switches.
                showFragment(item.getItemId() == R.id.navigation_settings ? new SettingsFragment() : new ClipboardFragment());
                return true;
            }
        });

        // After recreation the fragment manager restores the fragment that was shown; adding one
        // here would replace it.
        if (savedInstanceState == null) {
            showFragment(new ClipboardFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment the container held before.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }
}
