/*
 * Plain stand-in for the native helper server "bbrecserver" (a root daemon installed by the
 * call-recording fix, which cannot be had here), written from what the app sends and expects:
 * RecordService hands it the command lines of RptRecordIssueActivity, MagiskModuleInstaller and
 * AppUtils, and it carries out their six verbs on files in this process:
 *   touch "<file>"
 *   rm "<path>" <recursive>
 *   cp <src> "<dst>" <recursive> 0       (src may be unquoted with * or ? in its last part)
 *   chown "<path>" <uid> <gid> <recursive>
 *   chmod "<path>" <fileMode> <dirMode> <recursive>   (octal modes)
 *   mkdir "<dir>" <parents> <uid> <gid> <mode> <label>
 * Arguments are double-quoted or plain, separated by runs of spaces; NULL leaves a value unset;
 * the SELinux label is not set on a host. Each command returns 0 on success, -1 otherwise.
 * sendState sends one state message as StateServerThread reads it: a 16-byte header holding the
 * body length in decimal, then "command ## param1 ## param2 ## param3 ## name ## value", to the
 * local socket BBRecState, where the host has local sockets (Robolectric has none). The server
 * counts as running while the system property bbrecserver.run is "true" (the real one is started
 * by the fix outside the app); when that changes, the next time it is asked it sends the state
 * message "0 ## 1|0 ## 0 ## 0 ## running ## true|false".
 */
package bbrecserver;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class BBRecServer {

	public static final String STATE_SOCKET_NAME = "BBRecState";

	private static boolean running = false;

	private BBRecServer() {
	}

	public static synchronized boolean isRunning() {
		boolean now = Boolean.getBoolean("bbrecserver.run");
		if (now != running) {
			running = now;
			sendState(0, now ? 1 : 0, 0, 0, "running", String.valueOf(now));
		}
		return now;
	}

	/** Runs one command line; 0 on success, -1 on failure or when the server is not running. */
	public static int execute(String line) {
		if (!isRunning() || line == null) return -1;
		List<String> args = new ArrayList<>();
		List<Boolean> quoted = new ArrayList<>();
		tokenize(line, args, quoted);
		if (args.isEmpty()) return -1;
		try {
			switch (args.get(0)) {
				case "touch": return args.size() == 2 ? touch(path(args.get(1))) : -1;
				case "rm": return args.size() == 3 ? rm(expand(args.get(1), quoted.get(1)), flag(args.get(2))) : -1;
				case "cp": return args.size() == 5 ? cp(args.get(1), quoted.get(1), path(args.get(2)), flag(args.get(3))) : -1;
				case "chown": return args.size() == 5 ? chown(path(args.get(1)), num(args.get(2), 10), num(args.get(3), 10), flag(args.get(4))) : -1;
				case "chmod": return args.size() == 5 ? chmod(path(args.get(1)), num(args.get(2), 8), num(args.get(3), 8), flag(args.get(4))) : -1;
				case "mkdir": return args.size() == 7 ? mkdir(path(args.get(1)), flag(args.get(2)), num(args.get(3), 10), num(args.get(4), 10), num(args.get(5), 8)) : -1;
				default: return -1;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	private static void tokenize(String line, List<String> args, List<Boolean> quoted) {
		int i = 0;
		int n = line.length();
		while (i < n) {
			char c = line.charAt(i);
			if (c == ' ' || c == '\t') {
				i++;
			} else if (c == '"') {
				int end = line.indexOf('"', i + 1);
				if (end < 0) end = n;
				args.add(line.substring(i + 1, end));
				quoted.add(true);
				i = end + 1;
			} else {
				int end = i;
				while (end < n && line.charAt(end) != ' ' && line.charAt(end) != '\t') end++;
				String arg = line.substring(i, end);
				args.add(arg.equals("NULL") ? null : arg);
				quoted.add(false);
				i = end;
			}
		}
	}

	private static Path path(String arg) {
		return Paths.get(arg);
	}

	private static boolean flag(String arg) {
		return "1".equals(arg);
	}

	private static Integer num(String arg, int radix) {
		return arg == null ? null : Integer.valueOf(arg, radix);
	}

	/** An unquoted argument with * or ? in its last part names the matching entries of its folder. */
	private static List<Path> expand(String arg, boolean wasQuoted) throws IOException {
		Path p = path(arg);
		List<Path> list = new ArrayList<>();
		String last = p.getFileName() == null ? "" : p.getFileName().toString();
		if (wasQuoted || (last.indexOf('*') < 0 && last.indexOf('?') < 0)) {
			if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) list.add(p);
			return list;
		}
		Path dir = p.getParent() == null ? Paths.get(".") : p.getParent();
		if (!Files.isDirectory(dir)) return list;
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + last);
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
			for (Path entry : ds) {
				if (matcher.matches(entry.getFileName())) list.add(entry);
			}
		}
		Collections.sort(list);
		return list;
	}

	private static int touch(Path p) throws IOException {
		if (Files.exists(p)) Files.setLastModifiedTime(p, FileTime.fromMillis(System.currentTimeMillis()));
		else Files.createFile(p);
		return 0;
	}

	private static int rm(List<Path> targets, boolean recursive) throws IOException {
		if (targets.isEmpty()) return -1;
		for (Path p : targets) {
			if (recursive) {
				try (Stream<Path> walk = Files.walk(p)) {
					List<Path> all = new ArrayList<>();
					walk.forEach(all::add);
					Collections.reverse(all);
					for (Path q : all) Files.delete(q);
				}
			} else {
				Files.delete(p);
			}
		}
		return 0;
	}

	/**
	 * A file goes into dst when dst is a folder (or the source was a pattern), else to dst itself.
	 * A folder gives its files (not its subfolders) to dst, or, recursive, lands whole in dst.
	 */
	private static int cp(String srcArg, boolean wasQuoted, Path dst, boolean recursive) throws IOException {
		List<Path> sources = expand(srcArg, wasQuoted);
		if (sources.isEmpty()) return -1;
		boolean pattern = !wasQuoted && (srcArg.indexOf('*') >= 0 || srcArg.indexOf('?') >= 0);
		for (Path src : sources) {
			if (Files.isDirectory(src)) {
				Files.createDirectories(dst);
				if (recursive) {
					copyTree(src, dst.resolve(src.getFileName().toString()));
				} else {
					try (DirectoryStream<Path> ds = Files.newDirectoryStream(src)) {
						for (Path f : ds) {
							if (Files.isRegularFile(f)) copyFile(f, dst.resolve(f.getFileName().toString()));
						}
					}
				}
			} else if (pattern || Files.isDirectory(dst)) {
				Files.createDirectories(dst);
				copyFile(src, dst.resolve(src.getFileName().toString()));
			} else {
				copyFile(src, dst);
			}
		}
		return 0;
	}

	private static void copyTree(Path src, Path dst) throws IOException {
		try (Stream<Path> walk = Files.walk(src)) {
			for (Path p : (Iterable<Path>) walk::iterator) {
				Path target = dst.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else copyFile(p, target);
			}
		}
	}

	private static void copyFile(Path src, Path dst) throws IOException {
		Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
	}

	private static List<Path> walk(Path p, boolean recursive) throws IOException {
		List<Path> all = new ArrayList<>();
		if (!Files.exists(p)) return all;
		if (recursive) {
			try (Stream<Path> walk = Files.walk(p)) {
				walk.forEach(all::add);
			}
		} else {
			all.add(p);
		}
		return all;
	}

	private static int chown(Path p, Integer uid, Integer gid, boolean recursive) throws IOException {
		List<Path> all = walk(p, recursive);
		if (all.isEmpty()) return -1;
		for (Path q : all) {
			if (uid != null) Files.setAttribute(q, "unix:uid", uid, LinkOption.NOFOLLOW_LINKS);
			if (gid != null) Files.setAttribute(q, "unix:gid", gid, LinkOption.NOFOLLOW_LINKS);
		}
		return 0;
	}

	private static int chmod(Path p, Integer fileMode, Integer dirMode, boolean recursive) throws IOException {
		List<Path> all = walk(p, recursive);
		if (all.isEmpty()) return -1;
		for (Path q : all) {
			Integer mode = Files.isDirectory(q) ? dirMode : fileMode;
			if (mode != null) Files.setPosixFilePermissions(q, permissions(mode));
		}
		return 0;
	}

	private static int mkdir(Path p, boolean parents, Integer uid, Integer gid, Integer mode) throws IOException {
		if (!Files.isDirectory(p)) {
			if (parents) Files.createDirectories(p);
			else Files.createDirectory(p);
		}
		if (mode != null) Files.setPosixFilePermissions(p, permissions(mode));
		if (uid != null || gid != null) chown(p, uid, gid, false);
		return 0;
	}

	private static Set<PosixFilePermission> permissions(int mode) {
		PosixFilePermission[] bits = {
			PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
			PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
			PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };
		Set<PosixFilePermission> set = new HashSet<>();
		for (int i = 0; i < bits.length; i++) {
			if ((mode & (1 << i)) != 0) set.add(bits[i]);
		}
		return set;
	}

	/** Sends one state message; false when no listener could be reached. */
	public static boolean sendState(int command, int param1, int param2, int param3, String name, String value) {
		String body = command == 11 ? "11"
			: command + " ## " + param1 + " ## " + param2 + " ## " + param3 + " ## " + name + " ## " + value;
		byte[] bytes = body.getBytes();
		String header = String.format("%-16d", bytes.length);
		try {
			LocalSocket socket = new LocalSocket();
			try {
				socket.connect(new LocalSocketAddress(STATE_SOCKET_NAME));
				write(socket.getOutputStream(), header, bytes);
			} finally {
				socket.close();
			}
			return true;
		} catch (Throwable e) {
			// no local sockets on this host
			return false;
		}
	}

	private static void write(OutputStream out, String header, byte[] body) throws IOException {
		byte[] message = new byte[16 + body.length];
		System.arraycopy(header.getBytes(), 0, message, 0, 16);
		System.arraycopy(body, 0, message, 16, body.length);
		out.write(message);
		out.flush();
	}
}
