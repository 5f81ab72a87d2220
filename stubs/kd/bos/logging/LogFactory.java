// Stands in for the host platform: loggers that write to standard error, {} filled in turn by the arguments.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(String message, Throwable throwable) {
                write("ERROR", message + " " + throwable);
            }

            @Override
            public void error(Throwable throwable) {
                write("ERROR", String.valueOf(throwable));
            }

            private void write(String level, String message, Object... args) {
                StringBuilder text = new StringBuilder();
                int argIndex = 0;
                int from = 0;
                int at;
                while ((at = message.indexOf("{}", from)) >= 0 && argIndex < args.length) {
                    text.append(message, from, at).append(args[argIndex++]);
                    from = at + 2;
                }
                text.append(message.substring(from));
                System.err.println(level + " " + name + " " + text);
            }
        };
    }
}
