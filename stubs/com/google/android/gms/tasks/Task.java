// Stand-in (stubs/): o Firebase Cloud Messaging não existe aqui. Só o que o app chama de uma Task
// do Google Play services: o resultado pronto é entregue ao ouvinte na thread da tela.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult resultado;

    public Task(TResult resultado) {
        this.resultado = resultado;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> ouvinte) {
        new Handler(Looper.getMainLooper()).post(() -> ouvinte.onSuccess(resultado));
        return this;
    }
}
