/*
 * Drives the update bridge and the install-result receiver under Robolectric, checking the
 * __pmwAtualizacao notices the page receives. Each test opens the app with Celular.ligar, which
 * also clears the recorded scripts, and then calls PonteDoApp. The download runs on a thread named
 * atualizador-do-app, so terminar joins that thread and drains the main looper before any
 * PaginaDeTeste.com count is read. Counts are substring matches over every script run since the
 * app was opened.
 */
package com.zensazo.jogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// A versão e o sair, a atualização do app e o resultado da instalação.
@RunWith(RobolectricTestRunner.class)
public class AtualizacaoTest {

    /**
     * Builds the start of the page call and leaves it unclosed, so it matches by prefix. Passing a
     * lone quote as mensagem pins the message to an empty string: aviso("baixando", 0, "\"") gives
     * __pmwAtualizacao("baixando",0,"", and ",0," cannot match a code of 100.
     */
    private static String aviso(String status, int codigo, String mensagem) {
        return "__pmwAtualizacao(\"" + status + "\"," + codigo + ",\"" + mensagem;
    }

    // a página pede a atualização e o app termina de baixar, conferir e instalar
    private static void atualizar(MainActivity aberta, String url) throws Exception {
        Celular.pmApp(aberta).atualizarApp(url);
        terminar();
    }

    /**
     * The snapshot holds only threads that are alive now, so a download that already finished is
     * not joined. Each join waits at most 20 s, and the looper then runs whatever the thread
     * posted to the page.
     */
    private static void terminar() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("atualizador-do-app")) t.join(20_000);
        }
        Celular.esperar();
    }

    @Test
    public void aVersaoDoAppEOSair() throws Exception {
        MainActivity aberta = Celular.ligar(null);
        // These are the version name and code that the bridge reports for this build.
        assertEquals("2.1", Celular.pmApp(aberta).nomeDaVersao());
        assertEquals(7, Celular.pmApp(aberta).versaoDoApp());
        Celular.pmApp(aberta).sair();
        // sair takes effect only after the looper has run what it posted.
        Celular.esperar();
        assertTrue(aberta.isFinishing());
    }

    @Test
    public void aAtualizacaoBaixaConfereEInstala() throws Exception {
        MainActivity aberta = Celular.ligar(null);
        // Without this, the update stops at the permission notice, as the next test shows.
        shadowOf(aberta.getPackageManager()).setCanRequestPackageInstalls(true);
        // The site stays open until atualizar returns, and by then terminar has joined the
        // download thread.
        try (SiteDoJogo site = new SiteDoJogo()) {
            atualizar(aberta, "https://jogo-um.example/nova.apk");
        }
        assertEquals(1, PaginaDeTeste.com(aviso("baixando", 0, "\"")).size());
        // There is exactly one notice at 0% but possibly several at 100%, so this check is only a
        // lower bound.
        assertTrue(PaginaDeTeste.com(aviso("baixando", 100, "\"")).size() >= 1);
        assertEquals(1, PaginaDeTeste.com(aviso("instalando", 100, "\"")).size());
        // The downloaded APK went into a single PackageInstaller session.
        assertEquals(1, aberta.getPackageManager().getPackageInstaller().getAllSessions().size());
        // o instalador do Robolectric encerra a sessão no commit e manda o PendingIntent sem
        // status: o ResultadoDaInstalacao conta isso como falha e a página fica sabendo
        assertEquals(1, PaginaDeTeste.com("\"erro\"").size());
        assertEquals(1, PaginaDeTeste.com(aviso("erro", 0, "A instala\u00e7\u00e3o falhou.")).size());
    }

    @Test
    public void aAtualizacaoRecusaEnderecoPermissaoEApkErrados() throws Exception {
        MainActivity aberta = Celular.ligar(null);
        // All three are refused with an erro notice and code 0. One message is for the malformed
        // address, and a second is shared by the http scheme and the foreign host.
        atualizar(aberta, "nada");
        atualizar(aberta, "http://jogo-um.example/nova.apk");
        atualizar(aberta, "https://outro.example/nova.apk");
        assertEquals(1, PaginaDeTeste.com(aviso("erro", 0, "Endere\u00e7o da atualiza\u00e7\u00e3o inv")).size());
        assertEquals(2, PaginaDeTeste.com(aviso("erro", 0, "A atualiza\u00e7\u00e3o s\u00f3 pode vir")).size());

        // The address is valid, but the shadow package manager still refuses installs from this
        // app. The player is sent to the unknown-sources settings for this package instead.
        atualizar(aberta, "https://jogo-um.example/nova.apk");
        assertEquals(1, PaginaDeTeste.com(aviso("permissao", 0, "Libere")).size());
        Intent tela = shadowOf(aberta).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, tela.getAction());
        assertEquals("package:com.zensazo.jogo", tela.getDataString());

        shadowOf(aberta.getPackageManager()).setCanRequestPackageInstalls(true);
        try (SiteDoJogo site = new SiteDoJogo()) {
            atualizar(aberta, "https://jogo-um.example/falta.apk");
            // The site's 404 shows up in the error text.
            assertEquals(1, PaginaDeTeste.com("(HTTP 404)").size());
            // o Robolectric guarda o APK lido por caminho: um só APK conferido por teste
            atualizar(aberta, "https://jogo-um.example/de-outro.apk");
            assertEquals(1, PaginaDeTeste.com("n\u00e3o \u00e9 do Pok").size());

            // The second call must be refused while the first is still running. The latch is
            // released only afterwards, and terminar then waits for that first download before the
            // site closes.
            site.espera = new CountDownLatch(1);
            Celular.pmApp(aberta).atualizarApp("https://jogo-um.example/nova.apk");
            Celular.pmApp(aberta).atualizarApp("https://jogo-um.example/nova.apk");
            Celular.esperar();
            assertEquals(1, PaginaDeTeste.com("j\u00e1 est\u00e1 sendo baixada").size());
            site.espera.countDown();
            terminar();
        }
    }

    @Test
    public void cadaResultadoDaInstalacaoChegaAPagina() throws Exception {
        MainActivity aberta = Celular.ligar(null);
        // Map.of iteration order is unspecified, so each expected substring must appear exactly
        // once overall. This also proves that no earlier status produced the same text.
        Map<Integer, String> mensagens = Map.of(
                PackageInstaller.STATUS_FAILURE_BLOCKED, "bloqueou",
                PackageInstaller.STATUS_FAILURE_ABORTED, "cancelada",
                PackageInstaller.STATUS_FAILURE_CONFLICT, "Desinstale",
                PackageInstaller.STATUS_FAILURE_STORAGE, "Falta espa",
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "compat\u00edvel",
                PackageInstaller.STATUS_FAILURE_INVALID, "A instala\u00e7\u00e3o falhou",
                PackageInstaller.STATUS_PENDING_USER_ACTION, "n\u00e3o abriu a confirma\u00e7\u00e3o");
        for (Map.Entry<Integer, String> m : mensagens.entrySet()) {
            resultado(aberta, new Intent(ResultadoDaInstalacao.ACAO)
                    .putExtra(PackageInstaller.EXTRA_STATUS, m.getKey()));
            assertEquals(m.getValue(), 1, PaginaDeTeste.com(m.getValue()).size());
        }
        // This count is the baseline: STATUS_SUCCESS and an intent with another action must add no
        // erro notice.
        int erros = PaginaDeTeste.com("\"erro\"").size();
        resultado(aberta, new Intent(ResultadoDaInstalacao.ACAO)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        resultado(aberta, new Intent("outra.acao").putExtra(PackageInstaller.EXTRA_STATUS, 1));
        assertEquals(erros, PaginaDeTeste.com("\"erro\"").size());

        // o Android pede a confirmação do jogador: a tela dela abre
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        resultado(aberta, new Intent(ResultadoDaInstalacao.ACAO)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmar));
        // The receiver starts the confirmation from the application context, which is why
        // FLAG_ACTIVITY_NEW_TASK must be set. Android requires that flag when an activity is
        // started from outside an activity.
        Intent aberto = shadowOf(aberta.getApplication()).getNextStartedActivity();
        assertEquals(confirmar.getAction(), aberto.getAction());
        assertTrue((aberto.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Calls onReceive directly with the application context instead of sending a broadcast, then
     * lets the posted page call run.
     */
    private static void resultado(MainActivity aberta, Intent dados) {
        new ResultadoDaInstalacao().onReceive(aberta.getApplication(), dados);
        Celular.esperar();
    }
}
