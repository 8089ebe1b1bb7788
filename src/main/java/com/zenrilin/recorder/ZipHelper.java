/*
 * Packs a folder tree into a zip file and unpacks zip data into a directory. zipFolder deletes any
 * existing target, walks the folder to collect paths relative to it, then writes each file as an
 * entry under that path. unzipStream reads entries in order and can keep only listed names. It
 * writes each file under the target, or flat into it, skips paths that resolve outside the target,
 * restores modification times and returns how many files were written. Exceptions are swallowed
 * throughout, so failures give partial output rather than errors.
 */
package com.zenrilin.recorder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

  /**
   * Absolute root path; relativePath cuts this length plus one separator from the front of each
   * file path.
   */
  private String rootFolder;
  /**
   * Filled by collectEntries and read by writeZip, with every name relative to rootFolder.
   */
  private List<String> entryNames;

  private ZipHelper(String folder) {
    rootFolder = new File(folder).getAbsolutePath();
    entryNames = new ArrayList<String>();
  }

  private void writeZip(String zipFile) {
    ZipOutputStream out = null;

    try {
      out = new ZipOutputStream(new FileOutputStream(zipFile));
      byte[] buffer = new byte[8192];

      for (String entryName : entryNames) {
        // The entry is added before the source is opened, so a file that cannot be read still
        // appears in the archive as an empty entry.
        out.putNextEntry(new ZipEntry(entryName));
        FileInputStream in = null;
        try {
          in = new FileInputStream(rootFolder + File.separator + entryName);
          int len;
          while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
          }
        } catch (Exception e) {
        } finally {
          if (in != null) try { in.close(); } catch (Exception x) { }
        }
      }
    } catch (IOException e1) {
    } finally {
      if (out != null) try { out.closeEntry(); out.close(); } catch (Exception e) { }
    }

  }

  private void collectEntries(File node) {
    // Each file yields its path below the root: root /a/b and file /a/b/c/d.txt give c/d.txt.
    // Directories add no entry of their own, so empty folders are not stored.
    if (node.isFile()) entryNames.add(relativePath(node.getAbsoluteFile().toString()));
    if (node.isDirectory()) {
      for (String filename : node.list()) {
        collectEntries(new File(node, filename));
      }
    }
  }

  private String relativePath(String filePath) {
    return filePath.substring(rootFolder.length() + 1, filePath.length());
  }

  public static int unzipStream(final InputStream zipfile, final File targetDir, final ArrayList<String> fileOrFolderNameList, final boolean noSubFolder) {
    int count = 0;
    ZipInputStream zipInputStream = null;
    try {
      zipInputStream = new ZipInputStream(new BufferedInputStream(zipfile));
      ZipEntry zipEntry = null;
      byte[] buffer = new byte[8192];
      while ((zipEntry = zipInputStream.getNextEntry()) != null) {
        boolean included = false;
        // A null or empty list means every entry is extracted.
        if (fileOrFolderNameList != null && fileOrFolderNameList.size() > 0) {
          if (zipEntry.isDirectory()) {
            for (final String t : fileOrFolderNameList) {
              // A directory entry is kept when a listed name equals it or lies beneath it. An
              // entry named docs matches docs and docs/a.txt, but not docsx, because the character
              // after the prefix must be '/'.
              if (t.startsWith(zipEntry.getName()) && ((zipEntry.getName().length() == t.length()) || ((zipEntry.getName().length() < t.length()) && (t.charAt(zipEntry.getName().length()) == '/')))) {
                included = true;
                break;
              }
            }
          } else {
            // File entries need an exact name match.
            for (final String t : fileOrFolderNameList) {
              if (t.equals(zipEntry.getName())) {
                included = true;
                break;
              }
            }
          }
        } else {
          included = true;  // All included!
        }
        if (!included) {
          continue;
        }
        File file = null;
        // Flat mode keeps only the text after the last '/', so a/b/c.txt becomes c.txt, and a name
        // with no slash stays whole because lastIndexOf gives -1. Files with the same name in
        // different folders therefore go to the same target file.
        if (noSubFolder) {
          final int lastSlash = zipEntry.getName().lastIndexOf('/');
          final String fn = zipEntry.getName().substring(lastSlash + 1);
          file = new File(targetDir, fn);
          // A name such as ".." resolves to the parent of targetDir, fails isInsideDir and is
          // skipped.
          if (!isInsideDir(targetDir, file)) file = null;
        } else {
          file = new File(targetDir, zipEntry.getName());
          if (!isInsideDir(targetDir, file)) {
            file = null;
          } else {
            File parentFolder = file;
            // A file entry needs its parent folder and a directory entry needs its own folder. If
            // mkdirs fails, the entry is skipped.
            if (!zipEntry.isDirectory()) parentFolder = file.getParentFile();
            if (!parentFolder.isDirectory()) {
              if (!parentFolder.mkdirs()) {
                file = null;
              }
            }
          }
        }
        // Directory entries end here once their folder exists, and they are not counted.
        if (zipEntry.isDirectory() || (file == null)) continue;
        FileOutputStream fileOutputStream = null;
        try {
          fileOutputStream = new FileOutputStream(file);
          int count1 = 0;
          // ZipInputStream.read returns -1 at the end of the current entry, not at the end of the
          // archive.
          while ((count1 = zipInputStream.read(buffer)) != -1) {
            fileOutputStream.write(buffer, 0, count1);
          }
          // count rises only when the copy finished without an exception.
          count++;
        } catch (Exception e) {
        } finally {
          try { if (fileOutputStream != null) fileOutputStream.close(); } catch (Exception e) { }
        }
        // Restore last-modify timestamp
        final long lastModify = zipEntry.getTime();
        // getTime gives -1 when the entry carries no time, so only positive times are applied.
        if (lastModify > 0) file.setLastModified(lastModify);
      }
    } catch (Exception e) {
    } finally {
      // Closing the zip stream also closes the wrapped input; the raw stream is closed directly
      // only when the wrapper was never built.
      try {
        if (zipInputStream != null) {
          zipInputStream.closeEntry();
          zipInputStream.close();
        } else {
          if (zipfile != null) {
            zipfile.close();
          }
        }
      } catch (Exception e) {
      }
    }
    return count;
  }

  /**
   * Canonical paths resolve ".." and symbolic links before the comparison. The added separator
   * stops a sibling such as /data/outX from passing as inside /data/out. An IO error counts as
   * outside.
   */
  static boolean isInsideDir(final File dir, final File file) {
    try {
      final String base = dir.getCanonicalPath();
      final String path = file.getCanonicalPath();
      final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return path.equals(base) || path.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  public static int unzipFile(final String zipfile, final File targetDir, final ArrayList<String> fileOrFolderNameList, final boolean noSubFolder) {
    FileInputStream is = null;
    // A file that cannot be opened yields 0, the same as an archive from which nothing was
    // extracted.
    try { is = new FileInputStream(zipfile); } catch (Exception e) { }
    if (is != null) {
      return unzipStream(is, targetDir, fileOrFolderNameList, noSubFolder);
    }
    return 0;
  }

  public static void zipFolder(String zipFile, String folder) {
    File f;

    f = new File(zipFile);
    if (f.exists()) f.delete();
    
    ZipHelper zip = new ZipHelper(folder); 
    // Collection finishes before the output file is opened, so a target inside folder is never
    // listed as one of its own entries.
    zip.collectEntries(new File(folder));    
    zip.writeZip(zipFile);
  }
}
