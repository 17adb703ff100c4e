package com.sina.sinavideo.core.v2.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class VDFileUtil
{
  private String cacheDirPath = null;
  private String externalDirPath = null;
  private String filesDirPath = null;
  private String logDirPath = null;
  private String rootDirPath = null;

  public VDFileUtil()
  {
    // With no context attached, every path stays null. The instance is built on the first
    // getInstance(), so the context must be attached before that call.
    Context context = VDContextHolder.getInstance().context;
    if (context != null)
    {
      this.filesDirPath = context.getFilesDir().getAbsolutePath();
      this.cacheDirPath = context.getCacheDir().getAbsolutePath();
      String storageState = Environment.getExternalStorageState();
      // "mounted" is Environment.MEDIA_MOUNTED. In any other state, no external or log directory
      // is set.
      if (storageState.equals("mounted"))
        this.externalDirPath = Environment.getExternalStorageDirectory().toString();
      if (this.externalDirPath != null)
      {
        VDEnvironment environment = VDEnvironment.SingletonHolder.instance;
        // For example, external root <root> and package <pkg> give <root>/<pkg>/log/.
        this.logDirPath = (this.externalDirPath + "/" + VDContextHolder.getInstance().context.getPackageName() + "/log/");
      }
      if (this.logDirPath != null)
        new File(this.logDirPath).mkdirs();
    }
  }

  public static VDFileUtil getInstance()
  {
    return SingletonHolder.instance;
  }

  public final String getOrCreateFile(String fileName)
    throws VDFileUtil.VDIOException
  {
    // Holds only when a context was present at construction. Android runs without assertions by
    // default.
    assert (this.filesDirPath != null);
    String path = this.filesDirPath + "/" + fileName;
    createFileIfAbsent(new File(path));
    return path;
  }

  public static boolean createFile(String path)
    throws VDFileUtil.VDIOException
  {
    return createFileIfAbsent(new File(path));
  }

  private static boolean createFileIfAbsent(File file)
    throws VDFileUtil.VDIOException
  {
    // Returns true when the file already exists. Returns false when mkdirs or createNewFile fails,
    // for example when the file appears between the check and the create.
    boolean success = true;
    if (!file.exists())
    {
      File parentFile = file.getParentFile();
      if (!parentFile.exists())
        success = parentFile.mkdirs();
    }
    if (success && !file.exists())
    {
      try
      {
        success = file.createNewFile();
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        // The IOException is printed and replaced by a VDIOException that carries no cause.
        throw new VDIOException();
      }
    }
    return success;
  }

  public static class VDIOException extends IOException
  {
    private static final long serialVersionUID = 1L;
  }

  private static final class SingletonHolder
  {
    public static VDFileUtil instance = new VDFileUtil();
  }
}
