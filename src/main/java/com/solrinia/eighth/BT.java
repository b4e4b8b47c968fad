/*
 * Wraps Android Bluetooth for a native caller. It covers classic RFCOMM sockets, BLE GATT
 * connection with service discovery and characteristic reads and writes, and device scans that
 * hand each found device to native btscanresult as a JSON string. The blocking methods poll flags
 * that the GATT callback sets on another thread. The GATT state is static, so every instance
 * shares it. The order matters: connectle comes before services or the characteristic calls,
 * listen comes before accept, and connect or accept comes before read or write.
 */
package com.solrinia.eighth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BT { // bt: classic rfcomm or le
  static final String TAG = "8th:BT";
  /**
   * Null when the device has no Bluetooth. Only scan checks it, through valid(); the other methods
   * rely on their catch blocks.
   */
  BluetoothAdapter mBluetoothAdapter = null;
  BroadcastReceiver  mReceiver=null;
  /**
   * Server socket set by listen and used only by accept.
   */
  BluetoothServerSocket bss = null;
  /**
   * The one data socket that read and write use; connect or accept replaces it.
   */
  BluetoothSocket bts = null;
  private BluetoothLeScanner leScanner=null;
  private ScanCallback cb = null;
  private Context ctx =null;

  public BT () {
    ctx=StartActivity.getAppContext();
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  /**
   * GATT calls need API 18 or later.
   */
  private final boolean hasBleAPI() {
    return Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2;
  }

  /**
   * BluetoothLeScanner needs API 21 or later; scanLE uses classic discovery below that.
   */
  private final boolean hasLEScanner() {
    return Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP;
  }

  boolean valid() {
    return (mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled());
  }

  /**
   * Sends the whole backing array, ignoring position and limit. It returns that array's length, so
   * a 20-byte buffer gives 20. It returns -1 on any exception, including when no socket exists.
   */
  int write (ByteBuffer b) {
    int rslt=-1;
    try {
      bts.getOutputStream().write(b.array());
      rslt=b.array().length;
    } catch (Exception e) {
      Log.e(TAG, "write exception: "+e.toString());
    }
    return rslt;
  }

  /**
   * Fills the array from offset 0 with up to mx bytes and returns the count. It returns -1 at end
   * of stream or on an exception, for example when mx exceeds the array length.
   */
  int read (ByteBuffer b, int mx) {
    int rslt=-1;
    try {
      rslt=bts.getInputStream().read(b.array(),0,mx);
    } catch (Exception e) {
      Log.e(TAG, "read exception: "+e.toString());
    }
    return rslt;
  }

  void listen(String name, String uuid) {
    Log.i(TAG, "listen with name "+name+" and uuid "+uuid);
    try {
      // A failure here is swallowed and leaves bss as it was, so a later accept returns false if
      // no listen has succeeded.
      bss = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(name, UUID.fromString(uuid));
    } catch (Exception e) {
    }
  }

  boolean connect(String addr, String uuid) {
    Log.i(TAG, "connect to uuid "+uuid+" at addr "+addr);
    try {
      // Cancels any running discovery before opening the socket.
      mBluetoothAdapter.cancelDiscovery();
      BluetoothDevice d = mBluetoothAdapter.getRemoteDevice(addr);
      if (bts!=null) {
        // Closes the previous socket before replacing it, since only one bts is kept.
        bts.close();
      }
      bts=d.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
      bts.connect();
    } catch (Exception e) {
      try {
        // If the failure came before a new socket was made, this closes the old socket; with a
        // null bts the inner catch absorbs the error.
        bts.close();
      } catch (Exception x) {
      }
      bts=null;
    }
    // True only when connect() returned without throwing.
    return bts!=null;
  }

/******************************************************************************
* BTLE
*
* Code also requires API level 18+ (JB) because of use of newer API funcs
*
******************************************************************************/

  private static BluetoothGatt mygatt=null;
  private static BluetoothGattCallback mygattcb=null;
  /**
   * Both flags are written by callbacks and polled by the blocking methods below; read_ok is
   * volatile because readCharacteristic spins on it without sleeping.
   */
  private static boolean connected_gatt=false;
  private static boolean got_services=false;
  private static volatile boolean read_ok=false;
  private static byte[] read_data=null;
    

  /**
   * Only the read, connection-state and services callbacks change shared state; the others only
   * log.
   */
  private class MyGattCB extends BluetoothGattCallback {

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      Log.i(TAG, "onCharacteristicChanged");
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      if (status==BluetoothGatt.GATT_SUCCESS) {
        read_data=characteristic.getValue();
      }
      // Set even when the status is a failure, so the waiter wakes at once and returns the null
      // left by readCharacteristic.
      read_ok=true;
      Log.i(TAG, "onCharacteristicRead");
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      Log.i(TAG, "onCharacteristicWrite");
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      Log.i(TAG, "onConnectionStateChange status "+status+" newstate "+newState);
      // Any state other than connected clears the flag, so a disconnect also resets it.
      connected_gatt=newState==BluetoothProfile.STATE_CONNECTED;
    }

    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      Log.i(TAG, "onDescriptorRead");
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      Log.i(TAG, "onDescriptorWrite");
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      Log.i(TAG, "onMtuChanged");
    }

    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
      Log.i(TAG, "onReadRemoteRssi");
    }

    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
      Log.i(TAG, "onReliableWriteCompleted");
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      Log.i(TAG, "onServicesDiscovered");
      // Set whatever the status, so a failed discovery still ends the wait in services().
      got_services=true;
    }
  }

  public boolean writeCharacteristic(String serviceUUID, String characteristicUUID, ByteBuffer v) {
    boolean rslt=false;
    try {
      // An unknown service, an unknown characteristic or a null mygatt throws here, and the method
      // returns false.
      BluetoothGattCharacteristic c=mygatt.getService(UUID.fromString(serviceUUID)).getCharacteristic(UUID.fromString(characteristicUUID));
      c.setValue(v.array());
      // True means the write was queued; completion is not awaited, because onCharacteristicWrite
      // only logs.
      rslt=mygatt.writeCharacteristic(c);
    } catch (Exception e) {
    }
    return rslt;
  }

/******************************************************************************
*  Reads block until the read callback fires or a 5 second timeout passes
******************************************************************************/
  public byte[] readCharacteristic(String serviceUUID, String characteristicUUID) {
    // Both are cleared first so an earlier result is never returned for this request.
    read_data=null;
    read_ok=false;
    try {
      BluetoothGattCharacteristic c=mygatt.getService(UUID.fromString(serviceUUID)).getCharacteristic(UUID.fromString(characteristicUUID));
      // It waits only when the request was accepted. It spins until the callback fires or 5000 ms
      // pass, then sleeps 100 ms. It returns null on a timeout, a failed read or an unknown UUID.
      if (mygatt.readCharacteristic(c)) {
        long timeout=System.currentTimeMillis()+5000;
        while (timeout>System.currentTimeMillis() && !read_ok);
        Thread.sleep(100);
        Log.i(TAG, "read waiting...");
      }
    } catch (Exception e) {
    }
    return read_data;
  }

  /**
   * Appends objects such as {"uuid":"…","characteristics":["…"],"included":[…]} and recurses into
   * included services. Either key is omitted when its list is empty, and any exception drops just
   * this service.
   */
  private void addservice(JSONArray a, BluetoothGattService s) {
    try {
      JSONObject o=new JSONObject();
      o.put("uuid", s.getUuid().toString());

      List<BluetoothGattCharacteristic> cs=s.getCharacteristics();
      if (cs.size()>0) {
        JSONArray c=new JSONArray();
        for (BluetoothGattCharacteristic i : cs) {
          c.put(i.getUuid().toString());
        }
        o.put("characteristics",c);
      }

      List<BluetoothGattService> ss=s.getIncludedServices();
      if (ss.size()>0) {
        JSONArray services=new JSONArray();
        for (BluetoothGattService service : ss) {
          addservice(services, service);
        }
        o.put("included", services);
      }

      a.put(o);

    } catch (Exception e) {
    }
  }

  /**
   * The timeout is in seconds, so 3 gives a deadline 3000 ms ahead, checked every 200 ms. It
   * returns the text "null" when the API is too old, there is no connection, or discovery did not
   * finish in time.
   */
  public String services(long timeout) {
    String rslt="null";
    got_services=false;
    if (hasBleAPI()) {
      if (mygatt!=null) {
        long to=System.currentTimeMillis()+timeout*1000;
        try {
          mygatt.discoverServices();
          do {
            // Sleeps before the first check, so it waits at least 200 ms even if discovery is
            // already done.
            Thread.sleep(200);
            Log.i(TAG, "services waiting...");
          } while (to>System.currentTimeMillis() && !got_services);
        } catch (Exception e) {
        }
        if (got_services) {
          try {
            JSONArray a=new JSONArray();
            for (BluetoothGattService service: mygatt.getServices()) {
              addservice(a, service);
            }
            rslt=a.toString();
          } catch (Exception e) {
          }
        }
      }
    }
    return rslt;
  }

  boolean connectle(String addr) {
    if (hasBleAPI()) {
      Log.i(TAG, "bleconnect to addr "+addr);
      connected_gatt=false;
      // Any earlier GATT connection is closed, so only one is held.
      if (mygatt!=null) {
        mygatt.close();
      }
      mygatt=null;
      try {
        mBluetoothAdapter.cancelDiscovery();
        BluetoothDevice d = mBluetoothAdapter.getRemoteDevice(addr);
        if (mygattcb==null) {
          // One callback object is created and reused for every later connection.
          mygattcb=new MyGattCB();
        }
        // The false argument asks for a direct connection rather than waiting for the device to
        // appear.
        mygatt=d.connectGatt(ctx, false, mygattcb);
      } catch (Exception e) {
      }
      if (mygatt!=null) {
        long to=System.currentTimeMillis()+5000;
        try {
          do {
            Thread.sleep(200);
            Log.i(TAG, "bleconnect waiting...");
          } while (to>System.currentTimeMillis() && !connected_gatt);
        } catch (Exception e) {
        }
      }
      // Without a connection inside the 5 s window, the handle is released, so the method returns
      // false.
      if (!connected_gatt && mygatt!=null) {
        mygatt.close();
        mygatt=null;
      }
      Log.i(TAG, "bleconnect done: "+connected_gatt);
    }
    return mygatt!=null;
  }

/******************************************************************************
* accept an incoming connection on the listening socket
******************************************************************************/

  boolean accept() {
    if (bss!=null) {
      try {
        // Blocks until a client connects.
        bts=bss.accept();
      } catch (Exception e) {
        bts=null;
      }
    }
    // False when listen never succeeded or accept threw.
    return bss!=null && bts!=null;
  }

/******************************************************************************
* LE scan - falls back to classic discovery when no LE scanner is available
******************************************************************************/

  private native boolean btscanresult(long cbdata, String addr);

  void scanLE(final long cbdata) {
    try {
      if (hasLEScanner()) {
        leScanner=mBluetoothAdapter.getBluetoothLeScanner();
        cb=new ScanCallback() {
          public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice bd=result.getDevice();
            try {
              String addr=bd.getAddress();
              int rssi=result.getRssi();
              ScanRecord r=result.getScanRecord();
              JSONObject o = new JSONObject();
              o.put("addr", addr);
              o.put("name", r.getDeviceName());
              // getBluetoothClass() returning null throws here, and the catch below drops that
              // device. Other exceptions in this callback also drop the device.
              o.put("cls", bd.getBluetoothClass().getDeviceClass());
              o.put("rssi", rssi);
              // The native side returns false to ask that the scan stop early.
              if (!btscanresult(cbdata, o.toString())) {
                leScanner.stopScan(cb);
              }
            } catch (Exception e) {
            }
          }
        };
        // Results arrive on the callback. Like the discovery branch below, this blocks: it scans
        // for about as long as a classic discovery (12 seconds), then stops the scan.
        leScanner.startScan(cb);
        // Blocks the full 12 s even if the callback has already stopped the scan.
        Thread.sleep(12000);
        leScanner.stopScan(cb);
      } else {
        mBluetoothAdapter.cancelDiscovery();
        mBluetoothAdapter.startDiscovery();

        // Create a BroadcastReceiver for ACTION_FOUND.
        mReceiver = new BroadcastReceiver() {
          public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
              // Get the BluetoothDevice object from the Intent
              BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
              try {
                String addr=bd.getAddress();
                short rssi=0;
                try {
                  // Short.MIN_VALUE is the result when the intent has no RSSI extra; 0 stays only
                  // if reading the extra throws.
                  rssi=intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                } catch (Exception e) {
                }
                JSONObject o = new JSONObject();
                o.put("addr", addr);
                o.put("name", bd.getName());
                o.put("cls", bd.getBluetoothClass().getDeviceClass());
                o.put("rssi", rssi);
                if (!btscanresult(cbdata, o.toString())) {
                  mBluetoothAdapter.cancelDiscovery();
                }
              } catch (Exception e) {
              }

            }
          }
        };
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        ctx.registerReceiver(mReceiver, filter);

        // Polls every 100 ms until discovery ends by itself or through cancelDiscovery in the
        // receiver. If discovery never started, the loop exits after one sleep.
        do {
          Thread.sleep(100);
        } while (mBluetoothAdapter.isDiscovering());        
        // The receiver is unregistered only after discovery stops.
        ctx.unregisterReceiver(mReceiver);
      }
    } catch (Exception e) {
    }
  }

/******************************************************************************
* Classic BT scan
******************************************************************************/

  void scanBT(final long cbdata) {
    try {
      mBluetoothAdapter.cancelDiscovery();
      mBluetoothAdapter.startDiscovery();

      // Create a BroadcastReceiver for ACTION_FOUND.
      mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          // When discovery finds a device
          if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            try {
              String addr=d.getAddress();
              short rssi=0;
              try {
                // As in the LE fallback, a missing RSSI becomes Short.MIN_VALUE.
                rssi=intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
              } catch (Exception e) {
              }
              JSONObject o = new JSONObject();
              o.put("addr", addr);
              o.put("name", d.getName());
              o.put("cls", d.getBluetoothClass().getDeviceClass());
              o.put("rssi", rssi);
              // A false reply from the native side cancels discovery, which also ends the poll
              // loop below.
              if (!btscanresult(cbdata, o.toString())) {
                mBluetoothAdapter.cancelDiscovery();
              }
            } catch (Exception e) {
            }
          }
        }
      };

      // Register the BroadcastReceiver
      IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
      ctx.registerReceiver(mReceiver, filter);

      do {
        Thread.sleep(100);
      } while (mBluetoothAdapter.isDiscovering());
      ctx.unregisterReceiver(mReceiver);
    } catch (Exception e) {
    }
  }

/******************************************************************************
* os scan - will use best scan if invoked with flag
******************************************************************************/

  void scan(long data, boolean best) {
    // Without an enabled adapter no scan runs, but the end marker below is still sent.
    if (valid()) {
      // best picks the LE path on API 18 or later; on API 18 to 20, scanLE falls back to classic
      // discovery.
      if (best && hasBleAPI()) {
        scanLE(data);
      } else {
        scanBT(data);
      }
    }
    // Sent after every scan, whether it finished or was stopped early, so the native side knows no
    // more results follow.
    btscanresult(data, "null");
  }
}
