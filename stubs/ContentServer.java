/*
 * Stand-in for the game's content server (not here): serves a folder over HTTP on 127.0.0.1
 * through embedded Jetty's ResourceHandler, which answers GET with a Date header, 404 for a
 * missing file and Range requests with 206 and Content-Range.
 */
package stubs;

import java.net.InetSocketAddress;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

public final class ContentServer implements AutoCloseable {
    private final Server server;
    private final ResourceHandler files = new ResourceHandler();

    /** Serves root on the given port of 127.0.0.1; 0 takes a free one. */
    public ContentServer(Path root, int port) throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        files.setBaseResource(ResourceFactory.of(server).newResource(root));
        files.setDirAllowed(false);
        server.setHandler(files);
        server.start();
    }

    /** With false, a Range request gets the whole file with 200. */
    public void acceptRanges(boolean accept) {
        files.setAcceptRanges(accept);
    }

    /** "http://127.0.0.1:PORT", with no slash at the end. */
    public String url() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
