/*
 * Drives MC14 as the host would, through Host: it starts the launcher activity, attaches and
 * connects the mainboard, and then invokes Natives callbacks as libgame does, running the main
 * looper after each one. Assertions read what MC14 leaves behind: dialogs, started intents, bytes
 * written to the ShadowMainboard connection, and values recorded by ShadowNatives. Tests that
 * depend on the connection attach the mainboard before start, so the permission request is already
 * waiting. Work posted from MC14's own threads is awaited with Host.waitFor, not with a single
 * idle.
 */
package kr.co.pelrelix;

import static kr.co.pelrelix.Host.attachMainboard;
import static kr.co.pelrelix.Host.connect;
import static kr.co.pelrelix.Host.natives;
import static kr.co.pelrelix.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication.Wrapper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowMainboard;
import standin.ShadowNatives;

/**
 * MC14 as Robolectric starts it, with libgame's callbacks through Natives: start, lock, dialogs,
 * players and browser, exit, Wi-Fi level, spinner, convert and the receive log.
 */
@RunWith(RobolectricTestRunner.class)
public class MC14Test {

    /**
     * The four bytes MC14 is expected to write to the mainboard when a pattern is accepted; the
     * lock tests compare the written output against this array.
     */
    private static final byte[] LOCK_TO_DASHBOARD = {(byte) 0xAA, 0x03, 0x00, 0x03};

    @Test
    public void startShowsTheGameSurfaceAndAsksForTheMainboard() throws Exception {
        UsbDevice mainboard = attachMainboard();
        MC14 mc14 = Host.start();
        View surface = mc14.findViewById(R.id.game_gl_surfaceview);
        assertTrue(surface instanceof Cocos2dxGLSurfaceView);
        assertTrue(surface.getParent() instanceof RelativeLayout);
        assertEquals(R.id.main, ((View) surface.getParent()).getId());
        assertSame(mc14, ReflectionHelpers.getStaticField(Natives.class, "listener"));
        // The USB permission action and the detach action must appear in one registered filter, so
        // the flag is set only when a single receiver listens for both.
        boolean usbReceiver = false;
        for (Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            IntentFilter filter = wrapper.getIntentFilter();
            usbReceiver |= filter.hasAction("com.google.android.HID.action.USB_PERMISSION") && filter.hasAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        }
        assertTrue(usbReceiver);
        // The mainboard was attached before start, so start has already asked for permission for
        // that exact device.
        assertEquals(mainboard, Host.prompt().requested());
    }

    @Test
    public void lockCreatesAPatternThenUnlocksWithIt() throws Exception {
        attachMainboard();
        MC14 mc14 = Host.start();
        ShadowMainboard link = connect(mc14);

        // View type 7 makes MC14 open the pattern screen; enterPattern checks that the screen was
        // opened with the create action, because no pattern is stored yet.
        natives("setViewType", 7);
        enterPattern(mc14, LockPatternActivity.ACTION_CREATE_PATTERN, "1235");
        // The pattern from the screen reached savePassword; the shadow compares trimmed bytes, so
        // the plain bytes of "1235" match.
        assertEquals(1, Natives.checkPassword("1235".getBytes()));
        assertArrayEquals(LOCK_TO_DASHBOARD, link.written());

        // Type 1 and then type 7 open the screen again, now with the compare action because a
        // pattern exists. A correct entry writes the same four bytes a second time, for eight in
        // total.
        natives("setViewType", 1);
        natives("setViewType", 7);
        enterPattern(mc14, LockPatternActivity.ACTION_COMPARE_PATTERN, "1235");
        natives("setViewType", 1);
        assertEquals(8, link.written().length);
    }

    @Test
    public void wrongPatternKeepsTheLock() throws Exception {
        attachMainboard();
        MC14 mc14 = Host.start();
        ShadowMainboard link = connect(mc14);
        // The pattern is stored directly, so type 7 opens the compare screen without a create step
        // first.
        Natives.savePassword("1235".getBytes());

        natives("setViewType", 7);
        // Entering "9" misses, so the screen counts one retry and keeps its cancelled result;
        // nothing is written even after view type 1.
        Activity lock = enterPattern(mc14, LockPatternActivity.ACTION_COMPARE_PATTERN, "9");
        assertEquals(1, shadowOf(lock).getResultIntent().getIntExtra(LockPatternActivity.EXTRA_RETRY_COUNT, 0));
        natives("setViewType", 1);
        assertEquals(0, link.written().length);
    }

    @Test
    public void createPasswordOpensTheCreatePatternScreen() throws Exception {
        MC14 mc14 = Host.start();
        // Needs no mainboard; the create screen is opened for a result, and
        // getNextStartedActivityForResult reads that request.
        natives("createPassword", true);
        Intent intent = shadowOf(mc14).getNextStartedActivityForResult().intent;
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, intent.getAction());
        assertEquals(LockPatternActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void lockPromptInEitherLanguageSendsOnOk() throws Exception {
        attachMainboard();
        MC14 mc14 = Host.start();
        ShadowMainboard link = connect(mc14);
        // The argument picks the language: false gives the Korean lock message and true gives the
        // English one.
        natives("callShowMessageBox", false);
        assertEquals(mc14.getString(R.string.app_lock_korean), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        natives("callShowMessageBox", true);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mc14.getString(R.string.app_lock_english), shadowOf(prompt).getMessage());
        // Only pressing OK writes to the mainboard; the four expected bytes differ from
        // LOCK_TO_DASHBOARD in the third and fourth positions.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x03, 0x01, 0x04}, link.written());
    }

    @Test
    public void playersAndBrowserAreStarted() throws Exception {
        // The package manager resolves the video player to this gallery activity only because it
        // is registered with a MAIN/LAUNCHER filter before MC14 starts.
        ComponentName gallery = new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(gallery, launcher);
        MC14 mc14 = Host.start();

        natives("showAudioPlayer", true);
        assertEquals("android.intent.action.MUSIC_PLAYER", shadowOf(mc14).getNextStartedActivity().getAction());
        natives("showVideoPlayer", true);
        assertEquals(gallery, shadowOf(mc14).getNextStartedActivity().getComponent());
        natives("showWebBrowser", true);
        Intent browser = shadowOf(mc14).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://google.com", browser.getDataString());
    }

    @Test
    public void exitAppAndBackKeyShowTheExitDialogOnlyWhileBackIsAllowed() throws Exception {
        MC14 mc14 = Host.start();
        // exitApp shows the exit dialog directly, whatever the back-key setting is.
        natives("exitApp", true);
        assertEquals(mc14.getString(R.string.app_exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // With "TRUE" the back key counts as allowed: it is consumed and one more dialog, the exit
        // dialog, is shown. With "yes", dispatching back adds no dialog.
        MC14.isBackButton("TRUE");
        int shown = ShadowDialog.getShownDialogs().size();
        assertTrue(mc14.dispatchKeyEvent(back()));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(mc14.getString(R.string.app_exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        MC14.isBackButton("yes");
        mc14.dispatchKeyEvent(back());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void wifiLevelReachesTheNativeLibraryOnTheUiThread() throws Exception {
        MC14 mc14 = Host.start();
        WifiManager wifi = (WifiManager) mc14.getSystemService(Activity.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(connected);
        // The scan result's BSSID matches the connected one, so its entry is the one the level is
        // read from.
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("car", "00:11:22:33:44:55", "", -60, 2412)));

        // Robolectric puts the signal at a share of the top level; level 4 takes a full signal.
        float[][] signalLevel = {{1f, 4}, {0.99f, 3}, {0.5f, 2}, {0.25f, 1}, {0f, 0}};
        for (float[] expected : signalLevel) {
            ShadowWifiManager.setSignalLevelInPercent(expected[0]);
            // Calling the callback without running the looper shows that the level is posted to
            // the UI thread: nothing is recorded until the idle that follows.
            ReflectionHelpers.callStaticMethod(Natives.class, "getWifiLevel", ReflectionHelpers.ClassParameter.from(int.class, 0));
            assertTrue(ShadowNatives.wifiLevels.isEmpty());
            Host.idle();
            assertEquals("signal " + expected[0], Collections.singletonList((int) expected[1]), ShadowNatives.wifiLevels);
            ShadowNatives.wifiLevels.clear();
        }

        // Once no scan result carries the connected BSSID, the level sent is 0.
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("other", "66:77:88:99:aa:bb", "", 5, 2412)));
        natives("getWifiLevel", 0);
        assertEquals(Collections.singletonList(0), ShadowNatives.wifiLevels);
    }

    @Test
    public void loadingProgressShowsOnlyForTrue() throws Exception {
        Host.start();
        // The dialog is shown from another thread, so the test waits for it. "TRUE" and "true"
        // show it, while "false" and "True" leave it hidden.
        MC14.loadingProgress("TRUE");
        waitFor(() -> MC14.progressDialog.isShowing());
        MC14.loadingProgress("false");
        assertFalse(MC14.progressDialog.isShowing());
        MC14.loadingProgress("true");
        waitFor(() -> MC14.progressDialog.isShowing());
        MC14.loadingProgress("True");
        assertFalse(MC14.progressDialog.isShowing());
    }

    @Test
    public void convertReadsDecimalDigitsAsHex() {
        // The decimal digits 2 and 5 are read as the hex number 0x25, which is 2 × 16 + 5 = 37.
        assertEquals(37, MC14.convert(25));
    }

    @Test
    public void receiveLogSitsInTheMainLayoutStaysShortAndMovesWhenTapped() throws Exception {
        MC14 mc14 = Host.start();
        // Constructing the viewer sets the static textViewMemory and places it in the main layout.
        new MemoryStatusViewer(mc14);
        TextView log = MemoryStatusViewer.textViewMemory;
        RelativeLayout main = mc14.findViewById(R.id.main);
        assertSame(main, log.getParent());

        // Thirty lines would be far longer than 220 characters, so older text must be dropped
        // while the "<Receive Log>" header stays at the start.
        for (int i = 0; i < 30; i++) MemoryStatusViewer.setText("packet " + i);
        assertTrue(log.length() <= 220);
        assertTrue(log.getText().toString().startsWith("\n<Receive Log>"));

        log.performClick();
        assertSame(main, log.getParent());
        assertTrue(log.getText().toString().endsWith("ReceiveLog Clicked\n"));
        // The static field outlives this test's activity; clearing it means later tests begin
        // without a log view.
        MemoryStatusViewer.textViewMemory = null;
    }

    /** Runs the pattern screen MC14 opened with the given pattern, and hands its result back. */
    private static Activity enterPattern(MC14 mc14, String action, String pattern) {
        // Consumes MC14's pending request and checks the action it carries, so a screen opened
        // with the wrong action fails at this point.
        IntentForResult request = shadowOf(mc14).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        Activity lock = Robolectric.buildActivity(LockPatternActivity.class, request.intent).setup().get();
        // The trailing "C" stands for the Confirm button, which is pressed after every digit of
        // the pattern has been entered.
        for (char cell : (pattern + "C").toCharArray()) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches on contained text, so the prompt TextView can also be
            // found; only Buttons are clicked.
            lock.getWindow().getDecorView().findViewsWithText(found, cell == 'C' ? "Confirm" : String.valueOf(cell), View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                if (view instanceof Button) view.performClick();
            }
        }
        // Returns the lock screen's result code and intent to MC14 as onActivityResult would, then
        // runs what MC14 posts in response.
        shadowOf(mc14).receiveResult(request.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        Host.idle();
        return lock;
    }

    private static KeyEvent back() {
        // A back key-down from the virtual keyboard, marked as coming from the system.
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM);
    }
}
