/*
 * Fakes the JavaScript end of the React bridge. The context it builds answers every getJSModule
 * request with an emitter that records "name data" strings, and Call objects record how a native
 * method settled its promise. The module's promises settle inside the call, so callers read Call
 * fields right after it. Events can be added by any thread, so await alternates idling the main
 * looper with short sleeps until the wanted string appears.
 */
package meng.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Plays React Native's JS side on the JVM: a context whose JS side takes each event emitted, and
 * promises that keep what they are settled with. Each line is also handed to the log.
 */
public final class JsSide {
    /**
     * Entries read "name data", with data in its toString form, e.g. "VpnStatusChanged 1";
     * copy-on-write lets await read the list while another thread adds to it.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final Consumer<String> log;

    public JsSide(Consumer<String> log) {
        this.log = log;
    }

    public ReactApplicationContext context(Context base) {
        return new ReactApplicationContext(base) {
            // Every request gets the same emitter lambda; cast throws ClassCastException for any
            // interface the lambda does not implement.
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
                    events.add(name + " " + data);
                    log.accept("event " + name + " " + data);
                };
                return jsInterface.cast(emitter);
            }
        };
    }

    /** Runs the main looper until the event has arrived, for five seconds at most. */
    public void await(String event) throws InterruptedException {
        // Robolectric delivers posted work such as broadcasts only when the main looper is idled,
        // so each round idles before checking again.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop so a delivery in the last round still counts; the
        // message lists every event seen.
        if (!events.contains(event)) {
            throw new AssertionError("no event " + event + " in " + events);
        }
    }

    public Call call(String name) {
        return new Call(name);
    }

    /** A promise for one @ReactMethod call. */
    public final class Call implements Promise {
        private final String name;
        public boolean resolved;
        public Object value;
        public Throwable error;

        Call(String name) {
            this.name = name;
        }

        @Override
        public void resolve(Object value) {
            this.resolved = true;
            this.value = value;
            log.accept(name + " resolved " + value);
        }

        private void rejected(String code, String message, Throwable error) {
            // Without a throwable, an Exception is built from code and message, e.g.
            // reject("E_PORT", "no port") gives "E_PORT: no port"; a missing part prints as null.
            this.error = error != null ? error : new Exception(code + ": " + message);
            log.accept(name + " rejected " + this.error);
        }

        @Override
        public void reject(String code, String message) {
            rejected(code, message, null);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            rejected(code, null, throwable);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            rejected(code, message, throwable);
        }

        @Override
        public void reject(Throwable throwable) {
            rejected(null, null, throwable);
        }

        /**
         * Every overload that takes userInfo drops it; only code, message and throwable reach
         * rejected.
         */
        @Override
        public void reject(Throwable throwable, WritableMap userInfo) {
            rejected(null, null, throwable);
        }

        @Override
        public void reject(String code, WritableMap userInfo) {
            rejected(code, null, null);
        }

        @Override
        public void reject(String code, Throwable throwable, WritableMap userInfo) {
            rejected(code, null, throwable);
        }

        @Override
        public void reject(String code, String message, WritableMap userInfo) {
            rejected(code, message, null);
        }

        @Override
        public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
            rejected(code, message, throwable);
        }

        /**
         * A lone string is taken as the message, so the built error reads "null: message".
         */
        @Override
        public void reject(String message) {
            rejected(null, message, null);
        }
    }
}
