/*
 * Drives the QR code screen, opened from the left menu, through the AppDriver helpers and
 * Robolectric shadows with native graphics. It checks that the page is loaded into the WebView
 * behind a loading state, and that a content text naming a page the app lacks ends in the error
 * state. It also covers the camera flow: the permission request, the explanation dialog and the
 * missing back camera. Scanning is simulated by catching the started CaptureActivity, building it
 * by hand, feeding synthetic NV21 preview frames to its camera's shadow and returning its result
 * to the screen that started it.
 */
package com.allevan.android.goevent.modules.qrscanner;

import static com.allevan.android.goevent.AppDriver.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.root.GoeventApplication;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Arrays;

import pt.optimus.optimusalive2011.R;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class QRCodeTest {

   @After
   public void stopDrawing() {
      // ShadowView's flag is static and outlives a test, so it is switched off after every test to
      // keep the next one from inheriting real draw traversals.
      ShadowView.setUseRealDrawTraversals( false );
   }

   @Test
   public void pageLoadsBehindTheLoadingState() throws Exception {
      Activity activity = launch();
      openLeftMenu( activity, "QR code" );
      WebView web = (WebView) activity.findViewById( R.id.web_view );
      View state = activity.findViewById( R.id.stateful_view );
      // Before the WebView has any data, the stateful view shows only its loading text.
      assertEquals( asList( "Loading..." ), texts( state ) );
      ShadowWebView engine = shadowOf( web );
      // The page is handed over asynchronously, so waitFor polls until the WebView's shadow has
      // recorded a loadDataWithBaseURL call.
      waitFor( () -> engine.getLastLoadDataWithBaseURL() != null );
      screenshot( activity, "qr-loading" );
      // The HTML is passed as data with the asset folder as its base URL, so relative references
      // in the page resolve inside assets/qrcode.
      assertEquals( "file:///android_asset/qrcode/index.html", engine.getLastLoadDataWithBaseURL().baseUrl );
      assertTrue( engine.getLastLoadDataWithBaseURL().data.contains( "<h2>QR codes at the festival</h2>" ) );
      // Even with its data set, the WebView stays hidden and the loading text stays up until the
      // page has finished.
      assertEquals( View.GONE, web.getVisibility() );
      assertEquals( asList( "Loading..." ), texts( state ) );
      // The engine has laid the page out.
      engine.getWebViewClient().onPageFinished( web, engine.getLastLoadDataWithBaseURL().baseUrl );
      // Only the onPageFinished callback swaps the two views: the WebView is shown and the loading
      // state is hidden.
      assertEquals( View.VISIBLE, web.getVisibility() );
      assertEquals( View.GONE, state.getVisibility() );
      screenshot( activity, "qr-page" );
   }

   @Test
   public void aPageThatCannotBeReadShowsTheError() throws Exception {
      Activity activity = launch();
      // A content update names a page the app doesn't hold.
      GOSQLiteProvider.getInstance( activity ).getDatabase().execSQL(
          "UPDATE Texts SET value = ? WHERE text_id = 103701", new Object[]{"file:///android_asset/qrcode/gone.html"} );
      ( (GoeventApplication) activity.getApplication() ).flushManagers();
      // The menu is opened only after the text row is changed and the managers are flushed, so the
      // screen starts from the changed value.
      openLeftMenu( activity, "QR code" );
      View state = activity.findViewById( R.id.stateful_view );
      // The unreadable page fails asynchronously, so waitFor polls until the error title appears.
      waitFor( () -> texts( state ).contains( "Error" ) );
      assertEquals( asList( "Error", "Please check your connection and try again." ), texts( state ) );
      // No loadDataWithBaseURL call was ever made: a page that can't be read is never handed to
      // the WebView.
      assertNull( shadowOf( (WebView) activity.findViewById( R.id.web_view ) ).getLastLoadDataWithBaseURL() );
   }

   /** The system's permission screen answers the app's request for the camera. */
   private static void answerCameraPermission( Activity activity, boolean granted ) {
      ShadowActivity.IntentForResult asked;
      // Other activities may have been started for a result before this one, so they are skipped
      // until the intent with the REQUEST_PERMISSIONS action comes up.
      do {
         asked = shadowOf( activity ).getNextStartedActivityForResult();
      } while( !"android.content.pm.action.REQUEST_PERMISSIONS".equals( asked.intent.getAction() ) );
      String[] names = asked.intent.getStringArrayExtra( "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES" );
      // Exactly one permission, the camera, is asked for in a single request.
      assertEquals( asList( Manifest.permission.CAMERA ), asList( names ) );
      // Granting on the application's shadow makes later permission checks see the camera as
      // allowed, while a refusal leaves the state as it was.
      if( granted ) shadowOf( activity.getApplication() ).grantPermissions( Manifest.permission.CAMERA );
      // The result is delivered in the shape the platform's permission screen returns it, with the
      // asked names and a matching array of grant results.
      shadowOf( activity ).receiveResult( asked.intent, Activity.RESULT_OK, new Intent()
          .putExtra( "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names )
          .putExtra( "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
              new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED} ) );
      // Idling the main looper runs whatever the app posts in response, such as showing a dialog,
      // before the caller asserts on it.
      shadowOf( Looper.getMainLooper() ).idle();
   }

   @Test
   public void afterTheExplanationEachScanAsksTheCameraAgain() throws Exception {
      Activity activity = launch();
      openLeftMenu( activity, "QR code" );
      // Refused before: the first scan explains why the camera is needed.
      shadowOf( activity.getPackageManager() ).setShouldShowRequestPermissionRationale( Manifest.permission.CAMERA, true );
      activity.findViewById( R.id.btn_qrcode_scan ).performClick();
      // With the rationale flag set, the first tap shows the explanation dialog and starts no
      // system request.
      assertTrue( ShadowAlertDialog.getLatestAlertDialog().isShowing() );
      ShadowAlertDialog.getLatestAlertDialog().dismiss();
      // Two rounds show that each tap after the explanation raises the system request again, and
      // that every refusal shows a dialog again.
      for( int i = 0; i < 2; i++ ) {
         activity.findViewById( R.id.btn_qrcode_scan ).performClick();
         answerCameraPermission( activity, false );
         assertTrue( ShadowAlertDialog.getLatestAlertDialog().isShowing() );
         ShadowAlertDialog.getLatestAlertDialog().dismiss();
      }
   }

   /** A preview frame (NV21) of the camera, showing a QR code of the text, or none for null. */
   private static byte[] frame( Camera.Size size, String text ) throws Exception {
      // NV21 holds a full-resolution Y plane followed by interleaved chroma at a quarter of that,
      // so width*height*3/2 bytes; for example, 640x480 gives 307200 + 153600 = 460800.
      byte[] nv21 = new byte[size.width * size.height * 3 / 2];
      // The value 128 gives mid-grey luma and neutral chroma, a flat frame with nothing to decode.
      Arrays.fill( nv21, (byte) 128 );
      if( text != null ) {
         // QRCodeWriter scales and pads the code, quiet zone included, to the asked 160 by 160
         // pixels.
         BitMatrix code = new QRCodeWriter().encode( text, BarcodeFormat.QR_CODE, 160, 160 );
         // The code is centred in the frame; for example, in a 640x480 preview left is 240 and top
         // is 160.
         int left = ( size.width - 160 ) / 2, top = ( size.height - 160 ) / 2;
         for( int y = 0; y < 160; y++ ) {
            for( int x = 0; x < 160; x++ ) {
               // Only the Y plane is written, dark modules near black and light ones near white,
               // and the chroma stays neutral.
               nv21[( top + y ) * size.width + left + x] = (byte) ( code.get( x, y ) ? 20 : 235 );
            }
         }
      }
      return nv21;
   }

   /** Taps Scan and holds the code in front of the back camera; the scanner's answer reaches the app. */
   private static void scan( Activity activity, String text ) throws Exception {
      activity.findViewById( R.id.btn_qrcode_scan ).performClick();
      // With the permission already held, tapping Scan starts CaptureActivity for a result.
      // Robolectric only records that start, so the activity is built by hand from the recorded
      // intent.
      ShadowActivity.IntentForResult started = shadowOf( activity ).getNextStartedActivityForResult();
      assertEquals( CaptureActivity.class.getName(), started.intent.getComponent().getClassName() );
      CaptureActivity capture = Robolectric.buildActivity( CaptureActivity.class, started.intent ).setup().get();
      // The camera that CaptureActivity opened is read from its private field by reflection, to
      // reach the camera's shadow and its preview size.
      Field opened = CaptureActivity.class.getDeclaredField( "camera" );
      opened.setAccessible( true );
      Camera camera = (Camera) opened.get( capture );
      Camera.Size size = camera.getParameters().getPreviewSize();
      // A blank frame comes first: the scanner has to keep running when a frame holds no code.
      shadowOf( camera ).invokePreviewCallback( frame( size, null ) );
      assertFalse( capture.isFinishing() );
      shadowOf( camera ).invokePreviewCallback( frame( size, text ) );
      assertTrue( capture.isFinishing() );
      // The capture's result code and intent are passed back to the launching activity, as the
      // system would return them.
      shadowOf( activity ).receiveResult( started.intent, shadowOf( capture ).getResultCode(), shadowOf( capture ).getResultIntent() );
      shadowOf( Looper.getMainLooper() ).idle();
   }

   @Test
   public void scanAsksTheCameraAndOpensTheCodesUrl() throws Exception {
      Activity activity = launch();
      openLeftMenu( activity, "QR code" );
      // Only a front camera is registered at first, so a granted permission still finds no back
      // camera.
      Camera.CameraInfo front = new Camera.CameraInfo();
      front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
      ShadowCamera.addCameraInfo( 0, front );

      activity.findViewById( R.id.btn_qrcode_scan ).performClick();
      // No rationale flag is set here, so the tap goes straight to the system request, which is
      // refused.
      answerCameraPermission( activity, false );
      assertEquals( asList( "Error", "The camera is needed to scan QR codes. You can allow it in the app settings.", "OK" ),
          texts( ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView() ) );
      ShadowAlertDialog.getLatestAlertDialog().dismiss();

      activity.findViewById( R.id.btn_qrcode_scan ).performClick();
      // This time the camera is granted, but with only the front camera registered the scan stops
      // at the missing back camera.
      answerCameraPermission( activity, true );
      assertEquals( asList( "Error", "No back camera was found on this device.", "OK" ),
          texts( ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView() ) );
      ShadowAlertDialog.getLatestAlertDialog().dismiss();

      Camera.CameraInfo back = new Camera.CameraInfo();
      back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
      // A back camera at index 1 lets the capture open. The permission granted earlier stays
      // granted, so scan() starts the capture with no request in between.
      ShadowCamera.addCameraInfo( 1, back );
      scan( activity, "https://festival.example/treasure-hunt?step=3" );
      // A scanned web address is opened with ACTION_VIEW, with the code's text as its data.
      Intent browser = shadowOf( activity ).getNextStartedActivity();
      assertEquals( Intent.ACTION_VIEW, browser.getAction() );
      assertEquals( "https://festival.example/treasure-hunt?step=3", browser.getDataString() );

      // A code whose text is not a web address opens nothing, and a toast says so.
      scan( activity, "WRISTBAND-0042" );
      // Nothing opened since the scanner.
      assertEquals( CaptureActivity.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
      assertEquals( asList( "This QR code cannot be opened." ), texts( ShadowToast.getLatestToast().getView() ) );
   }
}
