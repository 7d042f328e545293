package alranix.ufo;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.alranix.ufo.gz.R;

/**
 * The Wi-Fi screen: the name of the network and its signal level (0 to 99).
 */
public class WaveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wave);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        ((TextView) findViewById(R.id.tv_ssid)).setText(info.getSSID().replaceAll("\"", ""));
        ((TextView) findViewById(R.id.tv_level)).setText(String.valueOf(
                WifiManager.calculateSignalLevel(info.getRssi(), 100)));
    }
}
