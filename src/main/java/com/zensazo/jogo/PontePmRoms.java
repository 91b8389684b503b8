/*
 * Lets the web page look up ROMs on the phone and use a ROM vault stored on the device. Every
 * JavaScript method first passes daNossaCasa, which checks the last address recorded by anotarUrl.
 * The quick queries, permissao and cofre, return a JSON string at once and fall back to "{}" on
 * refusal or error. The slow operations, buscar, ler, cofreGravar and cofreLer, each start a
 * thread and answer later through responder, matched to the page's request by the id it passed in.
 */
package com.zensazo.jogo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * A ponte pra página mexer nas ROMs do celular e no cofre de ROMs.
 * As operações demoradas rodam numa thread e respondem à página por
 * window.__pmRomsResposta.
 */
public class PontePmRoms {

    private final Context ctx;
    private final Activity atividade;
    private final WebView web;
    private final Handler naTela = new Handler(Looper.getMainLooper());
    /**
     * volatile because anotarUrl runs on the main thread from the WebView listener, while the
     * JavascriptInterface methods run on the WebView's own background thread.
     */
    private volatile String ultimaUrl;

    // a activity é usada pra pedir a permissão de leitura.
    PontePmRoms(Context ctx, Activity atividade, WebView web) {
        this.ctx = ctx;
        this.atividade = atividade;
        this.web = web;
    }

    // sem endereço anotado ainda, confia; senão, só os nossos (NossosSites).
    private boolean daNossaCasa() {
        // Read once into a local so the null test and the host check see the same value.
        String u = ultimaUrl;
        return u == null || NossosSites.url(u);
    }

    void anotarUrl(String url) {
        this.ultimaUrl = url;
    }

    @JavascriptInterface
    public String permissao() {
        // A refusal and a failure both give "{}", so the page cannot tell them apart.
        if (!daNossaCasa()) return "{}";
        try {
            JSONObject o = new JSONObject();
            o.put("temPermissao", BuscaDeRoms.podeLer(ctx));
            o.put("tipo", BuscaDeRoms.tipoDePermissao());
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void pedir() {
        if (!daNossaCasa()) return;
        // Posted to the main thread because JavascriptInterface calls do not arrive on it, and the
        // permission request is made through the activity.
        naTela.post(() -> BuscaDeRoms.pedirPermissao(ctx, atividade));
    }

    @JavascriptInterface
    public void buscar(String id) {
        if (!daNossaCasa()) return;
        // Each call starts its own new thread; nothing limits how many run at once.
        new Thread(() -> {
            try {
                JSONObject o = new JSONObject();
                o.put("roms", BuscaDeRoms.buscar(ctx));
                responder(id, o.toString(), null);
            } catch (Exception e) {
                // An exception with no message reaches the page as the error "falhou".
                responder(id, null, e.getMessage() == null ? "falhou" : e.getMessage());
            }
        }).start();
    }

    @JavascriptInterface
    public void ler(String id, String caminho, String dentroDoZip, int inicio, int tamanho) {
        if (!daNossaCasa()) return;
        new Thread(() -> {
            try {
                // Permission is checked again here, since it may have been revoked after the page
                // asked; the page then gets "sem_permissao" as the error.
                if (!BuscaDeRoms.podeLer(ctx)) throw new IllegalStateException("sem_permissao");
                responder(id, BuscaDeRoms.ler(ctx, caminho, dentroDoZip, inicio, tamanho).toString(), null);
            } catch (Exception e) {
                responder(id, null, e.getMessage() == null ? "falhou" : e.getMessage());
            }
        }).start();
    }

    // O cofre de ROMs guardado no aparelho.

    @JavascriptInterface
    public String cofre() {
        if (!daNossaCasa()) return "{}";
        try {
            return CofreDeRoms.guardadas(ctx).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void cofreGravar(String id, String regiao, double deslocamento, String base64, double total) {
        if (!daNossaCasa()) return;
        new Thread(() -> {
            try {
                // JavaScript numbers arrive as double, and the cast to long drops the fraction, so
                // 1024.9 becomes 1024.
                JSONObject r = CofreDeRoms.gravar(ctx, regiao, (long) deslocamento, base64, (long) total);
                responder(id, r.toString(), null);
            } catch (Exception e) {
                responder(id, null, e.getMessage() == null ? "falhou" : e.getMessage());
            }
        }).start();
    }

    @JavascriptInterface
    public void cofreLer(String id, String regiao, double deslocamento, int tamanho) {
        if (!daNossaCasa()) return;
        new Thread(() -> {
            try {
                responder(id, CofreDeRoms.ler(ctx, regiao, (long) deslocamento, tamanho).toString(), null);
            } catch (Exception e) {
                responder(id, null, e.getMessage() == null ? "falhou" : e.getMessage());
            }
        }).start();
    }

    @JavascriptInterface
    public void cofreApagar(String regiao) {
        if (!daNossaCasa()) return;
        // Unlike the other vault writes, this runs on the calling thread and sends no answer; any
        // error is swallowed.
        try {
            CofreDeRoms.apagar(ctx, regiao);
        } catch (Exception ignored) {}
    }

    private void responder(String id, String json, String erro) {
        // id and erro are quoted as JSON strings, but json is pasted in raw and must already be
        // valid JSON. For example, id "a1" with {"roms":[]} gives
        // window.__pmRomsResposta("a1",{"roms":[]},null).
        final String script = "window.__pmRomsResposta && window.__pmRomsResposta("
                + JSONObject.quote(id) + ","
                + (json == null ? "null" : json) + ","
                + (erro == null ? "null" : JSONObject.quote(erro)) + ")";
        // evaluateJavascript must run on the main thread, while responder is called from worker
        // threads.
        naTela.post(() -> web.evaluateJavascript(script, null));
    }
}
