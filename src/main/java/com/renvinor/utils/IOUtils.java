package com.renvinor.utils;

import com.renvinor.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class which contains IO operations.
 */
public class IOUtils {

    /**
     * Read input stream to byte array.
     *
     * @param inputStream The stream to from which to read data.
     *
     * @return The read byte array, or an empty array if reading failed.
     */
    public static byte[] readFully(InputStream inputStream) {
        byte[] buffer = new byte[1024];
        int len;
        // An empty array is returned on failure, so callers cannot tell a failed read from an
        // empty stream.
        byte[] byteArray = new byte[0];
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            } 
            outputStream.flush();
            byteArray = outputStream.toByteArray();
        } catch (IOException e) {
            Log.error(IOUtils.class.getName() + ": Failed to read the stream. " + e.getMessage());
        } finally {
            try {
                if (outputStream != null) {
                    // Only the output buffer is closed here. The input stream is left open for the
                    // caller.
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.error(IOUtils.class.getName() + ": Failed to close the stream. " + e.getMessage());
            }
        }
        return byteArray;
    }

    /**
     * Skip current stream for certain amount of bytes, calling InputStream.skip(...)
     * repeatedly with at most bufferSize bytes at a time.
     *
     * @param in The stream from which bytes should be skipped.
     * @param n Number of bytes to skip.
     * @param bufferSize The maximum number of bytes skipped per call.
     *
     * @return Number of bytes skipped.
     */
    public static int skip(InputStream in, int n, int bufferSize) throws IOException {
        int skipped = 0;
        long stepSkipped = 1;

        // Stops once n bytes are skipped or a step skips nothing (the end of the stream).
        while (skipped < n && stepSkipped > 0) {
            // Each step skips at most bufferSize bytes. For example, n = 2500 with bufferSize 1024
            // gives steps of 1024, 1024 and 452.
            long stepSize = n - skipped > bufferSize ? bufferSize : n - skipped;
            stepSkipped = in.skip(stepSize);
            if (stepSkipped > 0) {
                skipped += stepSkipped;
            }
        }
        return skipped;
    }
}
