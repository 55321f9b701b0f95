package kd.bos.exception;

/**
 * Stand-in for the host platform's business exception.
 */
public class KDBizException extends KDException {
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(String message) {
        super(BosErrorCode.bOS, message);
    }
}
