package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * What the reader controller's tests share: a new controller for each test, with a listener that
 * records each callback as "name arg1 arg2 ..." (a key as location:rid/index, a table as {} or {…},
 * long hex such as a TLV as …) and keeps the arguments of the last call of each callback.
 */
public abstract class ControllerTestBase {
    protected final Application context = RuntimeEnvironment.getApplication();
    protected final List<String> events = new ArrayList<String>();
    private final Map<String, Object[]> last = new HashMap<String, Object[]>();
    protected BBDeviceController controller;

    @Before
    public void newController() {
        BBDeviceController.instance = null;
        // set by an earlier test's connection, whose end Robolectric dropped with the looper's tasks
        BBDeviceController.bluetoothConnected = false;
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = BBDeviceController.getInstance(context, recorder());
    }

    @After
    public void releaseController() {
        controller.releaseBBDeviceController();
        idle();
    }

    protected BBDeviceController.BBDeviceControllerListener recorder() {
        return (BBDeviceController.BBDeviceControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BBDeviceController.BBDeviceControllerListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode")
                                ? System.identityHashCode(proxy) : "recorder";
                    }
                    StringBuilder event = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) {
                        event.append(' ').append(format(arg));
                    }
                    events.add(event.toString());
                    last.put(method.getName(), args == null ? new Object[0] : args);
                    return null;
                });
    }

    private static Object format(Object arg) {
        if (arg instanceof CAPK) {
            return ((CAPK) arg).location + ":" + ((CAPK) arg).rid + "/" + ((CAPK) arg).index;
        } else if (arg instanceof List) {
            List<Object> all = new ArrayList<Object>();
            for (Object item : (List<?>) arg) {
                all.add(format(item));
            }
            return all;
        } else if (arg instanceof Map) {
            // looked at through arg
            return ((Map<?, ?>) arg).isEmpty() ? "{}" : "{…}";
        }
        return arg instanceof String && ((String) arg).matches("[0-9A-F]{25,}") ? "…" : arg;
    }

    /** The reader put on (or taken off) the headset jack, as the phone broadcasts it. */
    protected void plug(boolean on) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", on ? 1 : 0)
                .putExtra("microphone", on ? 1 : 0));
        idle();
    }

    protected List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    /** The events since the last call, after the main looper has run. */
    protected List<String> next() {
        List<String> next = new ArrayList<String>(idle());
        events.clear();
        return next;
    }

    /** An argument of the last call of a callback. */
    @SuppressWarnings("unchecked")
    protected <T> T arg(String callback, int index) {
        return (T) last.get(callback)[index];
    }

    @SuppressWarnings("unchecked")
    protected static <V> Hashtable<String, V> table(Object... entries) {
        Hashtable<String, V> table = new Hashtable<String, V>();
        for (int i = 0; i < entries.length; i += 2) {
            table.put((String) entries[i], (V) entries[i + 1]);
        }
        return table;
    }

    /** Moves the reader from the audio jack to a serial connection. */
    protected void serial() {
        controller.stopAudio();
        shadowOf(context).grantPermissions("android.permission.BBPOS");
        controller.startSerial();
        assertEquals(Arrays.asList("onSerialConnected"), next());
    }
}
