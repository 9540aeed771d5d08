package com.sollavo.core.requests;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A JSON body POSTed to the server URL (R.string.server_url). The answer, a JSON object, comes
 * back as a Model.
 */
public abstract class ModelRequest {

    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model model);

        void onFailure(ModelRequest request, Throwable error, String errorString);
    }

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client shared by all requests, so they share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final JSONObject body;

    protected ModelRequest(JSONObject body) {
        this.body = body;
    }

    public void send() {
        send(null);
    }

    /**
     * The body is serialised now, on the caller's thread; the call runs on OkHttp's dispatcher, and
     * the handler (may be null) is called on OkHttp's thread, not the main thread.
     */
    public void send(final ResponseHandler handler) {
        // SollavoApplication.onCreate must already have run, since the URL comes from the app
        // context.
        Request request = new Request.Builder()
                .url(SollavoApplication.getAppContext().getString(R.string.server_url))
                .post(RequestBody.create(JSON_TYPE, body.toString()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors, timeouts and cancellation arrive here, never at onResponse.
                fail(handler, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Model model;
                try {
                    if (!response.isSuccessful()) {
                        // Any non-2xx status fails; for example, a 500 gives "HTTP error 500".
                        throw new IOException("HTTP error " + response.code());
                    }
                    // The body is read fully before the finally block closes the response.
                    model = new Model(new JSONObject(response.body().string()));
                } catch (IOException | JSONException e) {
                    // A 2xx answer that is not a JSON object fails too.
                    fail(handler, e);
                    return;
                } finally {
                    // Runs on every path, so the response is closed before the handler is called
                    // in both success and failure.
                    response.close();
                }
                if (handler != null) {
                    // Reached only after a successful parse; each send reports to at most one of
                    // onSuccess or onFailure.
                    handler.onSuccess(ModelRequest.this, model);
                }
            }
        });
    }

    /**
     * A null handler makes the failure silent.
     */
    private void fail(ResponseHandler handler, Exception error) {
        if (handler != null) {
            handler.onFailure(this, error, error.toString());
        }
    }
}
