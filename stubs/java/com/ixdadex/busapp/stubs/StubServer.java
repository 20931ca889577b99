// The stand-in server for tests and manual runs: one HTTP server on localhost:18080 with the booking
// service (/booking/), payment-token service and portal pages (/payment/), operator wrapper API
// (/wrapper/api/) and its web page (/wrapper/web/), over state loaded from stubs/seed.json.
package com.ixdadex.busapp.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public final class StubServer {
    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
    private static final String SEED = "stubs/seed.json", CONTROL = "com.ixdadex.busapp.stubs:type=StubServer";
    private static StubServer running;
    private Store store;

    /** A 4xx answer; its code and message also go out as the errorCode and errorMessage headers. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        static Fail bad(String message) { return new Fail(400, "BS_00400", message); }
    }

    /** An HTML answer (the portal pages). */
    static final class Page {
        final int status;
        final String html;

        Page(int status, String title, String body) {
            this.status = status;
            this.html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                    + title + "</h1>" + body + "</body></html>";
        }
    }

    /** One request: method, path under the base, query, body, and headers to answer with. */
    static final class Call {
        final String method, path, body;
        final Map<String, String> query = new HashMap<>(), answerHeaders = new LinkedHashMap<>();
        private final HttpExchange exchange;

        Call(HttpExchange ex, String base) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().substring(base.length());
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) query.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            body = in.hasNext() ? in.next() : "";
        }

        boolean is(String method, String pattern) { return this.method.equals(method) && path.matches(pattern); }
        String segment(int i) { return path.split("/")[i]; }
        String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

        String q(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        Integer qInt(String name) {
            try {
                return q(name) == null ? null : Integer.valueOf(q(name));
            } catch (NumberFormatException e) {
                throw Fail.bad(name + " must be a number");
            }
        }

        <T> T body(Class<T> type) {
            T v;
            try {
                v = GSON.fromJson(body, type);
            } catch (RuntimeException e) {
                throw Fail.bad("Unreadable body: " + e.getMessage());
            }
            if (v == null) throw Fail.bad("A JSON body is required");
            return v;
        }
    }

    /**
     * Binds the port unless a copy of this class in another class loader (Robolectric's sandbox) did;
     * the static methods of every copy reach the running one through the platform MBean server.
     */
    private StubServer() throws Exception {
        MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
        synchronized (beans) {
            if (beans.isRegistered(new ObjectName(CONTROL))) return;
            listen();
            BiFunction<String, String, Object> ops = this::operate;
            beans.registerMBean(new StandardMBean(ops, BiFunction.class), new ObjectName(CONTROL));
        }
    }

    private Object operate(String op, String arg) {
        synchronized (StubServer.class) {
            if (op.equals("reset")) store = Store.load(SEED);
            return op.equals("pin") ? PinSignIn.lastPin(store, arg) : op.equals("paid") && Billing.markPaid(store, arg);
        }
    }

    private static Object control(String op, String arg) {
        start();
        try {
            return ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(CONTROL), "apply", new Object[] {op, arg},
                    new String[] {Object.class.getName(), Object.class.getName()});
        } catch (Exception e) {
            throw new IllegalStateException("Stub server control failed: " + op, e);
        }
    }

    private void listen() throws IOException {
        store = Store.load(SEED);
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        mount(http, "/booking/", BookingService::answer);
        mount(http, "/payment/", (s, c) -> c.path.startsWith("review") ? Billing.answer(s, c) : TokenService.answer(s, c));
        mount(http, "/wrapper/api/", WrapperApi::answer);
        mount(http, "/wrapper/web/", Billing::answer);
        http.start();
    }

    private void mount(HttpServer http, String base, BiFunction<Store, Call, Object> api) {
        http.createContext(base, ex -> {
            int status = 200;
            Object answer;
            Map<String, String> headers = new LinkedHashMap<>();
            try {
                Call call = new Call(ex, base);
                headers = call.answerHeaders;
                synchronized (StubServer.class) {
                    answer = api.apply(store, call);
                }
            } catch (Fail f) {
                status = f.status;
                headers.put("errorCode", f.code);
                headers.put("errorMessage", f.getMessage().replaceAll("[^\\x20-\\x7e]", "?"));
                answer = new LinkedHashMap<>(headers);
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                answer = Collections.singletonMap("errorMessage", String.valueOf(e));
            }
            boolean page = answer instanceof Page;
            byte[] out = (page ? ((Page) answer).html : GSON.toJson(answer)).getBytes(StandardCharsets.UTF_8);
            headers.put("Content-Type", page ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
            for (Map.Entry<String, String> h : headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            ex.sendResponseHeaders(page ? ((Page) answer).status : status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
    }

    /** Starts the server once per JVM on localhost:18080 with fresh seed state; later calls return the running one. */
    public static synchronized StubServer start() {
        if (running == null) {
            try {
                running = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the stub server on localhost:18080", e);
            }
        }
        return running;
    }

    /** Puts everything (bookings, holds, sessions, PINs, payments, passwords) back to the seed. */
    public static void reset() {
        control("reset", null);
    }

    /** The last PIN made for this e-mail address, or null. */
    public static String lastPin(String email) {
        return (String) control("pin", email);
    }

    /** Billing stand-in: marks paid what a portal token, invoice id or booking id names; false if nothing was unpaid. */
    public static boolean markPaid(String reference) {
        return (Boolean) control("paid", reference);
    }

    public static void main(String[] args) {
        start();
        System.out.println("Stub server on http://localhost:18080/ (booking/, payment/, wrapper/api/, wrapper/web/)");
    }
}
