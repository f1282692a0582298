// Stand-in for the MIB agent's SDK: an agent error with its code; a cause, if any, adds the detail.
package ru.bralatec.mibsdk;

public class MibException extends com.bralatec.mib.interfaces.MibException {

    private static final long serialVersionUID = 1L;
    private final int code;

    public MibException(int code) {
        this.code = code;
    }

    public MibException(int code, Throwable cause) {
        this.code = code;
        initCause(cause);
    }

    @Override
    public int getErrorCode() {
        return code;
    }

    @Override
    public String getErrorDescription() {
        String text;
        switch (code) {
            case 1: text = "a local ATLAS MIB Agent is not running"; break;
            case 2: text = "encoding error"; break;
            case 7: text = "the path is already in use"; break;
            case 1000: text = "invalid path"; break;
            case 1001: text = "no such group"; break;
            case 1009: text = "no such value"; break;
            case 1010: text = "the value has another type"; break;
            case 1020: text = "the change was refused"; break;
            case 1030: text = "invalid message data"; break;
            case 6000: text = "ATLAS description error"; break;
            default: text = "MIB error " + code;
        }
        Throwable cause = getCause();
        return cause == null || cause.getMessage() == null ? text : text + ": " + cause.getMessage();
    }

    @Override
    public String getMessage() {
        return getErrorDescription();
    }
}
