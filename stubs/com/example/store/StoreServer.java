// Stand-in for the app store's details pages: a small HTTP server on 127.0.0.1, on a free port.
// It serves /store/apps/details?id=<package> for the packages it was given, a page that carries
// the version after softwareVersion"> and goes on past it, and 404 for any other package.
package com.example.store;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class StoreServer {

    private final HttpServer mServer;

    public StoreServer(Map<String, String> versions) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/store/apps/details", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String version = query != null && query.startsWith("id=") ? versions.get(query.substring(3)) : null;
            String page = version == null
                    ? "<html><body>We're sorry, the requested URL was not found on this server.</body></html>"
                    : "<html><body><h1>" + query.substring(3) + "</h1>\n"
                    + "<div class=\"content\" itemprop=\"softwareVersion\">" + version + "</div>\n"
                    + "<div class=\"content\" itemprop=\"operatingSystems\">4.1 and up</div>\n"
                    + "<div class=\"content\" itemprop=\"contentRating\">Everyone</div>\n"
                    + "</body></html>\n";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    // The address that UnityBinder.mStoreUrl takes: the package name goes after it.
    public String detailsUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/store/apps/details?id=";
    }

    public void stop() {
        mServer.stop(0);
    }
}
