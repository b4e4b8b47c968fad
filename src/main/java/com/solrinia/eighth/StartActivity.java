package com.solrinia.eighth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The app's start. Loads the native core, keeps the application context and the launch arguments,
 * and runs the sensors and the GPS while it is resumed.
 */
public class StartActivity extends Activity {
  static {
    System.loadLibrary("8th");
  }

  private static Context appContext=null;
  public static String args=null;
  public static android.hardware.Camera camera=null;

  public static Accelerometer accelerometer=null;
  public static Gyroscope gyroscope=null;
  public static Compass compass=null;
  public static GPS gps=null;

  public static Context getAppContext() {
    return appContext;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appContext=getApplicationContext();
    args=getIntent().getStringExtra("args");
    accelerometer=new Accelerometer(appContext);
    gyroscope=new Gyroscope(appContext);
    compass=new Compass(appContext);
    gps=new GPS();
  }

  @Override
  protected void onResume() {
    super.onResume();
    accelerometer.onResume();
    gyroscope.onResume();
    compass.onResume();
    gps.onResume();
  }

  @Override
  protected void onPause() {
    accelerometer.onPause();
    gyroscope.onPause();
    compass.onPause();
    gps.onPause();
    super.onPause();
  }

  /**
   * Grabs one preview frame of camera and hands it to the native callback data.
   */
  public static class CameraGrabber implements Runnable {
    private long data;

    public CameraGrabber(long data) {
      this.data=data;
    }

    public void run() {
      camera.setOneShotPreviewCallback(new android.hardware.Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] bytes, android.hardware.Camera c) {
          android.hardware.Camera.Size s=c.getParameters().getPreviewSize();
          Camera.imgcb(data, s.width, s.height, bytes);
        }
      });
      camera.startPreview();
    }
  }
}
