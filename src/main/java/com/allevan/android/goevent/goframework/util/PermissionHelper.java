package com.allevan.android.goevent.goframework.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.allevan.android.goevent.goframework.manager.GOTextManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps runtime permission requests. Listeners stay in a list until their result arrives, and are
 * matched to results by request code.
 */
public class PermissionHelper {

    private static PermissionHelper instance;
    private WeakReference<Activity> activityRef;
    private List<RequestPermissionListener> listeners;
    private List<String> explainedPermissions = new ArrayList<>();

    private PermissionHelper(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public static PermissionHelper with(Activity activity) {
        // Compared by identity. If the previous activity was collected, get() is null and a new
        // instance replaces the old one, whose waiting listeners then get no result.
        if (instance == null || instance.activityRef.get() != activity) instance = new PermissionHelper(activity);
        return instance;
    }

    /**
     * Check permission and pass the results to an implemented listener.
     * This class guarantees that only one popup will be displayed for the same permission.
     * If you need to be sure of having a return for a permission check request, keep the class
     * implementation alive when calling it with the checkPermission(String, int, RequestPermissionListener, Boolean) method.
     * @param permission Permission to be checked
     * @param requestPermissionListener Listener used to get the results of the permission check.
     */
    public void checkPermission(@NonNull String permission, @NonNull RequestPermissionListener requestPermissionListener) {
        // Uses request code 0 and drops the listener after delivery. Results for code 0 go to the
        // listener whose request is displayed, else to the first listener registered with it.
        checkPermission(permission, 0, requestPermissionListener, false);
    }

    /**
     * Check permission and pass the results to an implemented listener.
     * This class guarantees that only one popup will be displayed for the same permission.
     * If you need to be sure of having a return for a permission check request, keep the class
     * implementation alive when calling it with the checkPermission(String, int, RequestPermissionListener, Boolean) method.
     * @param permission Permission to be checked
     * @param requestPermissionListener Listener used to get the results of the permission check.
     * @param retainListener Indicates if the listener is to be kept in the list after the result has been delivered.
     */
    public void checkPermission(@NonNull String permission, @NonNull RequestPermissionListener requestPermissionListener, Boolean retainListener) {
        checkPermission(permission, 0, requestPermissionListener, retainListener);
    }

    /**
     * Check permission and pass the results to an implemented listener.
     * This class guarantees that only one popup will be displayed for the same permission.
     * If you need to be sure of having a return for a permission check request, keep the class
     * implementation alive when calling it with the checkPermission(String, int, RequestPermissionListener, Boolean) method.
     * @param permission Permission to be checked
     * @param permissionCode Unique code for your requests. If you need to have a return when the request has been refused by the user,
     *                       keep the class implementation alive when calling it with the checkPermission(String, int, RequestPermissionListener, Boolean) method.
     * @param requestPermissionListener Listener used to get the results of the permission check.
     * @param retainListener Indicates if the listener is to be kept in the list after the result has been delivered.
     */
    public void checkPermission(@NonNull String permission, int permissionCode, @NonNull RequestPermissionListener requestPermissionListener, Boolean retainListener) {
        if (listeners == null) listeners = new ArrayList<>();
        // These fields are overwritten on every call, so reusing one listener for another
        // permission replaces its earlier permission and code.
        requestPermissionListener.retainListener = retainListener;
        requestPermissionListener.permission = permission;
        requestPermissionListener.permissionCode = permissionCode;
        // Registered before the check so isSamePermissionPopupIsAlreadyDisplayed sees it. Added
        // only once per listener instance.
        if (!listeners.contains(requestPermissionListener)) listeners.add(requestPermissionListener);
        if (ContextCompat.checkSelfPermission(activityRef.get(), permission) != PackageManager.PERMISSION_GRANTED) {
            // Rationale case, once per permission: no system dialog is requested, and the caller
            // must explain and call again, which then requests. The listener stays registered.
            if (!explainedPermissions.contains(permission) && ActivityCompat.shouldShowRequestPermissionRationale(activityRef.get(), permission)) {
                explainedPermissions.add(permission);
                requestPermissionListener.moreExplanationsNeeded(permission, requestPermissionListener.permissionCode);
            } else {
                // If another listener already has a system dialog open for this permission, this
                // call starts no request of its own.
                if (!isSamePermissionPopupIsAlreadyDisplayed(requestPermissionListener)) {
                    // Set before requesting, so checks made while the dialog is open are held
                    // back.
                    requestPermissionListener.popupDisplayed = true;
                    ActivityCompat.requestPermissions(activityRef.get(), new String[]{permission}, requestPermissionListener.permissionCode);
                }
            }
        } else {
            // Already granted: the listener is called synchronously with one-element arrays, as if
            // the system had answered.
            requestPermissionListener.onRequestPermissionsGranted(requestPermissionListener.permissionCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
            // retainListener is unboxed here, so it must not be null.
            if (!retainListener) removeRequestPermissionListener(requestPermissionListener);
        }
    }

    /**
     * Method to check if the same permission check has already been called
     * @param currentListener Current listener which is asking to call a permission request
     * @return Boolean to tell if we can launch a permission request or not
     */
    public Boolean isSamePermissionPopupIsAlreadyDisplayed(RequestPermissionListener currentListener) {
        if (listeners != null) {
            for (RequestPermissionListener listener : listeners) {
                if (currentListener.permission.equals(listener.permission)) {
                    if (listener.popupDisplayed) {
                        return true;
                    }
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Call this method in your activity's onRequestPermissionsResult method.
     * @param requestCode request code used when checking for permission. This is also used for callbacks if they implemented a RequestPermissionListener.
     * @param permissions permission(s) that was/were asked for.
     * @param grantResults request results.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (listeners == null) return;
        RequestPermissionListener listenerTemp = null;
        for (RequestPermissionListener listener : listeners) {
            // The listener whose request is displayed wins over others left with the same code.
            if (listener.permissionCode == requestCode && (listenerTemp == null || listener.popupDisplayed)) {
                listenerTemp = listener;
                if (listener.popupDisplayed) break;
            }
        }
        if (listenerTemp != null) {
            // Cleared before the callback, so a check made from inside it can open a new dialog.
            listenerTemp.popupDisplayed = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                listenerTemp.onRequestPermissionsGranted(requestCode, permissions, grantResults);
            } else {
                listenerTemp.onRequestPermissionsRefused(requestCode, permissions, grantResults);
            }
            if (!listenerTemp.retainListener) removeRequestPermissionListener(listenerTemp);
        }
    }

    /**
     * Remove a listener from the list.
     * If you don't remove the listener, the checkPermission method wont be able to launch a permission request if a popup or permission has already been launched.
     * @param requestPermissionListener Listener to remove for the checkPermission cache.
     */
    public void removeRequestPermissionListener(RequestPermissionListener requestPermissionListener) {
        if (listeners != null) listeners.remove(requestPermissionListener);
    }

    /**
     * Check if the camera permission is granted. A popup explaining that you need it to properly works will be displayed if it is not granted.
     * @param listener Listener to get the callback request.
     */
    public void checkCameraPermission(final SimpleRequestPermissionListener listener) {
        checkCameraPermission(listener, false);
    }

    /**
     * Check if the camera permission is granted. A popup explaining that you need it to properly works will be displayed if it is not granted.
     * @param closeIfNotGranted Indicates if the activity must be closed when the permission is refused
     */
    public void checkCameraPermission(final SimpleRequestPermissionListener listener, final Boolean closeIfNotGranted) {
        // The dialog is built up front and shown on refusal or when a rationale is needed. In
        // those cases the given listener is not called. OK finishes the activity only when
        // closeIfNotGranted is true.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get())
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(GOTextManager.from(activityRef.get()).getString(112))
                .setMessage(GOTextManager.from(activityRef.get()).getString(147))
                .setPositiveButton(GOTextManager.from(activityRef.get()).getString(100), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (closeIfNotGranted) activityRef.get().finish();
                    }
                });
        // A new anonymous listener is registered on each call, so repeated calls are held back
        // only by the popupDisplayed check.
        checkPermission(android.Manifest.permission.CAMERA, new RequestPermissionListener() {
            @Override
            public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantedResults) {
                listener.onRequestPermissionsGranted(requestCode, permissions, grantedResults);
            }

            @Override
            public void onRequestPermissionsRefused(int requestCode, String[] permissions, int[] refusedResults) {
                builder.show();
            }

            @Override
            public void moreExplanationsNeeded(String permission, int requestCode) {
                builder.show();
            }
        });
    }

    /**
     * Implemented listener to get permission check response.
     */
    public static abstract class RequestPermissionListener {
        private Boolean retainListener;
        private String permission;
        private Boolean popupDisplayed = false;
        protected int permissionCode = 0;
        public abstract void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults);
        public abstract void onRequestPermissionsRefused(int requestCode, String[] permissions, int[] grantResults);
        public abstract void moreExplanationsNeeded(String permission, int requestCode);
    }

    /**
     * Simplified listener for permission request.
     * Called if the permission has been refused or granted or if you need to display more explanations.
     */
    public static abstract class SimpleRequestPermissionListener extends RequestPermissionListener {
        public abstract void onRequestPermissions();
        @Override
        public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantedResults) {
            onRequestPermissions();
        }

        @Override
        public void onRequestPermissionsRefused(int requestCode, String[] permissions, int[] refusedResults) {
            onRequestPermissions();
        }

        @Override
        public void moreExplanationsNeeded(String permission, int requestCode) {
            onRequestPermissions();
        }
    }

}
