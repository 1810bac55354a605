package kr.co.pelrelix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.ShadowMainboard;
import standin.ShadowUsbPermissionPrompt;

/** What the tests do as the host would: start MC14, attach the mainboard, call back as libgame. */
final class Host {

    private Host() {
    }

    /** Starts MC14 from the launcher intent, with the static state a fresh process has. */
    static MC14 start() throws Exception {
        // MC14 and Natives keep these settings in statics, which can outlive one test in the same
        // JVM, so every start sets them back: back key allowed, debug level 0, view type 0.
        MC14 mc14 = StartMC14.start();
        MC14.isBackButton("true");
        natives("showDebugInfo", 0);
        natives("setViewType", 0);
        natives("setViewType", 0);
        return mc14;
    }

    static UsbManager usb() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    static ShadowUsbPermissionPrompt prompt() {
        return Shadow.extract(usb());
    }

    /** A device with interface 0 holding endpoint 0 (IN) and endpoint 1 (OUT). */
    static UsbDevice attach(String name, int vendorId, int productId) {
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
        // USB_DIR_IN | 1 gives address 0x81 and USB_DIR_OUT | 1 gives 0x01; both are 64-byte
        // interrupt endpoints.
        intf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new Parcelable[] {intf});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(usb()).addOrUpdateUsbDevice(device, true);
        return device;
    }

    static UsbDevice attachMainboard() {
        return attach("/dev/bus/usb/001/002", 1155, 22352);
    }

    /** Grants the asked permission and returns the mainboard on the connection MC14 opened. */
    static ShadowMainboard connect(MC14 mc14) throws Exception {
        prompt().answer(true);
        // The answer is handled on the main looper; until it is idled, MC14 has not opened the
        // connection.
        idle();
        // Reads MC14's private field "connection" by name, so renaming that field breaks every
        // test that connects.
        return Shadow.extract(ReflectionHelpers.getField(mc14, "connection"));
    }

    /** Calls Natives' private static callback as the native library does, then runs the UI. */
    static void natives(String callback, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Anything that is not an Integer or a Boolean, null included, goes as a String, so
            // only callbacks taking int, boolean or String can be called this way.
            Class<?> type = args[i] instanceof Integer ? int.class : args[i] instanceof Boolean ? boolean.class : String.class;
            params[i] = ClassParameter.from(type, args[i]);
        }
        // The method is looked up by exact name and parameter types, so a boxed type does not
        // match.
        ReflectionHelpers.callStaticMethod(Natives.class, callback, params);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI until the condition holds, as the app's own threads post to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 s, before the assertion below fails.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
