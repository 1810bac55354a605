/*
 * Stand-in for Android's USB permission prompt (part of the system, which Robolectric does not
 * answer), as a Robolectric shadow of UsbManager on top of Robolectric's own. requestPermission
 * keeps the request; answer() replies as the system does once the user has chosen: a grant is
 * recorded, and the app's PendingIntent is sent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
 */
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbPermissionPrompt extends ShadowUsbManager {

    private static UsbDevice requested;
    private static PendingIntent reply;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        // Kept even when permission is already held, unlike Android, which then replies at once
        // with a grant and shows no prompt.
        requested = device;
        reply = pendingIntent;
    }

    /** The device whose permission is asked for now, or null. */
    public UsbDevice requested() {
        return requested;
    }

    /** The user's answer to the open request. */
    public void answer(boolean granted) throws PendingIntent.CanceledException {
        if (granted) grantPermission(requested);
        reply.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, requested)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        requested = null;
        reply = null;
    }

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        requested = null;
        reply = null;
    }
}
