package kd.bos.logging;

/** Stand-in of the host platform: a log that prints its lines, "{}" filled in order. */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        System.out.println("[" + name + "] " + message);
    }

    public void error(String message, Throwable e) {
        System.out.println("[" + name + "] " + message + ": " + e);
    }
}
