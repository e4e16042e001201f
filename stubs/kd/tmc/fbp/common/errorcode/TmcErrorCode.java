// Stand-in for the shared treasury library's error codes: a message pattern filled with the exception's arguments.
package kd.tmc.fbp.common.errorcode;

public class TmcErrorCode {
    public static final TmcErrorCode COMMON = new TmcErrorCode("%s");

    private final String message;

    public TmcErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
