/*
 * Covers the launch screen. On a first launch a permissions popup appears after a delay, and
 * either answer leads on to the main screen. On later launches, marked by isFirst being false in
 * the showPermissions preferences, no popup is shown. Every path that reaches the main screen is
 * expected to leave both SDK fields in MyApplication set, and the launch waits on the saved units'
 * SDK states before it moves on. Two tests sleep through or measure that wait on the wall clock
 * rather than by advancing the main looper.
 */
package com.dorlalia.ventilationSystem;

import static com.dorlalia.ventilationSystem.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import com.dorlalia.ventilationSystem.agreement.PrivacyPolicy;
import com.dorlalia.ventilationSystem.agreement.UserLicenseAgreement;
import com.dorlalia.ventilationSystem.modbus.MyApplication;
import com.dorlalia.ventilationSystem.openSdkPackaging.openSdkPackaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.com.broadlink.blnetwork.SimulatedWorld;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * The SDK is to be set up by the launch itself.
     */
    private static void forgetSdk() {
        // Clearing both fields lets the non-null checks in assertReachesMain show that the launch
        // itself created them.
        MyApplication.mBlNetwork = null;
        MyApplication.ConfigNetwork = null;
    }

    private LoadingActivity firstLaunchWithPopup() {
        forgetSdk();
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // The popup shows only after the main looper's clock has moved on, so one second is idled
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("the permissions popup shows", popup);
        assertTrue(popup.isShowing());
        return activity;
    }

    private void assertReachesMain(LoadingActivity activity) {
        // The start may come from a later check, so the test polls for it instead of idling once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNotNull(MyApplication.mBlNetwork);
        assertNotNull(MyApplication.ConfigNetwork);
    }

    @Test
    public void firstLaunchAgreeInitialisesAndOpensMain() {
        LoadingActivity activity = firstLaunchWithPopup();
        // The popup is taken from the application shadow, and its content view holds the agree
        // button.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.agree).performClick();
        assertReachesMain(activity);
    }

    @Test
    public void firstLaunchDeclineToastsAndStillOpensMain() {
        LoadingActivity activity = firstLaunchWithPopup();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.no_agree).performClick();
        assertEquals("用户未授权，无法使用本app部分功能", ShadowToast.getTextOfLatestToast());
        assertReachesMain(activity);
    }

    @Test
    public void popupLinksOpenAgreementAndPrivacyPages() {
        LoadingActivity activity = firstLaunchWithPopup();
        android.view.View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.agreement).performClick();
        assertEquals(UserLicenseAgreement.class.getName(), nextStarted(activity).getComponent().getClassName());
        popup.findViewById(R.id.privacy).performClick();
        assertEquals(PrivacyPolicy.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void laterLaunchSkipsPopupAndRegistersSavedUnits() {
        // commit() writes at once, so the flag is set before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("showPermissions", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirst", false).commit();
        saveDevices(STUDY);
        // After the reset, the SDK reports NOT_INIT for STUDY.
        SimulatedWorld.reset(); // the SDK has not seen the saved unit yet
        assertEquals("NOT_INIT", openSdkPackaging.getDeviceState(STUDY));
        forgetSdk();

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // The state changes during setup(), so the saved units are registered before the screen
        // starts waiting.
        assertEquals("OFFLINE", openSdkPackaging.getDeviceState(STUDY));
        assertReachesMain(activity);
    }

    @Test
    public void leavingDuringTheWaitOpensNothing() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("showPermissions", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirst", false).commit();
        forgetSdk();
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        // Back and then a full teardown happen before any check has run.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // The first check would have come after 2 s.
        Thread.sleep(3000);
        // Runs whatever the main looper has due after the sleep; nothing may have queued a start
        // by then.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }

    @Test
    public void waitEndsAfterTheSixthCheckWhenAUnitStaysNotInit() {
        RuntimeEnvironment.getApplication().getSharedPreferences("showPermissions", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirst", false).commit();
        // A saved entry with an empty mac never leaves NOT_INIT, so the wait can end only at its
        // check limit.
        saveDevices(""); // no mac: its state is NOT_INIT for good
        forgetSdk();
        long start = System.currentTimeMillis();
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        long waited = System.currentTimeMillis() - start;
        // Reaching the sixth check makes the launch take at least 6.5 s; a shorter wait means the
        // loop ended early.
        assertTrue("waited " + waited + " ms", waited >= 6500);
        assertReachesMain(activity);
    }
}
