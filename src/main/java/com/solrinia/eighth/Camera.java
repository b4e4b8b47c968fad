/*
 * Drives the legacy android.hardware.Camera API for native code. enumerate must run first: it
 * lists the cameras as JSON and fills cameras with one null slot per camera, without which
 * allocate and deallocate do nothing. allocate opens a camera and publishes it as
 * StartActivity.camera and camIx. getimage opens camera cx on demand and runs a
 * StartActivity.CameraGrabber on the calling thread. deallocate releases the camera and clears the
 * shared reference.
 */
package com.solrinia.eighth;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Camera {
  final static String TAG="8th:Camera";

  public static int camIx=-1;
  ArrayList<android.hardware.Camera> cameras=null;
  private Context ctx=null;

  public Camera () {
    ctx=StartActivity.getAppContext();
  }

  public boolean getimage(long cx, long data) {
    Log.i(TAG, "getimg: "+cx+" "+data);
    boolean rslt=false;
    if (StartActivity.camera==null) {
      allocate((int)cx);
    }
    if (StartActivity.camera!=null) {
      Log.i(TAG, "getimg about to create grabber");
      // run() is called directly, so the grab runs synchronously on this thread instead of a new
      // one.
      StartActivity.CameraGrabber cg=new StartActivity.CameraGrabber(data);
      Log.i(TAG, "getimg about to run grabber");
      cg.run();
      Log.i(TAG, "getimg after runnning grabber");
      rslt=true;
    }
    Log.i(TAG, "getimg return: "+rslt);
    return rslt;
  }

  public String enumerate() {
    String rslt="null";

    try {
      JSONArray o=new JSONArray();
      int cx=android.hardware.Camera.getNumberOfCameras();
      Log.i(TAG, "Number of cameras: "+cx);
      // Filled with nulls below so that set(cx) in allocate works; an index outside the list
      // throws and allocate returns false.
      cameras=new ArrayList<android.hardware.Camera>(cx+1);

      for (int x=0; x<cx; x++) {
        Log.i(TAG, "camera : "+x);
        cameras.add(null);
        android.hardware.Camera.CameraInfo ci=new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(x,ci);

        JSONObject i=new JSONObject();
        i.put("front",ci.facing==android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        i.put("orient", ci.orientation);
        i.put("id", x);
        o.put(i);
      }
      rslt=o.toString();
    } catch (Exception e) {
      Log.i(TAG, "Exception on enumerate: "+e.toString());
    }
    return rslt;
  }

  public void deallocate(int cx) {
    if (cameras!=null) {
      try {
        // The slot is cleared before release, so a failed release still leaves no stale camera in
        // the list.
        android.hardware.Camera c = cameras.get(cx);
        cameras.set(cx, null);
        c.release();
        StartActivity.camera=null;
      } catch (Exception e) {
      }
    }
  }
  
  public boolean allocate(int cx) {
    boolean rslt=false;
    if (cameras!=null) {
      try {
        // Any failure to open, including a camera already in use, is caught and gives false with
        // the shared fields untouched.
        android.hardware.Camera c = android.hardware.Camera.open(cx);
        cameras.set(cx, c);
        StartActivity.camera=c;
        camIx=cx;
        rslt=true;
      } catch (Exception e) {
      }
    }
    return rslt;
  }

  public static native boolean imgcb(long callback, int w, int h, byte[] image);
}
