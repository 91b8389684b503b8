/*
 * Downloads a newer APK over HTTPS, checks it and hands it to the platform PackageInstaller,
 * reporting each stage through MainActivity.avisarAtualizacao as a status word, a percentage and a
 * message. atualizar checks the address and the install permission on the calling thread, then
 * runs baixar, conferir and instalar in that order on one background thread, and a failure in any
 * of them stops the rest. The static flag ocupado is shared by all calls, so only one worker runs
 * at a time. FalhaDaAtualizacao carries messages ready for the screen, while any other exception
 * is replaced by a generic network message.
 */
package com.zensazo.jogo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Baixa o APK novo e chama o instalador.
 *
 * O endereço precisa ser do nosso próprio site (HTTPS) e o pacote baixado tem
 * de ter o mesmo nome de aplicativo e um código de versão mais alto que o
 * instalado. Qualquer falha de rede ou de permissão avisa na tela (via
 * MainActivity.avisarAtualizacao) em vez de derrubar o app.
 */
final class AtualizadorDoApp {

    /** Acao usada para o sistema voltar do instalador com o resultado final. */
    static final String ACAO_RESULTADO = ResultadoDaInstalacao.ACAO;

    /**
     * Set by compareAndSet in atualizar and cleared in the worker's finally block; while it is
     * true, a new call is refused with an error notice instead of starting a second download.
     */
    private static final AtomicBoolean ocupado = new AtomicBoolean(false);

    private AtualizadorDoApp() {
    }

    /** O endereço pertence ao nosso site e vem por HTTPS? */
    static boolean daNossaCasa(URL url) {
        // Refuses a null URL and any scheme other than https (compared case-insensitively), then
        // leaves the host decision to NossosSites.host. It is used both before connecting and
        // again on the final URL after redirects.
        if (url == null) return false;
        if (!"https".equalsIgnoreCase(url.getProtocol())) return false;
        return NossosSites.host(url.getHost());
    }

    /**
     * Baixa o APK novo, em segundo plano, e abre o instalador do sistema.
     * O progresso e os erros aparecem na propria tela do jogo.
     */
    static void atualizar(final Activity atividade, final String enderecoApk) {
        final URL alvo;
        try {
            // A malformed string makes the URL constructor throw, which is reported here and ends
            // the call.
            alvo = new URL(enderecoApk);
        } catch (Exception invalido) {
            MainActivity.avisarAtualizacao("erro", 0, "Endere\u00e7o da atualiza\u00e7\u00e3o inv\u00e1lido.");
            return;
        }
        if (!daNossaCasa(alvo)) {
            MainActivity.avisarAtualizacao("erro", 0, "A atualiza\u00e7\u00e3o s\u00f3 pode vir do site do jogo.");
            return;
        }
        final Context app = atividade.getApplicationContext();
        // From Android 8.0 on, the app must hold the unknown-sources permission to install;
        // without it the settings screen is opened on the UI thread and the call returns before
        // ocupado is touched, so the player can simply try again after granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !app.getPackageManager().canRequestPackageInstalls()) {
            // Abre a tela de permissao e deixa o aviso para o jogador.
            atividade.runOnUiThread(() -> {
                // A failure to open the settings screen is swallowed; the notice below is shown
                // either way.
                try {
                    Intent permissao = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + app.getPackageName()));
                    atividade.startActivity(permissao);
                } catch (Exception ignorado) { }
            });
            MainActivity.avisarAtualizacao("permissao", 0,
                    "Libere \"Instalar apps desconhecidos\" para o Pok\u00e9Mestre MMO "
                    + "e volte ao jogo.");
            return;
        }
        // This check comes after the permission check, so a missing permission never leaves the
        // flag set.
        if (!ocupado.compareAndSet(false, true)) {
            MainActivity.avisarAtualizacao("erro", 0, "A atualiza\u00e7\u00e3o j\u00e1 est\u00e1 sendo baixada.");
            return;
        }
        new Thread(() -> {
            try {
                File apk = baixar(app, alvo);
                conferir(app, apk);
                instalar(app, apk);
            } catch (FalhaDaAtualizacao causa) {
                MainActivity.avisarAtualizacao("erro", 0, causa.getMessage());
            } catch (Exception causa) {
                MainActivity.avisarAtualizacao("erro", 0,
                        "N\u00e3o deu para baixar a atualiza\u00e7\u00e3o. Confira a internet e tente de novo.");
            } finally {
                // Runs once instalar has returned, which happens after commit has handed the
                // session to the system, not when the installation itself finishes.
                ocupado.set(false);
            }
        }, "atualizador-do-app").start();
    }

    private static File baixar(Context app, URL alvo) throws Exception {
        File pasta = new File(app.getCacheDir(), "atualizacao");
        if (!pasta.isDirectory() && !pasta.mkdirs()) {
            throw new FalhaDaAtualizacao("Sem espa\u00e7o para baixar a atualiza\u00e7\u00e3o.");
        }
        // The download is written under the partial name and renamed only after the length check,
        // so the final name exists only for a complete download.
        File apk = new File(pasta, "ZensaZo.apk");
        File parcial = new File(pasta, "ZensaZo.apk.parcial");
        // Deleting both files first keeps a stale APK from a previous attempt from ever being
        // checked or installed.
        apk.delete();
        parcial.delete();
        MainActivity.avisarAtualizacao("baixando", 0, "");
        HttpURLConnection conexao = (HttpURLConnection) alvo.openConnection();
        conexao.setConnectTimeout(15000);
        conexao.setReadTimeout(30000);
        conexao.setInstanceFollowRedirects(true);
        try {
            // getResponseCode sends the request and follows redirects, and only after it does
            // getURL give the final address; that address is checked again, so a redirect away
            // from the site fails even with a 200 response.
            int codigo = conexao.getResponseCode();
            if (!daNossaCasa(conexao.getURL())) {
                throw new FalhaDaAtualizacao("A atualiza\u00e7\u00e3o s\u00f3 pode vir do site do jogo.");
            }
            if (codigo != HttpURLConnection.HTTP_OK) {
                throw new FalhaDaAtualizacao(
                        "O site n\u00e3o entregou a atualiza\u00e7\u00e3o (HTTP " + codigo + ").");
            }
            // getContentLengthLong returns -1 when the server sends no length, and then both the
            // progress notices and the completeness check are skipped.
            long total = conexao.getContentLengthLong();
            long lido = 0;
            int desenhado = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream daRede = conexao.getInputStream();
                    OutputStream noCache = new FileOutputStream(parcial)) {
                int quantos;
                while ((quantos = daRede.read(buffer)) > 0) {
                    noCache.write(buffer, 0, quantos);
                    lido += quantos;
                    if (total > 0) {
                        // For a 2,000,000-byte file, after 65,536 bytes this gives 6,553,600 /
                        // 2,000,000 = 3 in integer division; a notice is sent only when this whole
                        // number changes, and Math.min caps it at 100.
                        int percentual = (int) Math.min(100, lido * 100 / total);
                        if (percentual != desenhado) {
                            desenhado = percentual;
                            MainActivity.avisarAtualizacao("baixando", desenhado, "");
                        }
                    }
                }
            }
            // A stream that ends with fewer bytes than announced fails here, and only the partial
            // file is left behind.
            if (total > 0 && lido != total) {
                throw new FalhaDaAtualizacao("O download foi interrompido. Tente de novo.");
            }
            if (!parcial.renameTo(apk)) {
                throw new FalhaDaAtualizacao("N\u00e3o deu para guardar a atualiza\u00e7\u00e3o.");
            }
            MainActivity.avisarAtualizacao("baixando", 100, "");
        } finally {
            // Runs on both success and failure, so the connection is released either way.
            conexao.disconnect();
        }
        return apk;
    }

    private static void conferir(Context app, File apk) throws Exception {
        // getPackageArchiveInfo parses the downloaded file and returns null when it cannot be read
        // as a package.
        PackageInfo pacote = app.getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (pacote == null) {
            throw new FalhaDaAtualizacao("O arquivo baixado n\u00e3o \u00e9 um APK v\u00e1lido.");
        }
        if (!app.getPackageName().equals(pacote.packageName)) {
            throw new FalhaDaAtualizacao("O arquivo baixado n\u00e3o \u00e9 do Pok\u00e9Mestre MMO.");
        }
        // With VERSION_CODE 7, a downloaded version code of 7 or lower is refused, so only 8 or
        // higher goes on to installation.
        if (versaoDe(pacote) <= BuildConfig.VERSION_CODE) {
            throw new FalhaDaAtualizacao("Voc\u00ea j\u00e1 est\u00e1 com esta vers\u00e3o do app.");
        }
    }

    private static long versaoDe(PackageInfo pacote) {
        // Uses the long version code from Android 9 on and the int versionCode field on older
        // systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return pacote.getLongVersionCode();
        return pacote.versionCode;
    }

    private static void instalar(Context app, File apk) throws Exception {
        MainActivity.avisarAtualizacao("instalando", 100, "");
        PackageInstaller instalador = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parametros =
                new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parametros.setAppPackageName(app.getPackageName());
        // Giving the total size up front lets the system check free space before the bytes are
        // written.
        parametros.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Pede para atualizar sem confirmação do jogador, quando o sistema permitir.
            parametros.setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        // The session id is also used as the PendingIntent request code below, so each session
        // gets its own broadcast instead of replacing another's.
        int numeroDaSessao = instalador.createSession(parametros);
        try (PackageInstaller.Session sessao = instalador.openSession(numeroDaSessao)) {
            try (InputStream doCache = new FileInputStream(apk);
                    OutputStream paraSessao =
                            sessao.openWrite("ZensaZo.apk", 0, apk.length())) {
                byte[] buffer = new byte[64 * 1024];
                int quantos;
                while ((quantos = doCache.read(buffer)) > 0) {
                    paraSessao.write(buffer, 0, quantos);
                }
                // fsync makes sure the written bytes are persisted before the stream closes and
                // the session is committed.
                sessao.fsync(paraSessao);
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later the PendingIntent must be mutable so the installer can
                // add its status extras to the broadcast intent.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent resposta = PendingIntent.getBroadcast(app, numeroDaSessao,
                    new Intent(app, ResultadoDaInstalacao.class).setAction(ACAO_RESULTADO), flags);
            // A partir daqui o sistema assume a instalação.
            sessao.commit(resposta.getIntentSender());
        } catch (Exception causa) {
            try {
                // Any failure after the session exists abandons it so it does not linger, and the
                // original error is replaced by one message for the screen.
                instalador.abandonSession(numeroDaSessao);
            } catch (Exception ignorado) { }
            throw new FalhaDaAtualizacao("N\u00e3o deu para come\u00e7ar a instala\u00e7\u00e3o.");
        }
    }

    /** Falha conhecida da atualização, com mensagem pronta para a tela. */
    static final class FalhaDaAtualizacao extends Exception {
        FalhaDaAtualizacao(String mensagem) {
            super(mensagem);
        }
    }
}
