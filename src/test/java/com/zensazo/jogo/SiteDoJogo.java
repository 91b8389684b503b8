/*
 * Stands in for the game site jogo-um.example during tests: a local HTTPS server on a loopback
 * port serves files from target/apks-de-teste. The constructor loads the key, makes every later
 * HttpsURLConnection use its TLS context, installs a ProxySelector that sends only that host
 * through this server, and starts an accept loop. Each connection gets its own thread: it answers
 * the proxy CONNECT, switches to TLS and returns the requested file or a 404. Replacing the latch
 * in espera holds those answers until close() or the test releases it; close() also restores the
 * JVM-wide defaults.
 */
package com.zensazo.jogo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

// O site do jogo não existe aqui: este servidor HTTPS local faz o papel de jogo-um.example e
// entrega os APKs de target/apks-de-teste. O nome chega a ele pelo proxy que a JVM passa a usar
// (ProxySelector), sem mudar nada no app.
final class SiteDoJogo implements AutoCloseable {

    /**
     * A relative path, so it depends on the working directory; it must hold site.p12 and the files
     * that requests name.
     */
    private static final File PASTA = new File("target/apks-de-teste");

    /**
     * Port 0 picks any free port on loopback; this address is what the proxy selector hands out.
     */
    private final ServerSocket porta = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /**
     * Read while the fields are set up, before the constructor replaces the defaults, so close()
     * can put them back.
     */
    private final ProxySelector proxyDeAntes = ProxySelector.getDefault();
    private final SSLSocketFactory tlsDeAntes = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final SSLContext tls = SSLContext.getInstance("TLS");
    // enquanto fechada, o site segura as respostas
    volatile CountDownLatch espera = new CountDownLatch(0);

    SiteDoJogo() throws Exception {
        char[] senha = "segredo".toCharArray();
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (InputStream arquivo = new FileInputStream(new File(PASTA, "site.p12"))) {
            chaves.load(arquivo, senha);
        }
        KeyManagerFactory minhas = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        minhas.init(chaves, senha);
        TrustManagerFactory confiaveis = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust store is the same keystore, so clients trust the certificate this server
        // presents.
        confiaveis.init(chaves);
        tls.init(minhas.getKeyManagers(), confiaveis.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only this host, in any letter case, is routed to the local port; every other URI
                // connects directly.
                return List.of("jogo-um.example".equalsIgnoreCase(uri.getHost())
                        ? new Proxy(Proxy.Type.HTTP, porta.getLocalSocketAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress endereco, IOException erro) {}
        });
        Thread atendente = new Thread(() -> {
            try {
                while (true) {
                    // Returns only by throwing, which happens when close() closes the port and
                    // ends the loop.
                    Socket cliente = porta.accept();
                    // One thread per connection, so a held answer does not block other clients.
                    new Thread(() -> responder(cliente)).start();
                }
            } catch (IOException fechado) {
                // fim do site
            }
        });
        atendente.setDaemon(true);
        atendente.start();
    }

    // o CONNECT do proxy, depois o TLS como jogo-um.example e o GET do arquivo
    private void responder(Socket cliente) {
        try (Socket bruto = cliente) {
            // Reads byte by byte through the blank line so the TLS handshake that follows stays
            // unread in the socket.
            primeiraLinha(bruto.getInputStream());
            bruto.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            SSLSocket seguro = (SSLSocket) tls.getSocketFactory()
                    .createSocket(bruto, "jogo-um.example", bruto.getPort(), false);
            seguro.setUseClientMode(false);
            // For "GET /jogo.apk HTTP/1.1" the second word is "/jogo.apk", which resolves to
            // target/apks-de-teste/jogo.apk.
            File apk = new File(PASTA, primeiraLinha(seguro.getInputStream()).split(" ")[1]);
            espera.await();
            // A missing file gives an empty body, so the 404 carries Content-Length 0.
            byte[] corpo = apk.isFile() ? Files.readAllBytes(apk.toPath()) : new byte[0];
            OutputStream saida = seguro.getOutputStream();
            saida.write(("HTTP/1.1 " + (apk.isFile() ? "200 OK" : "404 Not Found")
                    + "\r\nContent-Length: " + corpo.length + "\r\nConnection: close\r\n\r\n").getBytes());
            saida.write(corpo);
            saida.flush();
            seguro.close();
        } catch (Exception erro) {
            // o cliente desistiu
        }
    }

    // lê o cabeçalho até a linha em branco e devolve a primeira linha
    private static String primeiraLinha(InputStream entrada) throws IOException {
        StringBuilder lido = new StringBuilder();
        int c;
        while (lido.indexOf("\r\n\r\n") < 0 && (c = entrada.read()) >= 0) lido.append((char) c);
        // If the stream ends before any CRLF, indexOf gives -1 and substring throws, which
        // responder swallows.
        return lido.substring(0, lido.indexOf("\r\n"));
    }

    @Override
    public void close() throws IOException {
        // Releases any held answers first, then restores the defaults, then closes the port to
        // stop the accept loop.
        espera.countDown();
        ProxySelector.setDefault(proxyDeAntes);
        HttpsURLConnection.setDefaultSSLSocketFactory(tlsDeAntes);
        porta.close();
    }
}
