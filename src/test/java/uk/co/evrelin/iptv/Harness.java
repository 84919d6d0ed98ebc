package uk.co.evrelin.iptv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Test helpers: the activity behind the gate, a web view that keeps every script, a loopback server. */
public final class Harness {
    /** Keeps every script the app runs in the page. */
    public static final class ScriptLog extends WebView {
        public final List<String> scripts = new ArrayList<>();

        public ScriptLog(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }

        public int count(String part) {
            int n = 0;
            for (String s : new ArrayList<>(scripts)) if (s.contains(part)) n++;
            return n;
        }
    }

    /** MainActivity launched (the gate fails), its web view swapped for a ScriptLog. */
    public static MainActivity launched() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup parent = (ViewGroup) activity.webView.getParent();
        int index = parent.indexOfChild(activity.webView);
        parent.removeViewAt(index);
        activity.webView = new ScriptLog(activity);
        parent.addView(activity.webView, index);
        return activity;
    }

    /** Behind the gate: what onCreate does once it passes. */
    public static MainActivity behindGate() {
        MainActivity activity = launched();
        activity.createPlayer();
        return activity;
    }

    public static ScriptLog page(MainActivity activity) {
        return (ScriptLog) activity.webView;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A loopback HTTP server; the test adds its contexts and stops it. */
    public static HttpServer server() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers every request with the status and body. */
    public static HttpHandler reply(int status, byte[] body) {
        return exchange -> send(exchange, status, body);
    }

    /** Answers 200 with the body, keeping the request's User-Agent. */
    public static HttpHandler keepAgent(AtomicReference<String> agent, byte[] body) {
        return exchange -> {
            agent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
            send(exchange, 200, body);
        };
    }

    public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length == 0 ? -1 : body.length);
        if (!"HEAD".equals(exchange.getRequestMethod())) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
