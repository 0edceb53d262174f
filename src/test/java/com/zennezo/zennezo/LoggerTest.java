/*
 * Checks that each Logger method ends in one Logger.log call, which the Engine.Log shadow records
 * with the Android priority, tag and message. The trace variants add a newline, the exception's
 * class and message, and its stack trace to the message.
 */
package com.zennezo.zennezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.Log.class)
public class LoggerTest {
    @Before
    public void clear() {
        Engine.calls.clear();
    }

    @Test
    public void messagesReachTheEngineLogWithTheirTrace() {
        Logger.debug("T", "plain");
        Logger.debugWithTrace("T", "dbg", new IllegalStateException("boom"));
        Logger.errorWithTrace("U", "err", new RuntimeException("bang"));

        // Each Logger call produces exactly one recorded call, in the same order.
        assertEquals(3, Engine.calls.size());
        assertEquals("log(" + Log.DEBUG + ", T, plain)", Engine.calls.get(0));
        assertTrue(Engine.calls.get(1), Engine.calls.get(1).startsWith("log(" + Log.DEBUG + ", T, dbg\njava.lang.IllegalStateException: boom\n"));
        assertTrue(Engine.calls.get(2), Engine.calls.get(2).startsWith("log(" + Log.ERROR + ", U, err\njava.lang.RuntimeException: bang\n"));
    }
}
