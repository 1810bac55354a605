/*
 * Stand-in for the vehicle's mainboard on the USB link (a device: not rebuilt), as a Robolectric
 * shadow of UsbDeviceConnection. Claiming and releasing the interface succeed. A bulk read on an
 * IN endpoint returns the next packet queued for it; when none is queued, or the read's buffer
 * cannot hold it (it then stays queued), the read fails with -1 after its timeout. A bulk write
 * on an OUT endpoint keeps the bytes, in order, and returns their count.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowMainboard {

    private final Queue<byte[]> packets = new ConcurrentLinkedQueue<>();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private UsbInterface claimed;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        claimed = intf;
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        // Clears the claim whatever intf is given.
        claimed = null;
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            synchronized (written) {
                written.write(buffer, 0, length);
            }
            return length;
        }
        byte[] packet = packets.peek();
        if (packet == null || packet.length > length) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        packets.remove();
        System.arraycopy(packet, 0, buffer, 0, packet.length);
        return packet.length;
    }

    /** Queues a packet for the mainboard to send on its IN endpoint. */
    public void queue(byte[] packet) {
        packets.add(packet);
    }

    /** All bytes written to the OUT endpoint so far. */
    public byte[] written() {
        synchronized (written) {
            return written.toByteArray();
        }
    }

    /** The interface claimed on this connection, or null. */
    public UsbInterface claimed() {
        return claimed;
    }
}
