/*
 * Loads a two-function Lua script into a LuaJava state and calls each function the way the game
 * code does. It looks up the global function, pushes the response and type strings, calls with two
 * arguments and one result, then reads that result from the top of the stack.
 */
package com.ixvalio.gamecenter.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

/** The register script runs through the LuaState calls GameBase makes (checkRegisterByLua, getAccessCookieByLua). */
public class LuaScriptTest {

    /**
     * string.find gets plain=true as its fourth argument, so the quotes and colon match literally
     * rather than as a pattern. The %w+ capture takes only letters and digits; a response without
     * such a sid leaves sid nil, and the concatenation then raises a Lua error.
     */
    private static final String SCRIPT =
            "function checkRegisterSuccess(resp, t)\n"
            + "  return string.find(resp, '\"ok\":true', 1, true) ~= nil and t == '1'\n"
            + "end\n"
            + "function getAccessCookie(resp, t)\n"
            + "  local sid = string.match(resp, '\"sid\":\"(%w+)\"')\n"
            + "  return '{\"sid\":\"' .. sid .. '\",\"type\":\"' .. t .. '\"}'\n"
            + "end\n";

    /** GameBase's sequence, leaving the function's result on top of the stack. */
    private static void callScript(LuaState l, String function, String resp, String type) {
        l.LdoString(SCRIPT);
        l.getField(LuaState.LUA_GLOBALSINDEX, function);
        l.pushString(resp);
        l.pushString(type);
        l.call(2, 1);
        // setField pops the single result into the global resultKey and getGlobal pushes it back,
        // so callers read it at index -1. Nothing is popped afterwards, so each call leaves one
        // more value on the stack.
        l.setField(LuaState.LUA_GLOBALSINDEX, "resultKey");
        l.getGlobal("resultKey");
    }

    @Test
    public void scriptFunctionsAnswerThroughTheStack() {
        LuaState l = LuaStateFactory.newLuaState();
        l.openLibs();
        String resp = "{\"ok\":true,\"sid\":\"abc123\"}";

        callScript(l, "checkRegisterSuccess", resp, "1");
        assertTrue(l.toBoolean(-1));
        callScript(l, "checkRegisterSuccess", "{\"ok\":false}", "1");
        assertFalse(l.toBoolean(-1));
        callScript(l, "getAccessCookie", resp, "1");
        assertEquals("{\"sid\":\"abc123\",\"type\":\"1\"}", l.toString(-1));
    }
}
