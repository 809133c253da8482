/*
 * Checks, through UnityPlayer's recorded messages, that a PlayerCallback answers each target at
 * most once. It also checks that Reset gives a target still waiting a timed-out failure before
 * taking the new one. The record is static, so it is cleared before each test.
 */
package com.BrasaLix;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayerCallbackTest {

    @Before
    public void clearMessages() {
        UnityPlayer.sentMessages.clear();
    }

    private static JSONObject answer() throws Exception {
        // poll removes the oldest message, so each call reads the next answer; index 2 is the JSON
        // payload.
        return new JSONObject(UnityPlayer.sentMessages.poll()[2]);
    }

    @Test
    public void eachTargetGetsOneResult() throws Exception {
        PlayerCallback callback = new PlayerCallback("Shop");
        callback.Call(true);
        // The second Call on an answered target is dropped.
        callback.Call(false, "again");

        assertEquals(1, UnityPlayer.sentMessages.size());
        assertEquals("Shop", UnityPlayer.sentMessages.peek()[0]);
        assertTrue(answer().getBoolean("ok"));

        callback.Reset("Menu");
        assertTrue(UnityPlayer.sentMessages.isEmpty());
    }

    @Test
    public void resetAnswersAnUncalledTargetWithTimedOut() throws Exception {
        PlayerCallback callback = new PlayerCallback("Shop");
        callback.Reset("Menu");

        assertEquals("Shop", UnityPlayer.sentMessages.peek()[0]);
        JSONObject answer = answer();
        assertFalse(answer.getBoolean("ok"));
        assertEquals("timed out", answer.getString("msg"));

        // The extra JSONObject's fields end up in the payload sent to the new target.
        callback.Call(true, "done", new JSONObject().put("width", 640));
        assertEquals("Menu", UnityPlayer.sentMessages.peek()[0]);
        assertEquals(640, answer().getInt("width"));
    }
}
