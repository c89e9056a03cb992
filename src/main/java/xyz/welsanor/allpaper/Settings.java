/*
 * Shows two switches bound to SharedPrefs, full resolution and thumbnail quality. Each starts from
 * the stored value and writes the new value on every toggle; the thumbnail switch also broadcasts
 * "thumb_quality_changed". The up arrow just closes the screen.
 */
package xyz.welsanor.allpaper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;

import xyz.welsanor.allpaper.helper.SharedPrefs;

public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SwitchCompat fullResolution = (SwitchCompat) findViewById(R.id.full_resolution);
        // The stored state is set before the listener is attached, so showing it writes nothing
        // back.
        fullResolution.setChecked(SharedPrefs.isFullResolution(this));
        fullResolution.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefs.setFullResolution(Settings.this, isChecked);
            }
        });

        SwitchCompat thumbQuality = (SwitchCompat) findViewById(R.id.thumb_quality);
        // Set before the listener for the same reason, which also keeps the opening from sending a
        // broadcast.
        thumbQuality.setChecked(SharedPrefs.isThumbHQ(this));
        thumbQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefs.setThumbQuality(Settings.this, isChecked);
                // Favorites reloads its thumbnails at the new quality.
                sendBroadcast(new Intent("thumb_quality_changed"));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish returns to whatever screen opened this one instead of to a fixed parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
