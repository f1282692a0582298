/*
 * Shared state and helpers for trace and alarm implementations. Each instance binds the owning
 * container's MIB trace object, component name and MIB path, plus the class and instance
 * descriptors that messages are written for, and an optional decoding scheme. Descriptors either
 * come from the caller or are looked up by instance name through the owner's class manager. Two
 * copy constructors let derived objects reuse this state, one of them retargeting it to another
 * class. Class info and scheme descriptors are read through caches in the owner's environment (fe)
 * that are filled on a miss, and MIB errors in the helpers go to m_Handler when one is set.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.trace.MessageParts;
import com.bralatec.atlas.sdk.iface.trace.TraceExceptionHandler;

import ru.bralatec.mibsdk.ClassDescriptor;
import ru.bralatec.mibsdk.InstanceDescriptor;
import ru.bralatec.mibsdk.InvalidArgException;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.ClassInfo;
import ru.bralatec.mibsdk.local.SchemeDescriptor;
import ru.bralatec.mibsdk.local.Trace;

// базовый класс для классов реализаций треев и алармов:
class BaseTraceAlarm {

    protected static final String MESSAGE_LOG_LEVEL = "@trace";
    protected static final String ALARM_SEVERITY_LEVEL = "@alarm";
    protected static final long MIB_SDK_LOG_LEVEL = 4;
    protected static final long MIB_SDK_ALARM_LEVEL = 1;

    protected Trace m_Trace = null; // mibSDK trace объект
    protected ClassDescriptor m_ClassDescriptor = null; // descriptor класса переменной, дескриптор который возвращается из MIB.класс
    protected String m_DecodingScheme = null; // { sd = <source descriptor> } <class name> – <class version> - <instance number>
    protected SchemeDescriptor m_SchemeDescriptor = null; // SchemeDescriptor mibSDK для декодирования
    protected GenericContainer m_owner = null;
    protected InstanceDescriptor m_InstanceDescriptor = null; // дескриптор экземпляра, для которого строится trace
    protected TraceExceptionHandler m_Handler = null; // обработчик исключений.
    protected boolean m_use_scheme = false; // признак использования схемы декодирования
    protected String m_V3componentname;    // имя компоненты для записи в заголовок сообщения
    protected String m_mibPath;             // путь в MIB, в который будет происходить запись сообщения.
    protected String instanceName;
    protected String v2className;

    protected BaseTraceAlarm(GenericContainer owner,
                            ClassDescriptor class_descriptor,
                            InstanceDescriptor instance_descriptor, // если null, то ищется по имени экземпляра
                            String instanceName,
                            String className) throws AtlasException {
        m_ClassDescriptor = class_descriptor;
        m_owner = owner;
        // Component name and MIB path are taken from the owner at construction; setMibPath can
        // later redirect where messages are written.
        m_Trace = owner.getMibTrace(); // инициальзация trace объект...
        m_V3componentname = m_owner.getName();
        m_mibPath = owner.getPathRoot();
        this.instanceName = instanceName;
        this.v2className = className;
        // A null instance descriptor triggers a lookup by instance name. AtlasException is
        // rethrown as is, and both MIB SDK exceptions are wrapped in AtlasExceptionImpl, so
        // callers only ever see AtlasException.
        if (instance_descriptor == null) {
            try {
                m_InstanceDescriptor = m_owner.getClassManagerImpl().findMibInstanceDescriptor(m_ClassDescriptor,
                        instanceName);
            } catch (AtlasException e1) {
                throw e1;
            } catch (InvalidArgException e1) {
                throw new AtlasExceptionImpl(e1.getLocalizedMessage());
            } catch (MibException e1) {
                throw new AtlasExceptionImpl(e1.getErrorDescription());
            }
        } else {
            m_InstanceDescriptor = instance_descriptor;
        }
    }

    // конструктор копирования
    protected BaseTraceAlarm(BaseTraceAlarm c) {
        // Only references are copied, so the new object shares descriptors, trace object and
        // handler with the source.
        m_ClassDescriptor = c.m_ClassDescriptor;
        m_owner = c.m_owner;
        m_Trace = c.m_Trace;
        m_InstanceDescriptor = c.m_InstanceDescriptor;


        m_DecodingScheme = c.m_DecodingScheme;
        m_SchemeDescriptor = c.m_SchemeDescriptor;
        m_use_scheme = c.m_use_scheme;

        m_Handler = c.m_Handler;

        m_V3componentname = c.m_V3componentname;    // имя компоненты для записи в заголовок сообщения
        m_mibPath = c.m_mibPath;             // путь в MIB, в который будет происходить запись сообщения.
        this.instanceName = c.instanceName;
        this.v2className = c.v2className;
    }

    protected BaseTraceAlarm(BaseTraceAlarm c, String className, Version classVersion, String instanceName) {
        this(c);
        // Instance name precedence: the argument if non-null, else the copied name, else
        // className. For example, with both names null and className "X", the instance is looked
        // up as "X".
        if(instanceName != null) {
            this.instanceName = instanceName;
        }
        if(this.instanceName == null) {
            this.instanceName = className;
        }
        v2className = className;
        // No exception escapes. On any failure the source's instance descriptor is kept, while
        // m_ClassDescriptor stays replaced if registration succeeded before the lookup failed.
        try {
            m_ClassDescriptor = m_owner.getClassManagerImpl().registerClassDescriptor(className, classVersion.toString());
            m_InstanceDescriptor = m_owner.getClassManagerImpl().findMibInstanceDescriptor(m_ClassDescriptor, this.instanceName);
        } catch (AtlasException ex) {
            m_InstanceDescriptor = c.m_InstanceDescriptor;
        } catch (InvalidArgException ex) {
            m_InstanceDescriptor = c.m_InstanceDescriptor;
        } catch (MibException ex) {
            m_InstanceDescriptor = c.m_InstanceDescriptor;
        }
    }

    protected void setMibPath(String path) {
        m_mibPath = path;
    }

    protected MessageParts createMessageParts() {
        return new MessagePartsImpl(null);
    }

    private ClassInfo getClassInfo(ClassDescriptor cd) throws MibException {
        // Fill-on-miss cache: a miss queries the instance manager and stores the result. Two
        // threads missing at once may both query, and the later put wins.
        ClassInfo res = m_owner.fe.getClassInfoCache().getInfo(cd);
        if (res == null) {
            res = m_owner.getMibContainer().getInstanceManager().getClassInfo(cd);
            m_owner.fe.getClassInfoCache().addInfo(cd, res);
        }
        return res;
    }

    protected com.bralatec.atlas.sdk.iface.trace.ClassInfo getClassInfo() {
        try {
            // Returns null when the MIB lookup fails, after reporting the error to the handler if
            // there is one.
            ClassInfo cli = getClassInfo(m_ClassDescriptor);
            return new ClassInfoImpl(cli);
        } catch (MibException e) {
            if (m_Handler != null) {
                m_Handler.onTraceException(new AtlasTraceExceptionImpl(e.getErrorCode(), e.getErrorDescription()));
            }
        }

        return null;
    }

    protected SchemeDescriptor getDecodingSchemeDescriptor(String scheme) throws MibException {
        SchemeDescriptorCache sdc = m_owner.fe.getSchemeDescriptorCache();
        // Same fill-on-miss pattern as class info, keyed by the full scheme string.
        SchemeDescriptor res = sdc.getDescriptor(scheme);
        if (res == null) {
            res = m_owner.getAdvancedTrace().newDecodingScheme(scheme);
            m_owner.fe.getSchemeDescriptorCache().addDescriptor(scheme, res);
        }

        return res;
    }

    protected void createDecodingScheme(String name_and_source, Version version, ContainerType type) {
        // For name_and_source "Comp" and a version printing as "2.1", the scheme string is
        // "{sd=1}Comp-2.1-3".
        String scheme = "{sd=" + 1 + "}" + name_and_source + "-" + version.toString()
            + "-3";

        try {
            m_SchemeDescriptor = getDecodingSchemeDescriptor(scheme);
            // The scheme is switched on only when a descriptor was obtained. On null or
            // MibException, m_DecodingScheme and m_use_scheme keep their previous values.
            if (m_SchemeDescriptor != null) {
                m_DecodingScheme = scheme;
                m_use_scheme = true;
            }
        } catch (MibException e) {
            if (m_Handler != null) {
                m_Handler.onTraceException(new AtlasTraceExceptionImpl(e.getErrorCode(), e.getErrorDescription()));
            }
        }
    }

    /**
     * Without a handler, the error code and description are dropped silently.
     */
    protected void onException(int code, String desc) {
        if (m_Handler != null) {
            m_Handler.onTraceException(new AtlasTraceExceptionImpl(code, desc));
        }
    }
}
