package com.zenrilin.recorder;

import java.util.ArrayList;

/**
 * Wraps a long-lived shell (ShellUtils.PersistentShell). null means no shell.
 */
public class ShellSession {

  private ShellUtils.PersistentShell shell = null;

  public synchronized void close() {
    if (shell != null) {
      // "exit" and a 50 ms pause give the shell a chance to quit before it is dropped.
      // Dropping it makes repeated calls do nothing.
      shell.exitShell();
      try { Thread.sleep(50); } catch (Exception e) { }
      shell = null;
    }
  }

  public boolean isOpen() {
    // Needs both a shell and a live process.
    return shell != null && shell.isRunning();
  }

  // Fills rtn with the shell's output, one entry per line
  public void readOutput(final ArrayList<String> rtn) {
    if (rtn != null) {
      rtn.clear();
      // Without a shell, rtn is left cleared and empty.
      if (shell == null) return;
      final String out = readShell();
      if (out != null && out.length() > 0) {
        final String[] lines = AppUtils.splitString(out, "\n");
        for (final String str : lines) rtn.add(str);
      }
    }
  }

  public boolean open(final boolean su, final int maxReadBytes) {
    // su requests a root shell. maxReadBytes is passed on unchanged, as the line limit.
    close();
    shell = new ShellUtils.PersistentShell();
    if (!shell.start(su, maxReadBytes)) shell = null;
    return shell != null;
  }

  // All output of the current script so far, one line each, never null.
  private String readShell() {
    final ArrayList<String> lines = shell.getCache();
    final StringBuilder sb = new StringBuilder();
    try {
      for (int i = 0; i < lines.size(); i++) sb.append(lines.get(i)).append('\n');
    } catch (Exception e) { }
    return sb.toString();
  }

  public boolean execute(final String cmd, final ArrayList<String> rtn, final int timeoutSecond) {
    return executeCommands(new String[]{ cmd }, rtn, timeoutSecond);
  }

  /**
   * Synchronized so concurrent calls cannot interleave their scripts on one shell.
   */
  public synchronized boolean executeCommands(final String[] cmds, final ArrayList<String> output, final int timeoutSecond) {
    boolean success = false;

    if (output != null) output.clear();

    if (cmds != null && cmds.length > 0 && isOpen()) {
      String script = "";
      for (String tmp : cmds) {
        // Null or empty commands are skipped. Each remaining command becomes one line.
        if (tmp != null && tmp.length() > 0) script += tmp + "\n";
      }
      if (output != null) {
        // "id" marks the end of the command output
        script += "id\n";
      }

      // Succeeds only if the whole script was written.
      if (shell.runAll(new String[]{ script }, null, 0)) {
        if (output != null) {
          String out = null;
          // Polls every 300 ms, three times per second: timeoutSecond 5 gives 15 polls. It stops
          // early when the shell exits or the id line appears.
          for (int i = 0; i < timeoutSecond * 3; i++) {
            final boolean noProc = !shell.isRunning();
            out = readShell();
            if (noProc) break;
            if (out.contains(" gid=")) break;
            try { Thread.sleep(300); } catch (Exception e) { }
          }
          if (out != null && out.contains(" gid=")) { // "id" answered
            // If the shell echoes the script, everything up to the end of the echo is dropped.
            final int cmdPos = out.indexOf(script);
            if (cmdPos >= 0) {
              out = out.substring(cmdPos + script.length());
            }
            final String[] lines = AppUtils.splitString(out, "\n");
            for (final String str : lines) {
              // Output stops at the first line containing " gid=", including such a line printed
              // by the command itself.
              if (str.contains(" gid=")) break; // uid/gid info
              output.add(str);
            }
            success = true;
          } else {
            // Not finished within time limit
          }
        } else {
          // Without an output list, success only means the script was fully written.
          success = true;
        }
      } else {
        // Error writing to the shell
      }
    } else {
      // No commands or shell not open
    }
    return success;
  }

}
