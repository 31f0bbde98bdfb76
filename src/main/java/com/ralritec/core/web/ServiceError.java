package com.ralritec.core.web;

/**
 * Error of a failed request. Operation faults carry a bit set of faults (e.g. 4 invalid e-mail,
 * 16 e-mail taken) that callers test with hasFault. NO_CONNECTION is a shared instance, so callers
 * compare it by identity.
 */
public class ServiceError {
    public static final int CODE_NO_CONNECTION = -1;
    public static final int CODE_UNKNOWN = 0;
    public static final int CODE_OPERATION_FAULT = 1;
    public static final int CODE_SESSION_EXPIRED = 2;

    public static final ServiceError NO_CONNECTION = new ServiceError(CODE_NO_CONNECTION, "NoConnection");
    public static final ServiceError UNKNOWN = new ServiceError(CODE_UNKNOWN, "Unknown");

    private int code;
    private String name;
    private int faults;
    private Object data;

    public ServiceError() {
        this(CODE_UNKNOWN, "Unknown");
    }

    public ServiceError(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }

    public boolean isOperationFault() {
        return code == CODE_OPERATION_FAULT;
    }

    /**
     * True when the fault bit is set, e.g. hasFault(16) on faults 20 (16 | 4).
     */
    public boolean hasFault(int fault) {
        return (faults & fault) != 0;
    }
}
