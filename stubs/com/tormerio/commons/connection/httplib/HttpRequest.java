// Stand-in for the maker's framework (not served by any registry): the request methods.
package com.tormerio.commons.connection.httplib;

public class HttpRequest {
    public enum Method {
        POST
    }
}
