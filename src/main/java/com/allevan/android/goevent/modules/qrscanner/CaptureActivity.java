/*
 * Runs a one-frame-at-a-time decode loop over the camera preview. onResume opens and orients the
 * camera, records the preview size and arms a one-shot callback. The surface callbacks attach the
 * preview once both the camera and the surface exist. Each frame goes to ZXing's QRCodeReader: a
 * miss re-arms the callback, and a hit finishes the activity. onPause releases the camera, so it
 * is opened again on every resume.
 */
package com.allevan.android.goevent.modules.qrscanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.allevan.android.goevent.gcframework.util.GCCameraUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import pt.optimus.optimusalive2011.R;

/**
 * The camera screen: shows the back camera's preview and decodes its frames (NV21, the default
 * preview format) until one holds a QR code, then returns RESULT_OK with "SCAN_RESULT" (the text)
 * and "SCAN_RESULT_FORMAT" ("QR_CODE"). Back, or a camera that cannot be opened, returns
 * RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

   private final QRCodeReader reader = new QRCodeReader();
   private Camera camera;
   private SurfaceHolder surfaceHolder;
   /**
    * The preview frame size from the camera parameters, needed to interpret the raw bytes in
    * onPreviewFrame.
    */
   private int previewWidth, previewHeight;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.qrscanner_capture);
      ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
   }

   @Override
   protected void onResume() {
      super.onResume();
      final int cameraId = GCCameraUtils.findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
      try {
         // findCamera gives a negative id when there is no back camera, and Camera.open throws
         // when the camera is busy or access is denied; either way camera stays null, since
         // onPause cleared it.
         camera = cameraId < 0 ? null : Camera.open(cameraId);
      } catch (RuntimeException e) {
         Log.e("CaptureActivity", "Cannot open the camera", e);
      }
      if (camera == null) {
         setResult(RESULT_CANCELED);
         finish();
         return;
      }
      final Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, info);
      // Matches the preview to the screen: getRotation counts quarter turns, so a sensor at 90° on
      // a display at rotation 1 gives (90 - 90 + 360) % 360 = 0. Adding 360 keeps the value from
      // going negative.
      camera.setDisplayOrientation((info.orientation - 90 * getWindowManager().getDefaultDisplay().getRotation() + 360) % 360);
      final Camera.Size size = camera.getParameters().getPreviewSize();
      previewWidth = size.width;
      previewHeight = size.height;
      // One frame at a time: the next is asked for only after this one is decoded.
      camera.setOneShotPreviewCallback(this);
      // Starts the preview now if the surface already exists; otherwise surfaceCreated starts it.
      startPreview();
   }

   @Override
   protected void onPause() {
      super.onPause();
      if (camera != null) {
         // The callback is cleared before stopping, so no frame is delivered to a released camera.
         camera.setPreviewCallback(null);
         camera.stopPreview();
         camera.release();
         camera = null;
      }
   }

   private void startPreview() {
      // Needs both the camera from onResume and the surface from surfaceCreated; whichever arrives
      // second starts the preview.
      if (camera == null || surfaceHolder == null) {
         return;
      }
      try {
         camera.setPreviewDisplay(surfaceHolder);
         camera.startPreview();
      } catch (IOException e) {
         Log.e("CaptureActivity", "Cannot show the preview", e);
      }
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder) {
      surfaceHolder = holder;
      startPreview();
   }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      surfaceHolder = null;
      if (camera != null) {
         // The preview cannot draw without its surface; the camera stays open until onPause.
         camera.stopPreview();
      }
   }

   @Override
   public void onPreviewFrame(byte[] data, Camera frameCamera) {
      // The first width * height bytes of an NV21 frame are its luminance.
      final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false);
      try {
         final Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
         // A hit returns the text and format and arms no further callback.
         setResult(RESULT_OK, new Intent()
                 .putExtra("SCAN_RESULT", result.getText())
                 .putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString()));
         finish();
      } catch (ReaderException e) {
         // No QR code in this frame: ask for the next one.
         if (camera != null) {
            // camera is null after onPause, so nothing is re-armed then.
            camera.setOneShotPreviewCallback(this);
         }
      } finally {
         // The reader is reused for every frame, so it is cleared after each attempt, hit or miss.
         reader.reset();
      }
   }
}
