package com.mivalio.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.mivalio.R;
import com.mivalio.appdata.Constants;

import java.io.File;

public class FileUtils {

    private static final FileUtils ourInstance = new FileUtils();

    public static FileUtils getInstance() {
        return ourInstance;
    }

    private FileUtils() {
    }

    public void openFile(Activity mActivity, File filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(filePath);
            } else {
                // setFlags replaces the earlier NEW_TASK flag, so from API 24 the intent carries
                // only the read grant that lets the viewer open the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(mActivity,
                        "com.customer.fastfasta.provider", filePath);
            }
            // The type is always PDF whatever the file is, so a viewer is chosen for PDFs only.
            intent.setDataAndType(uri, "application/pdf");
            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // No viewer for the file: try to open the documents folder instead
            try {
                File file = Utils.getDirectory(Constants.FileType.DOCUMENTS);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    intent.setDataAndType(Uri.fromFile(file), "resource/folder");
                    mActivity.startActivity(intent);
                } else {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The folder URI is built from the documents directory, not from filePath;
                    // filePath only decides whether to try it or show the message.
                    if (filePath != null) {
                        intent.setDataAndType(FileProvider.getUriForFile(mActivity,
                                "com.customer.fastfasta.provider", file), "resource/folder");
                        mActivity.startActivity(intent);
                    } else {
                        Utils.snackBar(mActivity, mActivity.getString(R.string.no_app_found_to_open_this_file));
                    }
                }
            } catch (Exception folderException) {
                folderException.printStackTrace();
                Utils.snackBar(mActivity, mActivity.getString(R.string.no_app_found_to_open_this_file));
            }
        }
    }

    /*is file exists*/
    public boolean isFileExists(final String filePath) {
        return isFileExists(getFileByPath(filePath));
    }

    /**
     *  * Returns whether the file exists.
     *  *
     *  * @param file The file.
     *  * @return {@code true}: yes<br>{@code false}: no
     *  
     */
    private boolean isFileExists(final File file) {
        return file != null && file.exists();
    }

    /**
     *  * Return the file by path.
     *  *
     *  * @param filePath The path of file.
     *  * @return the file
     *  
     */

    private File getFileByPath(final String filePath) {
        // Null or whitespace-only paths give null, which isFileExists treats as missing.
        return isSpace(filePath) ? null : new File(filePath);
    }

    /**
     *  * Return the extension of file.
     *  *
     *  * @param file The file.
     *  * @return the extension of file
     *  
     */
    public String getFileExtension(final String file) {
        if (isSpace(file)) return "";
        // A dot before the last separator belongs to a folder name, so "dir.v2/readme" returns ""
        // rather than ".v2/readme".
        int lastPoi = file.lastIndexOf('.');
        int lastSep = file.lastIndexOf(File.separator);
        if (lastPoi == -1 || lastSep >= lastPoi) return "";
        // The result keeps the dot: "a/b.tar.gz" gives ".gz".
        return "." + file.substring(lastPoi + 1);
    }

    /**
     *  * Return whether string is in blank (empty, null or whitespace).
     *  *
     *  * @param s The string.
     *  * @return {@code true}: yes<br>{@code false}: no
     *  
     */
    private boolean isSpace(final String s) {
        if (s == null) return true;
        for (int i = 0, len = s.length(); i < len; ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     *  * Delete the file.
     *  *
     *  * @param file The file.
     *  * @return {@code true}: success<br>{@code false}: fail
     *  
     */
    public boolean deleteFile(final File file) {
        // A file that does not exist counts as deleted; a directory is never deleted and returns
        // false.
        return file != null && (!file.exists() || file.isFile() && file.delete());
    }

    public File getDirectory(Context mContext, Constants.FileType fileType) {
        try {
            String path = Environment.getExternalStorageDirectory()
                    + getDirectoryPath(mContext, fileType);

            File folder = new File(path);

            if (!folder.exists()) {
                // The mkdirs result is ignored, so the returned folder may still not exist.
                folder.mkdirs();
            }
            return folder;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only reached when building the path or the folder throws.
        return null;
    }

    public String getDirectoryPath(Context mContext, Constants.FileType fileType) {
        // Gives e.g. "/<app name>/<type directory>", appended to the external storage root.
        return File.separator + mContext.getString(R.string.app_name) + File.separator
                + fileType.directory;
    }
}
