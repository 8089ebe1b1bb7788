package com.zenrilin.recorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MountUtils {
  
  static class MountEntry {
    final String device;
    final String mountPoint;
    final String fsType;
    final Set<String>   flags;
  
    public MountEntry(final String device, final String mountPoint, final String fsType, final String flags) {
      this.device     = device;
      this.mountPoint = mountPoint;
      this.fsType     = fsType;
      // The comma-separated option field becomes a set, e.g. "rw,relatime" gives {"rw",
      // "relatime"}.
      this.flags      = new HashSet<String>(Arrays.asList(flags.split(",")));
    }
  
    @Override
    public String toString() {
      return String.format("%s %s %s %s", device, mountPoint, fsType, flags);
    }
  }

  // Searches for the entry of the given mount point.
  // Returns null if it isn't found.
  private static MountEntry findMountEntry(final ShellUtils.PersistentShell shell, final String pt) {
    // /proc/mounts is read again on every call. If a mount point appears more than once, the first
    // listed entry is used.
    final ArrayList<MountEntry> ls = readMountEntries(shell);
    for (final MountEntry e : ls) {
      if (e.mountPoint.equals(pt)) return e;
    }
    return null;
  }
  
  private static ArrayList<MountEntry> readMountEntries(final ShellUtils.PersistentShell shell) {
    final ArrayList<MountEntry> mountEntries = new ArrayList<MountEntry>();
    final ArrayList<String>     lines = new ArrayList<String>();
    shell.runCommand("cat /proc/mounts", lines, 2);
    for (final String line : lines) {
      // Fields are split on single spaces. Lines with fewer than four fields are skipped.
      final String[] tokens = line.split(" ");
      if (tokens.length >= 4) {
        mountEntries.add(new MountEntry(tokens[0], tokens[1], tokens[2], tokens[3]));
      }
    }
    return mountEntries;
  }
  
  /**
   * 
   * @param pt :  Mount point to check.
   * @param mustBeReadOnly : if "true", the mount point will be ensured to be read-only. Otherwise,
   *                        it will be ensured to be readable and writeable.
   * @return "true" if the mount status is applied; "false" otherwise.
   */
  public static boolean ensureMountMode(final ShellUtils.PersistentShell shell, final String pt, final boolean mustBeReadOnly) {
    boolean r = false;
    final MountEntry data = findMountEntry(shell, pt);
    if (data != null) {
      boolean isReadonly = data.flags.contains("ro");
      boolean isReadWrite = data.flags.contains("rw");
      // An entry with neither "ro" nor "rw" never counts as being in the desired state. The
      // remount target comes from the current flags: an "ro" entry is remounted "rw", and anything
      // else is remounted "ro".
      if ((!mustBeReadOnly && isReadWrite) || (mustBeReadOnly && isReadonly)) {
        // This is already in the desired state.
        r = true;
      } else {
        // Remount with the other mode.
        shell.runCommand(String.format("mount -o remount,%s %s %s", (isReadonly ? "rw" : "ro"), data.device, data.mountPoint), null, 0);
        // Recheck to see if the remount worked.
        final MountEntry data2 = findMountEntry(shell, pt);
        // Success is judged only by reading the mount table again. The output of the mount command
        // is ignored.
        if (data2 != null) {
          isReadonly = data2.flags.contains("ro");
          isReadWrite = data2.flags.contains("rw");
          if ((!mustBeReadOnly && isReadWrite) || (mustBeReadOnly && isReadonly)) {
            // This is now in the desired state.
            r = true;
          }
        }
      }
    }
    return r;
  }
}
