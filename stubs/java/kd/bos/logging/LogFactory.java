// Stand-in for the host platform type kd.bos.logging.LogFactory (the host cannot be had here).
package kd.bos.logging;

import java.io.PrintStream;

/** Loggers that print to the standard streams: info to out, warn and error to err. */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void info(String s, Object... args) {
                print(System.out, "INFO", s, args);
            }

            @Override
            public void warn(String s, Object... args) {
                print(System.err, "WARN", s, args);
            }

            @Override
            public void error(String s, Object... args) {
                print(System.err, "ERROR", s, args);
            }

            @Override
            public void error(Throwable t) {
                print(System.err, "ERROR", String.valueOf(t), new Object[]{t});
            }

            @Override
            public void error(String s, Throwable t) {
                print(System.err, "ERROR", s, new Object[]{t});
            }

            private void print(PrintStream out, String level, String s, Object[] args) {
                StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
                int a = 0;
                int from = 0;
                String text = String.valueOf(s);
                for (int at = text.indexOf("{}"); at >= 0 && a < args.length; at = text.indexOf("{}", from)) {
                    sb.append(text, from, at).append(args[a++]);
                    from = at + 2;
                }
                sb.append(text.substring(from));
                out.println(sb);
                if (args.length > 0 && args[args.length - 1] instanceof Throwable && a < args.length) {
                    ((Throwable) args[args.length - 1]).printStackTrace(out);
                }
            }
        };
    }
}
