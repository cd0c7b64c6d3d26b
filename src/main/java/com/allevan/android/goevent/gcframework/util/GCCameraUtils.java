/*
 * Scans the device's cameras through the android.hardware.Camera API to find one that faces a
 * given direction.
 */
package com.allevan.android.goevent.gcframework.util;

import android.hardware.Camera;

public class GCCameraUtils {

   private GCCameraUtils() { }

   /** Whether the device has a camera facing that way (Camera.CameraInfo.CAMERA_FACING_*). */
   public static boolean checkCameraAvailable(int cameraFacing) {
      return findCamera(cameraFacing) >= 0;
   }

   /** The id of the first camera facing that way, or -1. */
   public static int findCamera(int cameraFacing) {
      final Camera.CameraInfo info = new Camera.CameraInfo();
      for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
         // One CameraInfo is reused, and each call overwrites its facing. With back camera 0 and
         // front camera 1, asking for the front answers 1.
         Camera.getCameraInfo(id, info);
         if (info.facing == cameraFacing) {
            return id;
         }
      }
      return -1;
   }
}
