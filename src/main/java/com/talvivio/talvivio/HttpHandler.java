/*
 * Subclasses supply the HTTP request and a handler for the result text; execute hands this object
 * to a new AsyncHttpTask.
 */
package com.talvivio.talvivio;

import org.apache.http.client.methods.HttpUriRequest;

public abstract class HttpHandler {
	 
    public abstract HttpUriRequest getHttpRequestMethod();
 
    public abstract void onResponse(String result);
 
    public void execute() {
        new AsyncHttpTask(this).execute();
    }
 
}
