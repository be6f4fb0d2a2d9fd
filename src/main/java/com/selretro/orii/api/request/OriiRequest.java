package com.selretro.orii.api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A Volley request whose response body is parsed into a Gson JsonObject. Left open so that each
 * request can override getParams() with its form params.
 */
public class OriiRequest extends com.android.volley.Request<JsonObject> {

    private final Response.Listener<JsonObject> mListener;

    public OriiRequest(int method, String url, Response.Listener<JsonObject> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        // Answers carry tokens and depend on the posted params, so none is cached.
        setShouldCache(false);
    }

    @Override
    protected Response<JsonObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(JsonParser.parseString(body).getAsJsonObject(),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // A body that is not a JSON object reaches the ErrorListener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JsonObject response) {
        mListener.onResponse(response);
    }
}
