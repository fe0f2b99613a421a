/*
 * Handles each download intent on the IntentService worker thread, one at a time. It runs a
 * blocking OkHttp request and streams the body into the target file. The broadcast goes out only
 * after the file is fully written. A non-2xx answer, a missing body, a folder that cannot be made
 * or an IOException is logged and ends the intent with no broadcast.
 */
package com.mivalio.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.mivalio.utility.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads a PDF to "<external storage><dirPath>/<fileName>.pdf", then announces it with the
 * download-complete broadcast (DownloadManager.ACTION_DOWNLOAD_COMPLETE carrying a download id),
 * which the screen that asked for it listens to.
 */
public class DownloadService extends IntentService {

    private static final String TAG = DownloadService.class.getSimpleName();
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_DIR_PATH = "dir_path";
    private static final String EXTRA_FILE_NAME = "file_name";
    private static final long TIMEOUT_SECONDS = 60;
    /**
     * Process-wide counter, so each finished download gets a new id counting up from 1; the ids
     * come from here, not from DownloadManager.
     */
    private static final AtomicLong lastDownloadId = new AtomicLong();

    public DownloadService() {
        super(DownloadService.class.getSimpleName());
    }

    /**
     * Builds the intent for startService. dirPath is joined to the storage root as raw text, so it
     * needs a leading separator: "/Docs" and "bill" give "<root>/Docs/bill.pdf".
     */
    public static Intent getDownloadService(Context context, String url, String dirPath, String fileName) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_DIR_PATH, dirPath);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_URL);
        File directory = new File(Environment.getExternalStorageDirectory() + intent.getStringExtra(EXTRA_DIR_PATH));
        File file = new File(directory, intent.getStringExtra(EXTRA_FILE_NAME) + ".pdf");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        // try-with-resources closes the response and its body on every path, the early returns
        // included.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.e(TAG, "Download failed with HTTP " + response.code() + ": " + url);
                return;
            }
            // The folder is made only after a successful answer, so a failed request creates no
            // folders.
            if (!directory.exists() && !directory.mkdirs()) {
                Log.e(TAG, "Cannot create " + directory);
                return;
            }
            // Okio.sink opens the file from the start, so an existing file of the same name is
            // replaced.
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(response.body().source());
            }
        } catch (IOException e) {
            Log.e(TAG, "Download failed: " + e.getMessage());
            return;
        }
        // Reached only when the whole body was written without an exception.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lastDownloadId.incrementAndGet());
        sendBroadcast(complete);
    }
}
