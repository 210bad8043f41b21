/*
 * Runs a Bluetooth LE mesh that moves opaque byte packets between nearby phones on the same
 * release. start() opens a GATT server, then advertises a random nonzero 32-bit id under a
 * per-release service UUID and begins scanning. found() dials pets whose id is higher as a GATT
 * client, and pets with lower ids dial in to the server. send() splits each packet into numbered
 * chunks, and pump() drains them one at a time per link; the stack's write-done or
 * notification-sent callback reopens the gate for the next chunk. Chunks arriving through either
 * role go to received(), which reassembles them by sender address and message id; callbacks that
 * touch state post their work to the main looper.
 */
package hr.calvario.smartcubepet;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BLE mesh: every pet runs both roles at once, advertising its discovery id and scanning for
 * others. Scanning only ever links phones that speak the same release service UUID; a nearby
 * phone on another release is ignored for linking but noted so the owner knows why two
 * nearby pets never meet.
 *
 * Of each pair, only the side with the lower id dials; the other waits to be dialled.
 */
class BleRadio {

  /**
   * Both methods are only called from tasks posted to the main handler. onStatus also carries
   * peerCount(): the ready dialled links plus the subscribed pets that dialled us.
   */
  interface Listener {
    /** A complete packet arrived from some pet. Runs on the main thread. */
    void onPacket(byte[] packet);
    /** The mesh changed. state: 1=running, 2=missing permission, 3=bluetooth off, 4=BLE unavailable. */
    void onStatus(int state, int peers);
  }

  static final String TAG = "SmartCubeBle";
  static final long SERVICE_HI = 0x5C3E00017A1B4C2DL; // shared prefix of every release's service id
  final String version;
  /**
   * Derived once in the constructor from the release string, so two installs with equal release
   * strings advertise, serve and look up the same service.
   */
  final UUID service;
  static final UUID RX = UUID.fromString("5c3e0002-7a1b-4c2d-9e8f-536d61727443"); // dialling side -> served side (write)
  static final UUID TX = UUID.fromString("5c3e0003-7a1b-4c2d-9e8f-536d61727443"); // served side -> dialling side (notify)
  static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  /**
   * Requested right after a client link connects; if the peer grants it, each chunk can carry 242
   * packet bytes instead of 18.
   */
  static final int WANT_MTU = 247;
  static final int MAX_LINKS = 7;   // cap on links we dial
  static final int QUEUE_MAX = 48;  // per link cap on queued chunks; newest payload evicts the oldest
  static final long BACKGROUND_BEACON_MS = 15_000L; // low power: at most one beacon per this much

  private final Context ctx;
  private final Listener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final int myId; // deterministic link-initiation role: lower id dials, higher id waits
  /**
   * Grows on every packet that send() does not thin out; only its low 8 bits go on the wire, so
   * chunk ids repeat every 256 packets.
   */
  private int msgId;
  private boolean running;
  /**
   * Read by advertise() and scan() when they build their settings, so a change only takes effect
   * when setLowPower() restarts both.
   */
  private boolean lowPower;
  private BluetoothAdapter adapter;
  private BluetoothLeAdvertiser advertiser;
  private BluetoothLeScanner scanner;
  private BluetoothGattServer server;
  /**
   * Set by openServer() and nulled by stopNow(); pump(Peer) refuses to notify while it is null.
   */
  private BluetoothGattCharacteristic txChar;

  /** A link we dialled: one outgoing queue and write gate. */
  private static class Link {
    int peerId; // the peer's id, learned from its advertisement, so a pair is never dialled twice
    BluetoothGatt gatt;                        // client role
    BluetoothGattCharacteristic rx;            // client role output
    final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    boolean busy; // one outstanding write at a time
    /**
     * Becomes true only when the CCCD write that enables notifications succeeds; send() and pump()
     * skip links that are not ready.
     */
    boolean ready;
    /**
     * The default ATT MTU, kept until onMtuChanged reports a granted value; it sizes chunks in
     * enqueue().
     */
    int mtu = 23;
  }
  // A pet that dialled us, served through our GATT server.
  private static class Peer {
    BluetoothDevice dev;            // server role
    /**
     * Set when the pet writes a nonzero first byte to our descriptor; until then nothing is queued
     * for it and it is not counted as a peer.
     */
    boolean subscribed;
    final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    boolean busy;
    int mtu = 23;
  }

  // All state is touched on the main thread only; no locks anywhere.
  private final Map<Integer, Link> links = new HashMap<>(); // keyed by peer id
  private final Map<String, Link> linksByAddr = new HashMap<>(); // the same links by device address
  private final Map<String, Peer> serverPeers = new HashMap<>(); // pets that dialled us, by address
  private final Map<String, byte[][]> partial = new HashMap<>(); // address/msgId -> chunks of one packet
  /**
   * Time of the last beacon that thinOut() let through, on the elapsedRealtime clock.
   */
  private long lastBeacon;
  /**
   * Time of the last other-release toast, on the elapsedRealtime clock.
   */
  private long lastOtherNote;

  BleRadio(Context context, Listener listener) {
    this.ctx = context.getApplicationContext();
    this.listener = listener;
    this.version = releaseVersion(ctx);
    this.service = serviceFor(this.version);
    SecureRandom r = new SecureRandom();
    // SecureRandom can return 0, so it draws again until the id is nonzero.
    int id = 0; while (id == 0) id = r.nextInt();
    this.myId = id;
  }

  boolean isRunning() { return running; }

  /**
   * The running release: the manifest versionName up to its first '-', the unit that must match
   * before two pets may meet. "dev" when the version name is missing or empty.
   */
  static String releaseVersion(Context context) {
    String version = null;
    try { version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
    catch (Exception e) {}
    // Any failure to read package info is swallowed above and leads here as well.
    if (version == null || version.isEmpty()) return "dev";
    int q = version.indexOf('-');
    // For example "1.4-beta" gives "1.4". A name that starts with '-' (q == 0) is kept whole.
    return q > 0 ? version.substring(0, q) : version;
  }

  /**
   * The discovery service for a release: a fixed prefix, then 48 bits folded from that release's
   * version string (FNV-1a), so every install of one release shares an id.
   */
  static UUID serviceFor(String version) {
    long h = 0xCBF29CE484222325L;
    // FNV-1a over the UTF-8 bytes: XOR in each unsigned byte, then multiply by the 64-bit FNV
    // prime, letting the product wrap.
    for (byte b : version.getBytes(StandardCharsets.UTF_8)) h = (h ^ (b & 0xFF)) * 0x100000001B3L;
    // The mask keeps the low 48 hash bits, so they never overlap the fixed 0x9E8F held in the top
    // 16 bits of the low half; otherVersion() checks for that marker.
    return new UUID(SERVICE_HI, 0x9E8F000000000000L | (h & 0xFFFFFFFFFFFFL));
  }

  /** Another release's service id: the same prefix and marker bits, but not our own id. */
  private static boolean otherVersion(UUID id, UUID own) {
    // Matches any UUID built by serviceFor() for a different version string: the same high half,
    // the marker in bits 48 to 63 of the low half, and not our own id.
    return !id.equals(own)
      && id.getMostSignificantBits() == SERVICE_HI
      && (id.getLeastSignificantBits() >>> 48) == 0x9E8FL;
  }

  /** Background mode: advertise and scan slowly, and rate-limit beacons. */
  void setLowPower(boolean low) {
    main.post(() -> {
      // A repeated call changes nothing. When stopped, the mode is only stored, and start() then
      // advertises and scans with it.
      if (lowPower == low) return;
      lowPower = low;
      if (!running) return;
      try {
        // Advertise and scan settings are fixed once started, so both are stopped and started
        // again with the new mode.
        scanner.stopScan(scanCb); advertiser.stopAdvertising(advCb);
        advertise(); scan();
        // links carry the mode too
        for (Link l : links.values()) l.gatt.requestConnectionPriority(low ? BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER : BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
      } catch (SecurityException | IllegalStateException e) { Log.w(TAG, "power mode", e); }
    });
  }

  /** Start advertising + scanning. Reports status 2 without the Bluetooth permissions. */
  @SuppressLint("MissingPermission")
  void start() {
    main.post(() -> {
      if (running) return;
      BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
      adapter = bm != null ? bm.getAdapter() : null;
      // Status 4 here means no adapter, or no BluetoothManager at all.
      if (adapter == null) { status(4); return; }
      if (!adapter.isEnabled()) { status(3); return; }
      advertiser = adapter.getBluetoothLeAdvertiser();
      scanner = adapter.getBluetoothLeScanner();
      if (advertiser == null || scanner == null) { status(4); return; }
      try {
        // The server and its service are set up before advertising goes out, so a pet that dials
        // in on seeing the advertisement finds the service. openServer() also throws
        // SecurityException when no server opens, which lands in the catch below as status 2.
        openServer(bm);
        advertise();
        scan();
        running = true;
        status(1);
      } catch (SecurityException e) {
        Log.w(TAG, "no permission", e);
        // Releases whatever was started before the permission failure, such as an open server or
        // scanner.
        stopNow();
        status(2);
      }
    });
  }

  void stop() { main.post(this::stopNow); }

  @SuppressLint("MissingPermission")
  private void stopNow() {
    // Cleared first, so main-thread tasks still queued, such as found() or send(), return without
    // acting.
    running = false;
    try {
      if (scanner != null) scanner.stopScan(scanCb);
      if (advertiser != null) advertiser.stopAdvertising(advCb);
      for (Link l : links.values()) { l.gatt.disconnect(); l.gatt.close(); }
      if (server != null) server.close();
    } catch (SecurityException | IllegalStateException ignored) {}
    // Pending reassemblies and both peer maps are dropped, so a later start() begins from empty
    // state; the queues go with their links.
    links.clear(); linksByAddr.clear(); serverPeers.clear(); partial.clear();
    server = null; txChar = null;
  }

  private void status(int s) { listener.onStatus(s, peerCount()); }
  private int peerCount() {
    int n = 0; for (Link l : links.values()) if (l.ready) n++;
    for (Peer p : serverPeers.values()) if (p.subscribed) n++;
    return n;
  }

  // MESH

  /** Queue one complete packet toward every connected pet; chunking and pacing happen per link. */
  void send(byte[] packet) {
    // Copied on the caller's thread, so the caller may reuse its array once send() returns.
    final byte[] p = packet.clone();
    main.post(() -> {
      if (!running) return;
      // Thinning runs before an id is taken, so dropped beacons do not use up message ids.
      if (lowPower && thinOut(p)) return;
      // Every link gets the same id for this packet. The receiver keys reassembly by its own view
      // of the sender address plus this id, so ids only need to differ per sender.
      int id = msgId++ & 0xFF;
      for (Link l : links.values()) if (l.ready) { enqueue(l.queue, p, id, l.mtu); pump(l); }
      for (Peer pr : serverPeers.values()) if (pr.subscribed) { enqueue(pr.queue, p, id, pr.mtu); pump(pr); }
    });
  }

  /**
   * Low power thinning: beacons (byte 5 == 1) without bit 0 of byte 38 set are limited to one per
   * BACKGROUND_BEACON_MS; everything else passes. Returns true when the packet must be dropped.
   */
  private boolean thinOut(byte[] packet) {
    if (packet.length < 40 || packet[5] != 1) return false;
    if ((packet[38] & 1) != 0) return false;
    long now = SystemClock.elapsedRealtime();
    // Example: beacons at 0 s, 10 s and 16 s. The 10 s one is dropped (10 000 < 15 000), and the
    // 16 s one passes and becomes the new reference.
    if (now - lastBeacon < BACKGROUND_BEACON_MS) return true;
    lastBeacon = now;
    return false;
  }

  /** Split into [msgId][nibble index | nibble total][...] chunks, bounded so a flood can't eat all RAM. */
  private static void enqueue(ArrayDeque<byte[]> queue, byte[] packet, int id, int mtu) {
    // Example: mtu 23 gives per = 18, so a 40 byte packet makes total = 3 chunks carrying 18, 18
    // and 4 bytes. The middle chunk's header byte is 0x13.
    int per = Math.max(1, mtu - 5); // 3 ATT + 2 chunk header
    // An empty packet gives total 0 and queues nothing.
    int total = (packet.length + per - 1) / per;
    // At most 15 chunks fit the 4-bit total, so packets over 15 * per bytes are silently skipped.
    // That limit is 270 bytes at the default MTU of 23 and 3630 bytes at 247.
    if (total > 15) return; // nibble limit
    for (int i = 0; i < total; i++) {
      int off = i * per;
      int len = Math.min(per, packet.length - off);
      byte[] chunk = new byte[len + 2];
      chunk[0] = (byte) id;
      chunk[1] = (byte) ((i << 4) | total);
      System.arraycopy(packet, off, chunk, 2, len);
      queue.add(chunk);
    }
    while (queue.size() > QUEUE_MAX) queue.poll(); // newest data wins
  }

  @SuppressLint("MissingPermission")
  private void pump(Link link) {
    // busy stays true from an accepted write until onCharacteristicWrite clears it, so only one
    // chunk is in flight per link.
    if (link.busy || !link.ready || link.queue.isEmpty()) return;
    byte[] chunk = link.queue.poll();
    try {
      boolean ok;
      // API 33 added the write that takes the value and returns a status code; older stacks use
      // the characteristic's stored value and return a boolean.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ok = link.gatt.writeCharacteristic(link.rx, chunk, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothGatt.GATT_SUCCESS;
      } else {
        link.rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        link.rx.setValue(chunk);
        ok = link.gatt.writeCharacteristic(link.rx);
      }
      link.busy = ok;
      if (!ok) { link.queue.addFirst(chunk); main.postDelayed(() -> pump(link), 20); } // stack busy: retry the chunk shortly
    } catch (SecurityException e) { link.queue.clear(); }
  }

  @SuppressLint("MissingPermission")
  private void pump(Peer peer) {
    // Also checks the server objects, since stopNow() nulls them while a delayed retry may still
    // be posted.
    if (peer.busy || !peer.subscribed || peer.queue.isEmpty() || server == null || txChar == null) return;
    byte[] chunk = peer.queue.poll();
    try {
      boolean ok;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ok = server.notifyCharacteristicChanged(peer.dev, txChar, false, chunk) == BluetoothGatt.GATT_SUCCESS;
      } else {
        txChar.setValue(chunk);
        ok = server.notifyCharacteristicChanged(peer.dev, txChar, false);
      }
      // Reset by onNotificationSent, which pumps the next chunk.
      peer.busy = ok;
      if (!ok) { peer.queue.addFirst(chunk); main.postDelayed(() -> pump(peer), 20); }
    } catch (SecurityException e) { peer.queue.clear(); }
  }

  /** Reassemble incoming chunks. The address identifies the peer. */
  private void received(String peerAddr, byte[] chunk) {
    // Two header bytes plus at least one data byte are required.
    if (chunk == null || chunk.length < 3) return;
    int id = chunk[0] & 0xFF;
    int index = (chunk[1] >> 4) & 0xF;
    int total = chunk[1] & 0xF;
    // A zero total, or an index at or past the total, cannot come from enqueue(), so the chunk is
    // dropped.
    if (total == 0 || index >= total) return;
    byte[] data = new byte[chunk.length - 2];
    System.arraycopy(chunk, 2, data, 0, data.length);
    // Single-chunk packets skip the partial map entirely.
    if (total == 1) { listener.onPacket(data); return; }
    String key = peerAddr + "/" + id;
    byte[][] parts = partial.get(key);
    // A stored array with a different length belongs to an earlier packet that reused this id, so
    // it is replaced.
    if (parts == null || parts.length != total) {
      parts = new byte[total][];
      partial.put(key, parts);
      // Caps the number of unfinished packets by discarding them all once more than 64 are
      // pending.
      if (partial.size() > 64) partial.clear(); // bounded
    }
    parts[index] = data;
    int size = 0;
    // Returns early while any slot is still empty. Otherwise it sums the lengths so the packet can
    // be allocated in one go.
    for (byte[] d : parts) { if (d == null) return; size += d.length; }
    partial.remove(key);
    byte[] packet = new byte[size];
    int pos = 0;
    for (byte[] d : parts) { System.arraycopy(d, 0, packet, pos, d.length); pos += d.length; }
    listener.onPacket(packet);
  }

  // GATT

  @SuppressLint("MissingPermission")
  private void openServer(BluetoothManager bm) {
    server = bm.openGattServer(ctx, serverCb);
    if (server == null) throw new SecurityException("no GATT server");
    // One primary service: RX takes chunks written by dialling pets, and TX sends notifications to
    // them once they enable the CCCD.
    BluetoothGattService svc = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
      BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
      BluetoothGattCharacteristic.PERMISSION_WRITE);
    txChar = new BluetoothGattCharacteristic(TX,
      BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    txChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
      BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    svc.addCharacteristic(rx);
    svc.addCharacteristic(txChar);
    server.addService(svc);
  }

  @SuppressLint("MissingPermission")
  private void advertise() {
    AdvertiseSettings settings = new AdvertiseSettings.Builder()
      .setAdvertiseMode(lowPower ? AdvertiseSettings.ADVERTISE_MODE_LOW_POWER : AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
      .setTxPowerLevel(lowPower ? AdvertiseSettings.ADVERTISE_TX_POWER_LOW : AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
      .setConnectable(true).build();
    // The id is sent little-endian. For example, 0x01020304 goes out as 04 03 02 01, and found()
    // rebuilds it in the same order.
    byte[] id = { (byte) myId, (byte) (myId >> 8), (byte) (myId >> 16), (byte) (myId >> 24) };
    AdvertiseData data = new AdvertiseData.Builder()
      .setIncludeDeviceName(false).setIncludeTxPowerLevel(false)
      .addServiceData(new ParcelUuid(service), id).build();
    // Connectable advertising, so lower-id pets can dial this phone's GATT server.
    advertiser.startAdvertising(settings, data, advCb);
  }

  @SuppressLint("MissingPermission")
  private void scan() {
    ScanSettings settings = new ScanSettings.Builder()
      .setScanMode(lowPower ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    // no hardware filter: found() checks the service data itself, so other releases are noticed too
    scanner.startScan(new ArrayList<>(), settings, scanCb);
  }

  private final ScanCallback scanCb = new ScanCallback() {
    // Scan callbacks are moved to the main looper, where all the maps live.
    public void onScanResult(int type, ScanResult result) { main.post(() -> found(result)); }
    public void onBatchScanResults(List<ScanResult> results) {
      for (ScanResult r : results) main.post(() -> found(r));
    }
    public void onScanFailed(int errorCode) { Log.w(TAG, "scan failed: " + errorCode); }
  };

  @SuppressLint("MissingPermission")
  private void found(ScanResult result) {
    if (!running) return;
    ScanRecord record = result.getScanRecord();
    // Null when the advertisement carries no service data for our release.
    byte[] id = record != null ? record.getServiceData(new ParcelUuid(service)) : null;
    // not our release: see whether another release is advertising nearby
    if (id == null && record != null && record.getServiceData() != null) {
      for (ParcelUuid uuid : record.getServiceData().keySet()) {
        if (otherVersion(uuid.getUuid(), service)) { otherVersionNearby(); break; }
      }
    }
    if (id == null || id.length < 4) return;
    // Little-endian, mirroring advertise().
    int peerId = (id[0] & 0xFF) | (id[1] & 0xFF) << 8 | (id[2] & 0xFF) << 16 | (id[3] & 0xFF) << 24;
    if (peerId == myId || links.containsKey(peerId)) return;
    // only the lower id of a pair dials
    if (Integer.compareUnsigned(myId, peerId) > 0) return;
    // never dial a pet that already dialled us
    BluetoothDevice device = result.getDevice();
    if (serverPeers.containsKey(device.getAddress())) return;
    // past the cap we keep advertising and wait to be dialled
    if (links.size() >= MAX_LINKS) return;
    try {
      Link link = new Link();
      link.peerId = peerId;
      // Direct connect (autoConnect false) over LE. The connection callbacks are posted to main,
      // so they run only after both maps below are filled.
      link.gatt = device.connectGatt(ctx, false, clientCb, BluetoothDevice.TRANSPORT_LE);
      if (link.gatt == null) return;
      links.put(peerId, link);
      linksByAddr.put(device.getAddress(), link);
    } catch (SecurityException ignored) {}
  }

  /**
   * Another release is within range: tell the owner at most once per ten minutes, and not in
   * low power mode.
   */
  private void otherVersionNearby() {
    long now = SystemClock.elapsedRealtime();
    // 600 000 ms is ten minutes.
    if (lowPower || now - lastOtherNote < 600_000) return;
    lastOtherNote = now;
    Toast.makeText(ctx, "A pet nearby has another app version. Both need v" + version + " to meet.", Toast.LENGTH_LONG).show();
  }

  private final AdvertiseCallback advCb = new AdvertiseCallback() {
    public void onStartFailure(int errorCode) { Log.w(TAG, "advertising failed: " + errorCode); }
  };

  // client role: links we dialled

  private final BluetoothGattCallback clientCb = new BluetoothGattCallback() {
    @SuppressLint("MissingPermission")
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      main.post(() -> {
        Link link = linkOf(gatt);
        // A GATT object with no matching link, for example after stopNow() cleared the maps, is
        // closed and ignored.
        if (link == null) { try { gatt.close(); } catch (SecurityException ignored) {} return; }
        try {
          if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // If the MTU request is not started, discovery begins at once; otherwise onMtuChanged
            // starts discovery.
            if (!gatt.requestMtu(WANT_MTU)) gatt.discoverServices();
          } else {
            dropLink(link);
          }
        } catch (SecurityException e) { dropLink(link); }
      });
    }

    @SuppressLint("MissingPermission")
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      main.post(() -> {
        Link link = linkOf(gatt);
        if (link == null) return;
        // A failed negotiation keeps the previous MTU, but discovery still goes ahead.
        if (status == BluetoothGatt.GATT_SUCCESS) link.mtu = mtu;
        try { gatt.discoverServices(); } catch (SecurityException e) { dropLink(link); }
      });
    }

    @SuppressLint("MissingPermission")
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      main.post(() -> {
        Link link = linkOf(gatt);
        if (link == null) return;
        BluetoothGattService svc = gatt.getService(service);
        // The peer's server lacks our release's service, so the link is dropped.
        if (svc == null) { try { gatt.disconnect(); } catch (SecurityException ignored) {} dropLink(link); return; }
        link.rx = svc.getCharacteristic(RX);
        BluetoothGattCharacteristic tx = svc.getCharacteristic(TX);
        if (link.rx == null || tx == null) { dropLink(link); return; }
        try {
          // Local notification routing alone is not enough: the remote CCCD must also be written
          // before the server sends anything.
          gatt.setCharacteristicNotification(tx, true);
          BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD);
          if (cccd == null) { dropLink(link); return; }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          } else {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
          }
        } catch (SecurityException e) { dropLink(link); }
      });
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      main.post(() -> {
        Link link = linkOf(gatt);
        if (link == null) return;
        // Only a successful CCCD write makes the link usable for send() and pump().
        link.ready = status == BluetoothGatt.GATT_SUCCESS;
        if (!link.ready) { try { gatt.disconnect(); } catch (SecurityException ignored) {} dropLink(link); return; }
        if (lowPower) try { gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER); } catch (SecurityException ignored) {}
        status(1);
        // Sends anything queued for this link before it became ready.
        pump(link);
      });
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
      main.post(() -> {
        Link link = linkOf(gatt);
        // The gate opens here; pump() then sends the next queued chunk, if any.
        if (link != null) { link.busy = false; pump(link); }
      });
    }

    // Both notify callbacks funnel to one delivery path; which one fires is SDK dependent.
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
      // Copied on the callback thread before the hand-off to main.
      byte[] chunk = value.clone();
      main.post(() -> received(gatt.getDevice().getAddress(), chunk));
    }
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
      // On SDK 33 and later the overload with the value argument delivers each chunk, so this one
      // returns to avoid delivering it twice.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return;
      byte[] chunk = c.getValue() != null ? c.getValue().clone() : null;
      main.post(() -> received(gatt.getDevice().getAddress(), chunk));
    }
  };

  private Link linkOf(BluetoothGatt gatt) {
    // Links are found by device address, which found() stored in linksByAddr at dial time.
    return linksByAddr.get(gatt.getDevice().getAddress());
  }

  /** A link is dead: forget it, close it and report the new peer count. */
  private void dropLink(Link link) {
    if (link == null) return;
    links.remove(link.peerId);
    // Removes the map entry that points to this link. Each link is stored under one address.
    linksByAddr.values().remove(link);
    try { link.gatt.close(); } catch (SecurityException ignored) {}
    // Reports the lower peer count.
    status(1);
  }

  // server role: peers that dialled us

  private final BluetoothGattServerCallback serverCb = new BluetoothGattServerCallback() {
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
      main.post(() -> {
        String addr = device.getAddress();
        if (newState == BluetoothProfile.STATE_CONNECTED) {
          // we already dialled this pet: no second link
          if (linksByAddr.containsKey(addr)) return;
          Peer peer = new Peer();
          peer.dev = device;
          // Not counted as a peer or sent anything until it subscribes.
          serverPeers.put(addr, peer);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
          // Any unsent chunks for this pet go with it.
          serverPeers.remove(addr);
          status(1);
        }
      });
    }

    public void onMtuChanged(BluetoothDevice device, int mtu) {
      main.post(() -> {
        Peer peer = serverPeers.get(device.getAddress());
        // Updates the chunk size used for this pet's later packets; chunks already queued keep
        // their size.
        if (peer != null) peer.mtu = mtu;
      });
    }

    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic c,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
      // Acknowledged before the UUID check, so writes to other characteristics also get a success
      // reply but are then ignored.
      try { if (responseNeeded && server != null) server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null); } catch (SecurityException ignored) {}
      if (!RX.equals(c.getUuid())) return;
      final byte[] v = value != null ? value.clone() : null;
      main.post(() -> received(device.getAddress(), v));
    }

    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
      try { if (responseNeeded && server != null) server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null); } catch (SecurityException ignored) {}
      // A first byte that is nonzero, as in ENABLE_NOTIFICATION_VALUE, subscribes; 0 unsubscribes.
      final boolean sub = value != null && value.length > 0 && value[0] != 0;
      main.post(() -> {
        Peer peer = serverPeers.get(device.getAddress());
        // Creates the Peer if the connection callback did not record one.
        if (peer == null) { peer = new Peer(); peer.dev = device; serverPeers.put(device.getAddress(), peer); }
        peer.subscribed = sub;
        status(1);
      });
    }

    public void onNotificationSent(BluetoothDevice device, int status) {
      main.post(() -> {
        Peer peer = serverPeers.get(device.getAddress());
        // The previous notification has gone out, so the next queued chunk for this pet can be
        // sent.
        if (peer != null) { peer.busy = false; pump(peer); }
      });
    }
  };
}
