package kd.bos.exception;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
