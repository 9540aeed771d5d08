// Stand-in for ExoPlayer 2 (a renderer; no decoding): an HTTP GET with OkHttp.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSourceFactory implements HttpDataSource.Factory {
    private final OkHttpClient client;
    private final String userAgent;

    /**
     * The bandwidth meter is ignored; ExoPlayer's factory reports transfers to it.
     */
    public OkHttpDataSourceFactory(OkHttpClient client, String userAgent, BandwidthMeter listener) {
        this.client = client;
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new HttpDataSource() {
            private Response response;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                // Sends only URI and User-Agent; ExoPlayer adds a Range header for a set position
                // or length.
                response = client.newCall(new Request.Builder().url(dataSpec.uri.toString())
                        .header("User-Agent", userAgent).build()).execute();
                if (!response.isSuccessful()) {
                    close();
                    throw new InvalidResponseCodeException(response.code());
                }
                return response.body().contentLength(); // -1 without a Content-Length
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return response.body().byteStream().read(buffer, offset, readLength);
            }

            @Override
            public void close() {
                if (response != null) {
                    response.close();
                }
            }
        };
    }
}
