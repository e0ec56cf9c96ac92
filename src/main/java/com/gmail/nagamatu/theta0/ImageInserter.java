/*
 * Registers one saved file with the media scanner. The constructor connects, the connected
 * callback scans the path with the given MIME type, and the completion callback stores the URI.
 * That callback also disconnects and opens the application's transferGate, so a caller can block
 * on the gate and then read getUri.
 */
package com.gmail.nagamatu.theta0;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

final class ImageInserter implements MediaScannerConnection.MediaScannerConnectionClient {
    private String mimeType;
    private Uri uri;
    final ThetaApplication application;
    private String path;
    private MediaScannerConnection scanner;

    public ImageInserter(ThetaApplication application, Context context, String path, String mimeType) {
        this.application = application;
        Log.d("ThetaZero", "MyMediaScannerConnectionClient");
        this.path = path;
        this.mimeType = mimeType;
        this.scanner = new MediaScannerConnection(context, this);
        this.scanner.connect();
    }

    /**
     * Null until the scan completes; the scanner also reports null for a file it could not add.
     */
    public Uri getUri() {
        return uri;
    }

    @Override
    public void onMediaScannerConnected() {
        Log.d("ThetaZero", "MyMediaScannerConnectionClient#onMediaScannerConnected");
        this.scanner.scanFile(this.path, this.mimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d("ThetaZero", "MyMediaScannerConnectionClient#onScanCompleted: " + uri);
        this.uri = uri;
        this.scanner.disconnect();
        // The gate opens only after the URI is stored, so a thread woken by it reads the result.
        application.transferGate.open();
    }
}
