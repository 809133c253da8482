/*
 * Delivers a JSON result to a named Unity object by calling its "CallDelegateFromNative" method
 * through UnityPlayer.UnitySendMessage. Each Call adds "ok" and "msg" to the params and sends them
 * only if nothing has been sent since construction or the last Reset. Later calls are logged and
 * dropped. Reset first answers a pending target with a "timed out" failure, then clears the sent
 * state and switches to the new object.
 */
package com.BrasaLix;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

// simple class to manage invocation of unity callbacks.
public class PlayerCallback
{
    /**
     * Names the receiving object; a null or empty value stops Reset from flushing a pending call.
     */
    private String objid = "";
    /**
     * Becomes true after a send; constructors and Reset clear it.
     */
    private boolean called = true;
    private boolean oneshot = true;
    
    public PlayerCallback()
    {
        called = false;
        objid = null;
        oneshot = true;
    }
    
    public PlayerCallback(String _objid)
    {
        called = false;
        objid = _objid;
        oneshot = true;
    }
    
    public void Reset(String _objid)
    {
        // With "a" pending, Reset("b") first sends {"ok":false,"msg":"timed out"} to "a", then
        // targets "b".
        if ( objid != null && !objid.isEmpty() && called == false) {
            Log.d("MonetizeAssist", "We got an outstanding callback that hasnt been invoked - invoking it now");
            Call(false, "timed out");
        }
        called = false;
        objid = _objid;
        oneshot = true;
    }
    
    // utility function - simple ok/fail semantics - error msg is contained in "msg" field of the params
    public void Call(boolean ok)
    {
        Call(ok, "", null);
    }
    
    public void Call(boolean ok, String msg)
    {
        Call(ok, msg, null);
    }  
    
    public void Call(boolean ok, String msg , JSONObject jp)
    {
        // A supplied jp is changed in place: "ok" and "msg" are added, and any existing keys with
        // those names are overwritten.
        JSONObject params = (jp == null) ? new JSONObject() : jp;
        try {
            params.put("ok", ok);
            params.put("msg", msg);
        } catch (JSONException e) {
            Log.d("MonetizeAssist", "exception : " + e.toString());
            
        }
        
        String package_result = params.toString();
        
        Log.d("MonetizeAssist","Invoking unity callback on object : " + objid + " with args : " + package_result);
        
        // a oneshot callback is only sent to unity once
        if (called && oneshot) {
            // The stack of a fresh exception shows which caller attempted the repeat send; the
            // class name is removed so only the frames remain.
            final String stack = Log.getStackTraceString(new Exception()).replace("java.lang.Exception", "");
            Log.d("MonetizeAssist", "Ignored...Cannot invoke callback more than once.\n" + stack);
        }
        else {
            UnityPlayer.UnitySendMessage(objid, "CallDelegateFromNative",package_result);
            called = true;
        }
    }
}
