// Stand-in for the host IDE's API of package com.intellij.openapi.vfs, written from this project's calls.
// Java, as in the host: callers read `file.parent` and subclasses override `getParent()`.
package com.intellij.openapi.vfs;

import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.UserDataHolderBase;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** A file on the local disk. One instance per path. */
public class VirtualFile extends UserDataHolderBase {
  public static final String PROP_NAME = "name";
  public static final String PROP_ENCODING = "encoding";
  public static final String PROP_WRITABLE = "writable";
  public static final String PROP_HIDDEN = "HIDDEN";
  public static final String PROP_SYMLINK_TARGET = "symlink";
  public static final String PROP_CHILDREN_CASE_SENSITIVITY = "CHILDREN_CASE_SENSITIVITY";

  /**
   * The path is fixed for the instance's life, so a renamed or moved file becomes another instance
   * here, while IntelliJ keeps the instance and changes its path.
   */
  private final Path nioPath;

  protected VirtualFile(Path nioPath) { this.nioPath = nioPath; }

  public String getPath() { return nioPath.toString(); }
  public String getName() { return nioPath.getFileName().toString(); }
  public boolean isDirectory() { return Files.isDirectory(nioPath); }
  public VirtualFile getParent() {
    Path parent = nioPath.getParent();
    return parent == null ? null : LocalFileSystem.getInstance().findFileByPath(parent.toString());
  }
  public String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot + 1);
  }
  /** The stand-in reads every file as UTF-8. */
  public Charset getCharset() { return StandardCharsets.UTF_8; }
  public String getNameWithoutExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }
  public FileType getFileType() { return "ipynb".equalsIgnoreCase(getExtension()) ? JupyterFileType.INSTANCE : PlainFileType.INSTANCE; }
  public VirtualFile findChild(String name) { return LocalFileSystem.getInstance().findFileByPath(nioPath.resolve(name).toString()); }
  public String getUrl() { return nioPath.toUri().toString(); }
  /**
   * The disk is read on each call, so a recreated file turns valid again; an IntelliJ file that
   * has gone invalid never does.
   */
  public boolean isValid() { return Files.exists(nioPath); }
  public boolean exists() { return isValid(); }
  public Path toNioPath() { return nioPath; }
  public String contentsToString() throws IOException { return Files.readString(nioPath); }
  public boolean isInLocalFileSystem() { return true; }
  public LocalFileSystem getFileSystem() { return LocalFileSystem.getInstance(); }
  public byte[] contentsToByteArray() throws IOException { return Files.readAllBytes(nioPath); }
  @Override public String toString() { return getPath(); }
}
