/*
 * Declares plain enum types for configuration and statistics values, grouped by nested static
 * classes per component: the custom, audit and trace loggers, ATLAS, core and applications. The
 * enums hold only constants, with no fields or methods, so callers name them in full, for example
 * AgentEnumsClass.Core.Statistics.Status.crashed.
 */
package com.bralatec.atlas.sdk.library;

/**
 * The outer class and every nested class only group enums by name; none declares a field,
 * constructor or method of its own.
 */
public class AgentEnumsClass
{    
    
    /**
     * CustomLogger, AuditLogger and TraceLogger declare enums of the same shape, but each is a
     * separate Java type. A value from one group cannot be assigned to another group's enum or
     * compared with ==; convert through name() and valueOf() instead.
     */
    static public class CustomLogger
    {
        static public class Configuration
        {
            /**
             * Constant order fixes ordinal(), compareTo() and values() order, so SizeLimit has
             * ordinal 0 and TimeLimit 1. Reordering changes any stored or compared ordinal.
             */
            static public enum Strategy
            {                
                SizeLimit,
                
                TimeLimit
                
            };
            
        }; 
        static public class Statistics
        {
            static public class Logger
            {
                /**
                 * Yes/No here and True/False in the enums below are two-valued flags held as enum
                 * constants, not booleans, so they must be mapped explicitly when read from or
                 * written to a boolean.
                 */
                static public enum Crashed
                {                
                    Yes,
                    
                    No
                    
                };
                
            }; 
            static public enum InitializeError
            {                
                True,
                
                False
                
            };
            
            static public enum LoggerInRepairMode
            {                
                True,
                
                False
                
            };
            
        }; 
        
    }; 
    
    
    static public class ATLAS
    {
        static public class Configuration
        {
            /**
             * ATLAS.Configuration.LogLevel, LogLevelTable.LogLevel and Core.Configuration.LogLevel
             * share the names minimum, medium, maximum and debug but are three unrelated types.
             * For example,
             * LogLevelTable.LogLevel.valueOf(ATLAS.Configuration.LogLevel.debug.name()) yields the
             * table's debug.
             */
            static public enum LogLevel
            {                
                minimum,
                
                medium,
                
                maximum,
                
                debug
                
            };
            
            /**
             * Inside Configuration a bare LogLevel means the outer enum, so the nested one must be
             * written as LogLevelTable.LogLevel.
             */
            static public class LogLevelTable
            {
                static public enum LogLevel
                {                
                    minimum,
                    
                    medium,
                    
                    maximum,
                    
                    debug
                    
                };
                
            }; 
            
        }; 
        
    }; 
    
    
    static public class AuditLogger
    {
        static public class Configuration
        {
            static public enum Strategy
            {                
                SizeLimit,
                
                TimeLimit
                
            };
            
        }; 
        static public class Statistics
        {
            static public class Logger
            {
                static public enum Crashed
                {                
                    Yes,
                    
                    No
                    
                };
                
            }; 
            static public enum InitializeError
            {                
                True,
                
                False
                
            };
            
            static public enum LoggerInRepairMode
            {                
                True,
                
                False
                
            };
            
        }; 
        
    }; 
    
    
    static public class Core
    {
        static public class Configuration
        {
            static public enum LogLevel
            {                
                minimum,
                
                medium,
                
                maximum,
                
                debug
                
            };
            
        }; 
        static public class Statistics
        {
            /**
             * Debug uses On/Off rather than the True/False or Yes/No pairs used elsewhere, so
             * name-based conversion between these flags does not carry over.
             */
            static public enum Debug
            {                
                On,
                
                Off
                
            };
            
            /**
             * The five states run from undefined (ordinal 0) to available (ordinal 4).
             * Applications.Statistics.Status has only three of these names, so its valueOf throws
             * IllegalArgumentException for "crashed" or "nonoperating".
             */
            static public enum Status
            {                
                undefined,
                
                turnedoff,
                
                crashed,
                
                nonoperating,
                
                available
                
            };
            
        }; 
        
    }; 
    
    
    static public class TraceLogger
    {
        static public class Configuration
        {
            static public enum Strategy
            {                
                SizeLimit,
                
                TimeLimit
                
            };
            
        }; 
        static public class Statistics
        {
            static public class Logger
            {
                static public enum Crashed
                {                
                    Yes,
                    
                    No
                    
                };
                
            }; 
            static public enum InitializeError
            {                
                True,
                
                False
                
            };
            
            static public enum LoggerInRepairMode
            {                
                True,
                
                False
                
            };
            
        }; 
        
    }; 
    
    
    static public class Applications
    {
        static public class ProtocolLayers
        {
            static public class MIB
            {
                /**
                 * This enum has one constant, and it has the same name as the enclosing class, so
                 * the full reference is Applications.ProtocolLayers.MIB.Protocol.MIB.
                 */
                static public enum Protocol
                {                
                    MIB
                    
                };
                
            }; 
            
        }; 
        static public class Statistics
        {
            /**
             * ConnectionStatus ends with active where the Status enums end with available; crashed
             * sits at ordinal 2 here.
             */
            static public enum ConnectionStatus
            {                
                undefined,
                
                turnedoff,
                
                crashed,
                
                active
                
            };
            
            static public enum Status
            {                
                undefined,
                
                turnedoff,
                
                available
                
            };
            
            static public class StateInfo
            {
                static public enum LogicCrash
                {                
                    True,
                    
                    False
                    
                };
                static public enum Type
                {                
                    PLv2,
                    
                    PLv3
                    
                };
                
            }; 
            
        }; 
        
    }; 
    
   
}
