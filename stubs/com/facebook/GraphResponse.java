// Stand-in for the Facebook SDK (com.facebook, not served): the response holder of a GraphRequest (empty).
package com.facebook;

public class GraphResponse {
}
