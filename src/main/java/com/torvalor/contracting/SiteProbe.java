/*
 * Fetches the site once with caching disabled and sorts the reply into maintenance, normal or
 * unreachable. The body, or the error body for failing statuses, is read up to a size cap and
 * given to MaintenanceDetector, and an empty 503 also counts as maintenance. Any exception while
 * connecting or getting the status yields UNREACHABLE.
 */
package com.torvalor.contracting;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Lightweight check of whether the public site is currently in maintenance.
 */
public final class SiteProbe {

    public enum Result {
        /** Site reachable and showing the maintenance page. */
        MAINTENANCE,
        /** Site reachable and showing the normal site. */
        NORMAL,
        /** Site could not be fetched over the network. */
        UNREACHABLE
    }

    private static final int CONNECT_TIMEOUT_MS = 6000;
    private static final int READ_TIMEOUT_MS = 8000;
    private static final int MAX_BYTES = 200_000;

    private SiteProbe() {}

    /**
     * Blocking fetch + classification. Must be called off the main thread.
     * Network failure maps to {@link Result#UNREACHABLE}.
     */
    public static Result check(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-cache, no-store");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setRequestProperty("User-Agent", "ACME-App");

            int code = conn.getResponseCode();
            InputStream in;
            // HttpURLConnection throws here for error statuses such as 503, so the error stream is
            // read instead and a maintenance page sent with an error code is still inspected.
            try {
                in = conn.getInputStream();
            } catch (Exception e) {
                in = conn.getErrorStream();
            }
            String body = read(in);
            if (MaintenanceDetector.isMaintenanceBody(body)) {
                return Result.MAINTENANCE;
            }
            // An empty body with a 503 also counts as maintenance.
            if ((body == null || body.isEmpty())
                    && code == HttpURLConnection.HTTP_UNAVAILABLE) {
                return Result.MAINTENANCE;
            }
            // Reached for any other status, including a 503 whose body is not a maintenance page.
            return Result.NORMAL;
        } catch (Exception e) {
            return Result.UNREACHABLE;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) {
        if (in == null) return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
                // The cap is checked after each write, so the result can exceed it by less than
                // one buffer. For example, 24 reads of 8192 reach 196608, and the 25th ends the
                // loop at 204800.
                if (total >= MAX_BYTES) break; // enough of the head to detect
            }
            return new String(out.toByteArray(), Charset.forName("UTF-8"));
        } catch (Exception e) {
            // A failure mid-read discards the bytes already read and returns empty, so check
            // receives no body rather than an exception.
            return "";
        } finally {
            try { in.close(); } catch (Exception ignored) { }
        }
    }
}
