/*
 * Drives plugins in a JVM test by playing the engine side. Plugins attach with this object as both
 * their messenger and their platform-view registry, so handlers and view factories land in maps
 * here, and everything plugins send back is recorded as an Event. start creates the Activity and
 * attaches the plugins, and must run before createView, call or rtc, which rely on both. Each
 * driving method ends with idle so that work a plugin posted to the main looper has run before the
 * result is read. runLine turns one script line into these calls, and run replays a whole script
 * file.
 */
package example;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import static org.robolectric.Shadows.shadowOf;

/**
 * 示例宿主：在 Robolectric 下扮演 Flutter 引擎，只做引擎的事：挂上插件和一个 Activity，
 * 读脚本（view TYPE ID {json} / call CHANNEL METHOD {json} / wait MS / rtc EVENT ARGS...），打印每个结果和插件发回的每个事件。
 * 运行：mvn test -Dtest=PluginHost -Dscript=example/gift.script
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost implements BinaryMessenger, PlatformViewRegistry {

    /** 插件发回 Dart 侧的一条调用 */
    public static final class Event {
        public final String channel;
        public final String method;
        public final Object arguments;

        /**
         * Created only by send, one per message a plugin sends toward the Dart side.
         */
        Event(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return "event " + channel + " " + method + " " + arguments;
        }
    }

    /** 一次调用的结果：success 的值，或 error 的代码，或 notImplemented */
    public static final class Reply implements MethodChannel.Result {
        public Object value;
        public String errorCode;
        public boolean notImplemented;
        /**
         * Set by each of the three callbacks; while false, toString reports no answer, as when a
         * handler has not replied by the time call returns.
         */
        public boolean answered;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            // Keeps the code apart and reuses value for the message; details are dropped.
            errorCode = code;
            value = message;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }

        @Override
        public String toString() {
            // Checks unanswered, then notImplemented, then error (recognised by a non-null code)
            // before success, so a success with a null value prints success null.
            if (!answered) return "(no answer)";
            if (notImplemented) return "notImplemented";
            return errorCode != null ? "error " + errorCode + " " + value : "success " + value;
        }
    }

    /**
     * Appended by send, possibly from the thread rtc starts, which is why send and events(String)
     * both synchronize on the host.
     */
    public final List<Event> events = new ArrayList<>();
    /**
     * One handler per channel name; the one set last wins.
     */
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final Map<String, PlatformViewFactory> factories = new HashMap<>();
    /**
     * Keyed by view id; creating a view with an id already used replaces the earlier entry.
     */
    public final Map<Integer, PlatformView> views = new HashMap<>();
    public Activity activity;
    private FrameLayout root;
    /**
     * Only the script run turns echoing on; other uses record events silently.
     */
    private boolean print;

    /** 创建 Activity 并把插件挂到这个“引擎”上 */
    public PluginHost start(FlutterPlugin... plugins) {
        // setup() drives the Activity through its start-up lifecycle, so plugins see a running
        // Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        for (FlutterPlugin plugin : plugins) {
            // Each plugin gets a binding carrying the application context and this host as
            // messenger and view registry.
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), this, this));
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
            }
        }
        // Runs main-looper tasks the plugins posted while attaching.
        idle(0);
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        // A null handler unregisters the channel instead of being stored.
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public synchronized void send(String channel, MethodCall call) {
        Event event = new Event(channel, call.method, call.arguments);
        events.add(event);
        if (print) System.out.println("← " + event);
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        factories.put(viewTypeId, factory);
        return true;
    }

    /** 像引擎一样创建平台视图，并放进 Activity 的视图树 */
    public PlatformView createView(String type, int id, Map<String, Object> args) {
        // The type must have been registered through registerViewFactory; for an unknown type get
        // returns null and create throws NullPointerException.
        PlatformView view = factories.get(type).create(activity, id, args);
        views.put(id, view);
        View v = view.getView();
        // Only parentless views are added: addView would throw for a view already in a hierarchy,
        // and a null view has nothing to show.
        if (v != null && v.getParent() == null) {
            root.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        idle(0);
        return view;
    }

    /** 从 Dart 侧在通道上发一个调用，等主线程空闲后返回结果 */
    public Reply call(String channel, String method, Object args) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        // Fails fast instead of returning an unanswered Reply, so a wrong channel name in a script
        // surfaces as an exception.
        if (handler == null) throw new IllegalStateException("no handler on channel " + channel);
        handler.onMethodCall(new MethodCall(method, args), reply);
        idle(0);
        return reply;
    }

    /** 等待 ms：主线程的延时任务按时执行，后台线程（SDK 回调）同时真实运行 */
    public void idle(long ms) {
        // Moves the main-looper clock and real time forward together in 10 ms steps. For ms = 0
        // there is one pass with a zero idleFor and no sleep. For ms = 25 the clock moves 10, 10
        // and 10 ms while the thread sleeps 10, 10 and 5 ms, and the loop ends with waited at 30.
        long step = 10;
        long waited = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, ms)));
            if (waited < ms) {
                try {
                    Thread.sleep(Math.min(step, ms - waited));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of swallowing it; the loop keeps going.
                    Thread.currentThread().interrupt();
                }
            }
            waited += step;
        } while (waited < ms);
        // A final idle runs whatever became due during the last step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public synchronized List<Event> events(String method) {
        // Copies matches under the host's lock, so a background send cannot change the list during
        // the scan.
        List<Event> found = new ArrayList<>();
        for (Event e : events) if (e.method.equals(method)) found.add(e);
        return found;
    }

    /** 执行脚本的一行 */
    public void runLine(String line) throws Exception {
        // At most four parts, so the JSON argument keeps its spaces: call ch m {"a": 1} splits
        // into call, ch, m and {"a": 1}.
        String[] parts = line.trim().split("\\s+", 4);
        // A blank line trims to one empty part; lines starting with # are comments.
        if (parts[0].isEmpty() || parts[0].startsWith("#")) return;
        System.out.println("> " + line.trim());
        switch (parts[0]) {
            case "view":
                createView(parts[1], Integer.parseInt(parts[2]), parts.length > 3 ? toMap(new JSONObject(parts[3])) : null);
                System.out.println("→ view created");
                break;
            case "call":
                // Wrapping in [ ] lets any JSON value, even a bare number or string, be parsed;
                // element 0 is then converted, so 42 becomes Integer 42.
                Object args = parts.length > 3 ? fromJson(new JSONArray("[" + parts[3] + "]").get(0)) : null;
                System.out.println("→ " + call(parts[1], parts[2], args));
                break;
            case "wait":
                idle(Long.parseLong(parts[1]));
                break;
            case "rtc":
                // Re-split without a limit so every word after the event name is its own argument:
                // rtc onUserJoined 1002 0 gives event onUserJoined and args 1002 and 0.
                String[] words = line.trim().split("\\s+");
                System.out.println("→ delivered to " + rtc(words[1], java.util.Arrays.copyOfRange(words, 2, words.length)) + " handler(s)");
                break;
            default:
                throw new IllegalArgumentException("unknown line: " + line);
        }
    }

    /**
     * 像远端那样触发一个 Agora 回调（rtc onUserJoined 1002 0）：在后台线程（SDK 的回调线程那样）调用活着的引擎
     * 所注册 handler 的同名方法，参数为 int 或 String；返回收到的 handler 数
     */
    public int rtc(String event, String... args) throws Exception {
        // Runs on a separate thread so plugins get the callback off the main thread; get() blocks
        // until all invocations finish and rethrows a failure wrapped in ExecutionException.
        FutureTask<Integer> task = new FutureTask<>(() -> {
            int delivered = 0;
            for (IRtcEngineEventHandler handler : RtcEngine.handlers()) {
                for (Method m : IRtcEngineEventHandler.class.getMethods()) {
                    // Every public method with this name and argument count is invoked, so
                    // overloads of equal arity each run and each adds one to delivered.
                    if (!m.getName().equals(event) || m.getParameterCount() != args.length) continue;
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        // int parameters are parsed from the word and any other parameter gets the
                        // raw String: with args 1002 and 0 and two int parameters the values are
                        // 1002 and 0.
                        values[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args[i]) : args[i];
                    }
                    m.invoke(handler, values);
                    delivered++;
                }
            }
            return delivered;
        });
        new Thread(task, "agora-rtc-callback").start();
        int delivered = task.get();
        // Lets main-thread work posted from the callback run before returning.
        idle(0);
        return delivered;
    }

    /** 调用参数：键值对组成的 Map */
    public static HashMap<String, Object> args(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        // Keys sit at even positions and must be Strings: args("a", 1, "b", "x") gives {a=1, b=x};
        // an odd count throws on the missing last value.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** 像 StandardMessageCodec 一样：整数为 Integer（超出为 Long），小数为 Double */
    static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJson(((JSONArray) value).get(i)));
            return list;
        }
        // Narrows a Long only when it fits in int; 3000000000 stays Long because its intValue
        // differs.
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) return ((Long) value).intValue();
        // JSONObject.NULL becomes Java null; strings, booleans and doubles pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        // Without a script property the test does nothing.
        if (script == null || script.isEmpty()) return;
        print = true;
        start(new com.example.flutter_gift_plugin.FlutterGiftPlugin(), new player.SuperLiveKit(), new app.plugin.FlutterPlayerPlugin());
        for (String line : Files.readAllLines(Paths.get(script))) runLine(line);
        // Drains work still queued after the last line.
        idle(0);
    }
}
