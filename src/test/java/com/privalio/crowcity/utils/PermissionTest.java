/*
 * Robolectric tests of the Permission helper on a launched MainActivity. A request must use code
 * 321 while the permission is missing and show a toast instead once it is held. A granted result
 * must toast success, and a denial while the system asks for a rationale must toast the rationale
 * message.
 */
package com.privalio.crowcity.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.privalio.crowcity.AppHost;
import com.privalio.crowcity.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Launch makes its own request with code 1, so code 321 shows that the latest request came
        // from Permission.
        activity = new AppHost().launch();
    }

    @Test
    public void requestAsksOnlyWhileNotGranted() {
        Permission.requestPermission(activity, STORAGE);
        assertEquals(321, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Permission.requestPermission(activity, STORAGE);
        assertEquals("已经有权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultToastsGrantedOrRationale() {
        Permission.onPermissionResult(activity, 321, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("权限获取成功", ShadowToast.getTextOfLatestToast());
        // With the rationale flag set, a denial must show the rationale toast.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        Permission.onPermissionResult(activity, 321, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("不想看", ShadowToast.getTextOfLatestToast());
    }
}
