/*
 * Builds the GL20 and GL10 proxies that the game's graphics run against. The GL20 proxy reports
 * every shader and program query as successful by writing 1 at index 0 of the result buffer. It
 * hands out ids 1, 2, 3 and so on from one counter to each glGen or glCreate call, and returns
 * zero values for everything else. The GL10 proxy answers only the version string.
 */
package com.tordevia.stranger;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES renderer, which Robolectric lacks: shaders compile and link,
 * objects get increasing ids, texts are empty, everything else is accepted and draws nothing.
 */
final class GLStandIn {
    private GLStandIn() {
    }

    static GL20 gl20() {
        // Each gl20 proxy has its own counter, so ids start again at 1 for every device.
        AtomicInteger ids = new AtomicInteger();
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
                ((IntBuffer) args[2]).put(0, 1);
                return null;
            }
            if (name.startsWith("glGen") || name.startsWith("glCreate")) {
                return ids.incrementAndGet();
            }
            return zero(method.getReturnType());
        });
    }

    static GL10 gl10() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glGetString")) {
                // Only GL_VERSION gets a value; any other string queried is empty.
                return (Integer) args[0] == GL10.GL_VERSION ? "OpenGL ES 2.0" : "";
            }
            return zero(method.getReturnType());
        });
    }

    /**
     * Gives false, 0 or an empty string for those return types; void and object types get null.
     */
    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        if (type == String.class) return "";
        return null;
    }
}
