/*
 * A small logging facility whose named instances share static state: one global threshold, a list
 * of output streams (standard error at start) and two formatting switches. Each call builds a line
 * from the optional time, optional thread name, level name, logger name and message. That line
 * goes to every stream, followed by the stack trace when the message is a Throwable. Logging and
 * configuration both lock the class, so lines from different threads are not interleaved.
 */
package oracle.spatial.geocoder.util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Named logger writing to global output streams (standard error until configured).
 * Levels: debug, info, warn, error, fatal; the global level is read from "log_level".
 */
public class Logger
{
  private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
  private static ArrayList streams = new ArrayList();
  /**
   * This is an index into LEVELS, and messages below it are dropped. It starts at 1 (INFO), so
   * debug output stays off until log_level is set to DEBUG.
   */
  private static int level = 1;
  private static boolean logThreadName = false;
  private static boolean logTime = true;

  static
  {
    streams.add(System.err);
  }

  private String name;

  private Logger(String name)
  {
    this.name = name;
  }

  /**
   * Returns a new instance on every call. An instance holds only its name, so two loggers with the
   * same name print alike.
   */
  public static Logger getLogger(String name)
  {
    return new Logger(name);
  }

  public static synchronized void setGlobalOutputStream(PrintStream ps)
  {
    // The list is replaced, so standard error is dropped as well.
    streams = new ArrayList();
    streams.add(ps);
  }

  public static synchronized void addGlobalOutputStream(PrintStream ps)
  {
    streams.add(ps);
  }

  public static synchronized void readGlobalConfig(Properties props)
  {
    String lvl = props.getProperty("log_level", "");
    // The match ignores case, so "warn" gives level 2. A missing or unknown log_level matches no
    // entry and leaves the level unchanged.
    for (int i = 0; i < LEVELS.length; i++)
      if (LEVELS[i].equalsIgnoreCase(lvl))
        level = i;
    String thread = props.getProperty("log_thread_name", "");
    // An empty value keeps the current setting. Any value other than "true" (ignoring case) turns
    // the option off.
    if (thread.length() > 0)
      logThreadName = Boolean.valueOf(thread).booleanValue();
    String time = props.getProperty("log_time", "");
    if (time.length() > 0)
      logTime = Boolean.valueOf(time).booleanValue();
  }

  public void debug(Object msg) { log(0, msg); }
  public void info(Object msg)  { log(1, msg); }
  public void warn(Object msg)  { log(2, msg); }
  public void error(Object msg) { log(3, msg); }
  public void fatal(Object msg) { log(4, msg); }

  private void log(int lvl, Object msg)
  {
    synchronized (Logger.class)
    {
      if (lvl < level)
        return;
      StringBuffer sb = new StringBuffer();
      if (logTime)
        sb.append(new Date()).append(' ');
      if (logThreadName)
        sb.append('[').append(Thread.currentThread().getName()).append("] ");
      sb.append(LEVELS[lvl]).append(' ').append(name).append(": ").append(msg);
      for (int i = 0; i < streams.size(); i++)
      {
        PrintStream ps = (PrintStream)streams.get(i);
        ps.println(sb);
        if (msg instanceof Throwable)
          ((Throwable)msg).printStackTrace(ps);
        ps.flush();
      }
    }
  }
}
