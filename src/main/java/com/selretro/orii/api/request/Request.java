package com.selretro.orii.api.request;

import com.selretro.orii.api.Config;

/**
 * Base of the server requests: each names its route, and call() sends it to the end point plus
 * that route. The end point is the production one unless the "orii.endpoint" setting points
 * elsewhere.
 */
public abstract class Request {

    abstract String getRoute();

    String getEndPoint() {
        return System.getProperty("orii.endpoint", Config.PRO_END_POINT) + getRoute();
    }

    public abstract void call();
}
