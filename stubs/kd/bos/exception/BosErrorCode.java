package kd.bos.exception;

/**
 * Stand-in for the host platform's error codes: the ones this module raises.
 */
public class BosErrorCode {
    public static final ErrorCode entityMetaDataNotExist =
            new ErrorCode("bos.entityMetaDataNotExist", "Runtime metadata of entity %s does not exist.");
    public static final ErrorCode metaNotFound = new ErrorCode("bos.metaNotFound", "%s");
    public static final ErrorCode oAuthSecurity = new ErrorCode("bos.oAuthSecurity", "%s");
    public static final ErrorCode bOS = new ErrorCode("bos.bOS", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sQL", "%s");
}
