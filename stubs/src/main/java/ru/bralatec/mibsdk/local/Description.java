// Stand-in for the MIB agent's SDK: reads an application's ATLAS description (XML) into MIB items.
package ru.bralatec.mibsdk.local;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import ru.bralatec.mibsdk.MibException;

/**
 * Inside the root element (the description's header element), nested {@code <group name="..">}
 * elements mirror the tree under the home path and {@code <value name=".." type=".." flags="..">text</value>}
 * elements create values. Other elements are skipped with their contents.
 */
final class Description {

    /** A group (type 1) or a value, its names relative to the home path. */
    record Op(String[] names, int type, int flags, Object value) {
    }

    private static final Map<String, Integer> TYPES = Map.ofEntries(Map.entry("string", 2), Map.entry("byte", 3),
            Map.entry("word", 4), Map.entry("dword", 5), Map.entry("dword64", 6), Map.entry("short", 7),
            Map.entry("int", 8), Map.entry("long", 9), Map.entry("int64", 10), Map.entry("float", 11),
            Map.entry("double", 12), Map.entry("bool", 13), Map.entry("time", 14), Map.entry("date", 15),
            Map.entry("datetime", 16), Map.entry("password", 17), Map.entry("widestring", 18),
            Map.entry("octetstring", 19));

    private Description() {
    }

    /**
     * The application's items, then those of each Library description beside the file, under
     * {@code @libs/LIB_<name>_v<major>.<minor>/} with an {@code @imperative} group of their own.
     */
    static List<Op> read(String file) throws MibException {
        List<Op> ops = new ArrayList<>();
        walk(parse(new File(file)), new ArrayList<>(), ops);
        File[] siblings = new File(file).getAbsoluteFile().getParentFile().listFiles();
        for (File f : siblings == null ? new File[0] : siblings) {
            if (!f.getName().endsWith(".xml") || f.equals(new File(file).getAbsoluteFile()))
                continue;
            Element lib;
            try {
                lib = parse(f);
            } catch (MibException ex) {
                continue; // not a description of this set
            }
            Node about = lib.getElementsByTagName("about").item(0);
            if (!lib.getTagName().equalsIgnoreCase("Library") || about == null)
                continue;
            String[] v = (((Element) about).getAttribute("version") + ".0").split("\\.");
            List<String> home = List.of("@libs", "LIB_" + lib.getAttribute("name") + "_v" + v[0] + "." + v[1]);
            ops.add(new Op(new String[] {home.get(0), home.get(1), "@imperative"}, 1, 0, null));
            walk(lib, home, ops);
        }
        return ops;
    }

    private static Element parse(File file) throws MibException {
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler());
            return db.parse(file).getDocumentElement();
        } catch (Exception ex) {
            throw Agent.err(6000, file + ": " + ex.getMessage());
        }
    }

    private static void walk(Element parent, List<String> names, List<Op> ops) throws MibException {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element e) || !(e.getTagName().equals("group") || e.getTagName().equals("value")))
                continue;
            String name = e.getAttribute("name");
            if (name.isEmpty() || name.contains("/"))
                throw Agent.err(6000, "bad " + e.getTagName() + " name '" + name + "' in /" + String.join("/", names));
            List<String> path = new ArrayList<>(names);
            path.add(name);
            String[] a = path.toArray(new String[0]);
            if (e.getTagName().equals("group")) {
                ops.add(new Op(a, 1, 0, null));
                walk(e, path, ops);
                continue;
            }
            String where = "value " + String.join("/", path);
            Integer type = TYPES.get(e.getAttribute("type"));
            if (type == null)
                throw Agent.err(6000, where + ": unknown type '" + e.getAttribute("type") + "'");
            try {
                String flags = e.getAttribute("flags").trim();
                ops.add(new Op(a, type, flags.isEmpty() ? 0 : Integer.parseInt(flags), parse(type, e.getTextContent())));
            } catch (IllegalArgumentException ex) {
                throw Agent.err(6000, where + ": bad value or flags (" + ex.getMessage() + ")");
            }
        }
    }

    private static Object parse(int type, String text) {
        String t = text.trim();
        switch (type) {
            case 2, 17:
                return text;
            case 11:
                return Float.parseFloat(t);
            case 12:
                return Double.parseDouble(t);
            case 13:
                if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false"))
                    return Boolean.parseBoolean(t);
                throw new IllegalArgumentException("not a bool: " + t);
            case 14, 15, 16:
                String form = type == 14 ? "\\d\\d:\\d\\d:\\d\\d" : type == 15 ? "\\d\\d\\.\\d\\d\\.\\d{4}"
                        : "\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d";
                if (t.isEmpty() || t.matches(form))
                    return t;
                throw new IllegalArgumentException("bad time/date: " + t);
            case 18:
                return text.getBytes(StandardCharsets.UTF_16BE);
            case 19:
                String hex = t.replaceAll("\\s", "");
                if (hex.length() % 2 != 0)
                    throw new IllegalArgumentException("odd hex length");
                byte[] b = new byte[hex.length() / 2];
                for (int i = 0; i < b.length; i++)
                    b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                return b;
            default:
                return Long.parseLong(t);
        }
    }
}
