package updateserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * STAND-IN for the maker's update server, which cannot be had here: a small HTTPS server that
 * serves the files of one folder on 127.0.0.1 (port 443, as the configurator's URLs name no port).
 * The path of a request is the path below the folder, e.g. /fwupdate/DLPro/version.txt.
 * Its certificate (server.p12) is made for www.vendor.example; the configurator trusts it through
 * truststore.p12 and finds the host through the hosts file beside this file (README).
 *
 * Start (from the project root): java stubs/updateserver/UpdateServer.java [folder]
 */
public final class UpdateServer
{
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public UpdateServer(Path root, int port, Path keyStore) throws Exception
    {
        Path folder = root.toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore)));
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
    }

    /** TLS with the key and certificate of the given PKCS12 store. */
    public static SSLContext tls(Path keyStore) throws Exception
    {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore))
        {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        return tls;
    }

    private void serve(Path folder, HttpExchange exchange) throws IOException
    {
        requests.incrementAndGet();
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (!file.startsWith(folder) || !Files.isRegularFile(file))
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** How many requests were answered so far. */
    public int requests()
    {
        return requests.get();
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception
    {
        Path here = Paths.get("stubs", "updateserver");
        Path root = args.length > 0 ? Paths.get(args[0]) : here.resolve("www");
        new UpdateServer(root, 443, here.resolve("server.p12"));
        System.out.println("Update server stand-in serves " + root + " on https://127.0.0.1:443/");
    }
}
