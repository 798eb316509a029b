// Stand-in for the network library's response type: status code and body.
package com.gluonhq.snl;

public record Response(int statusCode, byte[] body) {
}
