// Stand-in for Firebase Realtime Database (FirebaseDatabase): one in-process tree, seeded from the
// class-path resource "firebase-seed.json"; all callbacks are posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    // Copy-on-write tree: leaves are Long, Double, String or Boolean; inner nodes are non-empty
    // HashMaps that are never changed once stored, so a snapshot may keep a subtree as it is.
    private Object root;
    private final List<Reg> regs = new ArrayList<Reg>();

    /**
     * No FirebaseApp setup is needed here, while Firebase throws IllegalStateException from
     * getInstance when the default app has not been initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            instance.seed();
        }
        return instance;
    }

    public DatabaseReference getReference() { return new DatabaseReference(this, new String[0]); }

    public DatabaseReference getReference(String path) { return getReference().child(path); }

    private void seed() {
        InputStream in = FirebaseDatabase.class.getClassLoader().getResourceAsStream("firebase-seed.json");
        if (in == null) { Log.w("FirebaseDatabase", "firebase-seed.json not found; empty database"); return; }
        try {
            root = norm(fromJson(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())));
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("bad firebase-seed.json", e);
        }
    }

    private static Object fromJson(Object o) throws Exception {
        if (o == JSONObject.NULL) return null;
        Map<String, Object> m = new HashMap<String, Object>();
        if (o instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(((JSONObject) o).get(k)));
            }
        } else if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) m.put(String.valueOf(i), fromJson(((JSONArray) o).get(i)));
        } else {
            return o;
        }
        return m;
    }

    // ---- tree ----

    static String[] split(String path) {
        List<String> out = new ArrayList<String>();
        // Segments are not checked here, so keys holding ".", "#", "$", "[" or "]" are accepted,
        // while Firebase throws a DatabaseException for such paths.
        for (String s : path.split("/")) if (s.length() > 0) out.add(s);
        return out.toArray(new String[0]);
    }

    /** Integers become Long, fractions Double, maps child nodes; null and empty maps are "no node". */
    @SuppressWarnings("unchecked")
    static Object norm(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)
            return ((Number) v).longValue();
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Map) {
            Map<String, Object> m = new HashMap<String, Object>();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) v).entrySet()) {
                Object c = norm(e.getValue());
                if (c != null) m.put(String.valueOf(e.getKey()), c);
            }
            return m.isEmpty() ? null : m;
        }
        // Lists and plain Java objects also end up here and throw, while Firebase stores a list as
        // index-keyed children and maps an object's bean properties to children.
        throw new DatabaseException("Unsupported value type: " + v.getClass().getName());
    }

    static Object get(Object node, String[] p, int from) {
        for (int i = from; i < p.length && node != null; i++)
            node = node instanceof Map ? ((Map<?, ?>) node).get(p[i]) : null;
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] p, int i, Object v) {
        if (i == p.length) return v;
        Map<String, Object> m = node instanceof Map
                ? new HashMap<String, Object>((Map<String, Object>) node) : new HashMap<String, Object>();
        Object c = put(m.get(p[i]), p, i + 1, v);
        if (c == null) m.remove(p[i]); else m.put(p[i], c);
        return m.isEmpty() ? null : m;
    }

    /** Deep copy handed to callers, so changing it cannot touch the tree. */
    @SuppressWarnings("unchecked")
    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = new HashMap<String, Object>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) m.put(e.getKey(), copy(e.getValue()));
        return m;
    }

    synchronized Object read(String[] path) { return get(root, path, 0); }

    synchronized void write(String[] path, Object value) {
        Object old = root, now = put(root, path, 0, norm(value));
        if (eq(old, now)) return;
        root = now;
        for (Reg r : regs) {
            if (r.single) continue;
            Object a = get(old, r.query.path, 0), b = get(now, r.query.path, 0);
            if (!eq(a, b)) deliver(r, b);
        }
    }

    private static boolean eq(Object a, Object b) { return a == null ? b == null : a.equals(b); }

    // ---- listeners ----

    private static class Reg {
        final Query query; final ValueEventListener listener; final boolean single;
        boolean active = true;
        Reg(Query q, ValueEventListener l, boolean s) { query = q; listener = l; single = s; }
    }

    synchronized void listen(Query q, ValueEventListener l, boolean single) {
        Reg r = new Reg(q, l, single);
        regs.add(r);
        deliver(r, get(root, q.path, 0));
    }

    synchronized void unlisten(Query q, ValueEventListener l) {
        for (Iterator<Reg> it = regs.iterator(); it.hasNext(); ) {
            Reg r = it.next();
            if (r.listener == l && java.util.Arrays.equals(r.query.path, q.path)) { r.active = false; it.remove(); }
        }
    }

    private void deliver(final Reg r, final Object data) {
        post(new Runnable() {
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (!r.active) return;
                    if (r.single) { r.active = false; regs.remove(r); }
                }
                // Only onDataChange is ever called, while Firebase calls onCancelled when a read
                // is refused.
                r.listener.onDataChange(new DataSnapshot(r.query.getRef(), data, r.query.orderBy));
            }
        });
    }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    // ---- ordering ----

    private static Integer asInt(String s) {
        try { Integer i = Integer.valueOf(s); return i.toString().equals(s) ? i : null; }
        catch (NumberFormatException e) { return null; }
    }

    /** Key order: integer-like keys numerically first, then the rest as strings. */
    static int compareKeys(String a, String b) {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    /** Child order: by key, or by the value of child orderBy (missing, false, true, numbers, strings, maps). */
    static List<String> sortedKeys(final Map<String, Object> m, final String orderBy) {
        List<String> keys = new ArrayList<String>(m.keySet());
        Collections.sort(keys, new Comparator<String>() {
            public int compare(String a, String b) {
                if (orderBy != null) {
                    Object x = get(m.get(a), split(orderBy), 0), y = get(m.get(b), split(orderBy), 0);
                    int c = rank(x) - rank(y);
                    if (c == 0 && x instanceof Boolean) c = Boolean.compare((Boolean) x, (Boolean) y);
                    if (c == 0 && x instanceof Number) c = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                    if (c == 0 && x instanceof String) c = ((String) x).compareTo((String) y);
                    if (c != 0) return c;
                }
                return compareKeys(a, b);
            }
        });
        return keys;
    }
}
