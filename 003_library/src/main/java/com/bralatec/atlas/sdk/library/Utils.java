/*
 * Static helpers for the container library: mapping numeric and textual type codes to Type,
 * formatting exceptions, escaping and unescaping paths with an '&'-plus-hex byte scheme in the
 * configured screen codepage, splitting and matching slash-separated paths, and choosing
 * connection flags per container type. A static initializer reads the system properties
 * "atlas.suffix" and "atlas.suffix.<app>" once, at class load, into a global suffix and
 * per-application suffix tables. It also marks suffixes holding characters other than ASCII
 * letters and digits, so that getAppSuffix and getAppWithSuffix later throw for them. Agent
 * version and application container name are plain static fields shared by every caller.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.mib.Type;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import ru.bralatec.mibsdk.MibDescriptor;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class Utils {

    private static final String EMPTY = "";
    private static final String DOT = ".";
    private static final String LEFT = " (";
    private static final String RIGHT = ")";
    private static final String END = "\n";
    private static final String pattern = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890<!.[]@&()_->";
    private static final String GLOBAL_SUFFIX;
    private static final Object GLOBAL_EXCEPTION;

    /**
     * Strips one pair of enclosing double quotes. A lone '"' counts as both first and last
     * character, so Math.max keeps substring(1, 1) valid and the result is "".
     */
    protected static String trimQuotes(String str_value) {
        if ((str_value.length() > 0) && (str_value.charAt(0) == '"') && (str_value.charAt(str_value.length() - 1) == '"'))
            return str_value.substring(1, Math.max(1, str_value.length() - 1));
        else
            return str_value;
    }

    /**
     * Removes at most one trailing NUL character, so "ab\0\0" becomes "ab\0". An empty string is
     * returned as is.
     */
    protected static String chopZeroTerminator(String str_value) {
        if (str_value.length() > 0) {
            int last_char_pos = str_value.length() - 1;
            if (str_value.charAt(last_char_pos) == 0)
                return str_value.substring(0, last_char_pos);
        }
        return str_value;
    }

    /**
     * Maps native numeric type codes to Type. Codes 8 and 9 both give typeInteger, and any
     * unlisted code gives typeUnknown.
     */
    protected static Type convertType(short type) {
        Type result = Type.typeUnknown;
        switch (type) {
            case 2:
                result = Type.typeString;
                break;
            case 17:
                result = Type.typePassword;
                break;
            case 18:
                result = Type.typeWideString;
                break;
            case 13:
                result = Type.typeBoolean;
                break;
            case 10:
                result = Type.typeInteger64;
                break;
            case 6:
                result = Type.typeDword64;
                break;
            case 8:
            case 9:
                result = Type.typeInteger;
                break;
            case 5:
                result = Type.typeDword;
                break;
            case 12:
                result = Type.typeDouble;
                break;
            case 14:
                result = Type.typeTime;
                break;
            case 15:
                result = Type.typeDate;
                break;
            case 16:
                result = Type.typeDateTime;
                break;
            case 19:
                result = Type.typeOctetString;
                break;
            default:
                result = Type.typeUnknown;
        }
        return result;
    }

    /**
     * Matches the name case-sensitively against each constant's toString(). typeContextVar and
     * typeQName can only be reached here, not through the numeric overload. A null argument throws
     * NullPointerException.
     */
    protected static Type convertType(String type) {
        if (type.equals(Type.typeString.toString()))
            return Type.typeString;
        if (type.equals(Type.typeBoolean.toString()))
            return Type.typeBoolean;
        if (type.equals(Type.typeDouble.toString()))
            return Type.typeDouble;
        if (type.equals(Type.typeDword.toString()))
            return Type.typeDword;
        if (type.equals(Type.typeDword64.toString()))
            return Type.typeDword64;
        if (type.equals(Type.typeInteger.toString()))
            return Type.typeInteger;
        if (type.equals(Type.typeInteger64.toString()))
            return Type.typeInteger64;
        if (type.equals(Type.typePassword.toString()))
            return Type.typePassword;
        if (type.equals(Type.typeTime.toString()))
            return Type.typeTime;
        if (type.equals(Type.typeDate.toString()))
            return Type.typeDate;
        if (type.equals(Type.typeDateTime.toString()))
            return Type.typeDateTime;
        if (type.equals(Type.typeContextVar.toString()))
            return Type.typeContextVar;
        if (type.equals(Type.typeWideString.toString()))
            return Type.typeWideString;
        if (type.equals(Type.typeOctetString.toString()))
            return Type.typeOctetString;
        if (type.equals(Type.typeQName.toString()))
            return Type.typeQName;
        return Type.typeUnknown;
    }

    private static String getLineStr(int line) {
        return LEFT + String.valueOf(line) + RIGHT;
    }

    /**
     * Builds the message followed by one "class.method (line)" line per stack frame, without
     * causes. A null throwable gives "", and a null message leaves only the leading newline.
     */
    public static String getExMsg(Throwable e) {
        String localized = e == null ? null : e.getLocalizedMessage();
        if (localized == null)
            localized = EMPTY;
        String result = e == null ? EMPTY : localized + END;
        if (e != null) {
            StackTraceElement[] stack = e.getStackTrace();
            for (StackTraceElement el : stack)
                result += el.getClassName() + DOT + el.getMethodName()
                        + getLineStr(el.getLineNumber()) + END;
        }
        return result;
    }

    /**
     * Unlike getExMsg, this returns the full printStackTrace output, including any cause chain.
     */
    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * True when the character is in the pattern set, and also for '/' when slash is set. '&' is in
     * the set, so callers must double it themselves.
     */
    private static boolean checkSymbol(Character symbol, boolean slash) {
        boolean res = pattern.indexOf(symbol) >= 0;
        if (slash)
            res |= symbol == '/';
        return res;
    }

    public static String screenKeyPath(String key) {
        return screenKeyPath(key, false);
    }

    /**
     * Characters in the pattern set pass through, '&' becomes "&&", and '@' (unless ignoreAmp)
     * plus every other character becomes '&' and two lowercase hex digits of its byte. '/' is
     * always escaped here, so in an ASCII-compatible codepage "a/b" becomes "a&2fb". Char i is
     * paired with byte i of the encoded key.
     */
    public static String screenKeyPath(String key, boolean ignoreAmp) {
        String res = "";
        String codepage = ContainerEnvironment.getScreenCodepageName();
        try {
            byte[] str = key.getBytes(codepage);
            int len = str.length;

            for (int i = 0; i < len; ++i) {
                byte cur_byte = str[i];
                Character symbol = key.charAt(i);
                String cur_char;
                if (!ignoreAmp && symbol == '@') {
                    // Formatting a Byte with %02x yields an unsigned two-digit value, so byte -1
                    // prints as "ff".
                    cur_char = String.format("&%02x", cur_byte);
                } else if (checkSymbol(symbol, false)) {
                    if (symbol != '&') {
                        cur_char = symbol.toString();
                    } else {
                        cur_char = "&&";
                    }
                } else {
                    cur_char = String.format("&%02x", cur_byte);
                }
                res += cur_char;
            }
        } catch (UnsupportedEncodingException ex) {
        }
        return res;
    }

    /**
     * Uses the same escaping as screenKeyPath, except that '/' passes through outside a {...}
     * namespace and '@' follows the pattern set. Inside braces, '/' is escaped.
     */
    public static String screenPath(String path) {
        String res = "";
        String codepage = ContainerEnvironment.getScreenCodepageName();
        boolean inURI = false;
        try {
            byte[] str = path.getBytes(codepage);
            int len = str.length;

            for (int i = 0; i < len; ++i) {
                byte cur_byte = str[i];
                Character symbol = path.charAt(i);
                // The state flips before the current character is checked. This only affects '/',
                // because the braces are not in the pattern set and are always escaped. A '}' with
                // no open '{' changes nothing.
                if (symbol == '{') { //URI-namespace
                    inURI = true;
                } else if (symbol == '}') {
                    if (inURI) {
                        inURI = false;
                    }
                }
                String cur_char;
                if (checkSymbol(symbol, !inURI)) {
                    if (symbol != '&') {
                        cur_char = symbol.toString();
                    } else {
                        cur_char = "&&";
                    }
                } else {
                    cur_char = String.format("&%02x", cur_byte);
                }
                res += cur_char;
            }
        } catch (UnsupportedEncodingException ex) {
        }
        return res;
    }

    //Function "unscreenPath" is the opposite of "screenPath".
    public static String unscreenPath(String path) {
        // Decoding rules: "&&" gives '&', '&' plus two hex digits gives that byte, and "& " keeps
        // the '&' while the space is handled as the next character. Other characters are cast to
        // their low byte. For example, "a&20b" decodes to "a b" in an ASCII-compatible codepage.
        // Input must not end in a lone '&', because charAt(i + 1) would throw.
        String res = "";
        int path_len = path.length();
        // Output never has more bytes than the input has characters, so this size is enough. It is
        // trimmed to count below.
        byte[] byte_res = new byte[path_len];
        int count = 0;

        for (int i = 0; i < path_len; ++i) {
            char cur_symbol = path.charAt(i);
            byte cur_byte;
            if (cur_symbol == '&') {
                if (path.charAt(i) == '&' && path.charAt(i + 1) == '&') {
                    cur_byte = '&';
                    ++i;
                } else if (path.charAt(i + 1) != ' ') {
                    //Hex code of a byte in the screen codepage
                    String byte_value_str = path.substring(i + 1, i + 3);
                    try {
                        cur_byte = (byte) Integer.parseInt(byte_value_str, 16);
                        i += 2;
                    } catch (NumberFormatException ex) {
                        cur_byte = (byte) cur_symbol;
                    }
                } else {
                    cur_byte = '&';
                }
            } else {
                cur_byte = (byte) cur_symbol;
            }
            byte_res[count++] = cur_byte;
        }
        // An empty path, or an unsupported codepage, gives "".
        if (count > 0) {
            byte_res = Arrays.copyOf(byte_res, count);
            try {
                String codepage = ContainerEnvironment.getScreenCodepageName();
                res = new String(byte_res, codepage);
            } catch (UnsupportedEncodingException ex) {
            }
        }
        return res;
    }

    /**
     * Performs a literal, non-regex replacement, scanning left to right without overlap: replacing
     * "aa" with "b" in "aaa" gives "ba".
     */
    public static String replaceAll(String source, String replacing, String replacement) {
        StringBuilder result = new StringBuilder();
        int pos = source.indexOf(replacing);
        int begin = 0;
        int replacing_len = replacing.length();
        while (pos >= 0) {
            result.append(source.substring(begin, pos));
            result.append(replacement);
            begin = pos + replacing_len;
            pos = source.indexOf(replacing, begin);
        }
        result.append(source.substring(begin));
        return result.toString();
    }

    /**
     * A null entity means the container entity is closed. The message embeds the caller's stack
     * taken from a fresh Throwable.
     */
    public static void checkEntity(Object obj) {
        if (obj == null) {
            throw new RuntimeException(String.format("Used closed container entity. Stack: %s",
                    Utils.getExMsg(new Throwable())));
        }
    }

    /**
     * The cast truncates milliseconds toward zero, so 1999 ms gives 1.
     */
    public static long getTimeSec() {
        return (long) (new Date().getTime() * 0.001);
    }

    /**
     * Ignores one trailing slash: "/a/b/" and "/a/b" both give "b", "b" gives "b", and "/" or ""
     * give "".
     */
    public static String getLastPathName(String path) {
        String result = EMPTY;
        int last_symbol = path.length() - 1;
        int last_slash = -1;
        if (path.endsWith("/")) {
            last_slash = last_symbol;
        }

        int begin_slash;
        if (last_slash >= 0) {
            begin_slash = path.lastIndexOf('/', last_slash - 1);
        } else {
            begin_slash = path.lastIndexOf('/');
        }

        int begin_symbol = 0;
        if (begin_slash >= 0) {
            begin_symbol = begin_slash + 1;
        }

        if (last_slash >= 0) {
            result = path.substring(begin_symbol, last_slash);
        } else {
            result = path.substring(begin_symbol);
        }
        return result;
    }

    /**
     * Skips one leading slash and returns up to the next slash: "/a/b" and "a/b" give "a". The
     * path must be non-empty, or charAt(0) throws.
     */
    public static String getFirstPathName(String path) {
        String result = EMPTY;
        int first_symbol = 0;
        if (path.charAt(0) == '/') {
            first_symbol = 1;
        }
        int last_slash = path.indexOf('/', first_symbol);
        if (last_slash >= 0) {
            result = path.substring(first_symbol, last_slash);
        } else {
            result = path.substring(first_symbol);
        }
        return result;
    }

    /**
     * Application and SL containers always support notifications. SA and SE containers support
     * them only with a null or empty session id, and all other types do not.
     */
    private static boolean checkNotificationsSupport(GenericContainer container) {
        ContainerType type = container.getType();
        return type == ContainerType.containerApplication
                || type == ContainerType.containerSL
                || ((type == ContainerType.containerSA || type == ContainerType.containerSE)
                && (container.getSessionId() == null || container.getSessionId().isEmpty()));
    }

    /**
     * Returns the same answer as checkNotificationsSupport, but raises the
     * unsupported-notification alarm first when core alarms are available.
     */
    protected static boolean checkNotificationsSupportAndAlarm(GenericContainer container) {
        if (!checkNotificationsSupport(container)) {
            if (container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseNotificationIsUnsupported(container.getName(), container.getType()
                        .toString());
            }
            return false;
        }
        return true;
    }

    /**
     * Both maps are keyed by application name and filled only by the static initializer. Suffix
     * values include the leading '_'. EXCEPTIONS holds a marker only for applications whose suffix
     * is invalid.
     */
    private static final Map<String, String> SUFFIXS = new HashMap<String, String>();
    private static final Map<String, Object> EXCEPTIONS = new HashMap<String, Object>();

    static {
        // "atlas.suffix.<app>=x" stores "_x" for that app. An empty per-app value is skipped, so
        // that app falls back to the global suffix.
        final String SUFFIX_KEY = "atlas.suffix";
        final String SUFFIX_KEY_ = SUFFIX_KEY + '.';
        String globalSuffix = null;
        Properties p = System.getProperties();
        Set<Object> keys = p.keySet();
        for (Object o : keys) {
            if (o == null)
                continue;
            String key = o.toString();
            if (key.startsWith(SUFFIX_KEY_)) {
                String app = key.substring(SUFFIX_KEY_.length());
                String suffix = p.getProperty(key);
                if (suffix != null && suffix.length() > 0) {
                    suffix = '_' + suffix;
                    SUFFIXS.put(app, suffix);
                    Object ex = getException(suffix);
                    if (ex != null)
                        EXCEPTIONS.put(app, ex);
                }
            } else if (key.equals(SUFFIX_KEY)) {
                // An empty global value yields "_". getException strips the '_' and finds nothing
                // to reject, so "_" counts as valid.
                globalSuffix = '_' + p.getProperty(key);
            }
        }

        // Without the global property, the suffix is empty and names stay unchanged.
        if (globalSuffix == null)
            globalSuffix = EMPTY;
        GLOBAL_SUFFIX = globalSuffix;
        GLOBAL_EXCEPTION = getException(GLOBAL_SUFFIX);
    }

    // Returns a non-null marker if the suffix contains anything but ASCII letters and digits.
    private static Object getException(String suffix) {
        // Removes the single '_' that the initializer prepends, so "_my-app" is marked because of
        // its '-'. An empty suffix gives null.
        if (suffix.length() > 0) {
            if (suffix.charAt(0) == '_')
                suffix = suffix.substring(1);
            for (int i = 0; i < suffix.length(); i++) {
                char c = suffix.charAt(i);
                if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')
                    continue;
                return new Object();
            }
        }
        return null;
    }

    /**
     * An invalid per-app suffix throws. An app with no suffix of its own uses the global one, and
     * throws if that is invalid. A valid own suffix wins even when the global one is invalid. With
     * only atlas.suffix=dev set, any app gets "_dev".
     */
    public static String getAppSuffix(String appName) throws AtlasException {
        Object ex = EXCEPTIONS.get(appName);
        String suffix = SUFFIXS.get(appName);
        if (ex != null) {
            final String text = "Container " + appName
                    + ": initialization error; Invalid suffix: "
                    + suffix
                    + "; ";
            throw new AtlasExceptionImpl(text);
        } else if (suffix == null && GLOBAL_EXCEPTION != null) {
            final String text = "Container " + appName
                    + ": initialization error; Invalid global suffix: "
                    + GLOBAL_SUFFIX
                    + "; ";
            throw new AtlasExceptionImpl(text);
        }
        return suffix == null ? GLOBAL_SUFFIX : suffix;
    }

    /**
     * Names starting with "LIB_" are returned unchanged. With the global suffix "_dev", "Foo"
     * becomes "Foo_dev". A null name appends "null" and skips the suffix lookup.
     */
    public static String getAppWithSuffix(String appName) throws AtlasException {
        StringBuilder sb = new StringBuilder();
        sb.append(appName);
        if (appName != null && !appName.startsWith("LIB_"))
            sb.append(getAppSuffix(appName));
        return sb.toString();
    }

    /**
     * Tests existence by fetching and then freeing the object. Any MibException from either call
     * is reported as absent.
     */
    public static boolean isMibGroupExist(String path, LocalClient lc) {
        try {
            MibDescriptor md = new MibDescriptor();
            lc.getObject(path, md, 0);
            lc.freeObject(md);
            return true;
        } catch (MibException ex) {
            return false;
        }
    }

    /**
     * The values nest by bits: 48 is 16|32, 112 is 48|64, and 128 is a separate bit that the Atlas
     * variant ORs in.
     */
    private static final long PLv3Flags = 16L;
    private static final long PLv3StatusFlags = 48L;
    private static final long PLv3StatusBPFlags = 112L;
    private static final long PLv3NoStatus = 128L;

    /**
     * Portlet and BA containers get the status flags here, but fall to the default in
     * getConnectionFlags4Atlas.
     */
    public static long getConnectionFlags(ContainerType cont_type) {
        switch (cont_type) {
            case containerApplication:
            case containerSA:
            case containerSE:
            case containerPortlet:
            case containerBA:
                return PLv3StatusFlags;
            case containerBP:
                return PLv3StatusBPFlags;
            default:
                return PLv3Flags;
        }
    }

    /**
     * Each result carries the 128 bit. For example, containerSE gives 16|128 = 144 here, against
     * 48 from getConnectionFlags.
     */
    public static long getConnectionFlags4Atlas(ContainerType cont_type) {
        switch (cont_type) {
            case containerApplication:
            case containerSA:
                return PLv3StatusFlags | PLv3NoStatus;
            case containerBP:
                return PLv3StatusBPFlags | PLv3NoStatus;
            default:
                return PLv3Flags | PLv3NoStatus;
        }
    }

    /**
     * Parses "{uri}local". The text must start with '{' and its last '}' must be at index 3 or
     * later, so "{ab}x" gives uri "ab" and local "x", while "{a}x" gives null. Any exception from
     * QName also gives null.
     */
    public static QName createQName(String qname) {
        int i = qname.lastIndexOf('}');

        if (qname.length() > 2 && qname.charAt(0) == '{' && i > 2) {
            try {
                String uri = qname.substring(1, i);
                String lp = qname.substring(i + 1);
                return new QName(uri, lp);
            } catch (Exception e) {
            }
        }

        return null;
    }

    // '*' in the mask matches one whole path segment.
    public static boolean isMatch(String path, String mask) {
        int p = 0;
        int m = 0;
        int lenPath = path.length();
        int lenMask = mask.length();

        while (m < lenMask) {
            char chM = mask.charAt(m++);
            if (chM == '*') {
                for (; m < lenMask; m++) {
                    if (mask.charAt(m) == '/') {
                        break;
                    }
                }
                for (; p < lenPath; p++) {
                    if (path.charAt(p) == '/') {
                        break;
                    }
                }
            } else {
                if (p == lenPath || path.charAt(p++) != chM) {
                    return false;
                }
            }
        }
        return p == lenPath && m == lenMask;
    }

    /**
     * Removes the leading "/segment": "/a/b/c" gives "/b/c". "/a", and paths without a leading
     * slash, are returned unchanged.
     */
    public static String removeFirstPathName(String path) {
        if (path.length() >= 2 && path.charAt(0) == '/') {
            int idx = path.indexOf('/', 2);
            return idx != -1 ? path.substring(idx) : path;
        } else {
            return path;
        }
    }

    /**
     * Both values stay null until their setters are called. Access is unsynchronized.
     */
    private static String agentVersion = null;
    private static String applicationContainerName = null;

    public static String getAgentVersion() {
        return agentVersion;
    }

    public static void setAgentVersion(String agentVersion) {
        Utils.agentVersion = agentVersion;
    }

    public static String getApplicationContainerName() {
        return applicationContainerName;
    }

    public static void setApplicationContainerName(String applicationContainerName) {
        Utils.applicationContainerName = applicationContainerName;
    }

    /**
     * BP containers use a path without the "Core/" prefix.
     */
    public static String getLogLevelPath(ContainerType cont_type) {
        if (cont_type != ContainerType.containerBP) {
            return "Core/Configuration/LogLevel";
        } else {
            return "Configuration/LogLevel";
        }
    }

}
