/*
 * Bridges Java and native code: the native declarations are calls into the native library, and the
 * private static methods pass events coming the other way to one registered EventListener. The
 * listener is held in a single static field, so setListener replaces any earlier one, and passing
 * null silences every event. Each forwarder checks for a listener and drops the event when none is
 * set, so events that arrive before setListener are lost.
 */
package kr.co.pelrelix;

public class Natives {
    public static final String TAG = "Natives";
    private static EventListener listener;

    /**
     * Callbacks the app implements; each method matches a private forwarder below with the same
     * name and arguments.
     */
    public interface EventListener {
        public abstract void callShowListOfDevices(boolean flag);
        public abstract void callShowMessageBox(boolean flag);
        public abstract void showDebugInfo(int flag);
        public abstract void showAudioPlayer(boolean flag);
        public abstract void showVideoPlayer(boolean flag);
        public abstract void createPassword(boolean flag);
        public abstract void showWebBrowser(boolean flag);
        public abstract void exitApp(boolean flag);
        public abstract void setViewType(int nViewType);
        public abstract void setSettingParam(String jsonArray);
        public abstract void setSettingParamEx(String strSettingParam, int byParam0, int byParam1, int byParam2, int byParam3);
        public abstract void getWifiLevel(int flag);
    }

    public static void setListener(EventListener l) {
        listener = l;
    }

    /*
    for JNI functions
     */

    public static native int savePassword(byte[] password);
    /**
     * The int results and the byte-array contents of these calls are defined by the native
     * implementation, not by anything in Java.
     */
    public static native void getPassword(byte[] password);
    public static native int checkPassword(byte[] password);
    public static native int clearPassword();
    public static native int clearLock();
    public static native int changeLock(int nKind);
    public static native void getParam(byte[] param);
    public static native int sendParam(int data0, int data1, int data2, int data3);
    public static native int sendParam1(int nUsefield);
    public static native int sendParam2(int nUseField);
    public static native int sendParam3(int index, int length, byte[] param);
    public static native int sendMessageBoxResult(int dicID, int selId);
    public static native int setWifiLevel(int nlevel);


    /*
    for JNI functions
    */

    private static void callShowListOfDevices(boolean flag) {
        // No Java code calls these private forwarders, so they are reached by name and signature
        // through JNI; renaming one or changing its parameters breaks that lookup.
        if (listener != null) listener.callShowListOfDevices(flag);
    }

    private static void callShowMessageBox(boolean flag) {
        if (listener != null) listener.callShowMessageBox(flag);
    }

    private static void showDebugInfo(int flag) {
        if (listener != null) listener.showDebugInfo(flag);
    }

    private static void setViewType(int nViewType) {
        if (listener != null) listener.setViewType(nViewType);
    }

    private static void showAudioPlayer(boolean flag) {
        if (listener != null) listener.showAudioPlayer(flag);
    }

    private static void showVideoPlayer(boolean flag) {
        if (listener != null) listener.showVideoPlayer(flag);
    }

    private static void createPassword(boolean flag) {
        if (listener != null) listener.createPassword(flag);
    }

    private static void showWebBrowser(boolean flag) {
        if (listener != null) listener.showWebBrowser(flag);
    }

    private static void exitApp(boolean flag) {
        if (listener != null) listener.exitApp(flag);
    }

    private static void setSettingParam(String jsonArray) {
        if (listener != null) listener.setSettingParam(jsonArray);
    }

    private static void setSettingParamEx(String strSettingParam, int byParam0, int byParam1, int byParam2, int byParam3) {
        if (listener != null) listener.setSettingParamEx(strSettingParam, byParam0, byParam1, byParam2, byParam3);
    }

    private static void getWifiLevel(int flag) {
        if (listener != null) {
            // The two prints bracket the listener call, so a log with a start line and no end line
            // shows the listener threw or blocked; nothing is printed when no listener is set.
            System.out.println("Natives getWifiLevel start");
            listener.getWifiLevel(flag);
            System.out.println("Natives getWifiLevel end");
        }
    }
}
