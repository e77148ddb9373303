// Stand-in for the proxy server's request body interface.
package com.caltarex.proxylet.http;

public interface HttpBody {
}
