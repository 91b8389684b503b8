/*
 * Handles FCM push on top of FirebaseMessagingService. A token reaches guardarToken from two
 * places: buscarToken, which asks Firebase on demand, and onNewToken, which Firebase calls itself.
 * guardarToken saves it in the "push" preferences and forwards it to the page, and tokenGuardado
 * reads it back. Incoming messages go through onMessageReceived to mostrar, which builds a
 * notification whose tap reopens MainActivity carrying the "abrir" extra.
 */
package com.zensazo.jogo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * O push do jogo pelo FCM: cria o canal, guarda o token, avisa a página
 * e mostra os avisos que chegam.
 */
public class PushDoJogo extends FirebaseMessagingService {

    static final String CANAL = "avisos";
    static final String EXTRA_ABRIR = "abrir";

    private static final String PREFERENCIAS = "push";
    private static final String CHAVE_TOKEN = "token";

    static void criarCanal(Context ctx) {
        // Notification channels exist only from Android 8 on; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel canal = new NotificationChannel(CANAL, "Avisos do jogo",
                NotificationManager.IMPORTANCE_HIGH);
        canal.setDescription("Eventos começando e avisos do sino do PokéMestre MMO.");
        NotificationManager gerenciador = ctx.getSystemService(NotificationManager.class);
        // Calls are repeated, from onCreate and from mostrar, and always use the same CANAL id.
        if (gerenciador != null) gerenciador.createNotificationChannel(canal);
    }

    // "" quando ainda não há token guardado.
    static String tokenGuardado(Context ctx) {
        return preferencias(ctx).getString(CHAVE_TOKEN, "");
    }

    static void guardarToken(Context ctx, String token) {
        // A null or empty token is ignored, so it never overwrites a stored token or reaches the
        // page.
        if (token == null || token.isEmpty()) return;
        preferencias(ctx).edit().putString(CHAVE_TOKEN, token).apply();
        // The page hears of the token only if a MainActivity is open; otherwise it reads it later
        // through tokenGuardado.
        MainActivity.avisarToken(token);
    }

    // pede o token ao Firebase e guarda quando chegar.
    static void buscarToken(Context ctx) {
        // The application context is captured so the pending listener does not hold on to an
        // activity.
        final Context app = ctx.getApplicationContext();
        try {
            // There is no failure listener: if getToken fails, nothing is stored and nothing is
            // reported.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> guardarToken(app, t));
        } catch (Exception ignorado) {
            // sem Firebase disponível: fica sem token
        }
    }

    private static SharedPreferences preferencias(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }

    @Override
    public void onNewToken(String token) {
        guardarToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        RemoteMessage.Notification n = msg.getNotification();
        // Fields from the notification part win over the "title" and "body" data keys. A message
        // with only a notification title and a data body takes its title from the first and its
        // body from the second.
        String titulo = (n != null && n.getTitle() != null) ? n.getTitle() : d.get("title");
        String corpo  = (n != null && n.getBody() != null) ? n.getBody()  : d.get("body");
        // sem título nem corpo não há o que mostrar
        if (titulo == null && corpo == null) return;
        // Only a body: a fixed default title is used. Only a title: the body is "".
        mostrar(titulo != null ? titulo : "PokéMestre MMO",
                corpo != null ? corpo : "",
                d.get(EXTRA_ABRIR));
    }

    private void mostrar(String titulo, String corpo, String abrir) {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return;

        criarCanal(this); // o primeiro aviso, com o app nunca aberto, também precisa dele

        Intent onde = new Intent(this, MainActivity.class);
        // SINGLE_TOP makes an open MainActivity on top receive onNewIntent rather than a new copy,
        // and that is where the "abrir" extra is handled.
        onde.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (abrir != null && !abrir.isEmpty()) onde.putExtra(EXTRA_ABRIR, abrir);

        // The mask keeps the id non-negative. It serves as both the request code and the
        // notification id, so notifications from different milliseconds keep separate
        // PendingIntents and do not replace each other.
        int id = (int) (System.currentTimeMillis() & 0x7fffffff);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        PendingIntent aoTocar = PendingIntent.getActivity(this, id, onde,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_aviso)
                .setColor(0xFFE3350D)
                .setContentTitle(titulo).setContentText(corpo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(corpo))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(aoTocar);

        try {
            NotificationManagerCompat.from(this).notify(id, nb.build());
        } catch (SecurityException ignorado) {
            // sem permissão de notificar: o aviso não aparece
        }
    }
}
