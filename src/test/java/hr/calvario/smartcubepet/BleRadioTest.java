/*
 * Robolectric tests that drive BleRadio through shadowed Bluetooth parts: the adapter, advertiser,
 * scanner, GATT client and GATT server. The listener built in setUp records each reassembled
 * packet and each status as a "status/peers" string, and the assertions compare those lists. The
 * helpers advert, scan and readyLink play the part of a nearby pet: they build its advertisement,
 * deliver it to the radio's scan callbacks, and walk the client link the radio then opens until it
 * is ready. PermissionScanner and NotifyingServer replace two platform shadows in the tests that
 * name them in @Config. Most calls are followed by idle() so that work queued on the main looper
 * runs before anything is asserted.
 */
package hr.calvario.smartcubepet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleRadioTest {
    /**
     * Holds onStatus calls in arrival order, each as status and peer count joined by a slash; for
     * example, "1/0" is status 1 with no peers.
     */
    final List<String> statuses = new ArrayList<>();
    /**
     * Holds each packet the radio delivers after reassembling its chunks.
     */
    final List<byte[]> packets = new ArrayList<>();
    BleRadio radio;
    BluetoothAdapter adapter;

    /**
     * Runs before each test and enables the shadow adapter so start() finds Bluetooth on. Tests
     * that need another state change it themselves.
     */
    @Before public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        radio = new BleRadio(RuntimeEnvironment.getApplication(), new BleRadio.Listener() {
            @Override public void onPacket(byte[] p) { packets.add(p); }
            @Override public void onStatus(int s, int peers) { statuses.add(s + "/" + peers); }
        });
    }

    /**
     * Runs only the tasks that are due now. A delayed retry needs the timed idleMainLooper(20, ms)
     * form that some tests use.
     */
    static void idle() { ShadowLooper.idleMainLooper(); }

    /**
     * Reads a private field of the radio by reflection, such as "server", so a test can inspect
     * the GATT server the radio opened. A wrong name throws NoSuchFieldException.
     */
    Object field(String name) throws Exception {
        Field f = BleRadio.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(radio);
    }

    /** A scan result advertising id under service, as another pet's advertise() sends it. */
    static ScanResult advert(String addr, UUID service, int id) {
        // Builds one advertising structure. Its length byte, 21, counts the type byte, the 16 UUID
        // bytes and the 4 id bytes; type 0x21 is 128-bit service data.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(21); b.write(0x21);   // length, 128-bit service data
        long lo = service.getLeastSignificantBits(), hi = service.getMostSignificantBits();
        // The UUID goes out little-endian. The 8 low bytes come first, lowest byte first, and the
        // 8 high bytes follow in the same order.
        for (int i = 0; i < 8; i++) b.write((int) (lo >>> (8 * i)));
        for (int i = 0; i < 8; i++) b.write((int) (hi >>> (8 * i)));
        // The id is also little-endian. write keeps only the low 8 bits of each shifted value, so
        // 0xFFFFFFFF becomes four 0xFF bytes.
        for (int i = 0; i < 4; i++) b.write(id >>> (8 * i));
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
        // Wraps the record with an RSSI of -50 and a timestamp of 0; neither value is checked by
        // the tests.
        return new ScanResult(dev, ScanRecord.parseFromBytes(b.toByteArray()), -50, 0);
    }

    /**
     * Hands the result to every callback registered with the shadow scanner, as if the platform
     * had heard the advertisement. If the radio is not scanning, there are no callbacks and
     * nothing happens.
     */
    static void scan(ScanResult r) {
        for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        idle();
    }

    /** Dials a higher id and walks the client link to ready with the given MTU. */
    static BluetoothGatt readyLink(BleRadio radio, String addr, int mtu) {
        // 0xFFFFFFFF is the largest 4-byte id, so this peer counts as higher and the radio dials
        // it.
        scan(advert(addr, radio.service, 0xFFFFFFFF));
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
        // Takes the first GATT opened to this address. It throws if the radio did not dial.
        BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
        BluetoothGattCallback cb = shadowOf(gatt).getGattCallback();
        // Builds the peer's service as the radio looks for it: a writable RX characteristic and a
        // notifying TX characteristic that carries a CCCD descriptor.
        BluetoothGattService svc = new BluetoothGattService(radio.service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleRadio.TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(BleRadio.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(new BluetoothGattCharacteristic(BleRadio.RX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        svc.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(svc);
        // Feeds the client callbacks in the order a real link goes through them: connected, MTU
        // set, services discovered, CCCD written.
        cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED); idle();
        cb.onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS); idle();
        // Calling discoverServices makes the shadow report the service added above, before the
        // callback announces that discovery succeeded.
        gatt.discoverServices();
        cb.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS); idle();
        cb.onDescriptorWrite(gatt, tx.getDescriptor(BleRadio.CCCD), BluetoothGatt.GATT_SUCCESS); idle();
        return gatt;
    }

    /** A scanner that, like the platform's, refuses to scan without BLUETOOTH_SCAN. */
    @Implements(BluetoothLeScanner.class)
    public static class PermissionScanner extends ShadowBluetoothLeScanner {
        /**
         * Runs just before the refusal, while start() is still inside startScan. This lets a test
         * capture the radio's state at that moment.
         */
        static Runnable beforeRefusal = () -> {};
        /**
         * Throws SecurityException when BLUETOOTH_SCAN is not granted; otherwise it falls through
         * to the ordinary shadow scanner.
         */
        @Implementation protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback cb) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) { beforeRefusal.run(); throw new SecurityException("BLUETOOTH_SCAN"); }
            super.startScan(filters, settings, cb);
        }
    }

    /** A server whose notifications the test can refuse as busy; it keeps the last one sent. */
    @Implements(BluetoothGattServer.class)
    public static class NotifyingServer extends ShadowBluetoothGattServer {
        /**
         * The status that notifyCharacteristicChanged returns. It starts at 0, which is
         * GATT_SUCCESS.
         */
        static int result;
        static byte[] sent;
        @Implementation protected int notifyCharacteristicChanged(BluetoothDevice dev, BluetoothGattCharacteristic c, boolean confirm, byte[] value) {
            // Records the value only on success, so a notification refused as busy leaves the last
            // accepted value in place.
            if (result == BluetoothGatt.GATT_SUCCESS) sent = value;
            return result;
        }
    }

    @Test public void releaseAndServiceId() {
        // The tests expect release "1.0" and a service UUID derived from it. A different release
        // yields a different UUID, so pets on mismatched versions do not share a service.
        assertEquals("1.0", BleRadio.releaseVersion(RuntimeEnvironment.getApplication()));
        assertEquals(BleRadio.serviceFor("1.0"), radio.service);
        assertNotEquals(BleRadio.serviceFor("1.1"), radio.service);
    }

    @Test public void startAdvertisesScansAndReports() throws Exception {
        // With the adapter off, start reports status 3 with 0 peers.
        shadowOf(adapter).setEnabled(false);
        radio.start(); idle();
        assertEquals(Arrays.asList("3/0"), statuses);
        shadowOf(adapter).setEnabled(true);
        // The second start is ignored: the list gains only one "1/0", and the advertiser sees a
        // single request.
        radio.start(); radio.start(); idle();
        assertEquals(Arrays.asList("3/0", "1/0"), statuses);
        assertTrue(radio.isRunning());
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        // The advertisement carries a 4-byte id as service data under the radio's service UUID,
        // the same layout that advert() builds.
        byte[] id = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getServiceData().get(new ParcelUuid(radio.service));
        assertEquals(4, id.length);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        BluetoothGattServer server = (BluetoothGattServer) field("server");
        // The radio's own GATT server is expected to host the service, with TX and its CCCD in
        // place.
        assertNotNull(server.getService(radio.service).getCharacteristic(BleRadio.TX).getDescriptor(BleRadio.CCCD));
    }

    @Test public void dialsOnlyHigherIdsOfOurRelease() {
        radio.start(); idle();
        // Id 1 is expected to be below the radio's own id, so no GATT is opened to that peer.
        scan(advert("00:00:00:00:00:01", radio.service, 1));
        assertTrue(shadowOf(adapter.getRemoteDevice("00:00:00:00:00:01")).getBluetoothGatts().isEmpty());
        // Moves the clock on 10 minutes before the mismatched adverts. The two peers on version
        // 9.9 then produce exactly one toast between them.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        scan(advert("00:00:00:00:00:02", BleRadio.serviceFor("9.9"), 0xFFFFFFFF));
        scan(advert("00:00:00:00:00:03", BleRadio.serviceFor("9.9"), 0xFFFFFFFF));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("A pet nearby has another app version. Both need v1.0 to meet.", ShadowToast.getTextOfLatestToast());
        // Eight peers with the high ids 0xFFFFFFF0 to 0xFFFFFFF7, each at its own address. Only
        // MAX_LINKS of them are dialled.
        for (int i = 0; i < 8; i++) scan(advert("00:00:00:00:01:0" + i, radio.service, 0xFFFFFFF0 + i));
        int dialled = 0;
        for (int i = 0; i < 8; i++)
            dialled += shadowOf(adapter.getRemoteDevice("00:00:00:00:01:0" + i)).getBluetoothGatts().size();
        assertEquals(BleRadio.MAX_LINKS, dialled);
    }

    @Test public void clientLinkSendsChunksAndReassembles() {
        radio.start(); idle();
        // At MTU 23 a write carries 20 bytes: a 2-byte header and 18 data bytes. A 40-byte packet
        // therefore splits into chunks of 18, 18 and 4 bytes.
        BluetoothGatt gatt = readyLink(radio, "00:00:00:00:00:0A", 23);
        assertEquals("1/1", statuses.get(statuses.size() - 1));
        byte[] p = new byte[40];
        for (int i = 0; i < p.length; i++) p[i] = (byte) i;
        radio.send(p); idle();   // the shadow answers each write at once, so all three go out
        byte[] last = shadowOf(gatt).getLatestWrittenBytes();
        // The third chunk is 2 header bytes plus 4 data bytes. In 0x23, the high nibble is the
        // chunk index (2) and the low nibble the chunk count (3). Byte 2 is p[36] = 36.
        assertEquals(6, last.length);
        assertEquals(0x23, last[1]);
        assertEquals(36, last[2]);
        BluetoothGattCallback cb = shadowOf(gatt).getGattCallback();
        // 15 * 18 + 1 = 271 bytes would need 16 chunks, one more than a 4-bit count can hold, so
        // nothing is written.
        radio.send(new byte[15 * 18 + 1]); idle();   // 16 chunks: skipped
        assertSame(last, shadowOf(gatt).getLatestWrittenBytes());
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        radio.send(new byte[] { 5 }); idle();   // the stack is busy: the chunk waits for the retry
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        // Advancing 20 ms runs the retry that was queued while the stack was busy.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals(5, shadowOf(gatt).getLatestWrittenBytes()[2]);
        // the peer's notifications, out of order and with a malformed one between
        cb.onCharacteristicChanged(gatt, null, new byte[] { 7, 0x12, 3, 4 });
        cb.onCharacteristicChanged(gatt, null, new byte[] { 7, 0x22, 5 });
        cb.onCharacteristicChanged(gatt, null, new byte[] { 7, 0x02, 1, 2 });
        idle();
        assertEquals(1, packets.size());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, packets.get(0));
        // After a disconnect the peer count falls back to 0 and the radio closes the GATT.
        cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED); idle();
        assertEquals("1/0", statuses.get(statuses.size() - 1));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test public void lowPowerThinsBeacons() {
        radio.start(); idle();
        // At MTU 247 the whole 40-byte beacon fits in one chunk, so byte 0 of the last write is
        // that packet's id.
        BluetoothGatt gatt = readyLink(radio, "00:00:00:00:00:0B", 247);
        // Low power also lowers the connection priority of the open client link.
        radio.setLowPower(true); idle();
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER, shadowOf(gatt).getConnectionPriority());
        byte[] beacon = new byte[40];
        beacon[5] = 1;
        // Moves the clock on 20 seconds so the first beacon sent in low power is due and goes out.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        radio.send(beacon); idle();
        assertEquals(0, shadowOf(gatt).getLatestWrittenBytes()[0]);
        // A second beacon straight after is dropped, so the next packet, the single byte 9, takes
        // id 1.
        radio.send(beacon); radio.send(new byte[] { 9 }); idle();   // beacon dropped, id 1 taken by the other
        assertEquals(1, shadowOf(gatt).getLatestWrittenBytes()[0]);
        // Once BACKGROUND_BEACON_MS has passed, a beacon goes out again, with id 2.
        ShadowSystemClock.advanceBy(Duration.ofMillis(BleRadio.BACKGROUND_BEACON_MS));
        radio.send(beacon); idle();
        assertEquals(2, shadowOf(gatt).getLatestWrittenBytes()[0]);
    }

    @Test @Config(shadows = NotifyingServer.class)
    public void serverPeersSubscribeWriteAndLeave() throws Exception {
        radio.start(); idle();
        BluetoothGattServer server = (BluetoothGattServer) field("server");
        BluetoothGattServerCallback cb = shadowOf(server).getGattServerCallback();
        BluetoothDevice dev = adapter.getRemoteDevice("00:00:00:00:00:0C");
        // A connection alone adds no peer: the only status so far is "1/0".
        cb.onConnectionStateChange(dev, 0, BluetoothProfile.STATE_CONNECTED); idle();
        assertEquals(Arrays.asList("1/0"), statuses);
        // Subscribing by writing ENABLE_NOTIFICATION_VALUE to the CCCD makes this device a peer.
        // The descriptor argument is null, and the peer is still counted.
        cb.onDescriptorWriteRequest(dev, 1, null, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE); idle();
        assertEquals("1/1", statuses.get(statuses.size() - 1));
        NotifyingServer.result = BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY;
        radio.send(new byte[] { 5 }); idle();   // the stack is busy: the chunk waits for the retry
        NotifyingServer.result = BluetoothGatt.GATT_SUCCESS;
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // The retried notification is a single chunk: packet id 0, index 0 of 1, then the data
        // byte 5.
        assertArrayEquals(new byte[] { 0, 0x01, 5 }, NotifyingServer.sent);
        BluetoothGattCharacteristic rx = server.getService(radio.service).getCharacteristic(BleRadio.RX);
        BluetoothGattCharacteristic tx = server.getService(radio.service).getCharacteristic(BleRadio.TX);
        // Both writes ask for a response. Only the write to RX is delivered as a packet; the write
        // to TX is not.
        cb.onCharacteristicWriteRequest(dev, 2, tx, false, true, 0, new byte[] { 0, 0x01, 8 });
        cb.onCharacteristicWriteRequest(dev, 3, rx, false, true, 0, new byte[] { 0, 0x01, 9 });
        idle();
        // Three responses: one for the CCCD subscription and one for each characteristic write.
        assertEquals(3, shadowOf(server).getResponses().size());
        assertEquals(1, packets.size());
        assertArrayEquals(new byte[] { 9 }, packets.get(0));
        // Writing 0, 0 unsubscribes, and the peer count drops to 0 even though no response was
        // asked for.
        cb.onDescriptorWriteRequest(dev, 4, null, false, false, 0, new byte[] { 0, 0 }); idle();
        assertEquals("1/0", statuses.get(statuses.size() - 1));
        // Disconnecting after unsubscribing leaves the count at 0; the peer is not removed a
        // second time.
        cb.onConnectionStateChange(dev, 0, BluetoothProfile.STATE_DISCONNECTED); idle();
        assertEquals("1/0", statuses.get(statuses.size() - 1));
    }

    @Test @Config(shadows = PermissionScanner.class)
    public void startWithoutAdapterOrPermission() {
        // With no Bluetooth support, start reports status 4.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        radio.start(); idle();
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // With BLUETOOTH_SCAN denied, start reports status 2. The server captured during the
        // refused scan is closed afterwards and the radio is not running.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.BLUETOOTH_SCAN);
        BluetoothGattServer[] server = new BluetoothGattServer[1];
        PermissionScanner.beforeRefusal = () -> {
            try { server[0] = (BluetoothGattServer) field("server"); } catch (Exception e) { throw new AssertionError(e); }
        };
        radio.start(); idle();
        assertEquals(Arrays.asList("4/0", "2/0"), statuses);
        assertFalse(radio.isRunning());
        assertTrue(shadowOf(server[0]).isClosed());
    }

    @Test public void stopReleasesEverything() throws Exception {
        radio.start(); idle();
        BluetoothGattServer server = (BluetoothGattServer) field("server");
        BluetoothGatt gatt = readyLink(radio, "00:00:00:00:00:0D", 23);
        // stop closes the client link and the server and ends the scan. A later start reports
        // "1/0" again.
        radio.stop(); idle();
        assertFalse(radio.isRunning());
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(server).isClosed());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        radio.start(); idle();
        assertEquals("1/0", statuses.get(statuses.size() - 1));
    }
}
