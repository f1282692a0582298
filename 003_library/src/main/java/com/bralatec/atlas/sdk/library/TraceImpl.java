/*
 * Implements the trace API on top of the MIB SDK. Each message write first looks up a log level
 * for that message and compares it with the container's current level or a forced level. Only if
 * that check passes is the message forwarded to the SDK trace objects held by the owning
 * container. Per-message levels come from a cache in the owner, keyed by a hash of the MIB path,
 * source name and message id. On a cache miss the level is read from the MIB and cached when
 * non-zero. The mib path, component name and optional decoding scheme set on an instance shape
 * later writes, and newInstance variants derive child traces with their own path and names. SDK
 * failures go to onException instead of being thrown, except in unpackStdMessage.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.trace.ClassInfo;
import com.bralatec.atlas.sdk.iface.trace.MessageParts;
import com.bralatec.atlas.sdk.iface.trace.Trace;
import com.bralatec.atlas.sdk.iface.trace.TraceExceptionHandler;

import java.util.ArrayList;

import ru.bralatec.mibsdk.ClassDescriptor;
import ru.bralatec.mibsdk.InstanceDescriptor;
import ru.bralatec.mibsdk.MibException;

/**
 * Root of the trace chain: getParentTrace returns this, so wrappers that delegate to a TraceImpl
 * can reach the concrete implementation.
 */
class TraceImpl extends BaseTraceAlarm implements TraceInner {

    //добавлено для нужд уровня логирования сообщения
    static final String S_SOBAKA = "/s@";
    /**
     * Both markers are placed around the source name in the per-message MIB path and are also
     * mixed into its cache hash, so changing either one changes both the path and the cache key.
     */
    static final String SOBAKA_T = "/@t";

    /**
     * Passes descriptors and names straight to the base class; unlike the other constructors, this
     * one does not set the mib path itself.
     */
    protected TraceImpl(GenericContainer owner,
            ClassDescriptor class_descriptor,
            InstanceDescriptor instance_descriptor, String instanceName, String className) throws AtlasException
    {
        super(owner, class_descriptor, instance_descriptor,instanceName,className);
    }

    protected TraceImpl(BaseTraceAlarm t) {
        super(t);
        // The base constructor must already have set m_owner, since the initial path root is read
        // from it here.
        super.setMibPath(m_owner.getPathRoot());
    }

    protected TraceImpl(BaseTraceAlarm t, String className,
            Version classVersion, String instanceName) {
        super(t,className,classVersion,instanceName);
        super.setMibPath(m_owner.getPathRoot());
    }

    protected TraceImpl(TraceImpl parent, GenericContainer owner,
            String className, Version classVersion, String instanceName) {
        super(parent,className,classVersion,instanceName);
        // Takes the path root from the owner argument and only then replaces m_owner, so the new
        // trace writes through the given container.
        super.setMibPath(owner.getPathRoot());
        m_owner = owner;
    }
    @Override
    public TraceImpl getParentTrace(){
        return this;
    }

    /**
     * Named levels with values 1 to 4; minimum is the fallback for unknown message levels, and
     * writeMessageString needs the container at maximum or above.
     */
    protected enum V3LogLevel
    {
        minimum((short)1),
        medium((short)2),
        maximum((short)3),
        debug((short)4);
        private final short val;
        private V3LogLevel(short val) { this.val = val;}
        public short value(){ return val;}
        /**
         * Relies on Enum.valueOf, so an unknown or differently cased name throws
         * IllegalArgumentException and null throws NullPointerException.
         */
        protected static short value(String levelV3)
        {
            return valueOf(levelV3).value();
        }
        /**
         * Only debug (4) maps to 16; every other value, including out-of-range ones, maps to 4, so
         * minimum, medium and maximum messages all reach the SDK with the same value.
         */
        protected static long mibSDKvalue(short level)
        {
            return (level==4) ? 16 : 4;
        }
    }

    /**
     * Read from the owning container on every call rather than kept here, so a level change in the
     * container takes effect at once.
     */
    @Override
    public short getCurrentLogLevel()
    {
        return m_owner.getLogLevel(false);
    }
    /**
     * Combines the same parts as the string path built in getMessageLogLevelFromMIB as a
     * polynomial with multiplier 97, folding the high 32 bits of the id into the low ones. This
     * lets a cache hit skip building the path string.
     */
    private long getMessageLogLevelPathHash(long messageId, String source_name)
    {
            long hash = 7L;
            hash = 97L * hash + m_mibPath.hashCode();
            hash = 97L * hash + "@trace".hashCode();
            hash = 97L * hash + S_SOBAKA.hashCode();
            hash = 97L * hash + source_name.hashCode();
            hash = 97L * hash + SOBAKA_T.hashCode();
            hash = 97L * hash + (messageId ^ (messageId >>> 32));
            return hash;
    }
    /**
     * Returns the cached level when the cache holds a non-negative value; otherwise it reads the
     * level from the MIB and caches it only if it is non-zero. A zero result, an
     * IllegalArgumentException or a MibException all return minimum (1) without caching, so the
     * next call for the same message reads the MIB again.
     */
    @Override
    public byte getMessageLogLevelFromMIB(long messageId, String source_name)
    {
        //если хоть где-нибудь будет значение отрицательное, то применим самое низкое - minimum
        //это все для того, чтобы ускорить получение переменной из MIB
        //а так тут можно вызывать и сырой SDK...
        long hash = getMessageLogLevelPathHash(messageId,source_name);
        byte level = m_owner.fe.getMessageLogLevelCache().getLogLevel(hash);
        // A negative value from the cache means there is no entry for this hash.
        if( level<0 )
        {
            level = (byte) V3LogLevel.minimum.value();
            // Example: path root P, source net and id 42 give P@trace/s@net/@t42.
            String path = new StringBuilder(256)
                                 .append(m_mibPath)
                                 .append("@trace")
                                 .append(S_SOBAKA)
                                 .append(source_name)
                                 .append(SOBAKA_T)
                                 .append(messageId)
                                 .toString();
            try
            {
                // The short result is cast to byte, keeping only its low 8 bits.
                byte value = (byte)m_owner.getLocalClient().getShortValue(path, null);
                if( value!=0 ) //op done sucessfull
                {
                    level = value;
                    m_owner.fe.getMessageLogLevelCache().addValue(hash, level);
                };
            }catch( IllegalArgumentException iae)
            { } //остается уровень minimum
            catch (MibException e)
            {  onException(e.getErrorCode(), e.getErrorDescription()); }
        };
        return level;
    }

    ///////////////////////////////////////////////////
    //методы для Trace API опять "наследнику" переслать
    ///////////////////////////////////////////////////

    @Override
    public MessageParts createMessageParts() {
        return super.createMessageParts();
    }

    @Override
    public boolean TraceEnabled(long messageId, String source_name)
    {
        // -1 means no forced level, so the container's current level decides.
        return TraceEnabled(messageId, source_name, -1);
    }

    @Override
    public boolean TraceEnabled(long messageId, String source_name, int forceLogLevel)
    {
        //а осталось проверить что же в mibsdk...
        return TraceEnabled(getMessageLogLevelFromMIB(messageId, source_name), forceLogLevel);
    }

    /**
     * Enabled when the reference level is at least the message level. With current level 2, a
     * message at level 3 is off, but forceLogLevel 4 turns it on; any value other than -1 replaces
     * the container level, even a lower one such as 0.
     */
    public boolean TraceEnabled(byte messageLogLevel, int forceLogLevel)
    {
        return (forceLogLevel==-1) ? (getCurrentLogLevel() >=  messageLogLevel):
                                     (forceLogLevel       >=  messageLogLevel);
    }

    /**
     * Writes through this trace's own owner.
     */
    public void writeMessageString(String message)
    {
        writeMessageString(message, m_owner);
    }

    @Override
    public void writeMessageString(String message, GenericContainer owner) {
        // Plain strings are written only when the container level is maximum (3) or higher; no
        // per-message level is consulted.
        if ( getCurrentLogLevel() >= V3LogLevel.maximum.value() ){
            try {
                String corr_message = message;
                    // Messages over 60000 characters are cut using percentage =
                    // 60000/length*60000, so 120000 characters give 30000, which is passed to
                    // cutStringParameter.
                    if(corr_message.length() > 60000 ){
                        int percentage = (int)((60000.0/corr_message.length())*60000);
                        corr_message = MessagePartsImpl.cutStringParameter(message, percentage);
                    }
                    // Written with SDK value 4 on the instance descriptor; on a MibException the
                    // error is reported through onException and the message is dropped.
                    m_Trace.writeMessageString(m_InstanceDescriptor,4,
                                            corr_message);
            } catch (MibException e) {
                  onException(e.getErrorCode(), e.getErrorDescription());
            }
        }
    }

    /**
     * Uses value 8 with no log-level check and no length cut, so the message reaches the SDK
     * unless the SDK call itself fails.
     */
    protected void writeFatal(String message) {
            try {
                    m_Trace.writeMessageString(m_InstanceDescriptor,8,
                                            message);
            } catch (MibException e) {
                  onException(e.getErrorCode(), e.getErrorDescription());
            }
    }

    @Override
    public void writeMessageBytes(byte[] message) {
            try {
                byte[] corr_message = message;
                // Binary messages skip the log-level check; only the length cut applies, e.g.
                // 240000 bytes give 15000, which is passed to cutBytesParameter.
                if(corr_message.length > 60000 ){
                    int percentage = (int)((60000.0/corr_message.length)*60000);
                    corr_message = MessagePartsImpl.cutBytesParameter(message,percentage);
                }
                m_Trace.writeMessageBytes(m_InstanceDescriptor, 4, corr_message);
            } catch (MibException e) {
                onException(e.getErrorCode(), e.getErrorDescription());
            }
    }

    @Override
    public void writeMessage(long messageId, MessageParts messageParts, String source_name) {
       writeMessage(messageId, messageParts, source_name,m_owner);
    }

    /**
     * Overload without a forced level; -1 lets the container level decide.
     */
    public void writeMessage(long messageId, MessageParts messageParts, String source_name, GenericContainer owner) {
        writeMessage(messageId, messageParts, source_name, owner,-1);
    }

    /**
     * The level check and the SDK write use the same per-message level; if the check fails,
     * nothing is sent and owner is left untouched. messageParts must be a MessagePartsImpl, or the
     * casts throw ClassCastException.
     */
    @Override
    public void writeMessage(long messageId, MessageParts messageParts, String source_name, GenericContainer owner, int forceLogLevel) {
        try {
            // A null or empty source name falls back to the component name, which then selects
            // both the cache entry and the MIB path.
            String sn = source_name!=null && source_name.length()>0 ? source_name : m_V3componentname;

            byte messageLL = getMessageLogLevelFromMIB(messageId, sn);

            if(TraceEnabled(messageLL, forceLogLevel)) {
                // The parts are registered with the owner before the SDK write, and only when
                // tracing is enabled.
                owner.addAtlasAPIParameter((MessagePartsImpl) messageParts);
                ru.bralatec.mibsdk.local.MessageParts mp = ((MessagePartsImpl) messageParts).getMibSDKMessageParts();

                // Without a decoding scheme, the message goes to the owner's plain MIB trace. Once
                // setDecodingScheme has succeeded, it goes out as a mixed message with the scheme
                // descriptor, decoder id 0 and an empty raw-data list.
                if(!m_use_scheme)
                    owner.getMibTrace().writeMessage( m_InstanceDescriptor, V3LogLevel.mibSDKvalue(messageLL),
                                                      messageId, mp);
                else{
                        ArrayList<Object> rawdata = new ArrayList<>();		//заглушка для writeMixedMessage
                        owner.getAdvancedTrace2().writeMixedMessage( m_InstanceDescriptor, m_SchemeDescriptor, V3LogLevel.mibSDKvalue(messageLL),
                                                                     0, messageId, mp, rawdata);
                };
            };
        }
        catch (MibException e)
        {
          onException(e.getErrorCode(), e.getErrorDescription());
        }

    }

    /**
     * Raw data is written at value 4 with no log-level check.
     */
    @Override
    public void writeMessageEx(long decoderId, byte[] rawData){
            try{
                    m_Trace.writeMessageEx( m_InstanceDescriptor, 4, decoderId,rawData);
            } catch (MibException e) {
                onException(e.getErrorCode(), e.getErrorDescription());
            }
    }

    /**
     * Only a non-null descriptor changes state: it becomes the class default in the SDK, and the
     * scheme name and m_use_scheme are set, which switches writeMessage to mixed output. A null
     * descriptor leaves any earlier scheme in place.
     */
    @Override
    public void setDecodingScheme(String scheme) throws AtlasException {
            try {
                    m_SchemeDescriptor = super.getDecodingSchemeDescriptor(scheme);
                    if( m_SchemeDescriptor != null ) {
                            m_owner.getAdvancedTrace().setDefaultDecodingSchemeForClass(
                                               m_ClassDescriptor, m_SchemeDescriptor);
                            m_DecodingScheme = scheme;
                            m_use_scheme = true;
                    }
            } catch (MibException e) {
                onException(e.getErrorCode(), e.getErrorDescription());
            }
    }

    @Override
    public String getDecodingScheme() {
            return m_DecodingScheme;
    }

    /**
     * Returns null after reporting a MibException, so callers must check the result.
     */
    @Override
    public byte[] packStdMessage(long messageId, MessageParts messageParts) {
            try {
                    return m_owner.getAdvancedTrace2().packStdMessage(messageId,
                                    ((MessagePartsImpl)messageParts).getMibSDKMessageParts());
            } catch (MibException e) {
                onException(e.getErrorCode(), e.getErrorDescription());
                return null;
            }
    }

    /**
     * A failure is both reported through onException and rethrown as AtlasExceptionImpl.
     */
    @Override
    public MessageParts unpackStdMessage(byte[] src) throws AtlasException {
            try {
                    return new MessagePartsImpl(m_owner.getAdvancedTrace2().unpackStdMessage(src));
            } catch (MibException e) {
                onException(e.getErrorCode(), e.getErrorDescription());
                throw new AtlasExceptionImpl(e.getErrorDescription());
            }
    }

    /**
     * Returns 0 after reporting a MibException.
     */
    @Override
    public long getStdMessageId(byte[] src) {
            try {
                    return m_owner.getAdvancedTrace2().getStdMessageId(src);
            } catch (MibException e) {
                onException(e.getErrorCode(), e.getErrorDescription());
                return 0;
            }
    }


    public void writeMixedMessage(long decoderId, long messageId, MessageParts userParts, ArrayList rawData, String source_name){
       writeMixedMessage(decoderId, messageId, userParts, rawData, source_name, m_owner);
    }
    /**
     * Overload without a forced level; -1 lets the container level decide.
     */
    public void writeMixedMessage(long decoderId, long messageId, MessageParts userParts, ArrayList rawData, String source_name, GenericContainer owner){
        writeMixedMessage(decoderId, messageId, userParts, rawData,source_name, owner,-1);
    }

    /**
     * Uses the same level gate as writeMessage, but always sends through the mixed writer with the
     * scheme descriptor, whatever m_use_scheme holds, and with the caller's decoder id and raw
     * data.
     */
    @Override
     public void writeMixedMessage(long decoderId, long messageId, MessageParts userParts, ArrayList rawData, String source_name, GenericContainer owner, int forceLogLevel)
     {
             try{            
                 String sn = source_name!=null && source_name.length()>0 ? source_name : m_V3componentname;

                 byte messageLL = getMessageLogLevelFromMIB(messageId, sn);

                 if(TraceEnabled(messageLL, forceLogLevel)) {
                     owner.addAtlasAPIParameter((MessagePartsImpl) userParts);
                     // This call goes through m_owner, not the owner argument.
                     m_owner.getAdvancedTrace2().writeMixedMessage(  m_InstanceDescriptor, m_SchemeDescriptor, V3LogLevel.mibSDKvalue(messageLL),
                                                                     decoderId, messageId, ((MessagePartsImpl) userParts).getMibSDKMessageParts(), rawData);
                 }
             } catch (MibException e) {
                 onException(e.getErrorCode(), e.getErrorDescription());
             }
     }

        /*
         Этот метод  придется переопределить для описанного вас устройствами поведения
         при возникновении ошибок
        */
    @Override
    public void setExceptionHandler(TraceExceptionHandler handler) {
        m_Handler = handler;
    }
        protected Trace getTrace() throws AtlasException {
            return this;
        }

        @Override
        public ClassInfo getClassInfo() {
            return super.getClassInfo();
        }

        /**
         * Names the source component_source_TRACES: core and net give core_net_TRACES, and an
         * empty source gives core_TRACES. If makePath throws, the trace keeps its existing path,
         * and SL containers reuse this trace's path. The scheme is created only after the path is
         * set.
         */
        private Trace createScheme(TraceImpl trace, String component_name, String source_name, Version version, ContainerType type)
        {
            String v2sourceName = component_name;
            if( source_name!=null && source_name.length()>0 )
                    v2sourceName += "_" + source_name;
            v2sourceName+= "_TRACES";
            trace.m_V3componentname = component_name;

            if(type != ContainerType.containerSL)
            {
                try {
                    trace.setMibPath(BaseContainer.makePath(type, component_name, version));
                } catch (AtlasException ex) {
                    //остается путь по умолчанию
                }
            }else{ //здесь путь такой же как у владельца
                trace.setMibPath(m_mibPath);
            }
            
            trace.createDecodingScheme(v2sourceName, version, type);

            return trace;
        }
        
        /**
         * Uses the same naming rule as createScheme, with className in place of the source. The
         * child constructor first sets the path from the owner's root. For non-SL types that path
         * is replaced by makePath's result, and kept if makePath throws; SL types take this
         * trace's path.
         */
        private Trace createInstance(String component_name, String className, Version version, String instance, ContainerType type)
        {
            String v2sourceName = component_name; 
            if( className!=null && className.length()>0 )
                    v2sourceName += "_" + className;
            v2sourceName+= "_TRACES";
            TraceImpl trace = new TraceImpl(this, v2sourceName, version,instance);
            trace.m_V3componentname = component_name;
            if(type != ContainerType.containerSL)
            {
                try {
                    trace.m_mibPath = BaseContainer.makePath(type, component_name, version);
                } catch (AtlasException ex) {
                    //остается путь по умолчанию
                }
            }else{ //здесь путь такой же как у владельца
                trace.setMibPath(m_mibPath);
            }

            return trace;
        }

        @Override        
        public Trace newInstance(String componentName,String sourceName,
                                   Version version,ContainerType type) {
            // sourceName serves as both the class name and the instance name.
            return createInstance(componentName, sourceName, version,sourceName,type);
        }
            /**
             * Unlike createInstance, the path comes from the parent container's MIB, read through
             * _getMIB for a GenericContainer. SL parents take this trace's path, and
             * parentContainer must not be null.
             */
            @Override        
            public Trace newInstance(String component_name,
                           String className, Version version, Container parentContainer) {
                    String v2sourceName = component_name;
                    if( className!=null && className.length()>0 )
                            v2sourceName += "_" + className;
                    v2sourceName+= "_TRACES";
                    TraceImpl trace = new TraceImpl(this, v2sourceName, version, className);

                    trace.m_V3componentname = component_name;
                    if( parentContainer.getContainerInfo().getType() != ContainerType.containerSL)
                    {
                        if( parentContainer instanceof GenericContainer )
                        {
                            GenericContainer gc = (GenericContainer) parentContainer;
                            trace.setMibPath( gc._getMIB().getMIBPath() );
                        }else{

                            trace.setMibPath( parentContainer.getMIB().getMIBPath() );
                        };
                    }else{ //здесь путь такой же как у владельца
                        trace.setMibPath(m_mibPath);
                    }

                    return trace;
            }

            /**
             * A null or empty source returns this trace itself, so no new object is made.
             */
            @Override
            public Trace newInstance(String source_name)
            {
                if( source_name==null || source_name.length()==0 )
                {
                    return this;
                };

                //а здесь ветка создания нового источника сообщений из выбранного в  editor-е трэйса 
                String componentName = m_V3componentname;
                String className = v2className;
                Version ver = m_owner.getVersion();
                String source = source_name;
                ContainerType type = m_owner.getType();
                
                // For SL containers the names shift: the component becomes v2className and the
                // class becomes the source. So class X and source net give X_net_TRACES instead of
                // component_X_TRACES.
                if( type == ContainerType.containerSL )
                {
                    componentName    = className;
                    className = source;
                };
                return createInstance(componentName, className, ver, source, type);
            };


}
