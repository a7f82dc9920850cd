package de.elvovo.navigator.bodenseenavigator.main_activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.elvovo.navigator.bodenseenavigator.R;

/**
 * The launcher. Creates the storm warnings' channel and moves the map to the position that a
 * harbour's "show on map" wrote.
 */
public class MainActivity extends AppCompatActivity
{
    // stand-in for the map renderer: shows the position the map was moved to
    public TextView map;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        map = findViewById(R.id.map);
        // On Android 8 and later storm warnings only appear in an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("Sturmwarnungen", "Sturmwarnungen", NotificationManager.IMPORTANCE_HIGH));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        SharedPreferences event = getSharedPreferences("app.example.navigator.event", Context.MODE_PRIVATE);
        if (event.getBoolean("moveToMap", false))
        {
            SharedPreferences position = getSharedPreferences("app.example.navigator.map", Context.MODE_PRIVATE);
            map.setText(getString(R.string.map_position, position.getString("latitude", null), position.getString("longitude", null), position.getString("zoom", null)));
            event.edit().putBoolean("moveToMap", false).apply();
        }
    }
}
