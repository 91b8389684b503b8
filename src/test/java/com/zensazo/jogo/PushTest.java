/*
 * Exercises PushDoJogo and the push side of PonteDoApp. It covers the messaging token kept in the
 * push preferences and forwarded to the page, the POST_NOTIFICATIONS request and its answer, and
 * how a received message becomes a notification. It also covers how the abrir extra of a tapped
 * notification is retried toward the page. A fresh service is built for each message, while the
 * NotificationManager shadow accumulates notifications across calls within one test. Delayed
 * retries are driven by advancing the main looper clock with passar.
 */
package com.zensazo.jogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// O token, a permissão de avisos, o aviso que chega e o toque nele.
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static String tokenNaPagina(String token) {
        return "__pmwPushToken(\"" + token + "\")";
    }

    /**
     * Runs every main-looper task that falls due within ms of simulated time, so delayed retries
     * fire without real waiting.
     */
    private static void passar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void oTokenDoPushChegaAoAbrirEQuandoMuda() throws Exception {
        // No token is saved before the app opens. Opening the app stores one and sends it to the
        // page exactly once.
        assertEquals("", PushDoJogo.tokenGuardado(app));
        MainActivity aberta = Celular.ligar(null);
        String token = app.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", "");
        assertFalse(token.isEmpty());
        assertEquals(1, PaginaDeTeste.com(tokenNaPagina(token)).size());
        assertEquals(token, Celular.pmApp(aberta).tokenDoPush());

        // A token rotation while the app is open saves the new value and pushes it to the open
        // page.
        Robolectric.buildService(PushDoJogo.class).create().get().onNewToken("token-novo");
        Celular.esperar();
        assertEquals("token-novo", PushDoJogo.tokenGuardado(app));
        assertEquals(1, PaginaDeTeste.com(tokenNaPagina("token-novo")).size());
    }

    @Test
    public void aPermissaoDeAvisosEPedidaEContadaAPagina() throws Exception {
        MainActivity aberta = Celular.ligar(null);
        PonteDoApp ponte = Celular.pmApp(aberta);
        assertFalse(ponte.pushPermitido());
        ponte.pedirPermissaoDePush();
        Celular.esperar();
        // The activity must recognise the request code 4343 in onRequestPermissionsResult below.
        assertEquals(4343, shadowOf(aberta).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(aberta).getLastRequestedPermission().requestedPermissions[0]);

        // negada: a página sabe, e o token é pedido de novo
        PaginaDeTeste.scripts.clear();
        // Scripts were cleared first, so these counts cover only this answer. A denial is reported
        // to the page, and the token is sent again anyway.
        aberta.onRequestPermissionsResult(4343, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        Celular.esperar();
        assertEquals(1, PaginaDeTeste.com("__pmwPushPermissao(false)").size());
        assertEquals(1, PaginaDeTeste.com("__pmwPushToken(").size());

        // já concedida: nada a pedir, o estado vai direto
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, pushPermitido is true and a request reports true without
        // asking.
        assertTrue(ponte.pushPermitido());
        ponte.pedirPermissaoDePush();
        Celular.esperar();
        assertEquals(1, PaginaDeTeste.com("__pmwPushPermissao(true)").size());
        // com os avisos desligados no sistema, não está permitido
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // The system notification switch overrides the granted permission.
        assertFalse(ponte.pushPermitido());
    }

    /**
     * Returns every notification posted in this test so far, not only the one for this message, so
     * later counts are cumulative.
     */
    private List<Notification> receber(Map<String, String> dados, RemoteMessage.Notification aviso) {
        Robolectric.buildService(PushDoJogo.class).create().get()
                .onMessageReceived(new RemoteMessage(dados, aviso));
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void umaMensagemDoPushViraAviso() {
        // The notification payload's title wins over the data title. The tap intent carries abrir
        // back to MainActivity.
        Notification aviso = receber(Map.of("abrir", "evento:42", "title", "do dado"),
                new RemoteMessage.Notification("Evento começou", "Venha jogar")).get(0);
        assertEquals("avisos", aviso.getChannelId());
        assertEquals(R.drawable.ic_aviso, aviso.getSmallIcon().getResId());
        assertEquals("Evento começou", shadowOf(aviso).getContentTitle());
        assertEquals("Venha jogar", shadowOf(aviso).getContentText());
        Intent toque = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
        assertEquals("evento:42", toque.getStringExtra("abrir"));
    }

    @Test
    public void avisoSemTituloNemCorpoOuComAvisosDesligadosNaoAparece() {
        // sem o payload de aviso, título e corpo vêm dos dados
        Notification aviso = receber(Map.of("title", "Título", "body", "Corpo"), null).get(0);
        assertEquals("Título", shadowOf(aviso).getContentTitle());
        assertEquals("Corpo", shadowOf(aviso).getContentText());
        // The count stays at 1 because a message with a null title and body, and none in its data,
        // posts nothing.
        assertEquals(1, receber(Map.of("abrir", "x"), new RemoteMessage.Notification(null, null)).size());

        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // The count is still 1 because nothing is posted while notifications are disabled.
        assertEquals(1, receber(Map.of("title", "Outro"), null).size());
    }

    private static Bundle abrir(String valor) {
        Bundle extras = new Bundle();
        extras.putString("abrir", valor);
        return extras;
    }

    @Test
    public void oToqueNoAvisoAbreNaPaginaQuandoElaResponde() throws Exception {
        MainActivity aberta = Celular.ligar(new Intent().putExtras(abrir("evento:42")));
        // The extra is removed from the launch intent as soon as it is taken.
        assertFalse(aberta.getIntent().hasExtra("abrir"));
        // The page answers null at first, so the call is repeated. Exactly three calls must reach
        // the page over the three steps, and the long last step checks that none follow once the
        // page has answered true.
        passar(500);
        PaginaDeTeste.resposta = js -> js.contains("__pmwAbrirDoPush(\"evento:42\")") ? "true" : "null";
        passar(500);
        passar(5000);
        assertEquals(3, PaginaDeTeste.com("__pmwAbrirDoPush(\"evento:42\")").size());
    }

    @Test
    public void oToqueMaisNovoGanhaEOInvalidoECortado() throws Exception {
        MainActivity aberta = Celular.ligar(null);
        // A value containing a space is dropped and never reaches the page. A newer valid tap
        // replaces the older one.
        aberta.onNewIntent(new Intent().putExtras(abrir("com espaço")));
        aberta.onNewIntent(new Intent().putExtras(abrir("a")));
        passar(1000);
        aberta.onNewIntent(new Intent().putExtras(abrir("b")));
        passar(60_000);
        assertTrue(PaginaDeTeste.com("espaço").isEmpty());
        // Within the second before b arrived, a was sent three times and never again afterwards.
        assertEquals(3, PaginaDeTeste.com("__pmwAbrirDoPush(\"a\")").size());
        // sem resposta da página, desiste depois de 40 tentativas
        assertEquals(40, PaginaDeTeste.com("__pmwAbrirDoPush(\"b\")").size());
    }
}
