/*
 * Carries a background job's outcome to its listener: a code, a message that may be replaced
 * later, and optional data, which the two-argument constructor leaves null.
 */
package cz.raltaria.autoskola.listener;

/**
 * Outcome of a background job: code 0 means success, message and data go with it.
 */
public class Result {
    private Integer code;
    private String message;
    private Object data;

    public Result(Integer code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public Result(Integer code, String message) {
        this(code, message, null);
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    /**
     * The null check comes first, so a missing code counts as failure instead of failing on
     * unboxing.
     */
    public boolean isOk() {
        return code != null && code == 0;
    }
}
