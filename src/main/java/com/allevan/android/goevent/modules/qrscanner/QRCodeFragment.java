/*
 * Shows prepared web content together with a button that scans a QR code and opens web links found
 * in it. The web view starts hidden and gets JavaScript and a LocalContentViewClient, while the
 * stateful view shows loading text; loading starts last, with this fragment passed to GCHtmlUtils.
 * A click checks camera permission and then starts CaptureActivity with request code 0, or shows
 * an alert if there is no back camera. onActivityResult picks up that request code, opens http or
 * https contents in an external browser, and shows an error toast for anything else.
 */
package com.allevan.android.goevent.modules.qrscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.allevan.android.goevent.gcframework.util.GCCameraUtils;
import com.allevan.android.goevent.gcframework.util.GCHtmlUtils;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.PermissionHelper;
import com.allevan.android.goevent.goframework.web.WebContentFragment;

import java.util.Locale;

import pt.optimus.optimusalive2011.R;

public class QRCodeFragment extends WebContentFragment {

    /*
    * Lifecycle
    */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container nothing is inflated, so the fragment has no view.
        if (container == null) {
            // There is no content to this view
            return null;
        }

        View v = inflater.inflate(R.layout.qrcode, container, false);

        final StatefulView statefulView = (StatefulView) v.findViewById(R.id.stateful_view);
        final WebView webView = (WebView) v.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Initialize the stateful view
        webView.setVisibility(View.GONE);

        webView.setBackgroundColor(GOColorManager.from(getContext()).getColor("application_general_background"));
        webView.setWebViewClient(new LocalContentViewClient());
        statefulView.setLoadingText(GOTextManager.from(getContext()).getString(110));
        statefulView.setState(669);
        Button scanButton = (Button) v.findViewById(R.id.btn_qrcode_scan);
        scanButton.setCompoundDrawablesWithIntrinsicBounds(GOImageManager.from(getContext()).getDesignDrawable("qrcode_scan"), null,
                null, null);
        scanButton.setTextColor(GOColorManager.from(getContext()).getButtonTextColorStateList());
        GCViewUtils.setBackground(scanButton, GOColorManager.from(getContext()).getButtonBackgroundRectDrawable(true));
        scanButton.setText(GOTextManager.from(getContext()).getString(103700));
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            // The scanner is launched only from the permission listener's onRequestPermissions
            // callback, so the camera permission check always runs before it.
            PermissionHelper.with(getActivity())
                    .checkCameraPermission(new PermissionHelper.SimpleRequestPermissionListener() {
                        @Override
                        public void onRequestPermissions() {
                            launchQRCodeScanner();
                        }
                    });
            }
        });

        // Launch (at last) the loading of content
        final String url = GOTextManager.from(getContext()).getString(103701);
        // Runs after every view and listener above is set up, and passes this fragment to the
        // content preparation.
        GCHtmlUtils.startPreparingWebContent(getContext(), url, this);

        return v;
    }

    /**
     * Needs a back-facing camera, not just any camera. Request code 0 here must match the check in
     * onActivityResult, or scan results are ignored. Without a back camera, a single-button alert
     * is shown instead.
     */
    private void launchQRCodeScanner() {
        if (GCCameraUtils.checkCameraAvailable(Camera.CameraInfo.CAMERA_FACING_BACK)) {
            try {
                GOMetricsManager.from(getContext()).sendView("/qrcode/capture");
                Intent launchCameraIntent = new Intent(getActivity(), CaptureActivity.class);
                launchCameraIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                // Any ActivityNotFoundException is caught and dropped, so no metrics view is
                // undone and nothing is shown to the user.
                startActivityForResult(launchCameraIntent, 0);
            } catch (ActivityNotFoundException anfe) {
                // OUCH
            }
        } else {

            // This button only dismisses. The dialog is not cancelable, so this button is the only
            // way to close it.
            final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            final GOTextManager goTextManager = GOTextManager.from(getActivity());
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(goTextManager.getString(112))
                    .setMessage(goTextManager.getString(106105))
                    .setNeutralButton(goTextManager.getString(100), onClickListener)
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and other request codes end here, with no toast and no metrics.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String contents = data.getStringExtra("SCAN_RESULT");
            String format = data.getStringExtra("SCAN_RESULT_FORMAT");
            Log.i("QRCodeActivity", "Scan done - Contents: " + contents + ", format: " + format);
            // startsWith is case-sensitive, so contents with an uppercase "HTTP:" prefix, or a
            // bare host with no scheme, take the error-toast branch.
            if (contents.startsWith("http:") || contents.startsWith("https:")) {
                // Send metrics
                final String url = String.format(Locale.US, "/external/%s", GOMetricsManager.encodeUrlTheMetricsWay(contents));
                GOMetricsManager.from(getContext()).sendView(url);
                // Launch the URL in a external web browser
                Intent viewUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contents));
                // When no app can handle ACTION_VIEW for the URI, the same error toast as for
                // non-web contents is shown.
                try {
                    startActivity(viewUrlIntent);
                } catch (ActivityNotFoundException anfe) {
                    showErrorToast();
                }
            } else {
                // no http(s) urls
                showErrorToast();
            }

            // Send metrics
            GOMetricsManager.from(getActivity()).sendEvent("entertainment_qrcode", "scan", contents, null);
        }
    }

    /**
     * Shared by both failure paths: contents that are not http(s), and no activity to view them.
     */
    private void showErrorToast() {
        final GOTextManager textManager = GOTextManager.from(getContext());
        GCToastUtils.showShortToast(getContext(), textManager.getString(103702), "ERROR_DEFAULT");
    }
    /*
    * Override
    */

    @Override
    public String getMetricsViewName() {
        return "/qrcode";
    }

}
