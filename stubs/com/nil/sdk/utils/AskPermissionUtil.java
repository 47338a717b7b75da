// Stand-in for the maker's SDK permission prompt (com.nil.sdk.utils.AskPermissionUtil): a tip dialog, then the system
// request (or, for all files access, the system page), answered through a headless fragment.
package com.nil.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.blankj.utilcode.util.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AskPermissionUtil {
    static final String MANAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";

    /** What reading the user's videos needs on this system. */
    public static final String[] storagePermissions = Build.VERSION.SDK_INT >= 33
            ? new String[]{"android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES"}
            : new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /** The answer to a request; a refusal only tells the user unless overridden. */
    public static class DefFullCallback {
        public void onGranted(List<String> permissionsGranted) {
        }

        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
            ToastUtils.showShort("权限未授予");
        }
    }

    /** Answers at once when all are held; otherwise explains first and asks on ok. */
    public static void popPermissionTipDlg(final Activity activity, String title, String msg, String ok, String cancel,
                                           final String[] permissions, final DefFullCallback callback) {
        if (AppUtils.hasPermission(permissions)) {
            if (callback != null) callback.onGranted(Arrays.asList(permissions));
            return;
        }
        new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setPositiveButton(ok, (d, w) -> {
                    RequestFragment f = new RequestFragment();
                    f.permissions = permissions;
                    f.callback = callback == null ? new DefFullCallback() : callback;
                    ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                            .add(f, "ask_permission").commitAllowingStateLoss();
                })
                .setNegativeButton(cancel, null)
                .show();
    }

    /** Asks the system and hands the answer to the callback, then goes away. */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        DefFullCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                done();
            } else if (Arrays.asList(permissions).contains(MANAGE) && Build.VERSION.SDK_INT >= 30) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName())), 2);
            } else {
                requestPermissions(permissions, 1);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            List<String> all = Arrays.asList(permissions);
            if (AppUtils.hasPermission(permissions)) callback.onGranted(all);
            else callback.onDenied(new ArrayList<String>(), new ArrayList<>(all));
            done();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] asked, int[] results) {
            List<String> granted = new ArrayList<>(), denied = new ArrayList<>(), deniedForever = new ArrayList<>();
            for (int i = 0; i < asked.length; i++) {
                if (results[i] == PackageManager.PERMISSION_GRANTED) granted.add(asked[i]);
                else if (shouldShowRequestPermissionRationale(asked[i])) denied.add(asked[i]);
                else deniedForever.add(asked[i]);
            }
            if (denied.isEmpty() && deniedForever.isEmpty()) callback.onGranted(granted);
            else callback.onDenied(deniedForever, denied);
            done();
        }

        private void done() {
            if (getFragmentManager() != null) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
