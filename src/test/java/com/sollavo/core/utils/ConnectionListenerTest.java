/*
 * Tests ConnectionListener's network reports through Robolectric's ConnectivityManager and
 * TelephonyManager shadows. Each test clears the static instance by reflection and gets a new
 * listener bound to this test's application, so no state carries over from earlier tests. Outage
 * logging is read back from ShadowLog under the ConnectionListener tag, keeping only messages that
 * contain "mark".
 */
package com.sollavo.core.utils;

import static android.net.ConnectivityManager.*;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.*;
import android.telephony.*;

import java.lang.reflect.Field;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ConnectionListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    private final ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    private ConnectionListener listener;

    @Before
    public void setUp() throws Exception {
        Field f = ConnectionListener.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // getInstatnce builds a new listener because the instance was just cleared.
        listener = ConnectionListener.getInstatnce(app);
    }

    private void net(int type, boolean connected) {
        // Detailed state CONNECTED, subtype 0 and available true, with the connected flag varying.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, connected));
    }

    private static List<String> marked() {
        return ShadowLog.getLogsForTag("ConnectionListener").stream().map(l -> l.msg)
                .filter(m -> m.contains("mark")).collect(Collectors.toList());
    }

    @Test
    public void appPollLogsAnOutageOnceWhenConnectionIsBack() throws Exception {
        ((SollavoApplication) app).onCreate(); // starts the 1000 ms poll of the fresh listener
        net(TYPE_WIFI, false);
        // Two seconds let the 1000 ms poll see the outage about twice.
        Thread.sleep(2000);
        // Polls of earlier tests' listeners see the same network: only this listener's log has the mark.
        listener.addMessage("mark");
        // More than one poll offline, yet nothing containing the mark is logged while the
        // connection is down.
        Thread.sleep(1200);
        assertTrue(marked().isEmpty());
        net(TYPE_WIFI, true);
        // Up to 40 × 100 ms for the log that follows the connection coming back.
        for (int i = 0; i < 40 && marked().isEmpty(); i++) Thread.sleep(100);
        assertEquals(1, marked().size());
        // One message holds the outage time, the added mark and the return time, joined by
        // newlines.
        assertTrue(marked().get(0).matches("[\\d:]+ Internet connection gone\nmark\n[\\d:]+ Internet connection back"));
    }

    @Test
    public void networkTypeNamesTheMobileType() {
        // Types are paired with texts by index; NETWORK_TYPE_UNKNOWN gives the text for no mobile
        // network.
        int[] types = {NETWORK_TYPE_EDGE, NETWORK_TYPE_UMTS, NETWORK_TYPE_LTE, NETWORK_TYPE_UNKNOWN};
        String[] texts = {"2g: NETWORK_TYPE_EDGE", "3g: NETWORK_TYPE_UMTS", "4g: NETWORK_TYPE_LTE",
                "Not found mobile network. Probably WiFi enabled."};
        for (int i = 0; i < types.length; i++) {
            tm.setNetworkType(types[i]);
            assertEquals(texts[i], listener.getNetworkType());
        }
    }

    @Test
    public void signalAndConnectionFollowTheActiveNetwork() {
        // With no active network the signal text reports that and checkConnection is false.
        cm.setActiveNetworkInfo(null);
        assertEquals("No any network info found.", listener.getNetworkSignal());
        assertFalse(listener.checkConnection());
        net(TYPE_WIFI, true);
        // A connected Wi-Fi network reports level 4 of 4.
        assertEquals("Wi-fi signal level is 4 from 4", listener.getNetworkSignal());
        assertTrue(listener.checkConnection());
        net(TYPE_MOBILE, false);
        assertFalse(listener.checkConnection());
        // Mobile with no cell info gives Unknown.
        assertEquals("Cellular data signal level is Unknown", listener.getNetworkSignal());
        // A registered GSM cell with RSSI -100 and a default LTE cell are listed; the report
        // becomes level 2.
        tm.setAllCellInfo(Arrays.<CellInfo>asList(CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-100).build()).build(),
                CellInfoLteBuilder.newBuilder().build()));
        assertEquals("Cellular data signal level is 2", listener.getNetworkSignal());
    }
}
