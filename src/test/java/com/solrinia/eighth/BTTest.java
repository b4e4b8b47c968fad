/*
 * Drives the BT class against Robolectric's Bluetooth shadows: RFCOMM server and client sockets, a
 * GATT link to an LE device, and LE scanning and classic discovery. Each test creates fake remote
 * devices with a name and class. It plays the remote side through the shadows while BT's blocking
 * calls run on a helper thread. Results come back as return values or, for scans, as log lines
 * under the 8th:native tag. assertScanned reads those lines and then clears them, so each scan's
 * output is checked on its own.
 */
package com.solrinia.eighth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BTTest {
  /**
   * UUID string used both to listen and to connect, so the server and client halves of the RFCOMM
   * test agree on it.
   */
  private static final String SERIAL = "00001101-0000-1000-8000-00805f9b34fb";
  private BluetoothAdapter adapter;

  /**
   * The activity is set up before the adapter is fetched, and the shadow adapter is then forced
   * on. BT sees Bluetooth enabled unless a test turns it off, as the scan test does at its end.
   */
  @Before
  public void startWithBluetoothOn() {
    Robolectric.buildActivity(StartActivity.class).setup();
    adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
  }

  /**
   * Runs a blocking call on a new thread and returns its future, so the test thread can play the
   * remote side and then wait with a timeout; an exception thrown by the call surfaces from get.
   */
  private static <T> FutureTask<T> inThread(Callable<T> call) {
    FutureTask<T> task = new FutureTask<>(call);
    new Thread(task).start();
    return task;
  }

  /**
   * Prepares a remote device with a name and class for the given address, so a later connect or
   * scan by that address finds this device; class 0 is used where the class does not matter.
   */
  private BluetoothDevice device(String addr, String name, int deviceClass) {
    BluetoothDevice device = adapter.getRemoteDevice(addr);
    shadowOf(device).setName(name);
    shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
    return device;
  }

  /**
   * Checks one round trip on bt's socket: the 5 bytes written must reach the shadow's output sink,
   * and the 8 bytes fed to the shadow's input must come back from a read allowing up to 16, as a
   * count of 8 with the text at the start of the buffer.
   */
  private static void exchange(BT bt) throws Exception {
    ShadowBluetoothSocket peer = shadowOf(bt.bts);
    assertEquals(5, bt.write(ByteBuffer.wrap("hello".getBytes())));
    byte[] sent = new byte[5];
    // readFully waits for all 5 bytes instead of taking whatever has arrived so far.
    new DataInputStream(peer.getOutputStreamSink()).readFully(sent);
    assertEquals("hello", new String(sent));
    peer.getInputStreamFeeder().write("hi there".getBytes());
    ByteBuffer in = ByteBuffer.allocate(16);
    assertEquals(8, bt.read(in, 16));
    assertEquals("hi there", new String(in.array(), 0, 8));
  }

  @Test
  public void rfcommTalksOverAnAcceptedAndAConnectedSocket() throws Exception {
    BT server = new BT();
    // Before listen there is no server socket, and accept must return false.
    assertFalse(server.accept());
    server.listen("8th", SERIAL);
    // accept blocks until a peer arrives, so it runs on its own thread while deviceConnected on
    // the server socket's shadow supplies the incoming device.
    FutureTask<Boolean> accepted = inThread(server::accept);
    shadowOf(server.bss).deviceConnected(device("00:11:22:33:44:55", "peer", 0));
    assertTrue(accepted.get(5, TimeUnit.SECONDS));
    exchange(server);

    BT client = new BT();
    // A malformed address must make connect return false; no device was prepared for the
    // well-formed address that follows, yet that connect must succeed.
    assertFalse(client.connect("not an address", SERIAL));
    assertTrue(client.connect("00:11:22:33:44:66", SERIAL));
    exchange(client);
  }

  @Test
  public void gattListsServicesAndReadsAndWritesCharacteristics() throws Exception {
    BT bt = new BT();
    // With no GATT link yet, services must return the text null.
    assertFalse(bt.connectle("not an address"));
    assertEquals("null", bt.services(1));

    UUID serviceId = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    UUID levelId = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    UUID modeId = UUID.fromString("00002a1a-0000-1000-8000-00805f9b34fb");
    // Both characteristics are readable and writable; only level is given an initial value, 87,
    // which readCharacteristic must later return.
    int props = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
    int perms = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
    BluetoothGattService service = new BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(levelId, props, perms);
    level.setValue(new byte[] {87});
    service.addCharacteristic(level);
    service.addCharacteristic(new BluetoothGattCharacteristic(modeId, props, perms));

    BluetoothDevice device = device("00:11:22:33:44:77", "sensor", 0);
    // connectle blocks until the link is up, so it runs on a thread. The test waits for the gatt
    // that connectle creates on the device and registers the service for discovery. Only then does
    // it report the connection, so the service is in place before BT learns of the link.
    FutureTask<Boolean> connected = inThread(() -> bt.connectle("00:11:22:33:44:77"));
    Host.await(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
    BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    assertTrue(connected.get(6, TimeUnit.SECONDS));

    // Services come back as a JSON array of objects, each holding the service uuid and its
    // characteristic uuids in the order they were added.
    assertEquals("[{\"uuid\":\"" + serviceId + "\",\"characteristics\":[\"" + levelId + "\",\"" + modeId + "\"]}]",
        bt.services(2));
    assertArrayEquals(new byte[] {87}, bt.readCharacteristic(serviceId.toString(), levelId.toString()));
    assertTrue(bt.writeCharacteristic(serviceId.toString(), modeId.toString(), ByteBuffer.wrap(new byte[] {1, 2})));
    assertArrayEquals(new byte[] {1, 2}, shadowOf(gatt).getLatestWrittenBytes());
    // Passing a characteristic UUID where the service UUID belongs finds no service, so the write
    // must fail.
    assertFalse(bt.writeCharacteristic(levelId.toString(), modeId.toString(), ByteBuffer.wrap(new byte[] {3})));

    // connecting again closes the link before, and a connect that times out closes its own
    BluetoothDevice silent = device("00:11:22:33:44:88", "silent", 0);
    // No connection change is ever simulated for silent, so this call must run out its wait and
    // return false; it runs on the test thread since nothing needs to act meanwhile.
    assertFalse(bt.connectle("00:11:22:33:44:88"));
    assertTrue(shadowOf(gatt).isClosed());
    assertTrue(shadowOf(shadowOf(silent).getBluetoothGatts().get(0)).isClosed());
  }

  /** The devices, in any order, then "null", and nothing else since the log was cleared. */
  private static void assertScanned(long data, String... devices) {
    // Only the last line is taken out before sorting, since the null marker must come last while
    // devices may be reported in any order.
    List<String> logs = ShadowLog.getLogsForTag("8th:native").stream().map(l -> l.msg).collect(Collectors.toList());
    assertEquals("btscanresult " + data + " null", logs.remove(logs.size() - 1));
    assertEquals(Arrays.stream(devices).map(d -> "btscanresult " + data + " " + d).sorted().collect(Collectors.toList()),
        logs.stream().sorted().collect(Collectors.toList()));
    // Clearing keeps the next scan's check from seeing these lines.
    ShadowLog.clear();
  }

  @Test
  public void scanHandsEachFoundDeviceToTheCoreThenNull() throws Exception {
    BT bt = new BT();
    // cls 1028 is the value of AUDIO_VIDEO_WEARABLE_HEADSET given to both devices below, and rssi
    // matches the array that feeds both the LE results and the discovery broadcasts.
    String a = "{\"addr\":\"00:11:22:33:44:01\",\"name\":\"Tag A\",\"cls\":1028,\"rssi\":-40}";
    String b = "{\"addr\":\"00:11:22:33:44:02\",\"name\":\"Tag B\",\"cls\":1028,\"rssi\":-70}";
    BluetoothDevice[] found = {device("00:11:22:33:44:01", "Tag A", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET),
        device("00:11:22:33:44:02", "Tag B", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)};
    short[] rssi = {-40, -70};
    for (int i = 0; i < found.length; i++) {
      // advertising data holding the complete local name
      byte[] name = found[i].getName().getBytes();
      // For Tag A, 5 name bytes give a 7-byte record: length 6 (type byte plus name), type 0x09,
      // then the name.
      byte[] record = ByteBuffer.allocate(name.length + 2).put((byte) (name.length + 1)).put((byte) 0x09)
          .put(name).array();
      shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
          new ScanResult(found[i], ScanRecord.parseFromBytes(record), rssi[i], 0));
    }
    // The LE scan must report both prepared results and the null marker before returning, and must
    // leave no active scan behind.
    bt.scan(1, true);
    assertScanned(1, a, b);
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

    // Classic discovery blocks, so it runs on a thread; the test waits until a receiver for
    // ACTION_FOUND is registered, so no broadcast is sent before anyone listens.
    FutureTask<Boolean> discovery = inThread(() -> {
      bt.scan(2, false);
      return true;
    });
    Host.await(() -> !shadowOf(RuntimeEnvironment.getApplication())
        .getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    for (int i = 0; i < found.length; i++) {
      StartActivity.getAppContext().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
          .putExtra(BluetoothDevice.EXTRA_DEVICE, found[i]).putExtra(BluetoothDevice.EXTRA_RSSI, rssi[i]));
    }
    // Idling the main looper delivers the queued broadcasts; cancelDiscovery then ends discovery,
    // after which the receiver must be unregistered.
    shadowOf(Looper.getMainLooper()).idle();
    adapter.cancelDiscovery();
    assertTrue(discovery.get(5, TimeUnit.SECONDS));
    assertScanned(2, a, b);
    assertTrue(shadowOf(RuntimeEnvironment.getApplication())
        .getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());

    // With Bluetooth off, the scan must report only the null marker.
    shadowOf(adapter).setEnabled(false);
    bt.scan(3, true);
    assertScanned(3);
  }
}
