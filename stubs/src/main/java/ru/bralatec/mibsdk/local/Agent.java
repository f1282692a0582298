// Stand-in for the MIB agent's SDK: the in-process agent, one per JVM, shared by every connection.
package ru.bralatec.mibsdk.local;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import ru.bralatec.mibsdk.ClassDescriptor;
import ru.bralatec.mibsdk.InstanceDescriptor;
import ru.bralatec.mibsdk.Item;
import ru.bralatec.mibsdk.MibException;

/**
 * Holds the MIB tree, the home path claims, the notification bindings and the trace class registry.
 * Every method that touches them synchronizes on the agent; listeners are never called while it is
 * held: onChanging is called between two locked steps, onChange from the dispatcher thread, in order.
 */
final class Agent {

    static final Agent AGENT = new Agent();

    /** A group (kids not null) or a typed value. */
    static final class Node {
        final Map<String, Node> kids;
        final int type;
        final int flags;
        final Object value;

        Node(int type, int flags, Object value) {
            this.kids = type == 1 ? new LinkedHashMap<>() : null;
            this.type = type;
            this.flags = flags;
            this.value = value;
        }
    }

    private static final class Entry extends Item {
        private final String name;
        private final int type;

        Entry(String name, int type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getType() {
            return type;
        }
    }

    static final class ClassRec extends ClassDescriptor {
        final String name;
        final String version;
        final Map<String, InstRec> instances = new LinkedHashMap<>();
        SchemeDescriptor scheme;

        ClassRec(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    static final class InstRec extends InstanceDescriptor {
        final ClassRec cls;
        final String name;
        final String home;

        InstRec(ClassRec cls, String name, String home) {
            this.cls = cls;
            this.name = name;
            this.home = home;
        }
    }

    /** enumClass's result: toArray() really gives a ClassDescriptor[]. */
    private static final class ClassList extends ArrayList<ClassDescriptor> {
        private static final long serialVersionUID = 1L;

        @Override
        public ClassDescriptor[] toArray() {
            return toArray(new ClassDescriptor[0]);
        }
    }

    private record Event(NotifyDescriptor nd, int event, String path, int type, String text) {
    }

    /** A detail message for a MibException's cause, without a stack trace. */
    private static final class Detail extends Exception {
        private static final long serialVersionUID = 1L;

        Detail(String text) {
            super(text, null, false, false);
        }
    }

    private final Node root = new Node(1, 0, null);
    private final Map<String, MibContainer2> claims = new LinkedHashMap<>();
    private final List<NotifyDescriptor> bindings = new ArrayList<>();
    private final Map<AgentStateListener, MibContainer2> stateListeners = new LinkedHashMap<>();
    private final Map<String, ClassRec> classes = new LinkedHashMap<>();
    private final LinkedBlockingQueue<Event> queue = new LinkedBlockingQueue<>();
    private final Object progress = new Object();
    private long queued, delivered;
    private Thread dispatcher;
    private volatile boolean running = true;

    private Agent() {
        putValue(new String[] {"Agent", "About", "Version"}, 2, "2.6.10.103", 0, true);
        // the agent's own ATLAS component: its log levels, and its LogLevel as its imperative entry
        putValue(new String[] {"CMP_Agent_v1.6", "ATLAS", "Configuration", "LogLevel"}, 2, "minimum", 0, true);
        makeGroups(new String[] {"CMP_Agent_v1.6", "ATLAS", "Configuration", "LogLevelTable"}, 4);
        putValue(new String[] {"CMP_Agent_v1.6", "@imperative", "i1"}, 2, "/ATLAS/Configuration/LogLevel", 0, true);
        dispatcher = new Thread(this::dispatch, "mibsdk-agent-notify");
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    static MibException err(int code, String detail) {
        return new MibException(code, new Detail(detail));
    }

    void check() throws MibException {
        if (!running)
            throw new MibException(1);
    }

    // ---- paths

    /** The names of an absolute path; a trailing "/" is allowed, "/" gives none. */
    private static String[] names(String path, int code) throws MibException {
        if (path == null || !path.startsWith("/"))
            throw err(code, "invalid path " + path);
        String p = path.substring(1, path.endsWith("/") && path.length() > 1 ? path.length() - 1 : path.length());
        if (p.isEmpty())
            return new String[0];
        String[] n = p.split("/", -1);
        for (String s : n)
            if (s.isEmpty())
                throw err(code, "invalid path " + path);
        return n;
    }

    private static String groupPath(String[] n, int count) {
        StringBuilder sb = new StringBuilder("/");
        for (int i = 0; i < count; i++)
            sb.append(n[i]).append('/');
        return sb.toString();
    }

    private static String valuePath(String[] n) {
        return "/" + String.join("/", n);
    }

    private Node find(String[] n, int count) {
        Node cur = root;
        for (int i = 0; i < count && cur != null; i++)
            cur = cur.kids == null ? null : cur.kids.get(n[i]);
        return cur;
    }

    /** Creates the missing groups of the first count names; fires 16 for each. */
    private Node makeGroups(String[] n, int count) {
        Node cur = root;
        for (int i = 0; i < count; i++) {
            Node next = cur.kids.get(n[i]);
            if (next == null) {
                next = new Node(1, 0, null);
                cur.kids.put(n[i], next);
                fire(16, groupPath(n, i + 1), 1, "");
            } else if (next.kids == null) {
                throw new IllegalStateException(groupPath(n, i + 1) + " is a value");
            }
            cur = next;
        }
        return cur;
    }

    /** Creates or (if overwrite) replaces a value; flags null keeps the old flags (0 for a new value). */
    private void putValue(String[] n, int type, Object value, Integer flags, boolean overwrite) {
        Node parent = makeGroups(n, n.length - 1);
        String name = n[n.length - 1];
        Node old = parent.kids.get(name);
        if (old != null && old.kids != null)
            throw new IllegalStateException(valuePath(n) + " is a group");
        if (old != null && !overwrite)
            return;
        int f = flags != null ? flags : old != null ? old.flags : 0;
        parent.kids.put(name, new Node(type, f, value));
        fire(old == null ? 2 : 1, valuePath(n), type, text(value));
        fire(128, groupPath(n, n.length - 1), 1, "");
    }

    // ---- the tree

    synchronized List<Item> list(String group) throws MibException {
        check();
        String[] n = names(group, 1001);
        Node g = find(n, n.length);
        if (g == null || g.kids == null)
            throw err(1001, group);
        List<Item> res = new ArrayList<>();
        for (Map.Entry<String, Node> e : g.kids.entrySet())
            res.add(new Entry(e.getKey(), e.getValue().type));
        return res;
    }

    synchronized void createGroup(String group) throws MibException {
        check();
        String[] n = names(group, 1000);
        try {
            makeGroups(n, n.length);
        } catch (IllegalStateException ex) {
            throw err(1000, ex.getMessage());
        }
    }

    synchronized void set(String path, int type, Object value, Integer flags) throws MibException {
        check();
        String[] n = names(path, 1000);
        if (n.length == 0 || path.endsWith("/"))
            throw err(1000, "invalid value path " + path);
        try {
            putValue(n, type, value, flags, true);
        } catch (IllegalStateException ex) {
            throw err(1000, ex.getMessage());
        }
    }

    /** The value node at path (1009 if there is none). */
    synchronized Node value(String path) throws MibException {
        Node v = node(path);
        if (v.kids != null || path.endsWith("/"))
            throw err(1009, path);
        return v;
    }

    /** The group or value node at path (1009 if there is none). */
    synchronized Node node(String path) throws MibException {
        check();
        String[] n = names(path, 1009);
        Node v = find(n, n.length);
        if (v == null)
            throw err(1009, path);
        return v;
    }

    /** Group or value: MibException if the path names nothing. */
    synchronized void probe(String path) throws MibException {
        check();
        int code = path != null && path.endsWith("/") ? 1001 : 1009;
        String[] n = names(path, code);
        Node node = find(n, n.length);
        if (node == null || (code == 1001 && node.kids == null))
            throw err(code, path);
    }

    void removeValue(String path) throws MibException {
        remove(path, false);
    }

    void removeGroup(String path) throws MibException {
        remove(path, true);
    }

    /** Asks the listeners (onChanging) without the lock, then removes what is still there. */
    private void remove(String path, boolean group) throws MibException {
        int code = group ? 1001 : 1009;
        int event = group ? 32 : 4;
        String[] n;
        Node node;
        List<NotifyDescriptor> ask = new ArrayList<>();
        synchronized (this) {
            check();
            n = names(path, code);
            node = n.length == 0 ? null : find(n, n.length);
            if (node == null || (node.kids != null) != group)
                throw err(code, path);
            path = group ? groupPath(n, n.length) : valuePath(n);
            for (NotifyDescriptor nd : bindings)
                if (nd.wants(event, path))
                    ask.add(nd);
        }
        String text = group ? "" : text(node.value);
        for (NotifyDescriptor nd : ask)
            if (!nd.listener.onChanging(event, path, (short) node.type, text, nd.userData))
                throw err(1020, path);
        synchronized (this) {
            check();
            Node parent = find(n, n.length - 1);
            node = parent == null || parent.kids == null ? null : parent.kids.get(n[n.length - 1]);
            if (node == null || (node.kids != null) != group)
                throw err(code, path);
            parent.kids.remove(n[n.length - 1]);
            fire(event, path, node.type, group ? "" : text(node.value));
            if (!group)
                fire(128, groupPath(n, n.length - 1), 1, "");
        }
    }

    synchronized void loadDescription(MibContainer2 c, List<Description.Op> ops) throws MibException {
        check();
        if (c.home == null)
            throw err(6000, "the connection has no home path (init was not called)");
        String[] home = names(c.home, 6000);
        try {
            for (Description.Op op : ops) {
                String[] n = Arrays.copyOf(home, home.length + op.names().length);
                System.arraycopy(op.names(), 0, n, home.length, op.names().length);
                if (op.type() == 1)
                    makeGroups(n, n.length);
                else
                    putValue(n, op.type(), op.value(), op.flags(), false);
            }
        } catch (IllegalStateException ex) {
            throw err(6000, ex.getMessage());
        }
    }

    /** Value text for notifications and string reads: Bool True/False, numbers decimal, bytes \xHH. */
    static String text(Object v) {
        if (v instanceof Boolean)
            return (Boolean) v ? "True" : "False";
        if (v instanceof byte[]) {
            StringBuilder sb = new StringBuilder();
            for (byte b : (byte[]) v)
                sb.append(String.format("\\x%02X", b & 0xff));
            return sb.toString();
        }
        return String.valueOf(v);
    }

    // ---- connections and notifications

    synchronized void init(MibContainer2 c, String name, String version, String home) throws MibException {
        check();
        MibContainer2 holder = claims.get(home);
        if (holder != null && holder != c)
            throw err(7, home);
        String[] n = names(home, 1000);
        String[] imp = Arrays.copyOf(n, n.length + 1);
        imp[n.length] = "@imperative";
        try {
            makeGroups(imp, imp.length);
        } catch (IllegalStateException ex) {
            throw err(1000, ex.getMessage());
        }
        claims.put(home, c);
        c.home = home;
        c.appClass = registerClass(name, version);
        c.appInstance = newInstance(c.appClass, name, home);
    }

    /** Drops a connection's claims, bindings and agent state listeners. */
    void release(MibContainer2 c) {
        synchronized (this) {
            claims.values().removeIf(x -> x == c);
            for (NotifyDescriptor nd : bindings)
                if (nd.conn == c)
                    nd.active = false;
            bindings.removeIf(nd -> nd.conn == c);
            stateListeners.values().removeIf(x -> x == c);
        }
        c.getAliveRequest().delete();
        c.getConnectionPointContainer().delete();
    }

    synchronized NotifyDescriptor bind(MibContainer2 c, String path, int mask, SmartNotificationListener l, long userData)
            throws MibException {
        check();
        names(path, 1000);
        NotifyDescriptor nd = new NotifyDescriptor(c, path.endsWith("/") ? path : path + "/", mask, l, userData);
        bindings.add(nd);
        return nd;
    }

    synchronized void unbind(NotifyDescriptor nd) {
        if (nd != null) {
            nd.active = false;
            bindings.remove(nd);
        }
    }

    /** Queues onChange for every binding that wants it; called with the lock held, so in tree order. */
    private void fire(int event, String path, int type, String text) {
        for (NotifyDescriptor nd : bindings)
            if (nd.wants(event, path)) {
                synchronized (progress) {
                    queued++;
                }
                queue.add(new Event(nd, event, path, type, text));
            }
    }

    /** Waits (at most two seconds) until every change queued so far has been delivered. */
    void awaitDelivery() {
        if (Thread.currentThread() == dispatcher)
            return;
        long deadline = System.currentTimeMillis() + 2000;
        synchronized (progress) {
            long target = queued;
            for (long left = 2000; delivered < target && left > 0; left = deadline - System.currentTimeMillis()) {
                try {
                    progress.wait(left);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void dispatch() {
        while (true) {
            try {
                Event e = queue.take();
                if (e.nd().active)
                    e.nd().listener.onChange(e.event(), e.path(), (short) e.type(), e.text(), e.nd().userData);
            } catch (Throwable ex) {
                // a failing listener does not stop the agent
            }
            synchronized (progress) {
                delivered++;
                progress.notifyAll();
            }
        }
    }

    synchronized void bindState(MibContainer2 c, AgentStateListener l) throws MibException {
        check();
        stateListeners.put(l, c);
    }

    synchronized void unbindState(AgentStateListener l) {
        stateListeners.remove(l);
    }

    boolean isRunning() {
        return running;
    }

    void setRunning(boolean run) {
        List<AgentStateListener> ls;
        synchronized (this) {
            if (running == run)
                return;
            running = run;
            ls = new ArrayList<>(stateListeners.keySet());
        }
        for (AgentStateListener l : ls) {
            if (run)
                l.onAgentAlive();
            else
                l.onAgentDie();
        }
    }

    // ---- trace classes and instances

    synchronized ClassRec registerClass(String name, String version) throws MibException {
        check();
        return classes.computeIfAbsent(name + '\n' + version, k -> new ClassRec(name, version));
    }

    /** The class of that name with the highest version that is at least the one asked, or null. */
    synchronized ClassRec findClass(String name, String version) throws MibException {
        check();
        int[] least = versionParts(version);
        return classes.values().stream()
                .filter(c -> c.name.equals(name) && Arrays.compare(versionParts(c.version), least) >= 0)
                .max(Comparator.comparing(c -> versionParts(c.version), Arrays::compare)).orElse(null);
    }

    /** major.minor.revision.build as the library's Version reads them: a missing or bad part, and those after it, are 0. */
    private static int[] versionParts(String version) {
        int[] res = new int[4];
        String[] s = version.split("\\.", -1);
        try {
            for (int i = 0; i < 4 && i < s.length; i++)
                res[i] = Integer.parseInt(s[i]);
        } catch (NumberFormatException ex) {
            // the parts from here on stay 0
        }
        return res;
    }

    synchronized List<ClassDescriptor> enumClass() throws MibException {
        check();
        ClassList res = new ClassList();
        res.addAll(classes.values());
        return res;
    }

    synchronized InstRec newInstance(ClassDescriptor cd, String name, String home) throws MibException {
        check();
        ClassRec c = (ClassRec) cd;
        return c.instances.computeIfAbsent(name, k -> new InstRec(c, name, home));
    }

    synchronized void deleteInstance(InstanceDescriptor id) throws MibException {
        check();
        InstRec i = (InstRec) id;
        i.cls.instances.remove(i.name, i);
    }
}
