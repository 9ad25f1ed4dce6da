/*
 * Downloads an app's files from a store server into a local app directory when the installed
 * version does not match the remote one. run reads the local control file's Version and compares
 * it with the caller's version, then fetches the remote control file and the md5sums list through
 * the worker thread's Handler. It validates the listing, builds the file list, deletes the old app
 * directory, starts a fetch for every file, and writes the control file only when the last listed
 * file finishes. Completion is posted to the caller's Handler. The byte totals are fields shared
 * by all the nested callbacks and are reset at the start of each run.
 */
package com.solvoza.shoutrboxxapp.OfflineAppProvider;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.solvoza.restful.RESTfulClient;
import com.solvoza.restful.RESTfulInterface;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.sytaza.androidutils.FileHandling;

class AppDownloader
{
  private static final String TAG = "AppDownloader";

  private RESTfulClient mRestfulClient = new RESTfulClient(false);
  private HandlerThread mWorkerThread;
  /**
   * Handler for the worker thread; the control and md5sums requests are given this Handler, while
   * the file downloads are given mCallerHandler.
   */
  private Handler mWorkerThreadHandler;
  private Handler mCallerHandler;

  private String mAppName;
  private String mLocalAppPath;

  private OnProgressListener mProgressCallback;
  private OnCompleteListener mCompletionCallback;

  /**
   * Only logged; it is the number of files left to fetch after filtering and after control is
   * removed.
   */
  private long mTotalFiles;
  private long mTotalBytesWritten;
  /**
   * A value of -1 means the total size is unknown, and in that case no progress is reported.
   */
  private long mTotalBytesExpected;

  interface OnProgressListener {
    void onProgress(long bytesWritten, long bytesExpected);
  }

  interface OnCompleteListener  {
    /**
     * appUpdated is false when run stops before any remote fetch (empty name or versions already
     * match), and true for every outcome after the remote control file has been requested,
     * including errors.
     */
    void onComplete(boolean appUpdated, Error e);
  }

  AppDownloader()
  {
    // The thread is started here and lives until quit, so each AppDownloader must be quit to end
    // it.
    mWorkerThread = new HandlerThread("AppDownloader");
    mWorkerThread.start();
    mWorkerThreadHandler = new Handler(mWorkerThread.getLooper());
  }

  void run(String storeURL, String cookie, Handler callerHandler, String appsDirectory, String appName, long serverVersion, String language, OnProgressListener progressCallback, OnCompleteListener completionCallback)
  {
    // Reset so that a reused instance does not add this run's byte counts to a previous run's
    // totals.
    mTotalFiles = 0L;
    mTotalBytesWritten = 0L;
    mTotalBytesExpected = 0L;

    mCallerHandler = callerHandler;
    if(cookie != null)
    {
      final int domainStartPos = storeURL.lastIndexOf("//") + 2;
      mRestfulClient.setCookie(storeURL.substring(domainStartPos), "pay", cookie);
    }

    mProgressCallback = progressCallback;
    mCompletionCallback = completionCallback;

    mAppName = appName;

    // Fails early, before mLocalAppPath is built, because an empty name would make the app path
    // the apps directory itself.
    if(mAppName.isEmpty())
    {
      if(mCompletionCallback != null)
        mCallerHandler.post(new Runnable() {
          @Override
          public void run() {
            mCompletionCallback.onComplete(false, new Error("cannot start without an app name"));
          }
        });

      return;
    }

    mLocalAppPath = appsDirectory + "/" + mAppName;

    final long localVersion;
    // An empty result is treated as a missing control file; the local version is then -1, which
    // isDownloadNeeded never accepts as current, so a download is forced.
    final String localVersionString = FileHandling.readFileAsString(mLocalAppPath + "/control");
    if(!localVersionString.isEmpty())
      localVersion = parseLong(localVersionString, "Version");
    else
    {
      Log.v(TAG, mAppName + " local control does not exist!");
      localVersion = -1L;
    }

    Log.v(TAG, mAppName + " local got version " + localVersion + ", wanted version " + serverVersion);

    // This first check uses the caller's serverVersion and avoids all network traffic when the app
    // is already current; the check after the remote control file arrives uses the version that
    // will actually be written.
    if(!isDownloadNeeded(localVersion, serverVersion, language))
    {
      if(mCompletionCallback != null)
        mCallerHandler.post(new Runnable() {
          @Override
          public void run() {
            mCompletionCallback.onComplete(false, null);
          }
        });

      return;
    }

    final String controlURL = storeURL + "/apps/" + appName + "/control";

    mRestfulClient.getString(mWorkerThreadHandler, controlURL, new RESTfulInterface.OnGetStringCompleteListener() {
      @Override
      public void onComplete(final String controlString) {
        // A null string signals that the fetch failed.
        if(controlString == null)
        {
          Log.e(TAG, "could not parse remote control file");

          if(mCompletionCallback != null) {
            mCallerHandler.post(new Runnable() {
              @Override
              public void run() {
                mCompletionCallback.onComplete(true, new Error("could not parse remote control file"));
              }
            });
          }

          return;
        }

        // Content is accepted as a control file only if it starts with a "Package:" field.
        if(!controlString.startsWith("Package:"))
        {
          Log.e(TAG, "got invalid remote control file");

          if(mCompletionCallback != null) {
            mCallerHandler.post(new Runnable() {
              @Override
              public void run() {
                mCompletionCallback.onComplete(true, new Error("got invalid remote control file"));
              }
            });
          }

          return;
        }

        // -1 if Version is missing or not numeric, which never equals a valid local version, so
        // the download goes ahead.
        final long remoteVersion = parseLong(controlString, "Version");
        Log.v(TAG, mAppName + " remote got version " + remoteVersion);

        if(!isDownloadNeeded(localVersion, remoteVersion, language))
        {
          if(mCompletionCallback != null)
            mCallerHandler.post(new Runnable() {
              @Override
              public void run() {
                mCompletionCallback.onComplete(false, null);
              }
            });

          return;
        }

        final String md5sumsURL = storeURL + "/apps/" + mAppName + "/md5sums";

        mRestfulClient.getString(mWorkerThreadHandler, md5sumsURL, new RESTfulInterface.OnGetStringCompleteListener() {
          @Override
          public void onComplete(String md5sums) {
            if(md5sums == null)
            {
              if(mCompletionCallback != null) {
                mCallerHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    mCompletionCallback.onComplete(true, new Error("could not get remote md5sums file"));
                  }
                });
              }

              return;
            }

            // Sanity check: the first whitespace-separated token must look like a 32-digit hex MD5
            // digest.
            if(!md5sums.split("\\s+")[0].matches("[a-fA-F0-9]{32}"))
            {
              Log.e(TAG, mAppName + " got invalid remote md5sums file");

              if(mCompletionCallback != null) {
                mCallerHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    mCompletionCallback.onComplete(true, new Error("got invalid remote md5sums file"));
                  }
                });
              }

              return;
            }

            final ArrayList<AppFile> files = new ArrayList<>();
            String[] lines = md5sums.split("\\r?\\n");

            boolean isSyncOnlyMedia = false;

            // Each entry is a line "<hash> <name>", optionally followed by a line "# <size>"; for
            // example "<hash> ./img/a.png" then "# 1234" yields baseName "img/a.png" with size
            // 1234, and i skips past the size line.
            for(int i = 0; i < lines.length; ++i)
            {
              String line = lines[i];

              if(line.isEmpty())
                continue;

              // parse..
              final String baseName = line.substring(line.indexOf(' ')).trim().replace("./", "");

              // Stays -1 when there is no following line, it does not start with "#", or its
              // second token is not a number.
              long fileSize = -1;

              try {
                final String possibleSize = lines[i+1];

                if(possibleSize.startsWith("#")) {
                  final String[] possibleSizeParts = possibleSize.split("\\s+");
                  fileSize = Long.parseLong(possibleSizeParts[1]);
                  ++i;
                }
              }
              catch(IndexOutOfBoundsException | NumberFormatException e) {
                // just use default fileSize = -1
              }

              // Rejects names such as "../x" that resolve outside the app directory; the run stops
              // here, before the old app has been deleted.
              final String localPath = mLocalAppPath + "/" + baseName;

              if(!isInsideDirectory(mLocalAppPath, localPath))
              {
                Log.e(TAG, mAppName + " got invalid file name in remote md5sums file");

                if(mCompletionCallback != null) {
                  mCallerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      mCompletionCallback.onComplete(true, new Error("got invalid remote md5sums file"));
                    }
                  });
                }

                return;
              }

              // The checksum is the text before the first space, and the remote URL uses the
              // URL-encoded base name.
              files.add(new AppFile(baseName, line.substring(0, line.indexOf(' ') + 1).trim(), fileSize, storeURL + "/apps/" + mAppName + "/" + RESTfulClient.urlEncode(baseName), localPath));

              // && binds tighter than ||: the flag is set when a media- app lists a file named
              // "2048" or an article- app lists "<language>.content".
              if(mAppName.startsWith("media-") && baseName.equals("2048") || mAppName.startsWith("article-") && baseName.equals(language +".content"))
                isSyncOnlyMedia = true;
            }

            // When the flag is set, only that one file is kept, so a media package syncs just
            // "2048".
            if(mAppName.startsWith("media-") && isSyncOnlyMedia)
            {
              Log.v(TAG, mAppName + " appears to be media package and has sync-only file named 2048, limiting download to sync-only file and control");

              for(final Iterator<AppFile> it = files.iterator(); it.hasNext();)
              {
                final AppFile appFile = it.next();
                if(!appFile.baseName.equals("2048"))
                  it.remove();
              }
            }

            // The same filtering applies to article packages, keeping only the file for the
            // requested language.
            if(mAppName.startsWith("article-") && isSyncOnlyMedia)
            {
              Log.v(TAG, mAppName + " appears to be article package and has sync-only file named " + language +".content, limiting download to sync-only file and control");

              for(final Iterator<AppFile> it = files.iterator(); it.hasNext();)
              {
                final AppFile appFile = it.next();
                if(!appFile.baseName.equals(language +".content"))
                  it.remove();
              }
            }

            // control is not downloaded; it is written from controlString once the files are in
            // place, and only its first entry is removed.
            for(int i = 0; i < files.size(); ++i)
            {
              if(files.get(i).baseName.equals("control"))
              {
                files.remove(i);
                break;
              }
            }

            // Sizes 100 and 200 give 300; sizes 100 and -1 give -1, because any unknown size makes
            // the sum meaningless and ends the loop.
            for(final AppFile appFile : files)
            {
              mTotalBytesExpected += appFile.size;

              if(appFile.size < 0)
              {
                mTotalBytesExpected = -1L;
                break;
              }
            }

            // Falls back to the control file's Installed-Size, which is itself -1 if absent,
            // leaving progress unreported.
            if(mTotalBytesExpected == -1)
              mTotalBytesExpected = parseLong(controlString, "Installed-Size");

            mTotalFiles = files.size();

            Log.v(TAG, mAppName + " has " + mTotalFiles + " files" + (mTotalBytesExpected >= 0 ? " with a accumulate size of " + mTotalBytesExpected : " with no given size info"));

            // proceed to delete old app if everything is ready to start downloading
            try {
              // Deletion happens only after every validation step has passed, so a bad listing
              // leaves the installed app untouched.
              FileHandling.recursivelyDelete(mLocalAppPath);
            }
            catch (IOException e) {
              if(mCompletionCallback != null)
                mCallerHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    mCompletionCallback.onComplete(true, new Error("could not delete old app"));
                  }
                });

              return;
            }

            Log.v(TAG, mAppName + " removed old app at " + mLocalAppPath);

            // nothing but control listed: no file will complete, so the app is done here
            if(files.isEmpty())
            {
              // Writing control marks the version as installed for the next comparison in run.
              FileHandling.writeStringAsFile(controlString, mLocalAppPath + "/control");

              if (mCompletionCallback != null) {
                mCallerHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    mCompletionCallback.onComplete(true, null);
                  }
                });
              }

              return;
            }

            // finally download files
            for(final AppFile appFile : files)
            {
              // Unlike the metadata requests, these downloads are given the caller's Handler.
              mRestfulClient.getFile(mCallerHandler, appFile.remoteUrl, appFile.localPath, new RESTfulInterface.OnGetFileProgressListener() {
                @Override
                public void onProgress(long bytesWritten, long bytesRead, long bytesExpected)
                {
                  // Each reported bytesWritten is added to the total shared by all files.
                  mTotalBytesWritten += bytesWritten;

                  if(mProgressCallback != null && mTotalBytesExpected >= 0) {
                    mProgressCallback.onProgress(mTotalBytesWritten, mTotalBytesExpected);
                  }
                }
              }, new RESTfulInterface.OnGetFileCompleteListener() {
                @Override
                public void onComplete(String localPath)
                {
                  // no local path means failure
                  if(localPath == null) {

                    Log.e(TAG, mAppName + " error downloading some file, removed incomplete app at " + mLocalAppPath);
                    // On the first failure the other outstanding requests are cancelled and the
                    // partial app is deleted, so no control file remains to mark it installed.
                    mRestfulClient.cancelAll();
                    try {
                      FileHandling.recursivelyDelete(mLocalAppPath);
                    }
                    catch (IOException e) { }

                    Log.v(TAG, mAppName + " done, with errors!");

                    if (mCompletionCallback != null) {
                      mCallerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                          mCompletionCallback.onComplete(true, new Error(mAppName + " download failed!"));
                        }
                      });
                    }
                  }
                  else
                  {
                    Log.v(TAG, mAppName + " finished downloading to " + localPath);

                    // done!
                    if(localPath.equals(files.get(files.size()-1).localPath))
                    {
                      FileHandling.writeStringAsFile(controlString, mLocalAppPath + "/control");

                      Log.v(TAG, mAppName + " done, all complete!");

                      if (mCompletionCallback != null) {
                        mCallerHandler.post(new Runnable() {
                          @Override
                          public void run() {
                            mCompletionCallback.onComplete(true, null);
                          }
                        });
                      }
                    }
                  }
                }
              });
            }
          }
        });
      }
    });
  }

  /**
   * Stops the client and the worker thread; run cannot use the worker Handler afterwards.
   */
  void quit()
  {
    mRestfulClient.quit();
    mWorkerThread.quitSafely();
  }

  /**
   * Splits on whitespace and scans backwards, returning the number after the last "Key:" word; for
   * "Package: x Version: 12" the words are [Package:, x, Version:, 12], index 2 matches, and 12 is
   * returned. Index 0 is never compared, and a non-numeric value ends the search with -1.
   */
  private long parseLong(String input, String searchWord)
  {
    final String[] inputWords = input.split("\\s+");
    for(int i = inputWords.length-1; i > 0; --i)
    {
      if(inputWords[i].equals(searchWord + ":"))
      {
        try {
          return Long.parseLong(inputWords[i+1]);
        }
        catch(NumberFormatException e) {
          break;
        }
      }
    }

    return -1;
  }

  /**
   * Canonical paths resolve ".." and symlinks, so base /apps/foo with path /apps/foo/../bar
   * becomes /apps/bar and is rejected. Adding the separator stops /apps/foobar from passing as
   * inside /apps/foo, and an IOException counts as outside.
   */
  private static boolean isInsideDirectory(String baseDirectory, String path)
  {
    try {
      final String base = new File(baseDirectory).getCanonicalPath();
      final String target = new File(path).getCanonicalPath();
      return target.equals(base) || target.startsWith(base + File.separator);
    }
    catch(IOException e) {
      return false;
    }
  }

  /**
   * In every branch a download is needed unless localVersion is non-negative and equal to
   * remoteVersion. The one exception is an article app that has some .content file but not the one
   * for this language; it downloads regardless of versions.
   */
  private boolean isDownloadNeeded(long localVersion, long remoteVersion, String language)
  {
    if(mAppName.startsWith("article-"))
    {
      FilenameFilter filter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return name.endsWith(".content");
        }
      };

      File[] files = new File(mLocalAppPath).listFiles(filter);

      if(files != null && files.length > 0)
      {
        File localWantedContentFile = new File(mLocalAppPath + "/" + language + ".content");

        if(!localWantedContentFile.exists())
        {
          Log.v(TAG, mAppName + " is content article and does not have wanted " + language + ".content, downloading without version check");
          return true;
        }
        else
        {
          Log.v(TAG, mAppName + " is content article and got wanted " + language + ".content, using versions");

          if(!(localVersion >= 0 && localVersion == remoteVersion))
            return true;
        }
      }
      else
      {
        Log.v(TAG, mAppName + " is article");

        if(!(localVersion >= 0 && localVersion == remoteVersion))
          return true;
      }
    }
    else
    {
      Log.v(TAG, mAppName + " is not an article");

      if(!(localVersion >= 0 && localVersion == remoteVersion))
        return true;
    }

    return false;
  }

  /**
   * One md5sums entry: its name relative to the app directory, hash, size (-1 if not given),
   * source URL and target path.
   */
  private class AppFile
  {
    final String baseName;
    final String checkSum;
    final long size;
    final String remoteUrl;
    final String localPath;

    AppFile(String baseName, String checkSum, long size, String remoteUrl, String localPath)
    {
      this.baseName = baseName;
      this.checkSum = checkSum;
      this.size = size;
      this.remoteUrl = remoteUrl;
      this.localPath = localPath;
    }
  }
}
