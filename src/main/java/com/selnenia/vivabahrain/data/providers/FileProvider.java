/*
 * Reads and writes whole text files in the app's internal storage and external cache directory,
 * and copies an InputStream into an external cache file while reporting percent progress. The text
 * read and write methods and the modified-date lookup hold lockObject, so they never overlap each
 * other. The download loop takes no such lock; instead it polls a state guarded by
 * downloadLockObject, which pauseDownload, resumeDownload and cancelDownload set from other
 * threads. The file methods swallow exceptions, so callers get false, null or -1 instead of an
 * error.
 */
package com.selnenia.vivabahrain.data.providers;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

public class FileProvider {

    private Object lockObject = new Object();
    private Object downloadLockObject = new Object();

    /**
     * -1 means cancelled, 1 running and 2 paused. Because it starts at -1, resumeDownload must be
     * called before downloadToFileExternal, or the first chunk read aborts the download.
     */
    private int downloadState = -1;

    public FileProvider() {
    }

    /**
     * Returns the text after the last '/', so "a/b/c.txt" gives "c.txt" and "a/b/" gives "". A
     * null or slash-free path comes back unchanged.
     */
    public String getFileName(String path) {
         String name = path;

        if (name != null) {
            int index = name.lastIndexOf('/');
            if (index != -1)
                name = name.substring(index+1);
        }

        return name;
    }

    /**
     * Returns false when there is no external cache directory or any step throws. The address is
     * resolved relative to that directory.
     */
    public boolean writeToFileExternal(Context context, String data, String address)
    {
        synchronized (lockObject) {
            boolean result = false;
            FileOutputStream writer = null;

            try {
                File directory = context.getExternalCacheDir();

                if (directory == null)
                    return result;

                // Any existing file is deleted and recreated, so the data replaces old content
                // rather than being appended.
                File file = new File(directory, address);
                if (file.exists())
                    file.delete();

                file.createNewFile();

                writer = new FileOutputStream(file);

                // getBytes uses the platform default charset, which matches the toString used by
                // both fetch methods, so a round trip gives back the same text.
                writer.write(data.getBytes());
                writer.flush();

                result = true;

            } catch (Exception exception) {

            } finally {
                if (null != writer) {
                    try {
                        writer.close();
                    } catch (Exception ex) {
                    }
                }
            }

            return result;
        }
    }

    /**
     * Returns null if the cache directory or file is missing or reading fails. An empty file gives
     * "".
     */
    public String fetchFromFileExternal(Context context,String address)
    {
        synchronized (lockObject) {
            String data = null;
            FileInputStream reader = null;

            try {
                File directory = context.getExternalCacheDir();

                if (directory == null)
                    return data;

                File file = new File(directory, address);
                if (!file.exists())
                    return data;

                reader = new FileInputStream(file);

                ByteArrayOutputStream sData = new ByteArrayOutputStream();
                byte[] data2 = new byte[1024];

                int bytesRead;

                while ((bytesRead = reader.read(data2)) != -1)
                    sData.write(data2, 0, bytesRead);

                data = sData.toString();

            } catch (Exception exception) {

            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                    }
                }
            }

            return data;
        }
    }

    /**
     * openFileOutput in MODE_PRIVATE truncates an existing file. An address containing a path
     * separator makes it throw, which ends up as false.
     */
    public boolean writeToFileInternal(Context context, String data, String address)
    {
        synchronized (lockObject) {
            boolean result = false;
            FileOutputStream writer = null;

            try {
                writer = context.openFileOutput(address,
                        Context.MODE_PRIVATE);
                writer.write(data.getBytes());
                writer.flush();

                result = true;

            } catch (Exception exception) {

            } finally {
                if (null != writer) {
                    try {
                        writer.close();
                    } catch (Exception ex) {
                    }
                }
            }

            return result;
        }
    }

    /**
     * A missing file makes openFileInput throw FileNotFoundException, which is caught, so the
     * result is null.
     */
    public String fetchFromFileInternal(Context context,String address)
    {
        synchronized (lockObject) {
            String data = null;
            FileInputStream reader = null;

            try {
                reader = context.openFileInput(address);

                ByteArrayOutputStream sData = new ByteArrayOutputStream();
                byte[] data2 = new byte[1024];

                int bytesRead;

                while ((bytesRead = reader.read(data2)) != -1)
                    sData.write(data2, 0, bytesRead);

                data = sData.toString();

            } catch (Exception exception) {

            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                    }
                }
            }

            return data;
        }
    }

    /**
     * Returns the last-modified time in milliseconds since the epoch. It returns -1 for a null
     * context, a missing file, an error, or a files directory still unavailable after one retry.
     */
    public long getInternalFileModifiedDate(Context context, String address) {

        long modifiedDate = -1;

        try {

            if (context == null)
                return modifiedDate;

            File filesDir = context.getFilesDir();

            if (filesDir == null) {

                // try wait then get files dir again
                try {
                    // A single 200 ms pause before asking for the files directory again.
                    Thread.sleep(200);
                } catch (Exception exception) {
                }
                filesDir = context.getFilesDir();
            }

            if (filesDir == null)
                return modifiedDate;

            String dirPath = filesDir.getAbsolutePath();



            Date date = null;

            synchronized (lockObject) {
                File file = new File(dirPath, address);
                if (file.exists()) {
                    date = new Date(file.lastModified());
                }
            }

            if (date != null)
                modifiedDate = date.getTime();

        } catch (Exception exception) {

        }

        return modifiedDate;
    }

    public void pauseDownload() {
        synchronized (downloadLockObject) {
            downloadState = 2;
        }
    }

    public void cancelDownload() {
        synchronized (downloadLockObject) {
            downloadState = -1;
        }
    }

    public void resumeDownload() {
        synchronized (downloadLockObject) {
            downloadState = 1;
        }
    }

    private int getDownloadState() {
        synchronized (downloadLockObject) {
            return downloadState;
        }
    }

    /**
     * Returns the path of the written file, or null on failure or cancel. A cancelled or failed
     * download leaves its partial file on disk. The caller's stream is closed here in every case.
     */
    public String downloadToFileExternal(Context context,String address, InputStream reader, int length, IFileProgress iFileProgress)
    {
        String file2 = null;

        FileOutputStream writer = null;


        try {

            File directory = context.getExternalCacheDir();
            if (directory == null)
                return file2;

            File file = new File(directory, address);
            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();

            writer = new FileOutputStream(file);
            byte[] data2 = new byte[1024];
            int bytesRead ;
            int accRead = 0;
            int p;
            // The loop stops when read returns 0 as well as -1.
            while ((bytesRead = reader.read(data2)) > 0) {

                // wait while the download is paused
                while (getDownloadState() == 2) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception exception) {
                    }
                }

                // a cancelled download aborts and returns null
                if (getDownloadState() == -1) {
                    throw new Exception();
                }

                writer.write(data2, 0, bytesRead);
                accRead = accRead + bytesRead;
                // length is the expected total byte count. For example, 2048 bytes read of 4096
                // gives 50. The long cast keeps accRead*100 from overflowing int past about 21 MB.
                // A length of 0 throws ArithmeticException, so the result is null.
                p = (int) (((long) accRead * 100) / length);
                if (iFileProgress != null) {
                    iFileProgress.onFileWriteProgress(p);
                }
            }

            writer.flush();

            file2 = file.getPath();

        } catch (Exception exception) {

        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (Exception ex) {
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }

        return file2;
    }

    /**
     * Builds <external storage root>/Android/data/<package>/cache/ and creates any missing
     * directories. The mkdirs result is ignored.
     */
    private File getExternalCacheDir(Context context) {

        File root = Environment.getExternalStorageDirectory();

        File dataCache=new File (root,
                "/Android/data/"+
                        context.getApplicationInfo().packageName+"/cache/");
        dataCache.mkdirs();

        return dataCache;
    }

    /*
        ##########################################
        ##########IFILEPROGRESS META DATA##########
        ##########################################
         */
    public interface IFileProgress {

        /**
         * Receives the percentage of length written so far. It is called after each chunk, on the
         * thread running the download.
         */
        void onFileWriteProgress(int progress);

    }

}
