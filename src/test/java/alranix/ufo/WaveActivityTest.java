/*
 * Checks that the wave screen shows the SSID and signal level of the current Wi-Fi connection,
 * which Robolectric shadows install before the activity is created.
 */
package alranix.ufo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.alranix.ufo.gz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WaveActivityTest {

    @Test
    public void showsNetworkAndLevel() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Set before setupActivity so that the screen reads these values when it starts.
        shadowOf(info).setSSID("UFO-1");
        shadowOf(info).setRssi(-55);
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);
        WaveActivity activity = Robolectric.setupActivity(WaveActivity.class);
        assertEquals("UFO-1", ((TextView) activity.findViewById(R.id.tv_ssid)).getText().toString());
        // The expected level comes from the same calculateSignalLevel(-55, 100) call, a value from
        // 0 to 99, rather than from a fixed number.
        assertEquals(String.valueOf(WifiManager.calculateSignalLevel(-55, 100)),
                ((TextView) activity.findViewById(R.id.tv_level)).getText().toString());
    }
}
