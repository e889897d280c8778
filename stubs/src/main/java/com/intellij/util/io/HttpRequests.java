// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.util.io;

import com.intellij.openapi.progress.ProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * HTTP requests over HttpURLConnection. The connection is opened when connect is called and
 * closed after the processor has run.
 */
public final class HttpRequests {

    public interface Request {
        URLConnection getConnection() throws IOException;

        File saveToFile(File file, ProgressIndicator indicator) throws IOException;
    }

    public interface RequestProcessor<T> {
        T process(Request request) throws IOException;
    }

    public static RequestBuilder request(String url) {
        return new RequestBuilder(url);
    }

    public static final class RequestBuilder {
        private final String url;
        private int connectTimeout = 10000;

        RequestBuilder(String url) {
            this.url = url;
        }

        public RequestBuilder connectTimeout(int millis) {
            this.connectTimeout = millis;
            return this;
        }

        public <T> T connect(RequestProcessor<T> processor) throws IOException {
            final URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.connect();
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400) {
                    ((HttpURLConnection) connection).disconnect();
                    // Any status from 400 up gives a plain IOException here, where IntelliJ throws
                    // its HttpStatusException subclass.
                    throw new IOException("HTTP " + code + " from " + url);
                }
            }
            try {
                return processor.process(new Request() {
                    @Override
                    public URLConnection getConnection() {
                        return connection;
                    }

                    @Override
                    public File saveToFile(File file, ProgressIndicator indicator) throws IOException {
                        File parent = file.getParentFile();
                        if (parent != null) {
                            parent.mkdirs();
                        }
                        // The indicator is never used here; IntelliJ reports download progress to
                        // it and stops on cancellation.
                        try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
                            in.transferTo(out);
                        }
                        return file;
                    }
                });
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }
    }
}
