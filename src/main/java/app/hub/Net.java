/*
 * Performs HTTP requests over HttpURLConnection. get() and download() both go through open(),
 * which follows redirects by hand and accepts only a final 200, while post() sends a JSON body and
 * follows no redirect. get() and post() return the body, capped near maxBytes, together with its
 * Content-Type. download() streams into a ".part" file with throttled progress reports and renames
 * it onto the destination only after a complete read. Each connection is disconnected once its
 * request ends, whether it succeeded or failed.
 */
package app.hub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Small HTTP helper: GET, JSON POST and file downloads. */
final class Net {

    interface Progress {
        /**
         * done is the number of bytes written so far. total is the Content-Length, or -1 when the
         * server sent none, which callers treat as unknown.
         */
        void onBytes(long done, long total);
    }

    /** Body bytes of a reply. */
    static final class Reply {
        byte[] data;
        /** HTTP Content-Type, may be null when missing. */
        String type;
    }

    private Net() {
    }

    // Follows up to 8 redirects by hand; anything but 200 at the end is an error.
    private static HttpURLConnection open(String url, int timeoutMs) throws IOException {
        String u = url;
        // Each hop opens a fresh connection. After 8 redirects with no final answer, the loop ends
        // with "too many redirects".
        for (int hop = 0; hop < 8; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            // Redirects are followed here instead of by HttpURLConnection, which does not follow a
            // move from one protocol to another, such as http to https; this way every hop's code
            // is also checked.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) Hub");
            c.setRequestProperty("Accept", "*/*");
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new IOException("redirect without address");
                u = new URL(new URL(u), loc).toString();   // a relative address is resolved against the current one
                continue;
            }
            if (code != 200) {
                c.disconnect();
                throw new IOException("HTTP " + code);
            }
            return c;
        }
        throw new IOException("too many redirects");
    }

    static Reply get(String url, int timeoutMs, int maxBytes) throws IOException {
        HttpURLConnection c = open(url, timeoutMs);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while (out.size() < maxBytes && (n = in.read(buf)) > 0) out.write(buf, 0, n);
            Reply r = new Reply();
            r.data = out.toByteArray();
            r.type = c.getContentType();
            return r;
        } finally {
            c.disconnect();
        }
    }

    /**
     * POST with a JSON body. Redirects are not followed; only 200 counts.
     */
    static Reply post(String url, String json, int timeoutMs, int maxBytes) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) Hub");
        c.setRequestProperty("Content-Type", "application/json");
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // A fixed length lets the body stream without buffering, and it counts UTF-8 bytes, not
        // string characters.
        c.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int code = c.getResponseCode();
            // A non-200 reply throws before its body is read; the finally block still disconnects.
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while (out.size() < maxBytes && (n = in.read(buf)) > 0) out.write(buf, 0, n);
                Reply r = new Reply();
                r.data = out.toByteArray();
                r.type = c.getContentType();
                return r;
            }
        } finally {
            c.disconnect();
        }
    }

    /** Downloads a file to {@code dest} via a ".part" file that is renamed once complete. */
    static void download(String url, File dest, int timeoutMs, Progress progress) throws IOException {
        File dir = dest.getParentFile();
        if (dir != null) dir.mkdirs();
        // Writing to ".part" keeps a half-received file out of dest; a failed read deletes the
        // part file.
        File part = new File(dest.getPath() + ".part");
        HttpURLConnection c = open(url, timeoutMs);
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            long total = c.getContentLengthLong();
            long done = 0;
            byte[] buf = new byte[32 * 1024];
            long last = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                // report progress at most every 200 ms
                long now = System.currentTimeMillis();
                // last starts at 0, so the first chunk always reports; after that there is at most
                // one report per 200 ms.
                if (progress != null && now - last > 200) {
                    last = now;
                    progress.onBytes(done, total);
                }
            }
            // The last chunks may fall inside a 200 ms window, so one more report lets listeners
            // see the final count, for example 100%.
            if (progress != null) progress.onBytes(done, total);        // final report
            // a connection that ends early must not pass as a finished file
            if (total > 0 && done != total)
                throw new IOException("incomplete (" + done + " of " + total + " bytes)");
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            c.disconnect();
        }
        // Any earlier download at dest is removed first, so after a successful rename dest holds
        // only the new file.
        dest.delete();
        if (!part.renameTo(dest)) throw new IOException("cannot save the file");
    }
}
