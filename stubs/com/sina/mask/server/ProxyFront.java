// Stand-in replacement of the app's server, proxy part: the port the app's proxy setting names; plain requests go on to MaskServer, CONNECT opens a TLS tunnel to it.
package com.sina.mask.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The app reaches both its own server (http://app.example) and Weibo's API (https://api.weibo.com)
 * through one HTTP proxy. A request line in absolute form is passed on byte for byte to MaskServer's
 * HTTP listener; "CONNECT host:443" is answered 200, then the tunnel is served over TLS with a
 * certificate for api.weibo.com that keytool makes once per process, and the decrypted requests go on to
 * MaskServer the same way. Clients trust that certificate through {@link #clientContext()}.
 */
final class ProxyFront {
    private static final char[] PASSWORD = "mask-server".toCharArray();

    private final ServerSocket listener;
    private final InetSocketAddress target;
    private final ExecutorService pool;
    /** Made once for the process: every server started in it serves the same certificate. */
    private static KeyStore keys;
    private final SSLContext serverContext;

    ProxyFront(int port, InetSocketAddress target, ExecutorService pool) throws IOException {
        this.target = target;
        this.pool = pool;
        try {
            makeKeys();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            serverContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::accept);
    }

    int getPort() {
        return listener.getLocalPort();
    }

    void stop() {
        try {
            listener.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** A TLS context that trusts this front's certificate, for the clients of the tunnel. */
    SSLContext clientContext() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An EC key with a self-signed certificate for api.weibo.com, made by the JDK's keytool once. */
    private static synchronized void makeKeys() throws IOException, GeneralSecurityException {
        if (keys != null) {
            return;
        }
        File dir = Files.createTempDirectory("mask-server-tls").toFile();
        File store = new File(dir, "weibo.p12");
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "api.weibo.com",
                    "-dname", "CN=api.weibo.com", "-ext", "SAN=dns:api.weibo.com", "-validity", "30",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            byte[] output = MaskServer.readAll(keytool.getInputStream());
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + new String(output, StandardCharsets.UTF_8));
            }
            KeyStore made = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                made.load(in, PASSWORD);
            }
            keys = made;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            store.delete();
            dir.delete();
        }
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                pool.execute(() -> serve(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String line = readLine(in);
            if (!line.startsWith("CONNECT ")) {
                relay(client, in, client.getOutputStream(), line.getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            for (String header = readLine(in); !header.isEmpty() && !header.equals("\r\n"); header = readLine(in)) {
                // the CONNECT request's headers end with an empty line
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            SSLSocket tls = (SSLSocket) serverContext.getSocketFactory().createSocket(client, null, client.getPort(), true);
            tls.setUseClientMode(false);
            relay(tls, tls.getInputStream(), tls.getOutputStream(), new byte[0]);
        } catch (IOException e) {
            close(client);
        }
    }

    /** Passes bytes both ways between the client and MaskServer until either side closes. */
    private void relay(Socket client, InputStream fromClient, OutputStream toClient, byte[] head) throws IOException {
        Socket server = new Socket(target.getAddress(), target.getPort());
        InputStream fromServer = server.getInputStream();
        OutputStream toServer = server.getOutputStream();
        toServer.write(head);
        pool.execute(() -> pipe(fromServer, toClient, client, server));
        pipe(fromClient, toServer, client, server);
    }

    private static void pipe(InputStream from, OutputStream to, Socket a, Socket b) {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = from.read(buf)) > 0; ) {
                to.write(buf, 0, n);
                to.flush();
            }
        } catch (IOException closed) {
            // either side has gone
        } finally {
            close(a);
            close(b);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0; ) {
            line.write(c);
            if (c == '\n') {
                break;
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
