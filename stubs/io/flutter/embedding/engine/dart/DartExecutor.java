// Stand-in for Flutter's DartExecutor: the engine's messenger, and the Dart side of it in place of
// the Dart program (driven by the start and by tests).
//
// Values cross as plain Java objects, copied as StandardMessageCodec would deliver them: integers
// as Integer when they fit in 32 bits, else Long; other numbers as Double; Map as HashMap, List as
// ArrayList; String, Boolean, null. An unsupported value throws IllegalArgumentException.
// Each message from one side is handled in its own task posted to the main looper, as on a phone:
// after a call let the main looper run (Robolectric: shadowOf(getMainLooper()).idle()), or, off
// the main thread, wait with Reply.await(ms).
//
// Dart side (engine: FlutterEngine.current(), or the FlutterActivity's getFlutterEngine()):
//   Reply invokeMethod(String channel, String method, Object arguments)
//       Calls Android's MethodCallHandler on the channel. The Reply records its answer: getState()
//       is null until one came, then "success" (getResult()), "error" (getErrorCode(),
//       getErrorMessage(), getErrorDetails()) or "notImplemented" (also when the channel has no
//       handler). A handler that throws gives "error" with code "error" and the exception message.
//   EventStream listen(String channel, Object arguments)
//       Listens on the event channel: its StreamHandler.onListen gets an EventSink whose success,
//       error and endOfStream are kept in getEvents() and handed to setListener's listener. A second
//       listen on the channel cancels the first. EventStream.cancel() calls onCancel; later events
//       are dropped. Without a StreamHandler nothing happens.
//   void setDartHandler(String channel, MethodChannel.MethodCallHandler handler)
//       Dart's handler for Android's invokeMethod on the channel (null removes it). It answers
//       through its Result, at once or later; the answer reaches Android's callback on the main
//       looper. Without a handler Android's callback gets notImplemented.
//   List<MethodCall> received(String channel)
//       Android's invokeMethod calls on the channel that reached Dart, oldest first.
//   PlatformView createPlatformView(String viewType, int viewId, Object creationParams)
//       On the main thread: builds the view with the factory registered under viewType and puts it
//       in the activity's Flutter view. disposePlatformView(int viewId) removes and disposes it.
//   static Object fromJson(String json)
//       JSON text as the Java objects the codec delivers (for arguments written as JSON).
package io.flutter.embedding.engine.dart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";
    private static final StandardMessageCodec CODEC = StandardMessageCodec.INSTANCE;

    private final FlutterEngine engine;
    private final Context appContext;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventStream> streams = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> received = new ConcurrentHashMap<>();
    private final Map<Integer, PlatformView> platformViews = new HashMap<>();
    private final Map<Integer, View> platformViewViews = new HashMap<>();

    public DartExecutor(FlutterEngine engine, Context appContext) {
        this.engine = engine;
        this.appContext = appContext;
    }

    // ---- Android side (BinaryMessenger) ----

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(methodHandlers, channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        put(streamHandlers, channel, handler);
    }

    @Override
    public void send(String channel, String method, Object arguments, MethodChannel.Result callback) {
        MethodCall call = new MethodCall(method, CODEC.roundTrip(arguments));
        main.post(() -> {
            received.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(call);
            Reply reply = new Reply(callback);
            MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
            if (handler == null) reply.notImplemented();
            else handler.onMethodCall(call, reply);
        });
    }

    // ---- Dart side ----

    public Reply invokeMethod(String channel, String method, Object arguments) {
        MethodCall call = new MethodCall(method, CODEC.roundTrip(arguments));
        Reply reply = new Reply(null);
        main.post(() -> {
            MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
            if (handler == null) {
                reply.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(call, reply);
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to handle method call " + method + " on " + channel, e);
                if (!reply.isAnswered()) reply.error("error", e.getMessage(), null);
            }
        });
        return reply;
    }

    public EventStream listen(String channel, Object arguments) {
        EventStream stream = new EventStream(channel, CODEC.roundTrip(arguments));
        main.post(() -> {
            EventChannel.StreamHandler handler = streamHandlers.get(channel);
            if (handler == null) return;
            EventStream old = streams.put(channel, stream);
            if (old != null) {
                old.active = false;
                handler.onCancel(old.arguments);
            }
            stream.active = true;
            handler.onListen(stream.arguments, stream.sink);
        });
        return stream;
    }

    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(dartHandlers, channel, handler);
    }

    public List<MethodCall> received(String channel) {
        List<MethodCall> calls = received.get(channel);
        return calls == null ? new ArrayList<>() : new ArrayList<>(calls);
    }

    public PlatformView createPlatformView(String viewType, int viewId, Object creationParams) {
        PlatformViewFactory factory = engine.getPlatformViewRegistry().getFactory(viewType);
        if (factory == null) throw new IllegalStateException("No view factory registered for " + viewType);
        Object args = factory.getCreateArgsCodec() == null ? null : factory.getCreateArgsCodec().roundTrip(creationParams);
        Context context = engine.getActivity() != null ? engine.getActivity() : appContext;
        PlatformView platformView = factory.create(context, viewId, args);
        View view = platformView.getView();
        platformViews.put(viewId, platformView);
        platformViewViews.put(viewId, view);
        ViewGroup surface = engine.getRenderSurface();
        if (surface != null && view != null && view.getParent() == null) surface.addView(view);
        return platformView;
    }

    public void disposePlatformView(int viewId) {
        PlatformView platformView = platformViews.remove(viewId);
        View view = platformViewViews.remove(viewId);
        if (platformView == null) return;
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        platformView.dispose();
    }

    /** Disposes every platform view still shown (the engine leaves its activity). */
    public void disposePlatformViews() {
        for (Integer viewId : new ArrayList<>(platformViews.keySet())) disposePlatformView(viewId);
    }

    public static Object fromJson(String json) {
        try {
            return fromJsonValue(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad JSON: " + json, e);
        }
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJsonValue(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJsonValue(array.get(i)));
            return list;
        }
        return CODEC.roundTrip(value);
    }

    private static <T> void put(Map<String, T> map, String channel, T handler) {
        if (handler == null) map.remove(channel);
        else map.put(channel, handler);
    }

    private void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else main.post(task);
    }

    /**
     * The answer to one method call, in either direction: the Result the answering side is given.
     * It keeps the first answer, passes it on to the caller's callback if there is one, and throws
     * IllegalStateException on a second answer.
     */
    public final class Reply implements MethodChannel.Result {
        private final MethodChannel.Result callback;
        private final CountDownLatch answered = new CountDownLatch(1);
        private volatile String state;
        private volatile Object result;
        private volatile String errorCode;
        private volatile String errorMessage;
        private volatile Object errorDetails;

        Reply(MethodChannel.Result callback) {
            this.callback = callback;
        }

        @Override
        public void success(Object result) {
            Object value = CODEC.roundTrip(result);
            answer("success");
            this.result = value;
            done(() -> callback.success(value));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            Object details = CODEC.roundTrip(errorDetails);
            answer("error");
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = details;
            done(() -> callback.error(errorCode, errorMessage, details));
        }

        @Override
        public void notImplemented() {
            answer("notImplemented");
            done(() -> callback.notImplemented());
        }

        private synchronized void answer(String kind) {
            if (state != null) throw new IllegalStateException("Reply already submitted");
            state = kind;
        }

        private void done(Runnable toCallback) {
            answered.countDown();
            if (callback != null) onMain(toCallback);
        }

        public boolean isAnswered() {
            return state != null;
        }

        /** Waits up to ms milliseconds for the answer (not on the main thread); true if it came. */
        public boolean await(long ms) throws InterruptedException {
            return answered.await(ms, TimeUnit.MILLISECONDS);
        }

        public String getState() {
            return state;
        }

        public Object getResult() {
            return result;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public Object getErrorDetails() {
            return errorDetails;
        }
    }

    /** One event that reached Dart: type is "success" (value), "error" or "endOfStream". */
    public static final class Event {
        public final String type;
        public final Object value;
        public final String errorCode;
        public final String errorMessage;
        public final Object errorDetails;

        Event(String type, Object value, String errorCode, String errorMessage, Object errorDetails) {
            this.type = type;
            this.value = value;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public String toString() {
            return "error".equals(type) ? type + "(" + errorCode + ", " + errorMessage + ", " + errorDetails + ")"
                    : type + "(" + (value == null ? "" : value) + ")";
        }
    }

    /** Dart's subscription to an event channel. */
    public final class EventStream {
        private final String channel;
        private final Object arguments;
        private final List<Event> events = new CopyOnWriteArrayList<>();
        private volatile boolean active;
        private volatile boolean ended;
        private volatile Consumer<Event> listener;

        final EventChannel.EventSink sink = new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                add(new Event("success", CODEC.roundTrip(event), null, null, null));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                add(new Event("error", null, errorCode, errorMessage, CODEC.roundTrip(errorDetails)));
            }

            @Override
            public void endOfStream() {
                add(new Event("endOfStream", null, null, null, null));
                ended = true;
            }
        };

        EventStream(String channel, Object arguments) {
            this.channel = channel;
            this.arguments = arguments;
        }

        private void add(Event event) {
            if (!active || ended) return;
            events.add(event);
            Consumer<Event> l = listener;
            if (l != null) l.accept(event);
        }

        public List<Event> getEvents() {
            return new ArrayList<>(events);
        }

        public void setListener(Consumer<Event> listener) {
            this.listener = listener;
        }

        public void cancel() {
            main.post(() -> {
                if (!streams.remove(channel, this)) return;
                active = false;
                EventChannel.StreamHandler handler = streamHandlers.get(channel);
                if (handler != null) handler.onCancel(arguments);
            });
        }
    }
}
