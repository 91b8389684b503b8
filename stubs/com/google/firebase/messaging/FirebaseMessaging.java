// Stand-in (stubs/): o servidor de push do Google não existe aqui. Este faz o papel dele para o
// app: emite um token próprio, único, e o mantém enquanto o processo vive.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging instancia = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return instancia;
    }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return new Task<>(token);
    }
}
