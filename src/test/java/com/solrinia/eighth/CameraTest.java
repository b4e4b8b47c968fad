/*
 * Tests Camera against Robolectric's camera shadow. Two cameras are registered, and enumerate
 * describes them as JSON. allocate, getimage and deallocate then take StartActivity.camera through
 * one preview frame that reaches the native callback.
 */
package com.solrinia.eighth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera.CameraInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

  private static CameraInfo info(int facing, int orientation) {
    CameraInfo info = new CameraInfo();
    info.facing = facing;
    info.orientation = orientation;
    return info;
  }

  @Test
  public void enumeratedCameraGrabsAFrameForTheCore() throws Exception {
    Robolectric.buildActivity(StartActivity.class).setup();
    ShadowCamera.addCameraInfo(0, info(CameraInfo.CAMERA_FACING_BACK, 90));
    ShadowCamera.addCameraInfo(1, info(CameraInfo.CAMERA_FACING_FRONT, 270));
    Camera camera = new Camera();
    // Before enumerate, neither allocate nor getimage succeeds.
    assertFalse(camera.allocate(0));
    assertFalse(camera.getimage(0, 42));

    JSONArray cameras = new JSONArray(camera.enumerate());
    assertEquals("[{\"front\":false,\"orient\":90,\"id\":0},{\"front\":true,\"orient\":270,\"id\":1}]",
        cameras.toString());
    assertTrue(camera.allocate(1));
    assertTrue(camera.getimage(1, 42));
    // Delivers one frame of 640*480*3/2 = 460800 bytes, at 12 bits per pixel and the 640x480
    // preview size the log line expects. The callback passes 42, the data value given to getimage,
    // through to imgcb.
    shadowOf(StartActivity.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
    assertEquals("imgcb 42 640x480 460800 bytes", Host.lastLog("8th:native"));

    camera.deallocate(1);
    assertNull(StartActivity.camera);
  }
}
