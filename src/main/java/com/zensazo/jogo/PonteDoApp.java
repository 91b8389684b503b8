package com.zensazo.jogo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationManagerCompat;

// A ponte do app pra página: sair, versão, token e permissão do push, atualização.
// pedirPermissaoDePush e atualizarApp só atendem páginas nossas.
public class PonteDoApp {

    /**
     * matched in MainActivity.onRequestPermissionsResult.
     */
    static final int PEDIDO_DE_PUSH = 4343;

    private final MainActivity atividade;
    /**
     * written on the main thread by the page listener, read on the JS bridge thread.
     */
    private volatile String ultimaUrl;

    PonteDoApp(MainActivity atividade) {
        this.atividade = atividade;
    }

    void anotarUrl(String url) {
        this.ultimaUrl = url;
    }

    // sem endereço anotado ainda, confia; senão, só os nossos (NossosSites).
    private boolean daNossaCasa() {
        String u = this.ultimaUrl;
        return u == null || NossosSites.url(u);
    }

    @JavascriptInterface
    public void sair() {
        // JS interface calls arrive off the main thread; finish must run on it.
        atividade.runOnUiThread(atividade::finish);
    }

    @JavascriptInterface
    public String nomeDaVersao() {
        return BuildConfig.VERSION_NAME;
    }

    @JavascriptInterface
    public int versaoDoApp() {
        return BuildConfig.VERSION_CODE;
    }

    // "" quando ainda não há token guardado.
    @JavascriptInterface
    public String tokenDoPush() {
        return PushDoJogo.tokenGuardado(atividade);
    }

    // avisos ligados no sistema e, no Android 13+, a permissão POST_NOTIFICATIONS concedida.
    @JavascriptInterface
    public boolean pushPermitido() {
        if (!NotificationManagerCompat.from(atividade).areNotificationsEnabled()) return false;
        // below Android 13 there is no runtime permission; the system switch is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return atividade.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public void pedirPermissaoDePush() {
        if (!daNossaCasa()) return;
        // nothing to ask: the current state is reported straight away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || pushPermitido()) {
            MainActivity.avisarPermissaoDePush(pushPermitido());
            return;
        }
        // the answer arrives in MainActivity.onRequestPermissionsResult, which reports it to the
        // page.
        atividade.runOnUiThread(() -> atividade.requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, PEDIDO_DE_PUSH));
    }

    @JavascriptInterface
    public void atualizarApp(String enderecoApk) {
        if (!daNossaCasa()) return;
        AtualizadorDoApp.atualizar(atividade, enderecoApk);
    }
}
