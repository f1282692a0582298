/*
 * Holds one typed value of a MIB variable together with the path and name that identify it. Each
 * type-specific setter writes the field for its type, records the type tag and marks the value
 * present. The public typed getters check presence and tag. On a match they return the stored
 * field; otherwise they return a default and raise an alarm through the container's core alarms,
 * when a container is set. The copy constructor rebuilds a value through the source's typed
 * getters and then takes over its identity fields. Equality and hashing use only path and name.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Type;
import com.bralatec.atlas.sdk.iface.mib.Value;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import javax.xml.namespace.QName;

import static com.bralatec.atlas.sdk.iface.mib.Type.*;

/**
 * Works as a tagged union: only the field that matches type is meaningful, and the other fields
 * keep whatever an earlier setter left in them.
 */
class ValueImpl implements Value {

    /**
     * False until a typed setter runs; while it is false, getType reports typeUnknown and every
     * typed getter returns its default.
     */
    private boolean hasValue = false;
    /**
     * Starts as typeInteger, but getType hides this behind typeUnknown until a value is set;
     * toString reads the field directly, so a fresh value prints as 0.
     */
    private Type type = typeInteger;
    /**
     * Shared by string, wide-string and QName values, and mirrored from enumValue by setEnumValue,
     * so getString and getWidestring read the same storage.
     */
    private String stringValue = "";
    private String passwordValue = "";
    private long dateValue = 0;
    private long timeValue = 0;
    private long dateTimeValue = 0;
    private boolean boolValue = false;
    private double doubleValue = 0;
    private long dwordValue = 0L;
    private long dword64Value = 0L;
    private int IntValue = 0;
    private long Int64Value = 0L;
    /**
     * Handed out as-is by getOctetString, with no copy.
     */
    private byte[] byteValue = new byte[0];
    private String enumValue = "";

    /**
     * Source of alarms; while it is null (before setContainer or after release), getters signal
     * failures only through their default return values.
     */
    private GenericContainer container = null;
    private String path = "";
    private String name = "";

    /**
     * Volatile, so a flag written on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile boolean imperative = false;

    /**
     * Path prefix up to and including the last slash; it stays null for a copy built from a source
     * that is neither ValueImpl nor Key.
     */
    private String parent_path = null;

    /**
     * Uses the text after the last slash as the name, e.g. "/sys/cpu/load" gives name "load"; a
     * path with no slash is its own name.
     */
    protected ValueImpl(String _path) {
        this(_path.substring(_path.lastIndexOf("/") + 1), _path);
    }

    protected ValueImpl(String _short_path, String _path) {
        // lastIndexOf returns -1 when there is no slash, so i is 0 and parent_path becomes empty;
        // for "/sys/cpu/load", i is 9 and parent_path is "/sys/cpu/". The name comes from
        // _short_path as given and is not derived here.
        int i = _path.lastIndexOf("/") + 1;
        if (i >= 0) {
            name = _short_path;
            path = _path;
            parent_path = _path.substring(0, i);
        }
    }

    protected ValueImpl(Value src) {
        copy(src);
    }

    /**
     * Dispatches on src.getType(), so a source with no value (typeUnknown) matches no branch and
     * nothing is stored. Each branch reads through the public getter of that type and writes
     * through the matching setter, which also sets this.type and hasValue. Octet strings are
     * cloned so that the copy does not share the array with src.
     */
    private void copy(final Value src) {
        Type tp = src.getType();

        if (tp == typeBoolean)
            setBoolValue(src.getBool());
        else if (tp == typeDateTime)
            setDateTimeValue(src.getDateTime());
        else if (tp == typeDate)
            setDateValue(src.getDate());
        else if (tp == typeTime)
            setTimeValue(src.getTime());
        else if (tp == typeDouble)
            setDoubleValue(src.getDouble());
        else if (tp == typeDword)
            setDwordValue(src.getDword());
        else if (tp == typeDword64)
            setDword64Value(src.getDword64());
        else if (tp == typeEnum)
            setEnumValue(src.getString());
        else if (tp == typeInteger)
            setIntValue(src.getInt());
        else if (tp == typeInteger64)
            setInt64Value(src.getInt64());
        else if (tp == typeOctetString)
            setOctetStringValue(src.getOctetString().clone());
        else if (tp == typePassword)
            setPasswordValue(src.getPassword());
        else if (tp == typeString)
            setStringValue(src.getString());
        else if (tp == typeWideString)
            setWideStringValue(src.getWidestring());
        else if (tp == typeQName)
            setQNameValue(src.getString());
        // Identity, container and flags are taken over only from these sources; copying hasValue
        // last keeps the copy's presence equal to the source's, and the container reference is
        // shared, not duplicated.
        if (src instanceof ValueImpl || src instanceof Key) {
            container = ((ValueImpl) src).container;
            path = ((ValueImpl) src).path;
            name = ((ValueImpl) src).name;
            parent_path = ((ValueImpl) src).parent_path;
            imperative = ((ValueImpl) src).imperative;
            hasValue = ((ValueImpl) src).hasValue;
        }
    }

    /**
     * Formats by the raw type field, not by getType, so it renders the stored or default contents
     * even when no value is set; passwords are masked, and an unlisted type gives an empty string.
     */
    public String toString() {
        if (type == typeBoolean) {
            return String.valueOf(isBoolValue());
        } else if (type == typeDateTime) {
            // Treats the stored long as milliseconds since the epoch, as java.util.Date does, and
            // uses Date's default format.
            return new Date(getDateTimeValue()).toString();
        } else if (type == typeDate) {
            return String.valueOf(getDateValue());
        } else if (type == typeTime) {
            return String.valueOf(getTimeValue());
        } else if (type == typeDouble) {
            return String.valueOf(getDoubleValue());
        } else if (type == typeDword) {
            return String.valueOf(getDwordValue());
        } else if (type == typeDword64) {
            return String.valueOf(getDword64Value());
        } else if (type == typeEnum) {
            return getString();
        } else if (type == typeInteger) {
            return String.valueOf(getIntValue());
        } else if (type == typeInteger64) {
            return String.valueOf(getInt64Value());
        } else if (type == typeOctetString) {
            int i;
            String res = "";
            if (getByteValue() != null)
                for (byte b : getByteValue()) {
                    // Masks to 0..255 so that negative bytes print as their unsigned value: bytes
                    // {10, -1} become "0x0a 0xff", and an empty array gives an empty string.
                    i = b & 0xFF;
                    if (res.length() > 0) {
                        res = res + ' ';
                    }
                    res = res + "0x";
                    // Pads single hex digits, since Integer.toString(i, 16) adds no leading zero.
                    if (i < 16) {
                        res = res + '0';
                    }
                    res = res + Integer.toString(i, 16);
                }
            return res;
        } else if (type == typeWideString) {
            return getStringValue();
        } else if (type == typePassword) {
            return "<???>";
        } else if (type == typeString) {
            return getStringValue();
        } else if (type == typeQName) {
            return getStringValue();
        }
        return "";
    }

    public boolean hasValue() {
        return hasValue;
    }
    
    /**
     * Reports typeUnknown rather than the stored tag while no value is set; copy dispatches on
     * this result.
     */
    public Type getType() {
        if (hasValue()) {
            return type;
        } else {
            return typeUnknown;
        }
    }

    /**
     * Accepts wide-string and plain string values, but not enum or QName ones; on a mismatch or a
     * missing value it returns "" and raises the alarm if a container with core alarms is set.
     */
    public String getWidestring() {
        String res = "";
        if (hasValue()) {
            if (type == typeWideString || type == typeString) {
                res = getStringValue();
            } else if (container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInvalidDataType(name, path, typeWideString.toString(), type.toString());
            }
        } else if (container != null && container.getCoreAlarms() != null) {
            container.getCoreAlarms().raiseNoVarInMIB(name, path);
        }
        return res;
    }

    /**
     * Accepts string, enum and QName values, which all live in stringValue; a wide string counts
     * as a mismatch here even though it uses the same storage.
     */
    public String getString() {
        String res = "";
        if (hasValue()) {
            if (type == typeString || type == typeEnum || type == typeQName) {
                res = getStringValue();
            } else if (container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInvalidDataType(name, path, typeString.toString(), type.toString());
            }
        } else if (container != null && container.getCoreAlarms() != null) {
            container.getCoreAlarms().raiseNoVarInMIB(name, path);
        }
        return res;
    }

    /**
     * Never returns null. A type mismatch only raises an alarm, and parsing still goes ahead on
     * stringValue; a parse failure falls back to new QName(value); a missing value gives an empty
     * local part.
     */
    public QName getQName() {
        QName res = null;
        if (hasValue()) {
            if (type != typeQName && type != typeString) {
                if (container != null && container.getCoreAlarms() != null) {
                    container.getCoreAlarms().raiseInvalidDataType(name, path, typeQName.toString(), type.toString());
                }
            }

            String value = getStringValue();
            // A null result from Utils.createQName counts as a parse failure and triggers the
            // internal-error alarm below.
            res = Utils.createQName(value);
            if (res == null) {
                if (container != null && container.getCoreAlarms() != null) {
                    container.getCoreAlarms().raiseInternalError("Error create QName for " + getStringValue());
                }

                // QName's constructor throws IllegalArgumentException for a null local part, and
                // the catch then yields an empty QName.
                try {
                    res = new QName(value);
                } catch (Exception ex) {
                    res = new QName("");
                }
            }
        } else {
            if (container != null && container.getCoreAlarms() != null) {
                if (container != null && container.getCoreAlarms() != null) {
                    container.getCoreAlarms().raiseNoVarInMIB(name, path);
                }
            }
            res = new QName("");
        }
        return res;
    }

    /**
     * The typed getters from here on share one pattern: the field is returned only when the stored
     * tag matches exactly; otherwise 0, "" or an empty array comes back and the matching alarm is
     * raised.
     */
    public String getPassword() {
        String res = "";
        if (hasValue()) {
            if (type == typePassword) {
                res = getPasswordValue();
            } else if (container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInvalidDataType(name, path, typePassword.toString(), type.toString());
            }
        } else if (container != null && container.getCoreAlarms() != null) {
            container.getCoreAlarms().raiseNoVarInMIB(name, path);
        }

        return res;
    }

    public long getTime() {
        long res = 0;
        if (hasValue()) {
            if (type == typeTime) {
                res = getTimeValue();
            } else if (container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInvalidDataType(name, path, typeTime.toString(), type.toString());
            }
        } else if (container != null && container.getCoreAlarms() != null) {
            container.getCoreAlarms().raiseNoVarInMIB(name, path);
        }
        return res;
    }

    public long getDate() {
        long res = 0;
        if (hasValue()) {
            if (type == typeDate) {
                res = getDateValue();
            } else if (container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInvalidDataType(name, path, typeDate.toString(), type.toString());
            }
        } else if (container != null && container.getCoreAlarms() != null) {
            container.getCoreAlarms().raiseNoVarInMIB(name, path);
        }

        return res;
    }

    public long getDateTime() {
        long res = 0;
        if (hasValue()) {
            if (type == typeDateTime) {
                res = getDateTimeValue();
            } else if (container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInvalidDataType(name, path, typeDateTime.toString(), type.toString());
            }
        } else if (container != null && container.getCoreAlarms() != null) {
            container.getCoreAlarms().raiseNoVarInMIB(name, path);
        }

        return res;
    }

    /**
     * Unlike the other getters, the default here is true, so a missing or mistyped value reads as
     * true.
     */
    public boolean getBool() {
        boolean res = true;
        if (hasValue()) {
            if (type == typeBoolean) {
                res = isBoolValue();
            } else if (container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInvalidDataType(name, path, typeBoolean.toString(), type.toString());
            }
        } else if (container != null && container.getCoreAlarms() != null) {
            container.getCoreAlarms().raiseNoVarInMIB(name, path);
        }

        return res;
    }

    public double getDouble() {
        double res = 0;
        if (hasValue()) {
            if (type == typeDouble) {
                res = getDoubleValue();
            } else if (container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInvalidDataType(name, path, typeDouble.toString(), type.toString());
            }
        } else if (container != null && container.getCoreAlarms() != null) {
            container.getCoreAlarms().raiseNoVarInMIB(name, path);
        }

        return res;
    }

    /**
     * Dword and Dword64 are separate tags with no widening, so a value stored through
     * setDword64Value makes getDword return 0 with a type alarm, even for a small number such as
     * 5.
     */
    public long getDword() {
        long res = 0;
        if (hasValue()) {
            if (type == typeDword) {
                res = getDwordValue();
            } else if (container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInvalidDataType(name, path, typeDword.toString(), type.toString());
            }
        } else if (container != null && container.getCoreAlarms() != null) {
            container.getCoreAlarms().raiseNoVarInMIB(name, path);
        }

        return res;
    }

    public long getDword64() {
        long res = 0;
        if (hasValue()) {
            if (type == typeDword64) {
                res = getDword64Value();
            } else if (container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInvalidDataType(name, path, typeDword64.toString(), type.toString());
            }
        } else if (container != null && container.getCoreAlarms() != null) {
            container.getCoreAlarms().raiseNoVarInMIB(name, path);
        }

        return res;
    }

    /**
     * Likewise, a value tagged typeInteger64 read through getInt gives 0 and an alarm rather than
     * a narrowed number.
     */
    public int getInt() {
        int res = 0;
        if (hasValue()) {
            if (type == typeInteger) {
                res = getIntValue();
            } else if (container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInvalidDataType(name, path, typeInteger.toString(), type.toString());
            }
        } else if (container != null && container.getCoreAlarms() != null) {
            container.getCoreAlarms().raiseNoVarInMIB(name, path);
        }

        return res;
    }

    public long getInt64() {
        long res = 0;
        if (hasValue()) {
            if (type == typeInteger64) {
                res = getInt64Value();
            } else if (container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInvalidDataType(name, path, typeInteger64.toString(), type.toString());
            }
        } else if (container != null && container.getCoreAlarms() != null) {
            container.getCoreAlarms().raiseNoVarInMIB(name, path);
        }

        return res;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this value; copy clones
     * the array instead.
     */
    public byte[] getOctetString() {
        byte[] res = new byte[0];
        if (hasValue()) {
            if (type == typeOctetString) {
                res = getByteValue();
            } else if (container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInvalidDataType(name, path, typeOctetString.toString(), type.toString());
            }
        } else if (container != null && container.getCoreAlarms() != null) {
            container.getCoreAlarms().raiseNoVarInMIB(name, path);
        }

        return res;
    }

    /**
     * Resolves the stored text to a constant of enumClass by calling its static valueOf(String)
     * reflectively. A match is returned. An unknown name or a missing value raises a type or
     * no-variable alarm and yields the first declared constant. A class without a usable valueOf
     * raises an internal error and yields null. E.g. stored "RED" on an enum declaring GREEN,
     * BLUE: valueOf throws, the cause is an IllegalArgumentException, and GREEN is returned.
     */
    public Object getEnumValue(Class<?> enumClass) {
        if (enumClass == null)
            if (container != null && container.getCoreAlarms() != null)
                container.getCoreAlarms().raiseInternalError("Error getEnumValue. Argument is null");

        Object res = null;

        if (hasValue()) {
            Class[] arguments = new Class[1];
            arguments[0] = String.class;

            Object[] params = new Object[1];
            // getString raises its own type alarm and returns "" when the stored type is not
            // string, enum or QName, and valueOf("") then fails as an unknown name.
            params[0] = getString();

            Method method = null;
            boolean ok = true;
            // ok tracks structural failures, which end in a null return; type_ok tracks a name
            // that is not a constant, which ends in the first-constant fallback.
            boolean type_ok = true;
            String intErrDesc = "";
            try {
                method = enumClass.getMethod("valueOf", arguments);
                res = method.invoke(null, params);
            } catch (IllegalAccessException ex) {
                ok = false;
                intErrDesc = "Error getEnumValue. Argument is not enum class";
            } catch (IllegalArgumentException ex) {
                type_ok = false;
                container.getCoreAlarms().raiseInvalidDataType(name, path, typeEnum.toString(), type.toString());
            } catch (InvocationTargetException ex) {
                // valueOf's own IllegalArgumentException (no such constant) arrives wrapped.
                if (ex.getCause() instanceof IllegalArgumentException) {
                    type_ok = false;
                    if (container != null && container.getCoreAlarms() != null)
                        container.getCoreAlarms().raiseInvalidDataType(name, path, typeEnum.toString(), type.toString());
                } else {
                    ok = false;
                    intErrDesc = "Error getEnumValue. Argument is not enum class";
                }
            } catch (NoSuchMethodException ex) {
                ok = false;
                intErrDesc = "Error getEnumValue. Argument is not enum class";
            } catch (SecurityException ex) {
                ok = false;
                intErrDesc = "Error getEnumValue. Argument is not enum class";
            } catch (ArrayIndexOutOfBoundsException ex) {
                ok = false;
                intErrDesc = "Error getEnumValue. Enum instance of enumClass is empty";
            }
            if (ok && type_ok) {
                return res;
            }
            if (!ok) {
                if (container != null && container.getCoreAlarms() != null)
                    container.getCoreAlarms().raiseInternalError(intErrDesc);
                return null;
            }
        } else if (container != null && container.getCoreAlarms() != null) {
            container.getCoreAlarms().raiseNoVarInMIB(name, path);
        }

        // Reached after a missing value or an unknown name; an internal-error alarm is raised if
        // enumClass reports no enum constants.
        if (enumClass.getEnumConstants() == null) {
            if (container != null && container.getCoreAlarms() != null)
                container.getCoreAlarms().raiseInternalError("Error getEnumValue. Argument is not enum class");
        }

        return enumClass.getEnumConstants()[0];
    }

    /**
     * Each typed setter from here on sets hasValue and the tag together and writes only its own
     * field, so contents stored under an earlier type stay in their fields but can no longer be
     * reached through the typed getters.
     */
    protected void setInt64Value(long Int64Value) {
        this.hasValue = true;
        this.type = typeInteger64;
        this.Int64Value = Int64Value;
    }

    protected void setIntValue(int IntValue) {
        this.hasValue = true;
        this.type = typeInteger;
        this.IntValue = IntValue;
    }

    protected void setBoolValue(boolean boolValue) {
        this.hasValue = true;
        this.type = typeBoolean;
        this.boolValue = boolValue;
    }

    /**
     * Stores the caller's array without copying it.
     */
    protected void setOctetStringValue(byte[] byteValue) {
        this.hasValue = true;
        this.type = typeOctetString;
        this.byteValue = byteValue;
    }

    protected void setTimeValue(long timeValue) {
        this.hasValue = true;
        this.type = typeTime;
        this.timeValue = timeValue;
    }

    protected void setDateValue(long dateValue) {
        this.hasValue = true;
        this.type = typeDate;
        this.dateValue = dateValue;
    }

    protected void setDateTimeValue(long dateTimeValue) {
        this.hasValue = true;
        this.type = typeDateTime;
        this.dateTimeValue = dateTimeValue;
    }

    protected void setDoubleValue(double doubleValue) {
        this.hasValue = true;
        this.type = typeDouble;
        this.doubleValue = doubleValue;
    }

    protected void setDword64Value(long dword64Value) {
        this.hasValue = true;
        this.type = typeDword64;
        this.dword64Value = dword64Value;
    }

    protected void setDwordValue(long dwordValue) {
        this.hasValue = true;
        this.type = typeDword;
        this.dwordValue = dwordValue;
    }

    /**
     * Also copies the name into stringValue, because getString, toString and getEnumValue(Class)
     * read the enum through stringValue.
     */
    protected void setEnumValue(String enumValue) {
        this.hasValue = true;
        this.type = typeEnum;
        this.enumValue = enumValue;

        stringValue = getEnumValue();
    }

    /**
     * Changes only presence; the tag and the stored fields are left as they are.
     */
    protected void setHasValue(boolean hasValue) {
        this.hasValue = hasValue;
    }

    protected void setPasswordValue(String passwordValue) {
        this.hasValue = true;
        this.type = typePassword;
        this.passwordValue = passwordValue;
    }

    protected void setStringValue(String stringValue) {
        this.hasValue = true;
        this.type = typeString;
        this.stringValue = stringValue;
    }

    /**
     * The QName text is kept unparsed; getQName parses it on every call.
     */
    protected void setQNameValue(String qnValue) {
        this.hasValue = true;
        this.type = typeQName;
        this.stringValue = qnValue;
    }

    protected void setWideStringValue(String wideStringValue) {
        this.hasValue = true;
        this.type = typeWideString;
        this.stringValue = wideStringValue;
    }

    /**
     * Setting typeUnknown also clears hasValue; any other type leaves hasValue unchanged, so this
     * can tag a value whose field was never written.
     */
    protected void setType(Type type) {
        this.type = type;
        if (this.type == typeUnknown) this.hasValue = false;
    }

    protected String getName() {
        return name;
    }

    protected String getMibPath() {
        return path;
    }

    /**
     * Must be set before getters can raise alarms; copies made through the copy constructor share
     * this reference.
     */
    protected void setContainer(GenericContainer container) {
        this.container = container;
    }

    /**
     * Drops the container, after which getters stop raising alarms and only return defaults.
     */
    protected void release() {
        container = null;
    }

    protected void setImperative(boolean imperative) {
        this.imperative = imperative;
    }

    protected boolean isImperative() {
        return imperative;
    }

    protected String getParentPath() {
        return parent_path;
    }

    protected String getStringValue() {
        return stringValue;
    }

    protected String getPasswordValue() {
        return passwordValue;
    }

    protected long getDateValue() {
        return dateValue;
    }

    protected long getTimeValue() {
        return timeValue;
    }

    protected long getDateTimeValue() {
        return dateTimeValue;
    }

    protected boolean isBoolValue() {
        return boolValue;
    }

    protected double getDoubleValue() {
        return doubleValue;
    }

    protected long getDwordValue() {
        return dwordValue;
    }

    protected long getDword64Value() {
        return dword64Value;
    }

    protected int getIntValue() {
        return IntValue;
    }

    protected long getInt64Value() {
        return Int64Value;
    }

    protected byte[] getByteValue() {
        return byteValue;
    }

    protected String getEnumValue() {
        return enumValue;
    }

    /**
     * Equality is by identity: two values are equal when they have the same exact class, path and
     * name, whatever their types or stored contents.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Because classes are compared exactly, a subclass instance is never equal to a plain
        // ValueImpl with the same path and name.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ValueImpl other = (ValueImpl) obj;
        if ((this.path == null) ? (other.path != null) : !this.path.equals(other.path)) {
            return false;
        }
        if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
            return false;
        }
        
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal values hash alike; a null
        // field counts as 0.
        int hash = 7;
        hash = 67 * hash + (this.path != null ? this.path.hashCode() : 0);
        hash = 67 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }

    /**
     * Typed form of getEnumValue(Class); a null result passes through cast as null.
     */
    public <T extends Enum<T>> T getEnumValue2(Class<T> clazz) {
        return clazz.cast(getEnumValue(clazz));
    }
}
