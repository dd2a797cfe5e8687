package com.dralatec.highway.net;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class NetUtils {

    /**
     * Posts the given JSON to the given URL.
     *
     * @return the server's response, its entity not yet read
     * @throws IOException when the server can't be reached
     */
    public static HttpResponse post(JSONObject data, String url) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/json");
        post.setEntity(new StringEntity(data.toString(), "UTF-8"));
        // A new client is made per call. Error statuses such as 403 return normally, and only
        // transport failures throw IOException.
        return new DefaultHttpClient().execute(post);
    }
}
