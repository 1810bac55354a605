/*
 * Exercises MC14's USB link to the mainboard: the permission grant, claiming and releasing the
 * interface, reading packets into Natives.sendParam, and writing setting parameters out.
 * ShadowMainboard serves queued packets on the IN endpoint and records OUT writes, while
 * ShadowNatives records what reaches the native side. Reads happen on MC14's own thread, so
 * receiving tests poll with waitFor until sendParam has been called.
 */
package kr.co.pelrelix;

import static kr.co.pelrelix.Host.attach;
import static kr.co.pelrelix.Host.attachMainboard;
import static kr.co.pelrelix.Host.connect;
import static kr.co.pelrelix.Host.natives;
import static kr.co.pelrelix.Host.prompt;
import static kr.co.pelrelix.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowMainboard;
import standin.ShadowNatives;

/** MC14 and the mainboard on the USB link: connect, receive, send and the device list. */
@RunWith(RobolectricTestRunner.class)
public class MainboardTest {

    /**
     * Connecting claims interface 0. A detach broadcast releases it, and an attach broadcast asks
     * for permission again, after which a second connect claims it anew.
     */
    @Test
    public void grantedPermissionOpensTheMainboardDetachReleasesItAndReattachReopensIt() throws Exception {
        UsbDevice mainboard = attachMainboard();
        MC14 mc14 = Host.start();
        ShadowMainboard link = connect(mc14);
        assertEquals(0, link.claimed().getId());

        mc14.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, mainboard));
        Host.idle();
        assertNull(link.claimed());

        mc14.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, mainboard));
        Host.idle();
        assertEquals(mainboard, prompt().requested());
        assertEquals(0, connect(mc14).claimed().getId());
    }

    @Test
    public void refusedPermissionOpensNothing() throws Exception {
        attachMainboard();
        MC14 mc14 = Host.start();
        prompt().answer(false);
        Host.idle();
        // When permission is refused, MC14's connection field stays null.
        assertNull(ReflectionHelpers.getField(mc14, "connection"));
    }

    @Test
    public void receivedPacketReachesTheNativeLibrary() throws Exception {
        attachMainboard();
        ShadowMainboard link = connect(Host.start());
        link.queue(new byte[] {0x55, 0x22, 0x01, 0x02});
        // The packet is read on a background thread, so the test polls until sendParam records it;
        // each byte arrives as its own int.
        waitFor(() -> !ShadowNatives.sentParams.isEmpty());
        assertArrayEquals(new int[] {0x55, 0x22, 1, 2}, ShadowNatives.sentParams.get(0));
    }

    @Test
    public void settingParamsAreSentOnlyToAConnectedDevice() throws Exception {
        UsbDevice mainboard = attachMainboard();
        MC14 mc14 = Host.start();
        ShadowMainboard link = connect(mc14);
        // The JSON-like string is written as its UTF-8 bytes.
        natives("setSettingParam", "[1,2]");
        assertArrayEquals("[1,2]".getBytes(StandardCharsets.UTF_8), link.written());

        // The empty string adds nothing; with a null first argument, the four ints are written as
        // single bytes after the first five.
        natives("setSettingParam", "");
        natives("setSettingParamEx", null, 0xAA, 3, 1, 4);
        assertArrayEquals(new byte[] {'[', '1', ',', '2', ']', (byte) 0xAA, 3, 1, 4}, link.written());

        mc14.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, mainboard));
        Host.idle();
        // After detach nothing is sent, so the output stays at 5 + 4 = 9 bytes.
        natives("setSettingParamEx", null, 0xAA, 3, 1, 4);
        assertEquals(9, link.written().length);
    }

    @Test
    public void deviceListAsksPermissionForThePickedDevice() throws Exception {
        MC14 mc14 = Host.start();
        // With no device attached, the dialog only asks for one to be connected.
        natives("callShowListOfDevices", true);
        assertEquals("Please connect your USB HID device", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        UsbDevice other = attach("/dev/bus/usb/001/003", 0x1234, 0x5678);
        natives("callShowListOfDevices", true);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please select your USB HID device", shadowOf(list).getTitle());
        // IDs are shown in decimal: 0x1234 is 4660 and 0x5678 is 22136.
        assertTrue(shadowOf(list).getItems()[0].toString().contains("VID:4660 PID:22136"));
        shadowOf(list).clickOnItem(0);
        assertEquals(other, prompt().requested());
    }

    @Test
    public void debugLevelChoosesWhichPacketsAreShown() throws Exception {
        attachMainboard();
        MC14 mc14 = Host.start();
        ShadowMainboard link = connect(mc14);
        new MemoryStatusViewer(mc14);
        // Each row gives the debug level and the number of toasts expected for a 0x55 0x22 packet:
        // levels 1, 3, 4, 5 and 9 show one toast, while -1 and 2 show none.
        int[][] levelShownLogged = {{1, 1, 0}, {3, 1, 0}, {4, 1, 0}, {5, 1, 0}, {9, 1, 0}, {-1, 0, 0}, {2, 0, 0}};
        for (int[] expected : levelShownLogged) {
            ShadowToast.reset();
            natives("showDebugInfo", expected[0]);
            receive(link, 0x22);
            assertEquals("level " + expected[0], expected[1], ShadowToast.shownToastCount());
        }
        MemoryStatusViewer.textViewMemory.setText("");
        // Debug level 2 is still in effect, so a 0x55 0x55 packet writes "received" to the log
        // view without raising a toast.
        receive(link, 0x55);
        assertTrue(MemoryStatusViewer.textViewMemory.getText().toString().contains("received"));
        assertEquals(0, ShadowToast.shownToastCount());
        MemoryStatusViewer.textViewMemory = null;
    }

    private static void receive(ShadowMainboard link, int second) throws InterruptedException {
        // The count is taken before queueing, so the wait ends only after this packet's sendParam
        // call.
        int before = ShadowNatives.sentParams.size();
        link.queue(new byte[] {0x55, (byte) second, 0, 0});
        waitFor(() -> ShadowNatives.sentParams.size() > before);
    }
}
