// Stand-in for LuaJava (org.keplerproject.luajava, not served by any registry here): makes a
// LuaState that runs Lua through luaj (org.luaj:luaj-jse).
package org.keplerproject.luajava;

public class LuaStateFactory {

    public static LuaState newLuaState() {
        // LuaJava also gives each new state an index and keeps it for getExistingState; this one
        // only builds the state.
        return new LuaState();
    }
}
