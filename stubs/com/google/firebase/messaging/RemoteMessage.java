// Stand-in (stubs/): uma mensagem do push, feita por quem faz o papel do servidor (os testes).
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> dados;
    private final Notification aviso;

    /**
     * Unlike Firebase, which builds messages from the push payload or RemoteMessage.Builder, the
     * caller supplies data and notification directly.
     */
    public RemoteMessage(Map<String, String> dados, Notification aviso) {
        this.dados = dados;
        this.aviso = aviso;
    }

    public Map<String, String> getData() {
        return dados;
    }

    public Notification getNotification() {
        return aviso;
    }

    public static class Notification {

        private final String titulo;
        private final String corpo;

        public Notification(String titulo, String corpo) {
            this.titulo = titulo;
            this.corpo = corpo;
        }

        public String getTitle() {
            return titulo;
        }

        public String getBody() {
            return corpo;
        }
    }
}
