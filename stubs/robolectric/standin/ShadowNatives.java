/*
 * Stand-in for the native library "game" (the cocos2d-x engine, renderer and scenes: not
 * rebuilt), as a Robolectric shadow of kr.co.pelrelix.Natives. It covers the natives that MC14
 * calls: it keeps the saved pattern, and keeps what it was sent so that a run can see it.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.pelrelix.Natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Natives.class)
public class ShadowNatives {

    private static byte[] password;
    /** Each sendParam call's four values, in order. */
    public static final List<int[]> sentParams = new CopyOnWriteArrayList<>();
    /** The levels setWifiLevel was given, in order. */
    public static final List<Integer> wifiLevels = new CopyOnWriteArrayList<>();

    @Implementation
    protected static int savePassword(byte[] bytes) {
        password = bytes.clone();
        return 0;
    }

    @Implementation
    protected static void getPassword(byte[] buffer) {
        if (password != null) System.arraycopy(password, 0, buffer, 0, password.length);
    }

    /** -1 while no pattern is stored; else 1 when the zero-padded bytes hold it, 0 when not. */
    @Implementation
    protected static int checkPassword(byte[] bytes) {
        if (password == null) return -1;
        String given = new String(bytes, StandardCharsets.ISO_8859_1).trim();
        return given.equals(new String(password, StandardCharsets.ISO_8859_1)) ? 1 : 0;
    }

    @Implementation
    protected static int clearPassword() {
        password = null;
        return 0;
    }

    @Implementation
    protected static int sendParam(int data0, int data1, int data2, int data3) {
        sentParams.add(new int[] {data0, data1, data2, data3});
        return 0;
    }

    @Implementation
    protected static int setWifiLevel(int level) {
        wifiLevels.add(level);
        return 0;
    }

    @Resetter
    public static void reset() {
        password = null;
        sentParams.clear();
        wifiLevels.clear();
    }
}
