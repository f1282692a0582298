/*
 * Writes semicolon-separated diagnostic lines into three CSV files named from one log name:
 * write_value_<name>.csv, set_value_<name>.csv and listeners_<name>.csv. open creates the files;
 * until it succeeds isOpened stays false, and every log call returns without output. The
 * package-level methods turn a typed value into text with a matching Type constant, then hand it
 * to logValueData, logSI or logCL. These three pick the writer while locked on this and flush
 * after each line. close flushes and closes all three writers, and finalize calls close as well.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Type;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Date;

import javax.xml.namespace.QName;

public class StatisticsLogger {
    /**
     * Each writer is replaced by open and flushed and closed by close.
     */
    private PrintWriter setValueLog;

    private PrintWriter writeValueLog;

    private PrintWriter listenersLog;

    /**
     * Checked before each log line.
     */
    private boolean isOpened = false;

    /**
     * Chooses between the set_value file and the write_value file.
     */
    private enum WriteValueMethod{
        writeValue,
        setValue
    };

    /**
     * Chooses the event text written to the listeners file.
     */
    private enum StartEndTime{
        startTime,
        endTime,
        errorTime
    };

    void open(String logName){
        // Closing first keeps a repeated open from leaving the earlier writers open.
        close();//close logs if already opened
        synchronized(this){
            try {
                // PrintWriter(String) creates the file or truncates an existing one, so reopening
                // with the same name discards earlier lines; the relative names resolve against
                // the working directory.
                writeValueLog = new PrintWriter("write_value_" + logName + ".csv");
                setValueLog = new PrintWriter("set_value_" + logName + ".csv");
                listenersLog = new PrintWriter("listeners_" + logName + ".csv");
                isOpened = true;
            } catch (FileNotFoundException ex) {
                // If any file cannot be created, logging stays off.
                isOpened = false;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable{
        close();
        super.finalize();
    }

    private void doClose(PrintWriter pw){
        // The null check covers writers that were never created because open did not run.
        if (pw != null){
            pw.flush();
            pw.close();
        }
    }

    void close(){
        synchronized(this){
            doClose(listenersLog);
            doClose(writeValueLog);
            doClose(setValueLog);

            isOpened = false;
        }
    }

    private void logValueData(WriteValueMethod method, String path, Type type, String value){
        // Returns before taking the lock when logging is off.
        if (!isOpened) return;
        synchronized(this){
            PrintWriter log = null;
            switch (method){
                case setValue:
                    log = setValueLog;
                    break;
                case writeValue:
                    log = writeValueLog;
                    break;
            }

            if (log != null){
                // Lines have the form time;path;type;value, and the type text drops its first four
                // characters, the length marked by the inline comment.
                log.printf("%s;%s;%s;%s",
                        AtlasDateTime.toTimeExString((new Date()).getTime()),
                        path,
                        type.toString().substring(4/*type*/),
                        value);
                log.println();
                // Flushing each line puts the entry in the file at once, not when the buffer fills
                // or the file is closed.
                log.flush();
            }
        }
    }

    private void logSI(WriteValueMethod method, String param){
        if (!isOpened) return;
        synchronized(this){
            PrintWriter log = null;
            switch (method){
                case setValue:
                    log = setValueLog;
                    break;
                case writeValue:
                    log = writeValueLog;
                    break;
            }

            if (log != null){
                // Lines have the form time;Statistics Interval;param.
                log.printf("%s;Statistics Interval;%s",
                        AtlasDateTime.toTimeExString((new java.util.Date()).getTime()),
                        param);
                log.println();
                log.flush();
            }
        }
    }

    private void logCL (StartEndTime callTime, String listenerClass){
        if (!isOpened) return;
        synchronized(this){
            PrintWriter log = listenersLog;

            // Builds a format such as %s;Call listener;%s, filled with the current time and the
            // listener class.
            String logStr = "%s;";

            switch (callTime){
                case startTime:
                    logStr = logStr + "Call listener";
                    break;
                case endTime:
                    logStr = logStr + "End call listener";
                    break;
                case errorTime:
                    logStr = logStr + "Error in call listener";
                    break;
            }

            logStr = logStr + ";%s";

            if (log != null){
                log.printf(logStr,
                        AtlasDateTime.toTimeExString(System.currentTimeMillis()),
                        listenerClass);
                log.println();
                log.flush();
            }
        }
    }

    void startCallListener(String listenerClass){
        logCL(StartEndTime.startTime, listenerClass);
    }

    void endCallListener(String listenerClass){
        logCL(StartEndTime.endTime, listenerClass);
    }

    void errorCallListener(String listenerClass){
        logCL(StartEndTime.errorTime, listenerClass);
    }

    /**
     * The write methods log to the write_value file and the set methods to the set_value file.
     */
    void writeValueDouble(StatisticsVariable sv, double value){
        logValueData(WriteValueMethod.writeValue, sv.getMIBPath(), Type.typeDouble, String.valueOf(value));
    }

    void setValueDouble(StatisticsVariable sv, double value){
        logValueData(WriteValueMethod.setValue, sv.getMIBPath(), Type.typeDouble, String.valueOf(value));
    }

    void writeValueDword(StatisticsVariable sv, long value){
        logValueData(WriteValueMethod.writeValue, sv.getMIBPath(), Type.typeDword, String.valueOf(value));
    }

    void setValueDword(StatisticsVariable sv, long value){
        logValueData(WriteValueMethod.setValue, sv.getMIBPath(), Type.typeDword, String.valueOf(value));
    }

    void writeValueDword64(StatisticsVariable sv, long value){
        logValueData(WriteValueMethod.writeValue, sv.getMIBPath(), Type.typeDword64, String.valueOf(value));
    }

    void setValueDword64(StatisticsVariable sv, long value){
        logValueData(WriteValueMethod.setValue, sv.getMIBPath(), Type.typeDword64, String.valueOf(value));
    }

    void writeValueInt(StatisticsVariable sv, int value){
        logValueData(WriteValueMethod.writeValue, sv.getMIBPath(), Type.typeInteger, String.valueOf(value));
    }

    void setValueInt(StatisticsVariable sv, int value){
        logValueData(WriteValueMethod.setValue, sv.getMIBPath(), Type.typeInteger, String.valueOf(value));
    }

    void writeValueInt64(StatisticsVariable sv, long value){
        logValueData(WriteValueMethod.writeValue, sv.getMIBPath(), Type.typeInteger64, String.valueOf(value));
    }

    void setValueInt64(StatisticsVariable sv, long value){
        logValueData(WriteValueMethod.setValue, sv.getMIBPath(), Type.typeInteger64, String.valueOf(value));
    }

    void setValueBool(StatisticsVariable sv, boolean value){
        logValueData(WriteValueMethod.setValue, sv.getMIBPath(), Type.typeBoolean, String.valueOf(value));
    }

    void setEnumValue(StatisticsVariable sv, Object value){
        logValueData(WriteValueMethod.setValue, sv.getMIBPath(), Type.typeEnum, String.valueOf(value));
    }

    void setStringValue(StatisticsVariable sv, String value){
        logValueData(WriteValueMethod.setValue, sv.getMIBPath(), Type.typeString, String.valueOf(value));
    }

    void setQNameValue(StatisticsVariable sv, QName value){
        // Unlike the other setters, this calls value.toString() directly, so a null QName throws
        // NullPointerException instead of logging null.
        logValueData(WriteValueMethod.setValue, sv.getMIBPath(), Type.typeQName, value.toString());
    }

    void writeStatisticsIntervalExpire(String param){
        logSI(WriteValueMethod.writeValue, param);
    }

    void setStatisticsIntervalExpire(String param){
        logSI(WriteValueMethod.setValue, param);
    }

    void setDateValue(StatisticsVariable sv, java.util.Date value){
        // AtlasDateTime formats date, time and date-time values before they are logged.
        logValueData(WriteValueMethod.setValue, sv.getMIBPath(), Type.typeDate, AtlasDateTime.toDateString(value));
    }

    void setTimeValue(StatisticsVariable sv, java.util.Date value){
        logValueData(WriteValueMethod.setValue, sv.getMIBPath(), Type.typeTime, AtlasDateTime.toTimeString(value));
    }

    void setDateTimeValue(StatisticsVariable sv, java.util.Date value){
        logValueData(WriteValueMethod.setValue, sv.getMIBPath(), Type.typeDateTime, AtlasDateTime.toDateTimeString(value));
    }

}
