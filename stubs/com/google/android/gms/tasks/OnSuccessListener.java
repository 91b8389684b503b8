// Stand-in (stubs/) do ouvinte de sucesso de uma Task do Google Play services.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult resultado);
}
