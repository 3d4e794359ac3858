// Stand-in for LuaJava (org.keplerproject.luajava, not served by any registry here): the Lua C
// API calls that game/GameBase makes, on a value stack of its own, handing the Lua itself on to
// luaj (org.luaj:luaj-jse, Lua 5.2 in pure Java). Stack indices are as in Lua: 1 is the bottom,
// -1 the top, LUA_GLOBALSINDEX the table of globals. A Lua error in call() is thrown as
// org.luaj.vm2.LuaError; LdoString returns 1 and pushes the message instead.
package org.keplerproject.luajava;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;

import java.util.ArrayList;
import java.util.List;

public class LuaState {

    public static final int LUA_GLOBALSINDEX = -10002;

    private final Globals mGlobals = new Globals();
    private final List<LuaValue> mStack = new ArrayList<LuaValue>();

    LuaState() {
        LoadState.install(mGlobals);
        LuaC.install(mGlobals);
    }

    /** Opens the standard libraries: base, package, table, string, coroutine, math, io, os. */
    public void openLibs() {
        mGlobals.load(new JseBaseLib());
        mGlobals.load(new PackageLib());
        mGlobals.load(new TableLib());
        mGlobals.load(new StringLib());
        mGlobals.load(new CoroutineLib());
        mGlobals.load(new JseMathLib());
        mGlobals.load(new JseIoLib());
        mGlobals.load(new JseOsLib());
    }

    /** Runs a chunk; 0 with its results pushed, or 1 with the error message pushed. */
    public int LdoString(String chunk) {
        try {
            // The chunk is named "=string", so error messages begin with "string:" and a line
            // number, while luaL_dostring in Lua's C library names a chunk by its own text and
            // gives a [string "..."] prefix.
            Varargs results = mGlobals.load(chunk, "=string").invoke();
            for (int i = 1; i <= results.narg(); i++) {
                mStack.add(results.arg(i));
            }
            return 0;
        } catch (LuaError e) {
            mStack.add(LuaValue.valueOf(e.getMessage()));
            return 1;
        }
    }

    public void getGlobal(String name) {
        mStack.add(mGlobals.get(name));
    }

    /** Pushes t[key], t being the value at index. */
    public void getField(int index, String key) {
        mStack.add(valueAt(index).get(key));
    }

    /** Does t[key] = the top value, t being the value at index, and pops the top value. */
    public void setField(int index, String key) {
        LuaValue table = valueAt(index);
        table.set(key, mStack.remove(mStack.size() - 1));
    }

    public void pushString(String s) {
        mStack.add(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    /**
     * Calls the function below the nargs arguments on top, popping both, and pushes nresults
     * results (missing ones as nil; all of them when nresults is negative).
     */
    public void call(int nargs, int nresults) {
        int base = mStack.size() - nargs - 1;
        List<LuaValue> frame = mStack.subList(base, mStack.size());
        LuaValue function = frame.get(0);
        LuaValue[] args = frame.subList(1, frame.size()).toArray(new LuaValue[nargs]);
        frame.clear();
        Varargs results = function.invoke(args);
        int n = nresults < 0 ? results.narg() : nresults;
        for (int i = 1; i <= n; i++) {
            mStack.add(results.arg(i));
        }
    }

    /** The string (or number as a string) at index, or null for any other value. */
    public String toString(int index) {
        LuaValue value = valueAt(index);
        // A number comes back as a string but stays a number on the stack, whereas lua_tostring in
        // Lua's C library turns the stack value itself into a string.
        return value.isstring() ? value.tojstring() : null;
    }

    /** False only for nil and false, as in Lua. */
    public boolean toBoolean(int index) {
        return valueAt(index).toboolean();
    }

    private LuaValue valueAt(int index) {
        if (index == LUA_GLOBALSINDEX) {
            return mGlobals;
        }
        int i = index > 0 ? index - 1 : mStack.size() + index;
        return i >= 0 && i < mStack.size() ? mStack.get(i) : LuaValue.NIL;
    }
}
