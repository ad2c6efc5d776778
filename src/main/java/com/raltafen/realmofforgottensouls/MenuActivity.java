/*
 * Shows a settings screen seeded from the caller's intent extras, where the user sets sound,
 * attack sound, auto-refresh, world controls and zoom, and can ask the game server whether this
 * device has paid to remove ads. On close, it saves sound, attack sound and zoom to the
 * MainActivity.MenuPrefFile preferences and returns every choice in a RESULT_OK intent. The
 * remove-ads check and close share the removeadview field: only a successful check sets it, and
 * close reports it to the caller.
 */
package com.raltafen.realmofforgottensouls;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class MenuActivity extends AppCompatActivity {

    private CheckBox soundbox, attacksoundbox, autorefreshbox, worldcontrolsbox;
    private SeekBar zoombar;
    private Button removeadsbutton, closebutton;
    private String cookies, uniqueid;
    private boolean removeadview = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        soundbox = findViewById(R.id.sound);
        attacksoundbox = findViewById(R.id.attacksound);
        autorefreshbox = findViewById(R.id.auto_refresh);
        worldcontrolsbox = findViewById(R.id.world_controls);
        zoombar = findViewById(R.id.zoomlevel);
        removeadsbutton = findViewById(R.id.removeads);
        closebutton = findViewById(R.id.close);

        Intent intent = getIntent();
        // Defaults to false when no flag is sent. It then disables auto-refresh, world controls
        // and the remove-ads button below, so those can only be changed while logged in.
        boolean loggedIn = intent.getBooleanExtra("loggedIn", false);
        cookies = intent.getStringExtra("cookies");
        soundbox.setChecked(intent.getBooleanExtra("sound", true));
        attacksoundbox.setChecked(intent.getBooleanExtra("attacksound", true));
        autorefreshbox.setChecked(intent.getBooleanExtra("auto_refresh", false));
        worldcontrolsbox.setChecked(intent.getBooleanExtra("world_controls", false));
        zoombar.setProgress(intent.getIntExtra("zoomlevel", 100));
        autorefreshbox.setEnabled(loggedIn);
        worldcontrolsbox.setEnabled(loggedIn);
        removeadsbutton.setEnabled(loggedIn);

        removeadsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = getSharedPreferences(MainActivity.MenuPrefFile, MODE_PRIVATE);
                // The device id is made once from a random UUID and committed before the request,
                // so every later check, and any marking of the device as paid, uses the same id.
                uniqueid = settings.getString("deviceid", null);
                if (uniqueid == null) {
                    uniqueid = UUID.randomUUID().toString();
                    settings.edit().putString("deviceid", uniqueid).commit();
                }
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // A generated UUID holds only hex digits and hyphens, so it goes into
                            // the query without encoding. The caller's cookies, when given, make
                            // the request carry the web view's session.
                            HttpURLConnection urlConnection = (HttpURLConnection) new URL("http://game-server.example/security/tools/paidmembers.php?deviceid=" + uniqueid).openConnection();
                            if (cookies != null) urlConnection.setRequestProperty("Cookie", cookies);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuffer buffer = new StringBuffer();
                            String line;
                            while ((line = reader.readLine()) != null) buffer.append(line);
                            reader.close();
                            urlConnection.disconnect();
                            // Lines are joined without separators. The answer counts as paid when
                            // the body contains Success! anywhere, so a body such as Not a paid
                            // member. gives false.
                            return buffer.toString().contains("Success!");
                        } catch (IOException e) {
                            Log.e("MenuActivity", "Error ", e);
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean paid) {
                        // Runs on the main thread after the request. A paid result is saved for
                        // later launches and also kept in removeadview, so close can tell the
                        // caller at once.
                        if (paid) {
                            removeadview = true;
                            getSharedPreferences(MainActivity.MenuPrefFile, MODE_PRIVATE).edit().putBoolean("removeads", true).commit();
                        } else {
                            Toast.makeText(MenuActivity.this, R.string.not_paid, Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }
        });

        closebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sound, attack sound and zoom are saved here; auto-refresh and world
                // controls go back solely in the result intent.
                SharedPreferences.Editor editor = getSharedPreferences(MainActivity.MenuPrefFile, MODE_PRIVATE).edit();
                editor.putBoolean("sound", soundbox.isChecked());
                editor.putBoolean("attacksound", attacksoundbox.isChecked());
                // Zoom is saved under the key zoomvalue while the extras use zoomlevel, so
                // anything reading the preferences must use this key.
                editor.putInt("zoomvalue", zoombar.getProgress());
                editor.commit();

                Intent data = new Intent();
                data.putExtra("sound", soundbox.isChecked());
                data.putExtra("attacksound", attacksoundbox.isChecked());
                data.putExtra("auto_refresh", autorefreshbox.isChecked());
                data.putExtra("world_controls", worldcontrolsbox.isChecked());
                data.putExtra("zoomlevel", zoombar.getProgress());
                data.putExtra("removeadview", removeadview);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
