// Stand-in for the platform's class kd.bos.exception.BosErrorCode: the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bOS", "%s");
    public static final ErrorCode sQL = new ErrorCode("sQL", "SQL error: %s");
}
