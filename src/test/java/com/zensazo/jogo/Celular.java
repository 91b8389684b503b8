package com.zensazo.jogo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

// O papel do celular: o que um aparelho tem e o Robolectric não, e o app aberto pelo ícone.
final class Celular {

    private Celular() {}

    // abre o app pela intent do ícone (a do manifesto), com os extras que vierem junto.
    static MainActivity ligar(Intent extras) throws Exception {
        PaginaDeTeste.scripts.clear();
        PaginaDeTeste.resposta = js -> "null";
        // o Capacitor lê a versão da WebView do aparelho
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webview);
        // o volume de armazenamento do aparelho
        ShadowEnvironment.addExternalDir("cartao");

        Application app = RuntimeEnvironment.getApplication();
        Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) inicio.putExtras(extras);
        Class<? extends Activity> classe =
                Class.forName(inicio.getComponent().getClassName()).asSubclass(Activity.class);
        Activity aberta = Robolectric.buildActivity(classe, inicio).setup().get();
        esperar();
        return (MainActivity) aberta;
    }

    static PontePmRoms pmRoms(MainActivity aberta) {
        return (PontePmRoms) shadowOf(aberta.getBridge().getWebView()).getJavascriptInterface("PmRoms");
    }

    static PonteDoApp pmApp(MainActivity aberta) {
        return (PonteDoApp) shadowOf(aberta.getBridge().getWebView()).getJavascriptInterface("PmApp");
    }

    // a resposta da PmRoms ao pedido "id", como a página a recebe: [id, json, erro]
    static JSONArray respostaDasRoms(String id) throws Exception {
        String chamada = "__pmRomsResposta(" + JSONObject.quote(id) + ",";
        esperarAte(() -> !PaginaDeTeste.com(chamada).isEmpty());
        String js = PaginaDeTeste.com(chamada).get(0);
        return new JSONArray("[" + js.substring(js.lastIndexOf(chamada) + 17, js.length() - 1) + "]");
    }

    // a página chama o plugin RomsDoCelular pela ponte do Capacitor; volta o que o fromNative leva
    static JSONObject plugin(MainActivity aberta, String metodo, JSONObject opcoes) throws Exception {
        String id = "c" + (++chamadas);
        JSONObject mensagem = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "RomsDoCelular").put("methodName", metodo).put("options", opcoes);
        Object ponte = shadowOf(aberta.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        ponte.getClass().getMethod("postMessage", String.class).invoke(ponte, mensagem.toString());
        String marca = "\"callbackId\":\"" + id + "\"";
        esperarAte(() -> !PaginaDeTeste.com(marca).isEmpty());
        String js = PaginaDeTeste.com(marca).get(0);
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    private static int chamadas;

    // deixa a tela andar até não haver mais nada pra fazer agora.
    static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // espera (até 20 s) as threads do app responderem na tela.
    static void esperarAte(BooleanSupplier pronto) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            esperar();
            if (pronto.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("o app não respondeu a tempo");
    }
}
