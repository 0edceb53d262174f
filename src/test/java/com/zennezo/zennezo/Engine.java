/*
 * Each shadow method below takes the place of a ZennezoActivity, MidiActivity or Logger method and
 * hands its arguments to record. A test can then compare Engine.calls with expected strings. The
 * list is static and shared across shadows and tests, so test classes clear it in @Before and turn
 * on only the shadows they need through @Config.
 */
package com.zennezo.zennezo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.ShadowNativeActivity;

/**
 * Test shadows that record what reaches the engine's native methods, as "name(arguments)".
 */
public class Engine {
    /**
     * Insertion order is call order, which the tests assert on.
     */
    public static final List<String> calls = new ArrayList<>();

    /**
     * deepToString prints the varargs array with brackets, which are cut off here. Nested arrays
     * print element by element, so record("x", 7, new byte[] { -16, 1 }) gives "x(7, [-16, 1])",
     * with bytes shown signed.
     */
    static void record(String name, Object... args) {
        String text = Arrays.deepToString(args);
        calls.add(name + "(" + text.substring(1, text.length() - 1) + ")");
    }

    @Implements(ZennezoActivity.class)
    public static class Zennezo extends ShadowNativeActivity {
        /**
         * Static and instance engine methods alike only record; nothing else runs in their place.
         */
        @Implementation protected static void onStringInput(String value) { record("onStringInput", value); }
        @Implementation protected static void onCharInput(String ch) { record("onCharInput", ch); }
        @Implementation protected static void onDoubleTap(float x, float y) { record("onDoubleTap", x, y); }
        @Implementation protected static void loadMidiFile(String file) { record("loadMidiFile", file); }
        @Implementation protected static void onJamboxxButton(boolean pressed) { record("onJamboxxButton", pressed); }
        @Implementation protected static void onJamboxxMotion(float x, float y, float z) { record("onJamboxxMotion", x, y, z); }
        @Implementation protected static void onUserProvidedContentUri(String uri, String name, long size) { record("onUserProvidedContentUri", uri, name, size); }
        @Implementation protected void onMidiOutput(int device, int status, int data1, int data2) { record("onMidiOutput", device, status, data1, data2); }
        @Implementation protected void onMidiSysExOutput(int device, byte[] data) { record("onMidiSysExOutput", device, data); }
    }

    @Implements(MidiActivity.class)
    public static class Midi extends ShadowActivity {
        @Implementation protected void onMidiMessage(int device, int code, int note, int velocity) { record("onMidiMessage", device, code, note, velocity); }
        @Implementation protected void onMidiSysExMessage(int device, byte[] data) { record("onMidiSysExMessage", device, data); }
        @Implementation protected void onDeviceAttached(int device, String product) { record("onDeviceAttached", device, product); }
        @Implementation protected void onDeviceDetached(int device) { record("onDeviceDetached", device); }
    }

    @Implements(Logger.class)
    public static class Log {
        /**
         * After recording, 0 is returned to the caller of log.
         */
        @Implementation protected static int log(int priority, String tag, String msg) { record("log", priority, tag, msg); return 0; }
    }
}
