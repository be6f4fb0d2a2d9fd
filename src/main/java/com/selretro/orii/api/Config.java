/*
 * Base URLs for the development and production API servers, both ending in the same version
 * segment.
 */
package com.selretro.orii.api;

public class Config {

    private static final String API_VERSION = "v0.4";
    public static final String DEV_END_POINT = "http://dev-server.example:3000/api/" + API_VERSION;
    public static final String PRO_END_POINT = "https://admin.example/api/" + API_VERSION;
}
