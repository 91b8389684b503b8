package com.zensazo.jogo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * the activity that hosts the game page; static helpers below reach the open page through the weak
 * reference "aberta".
 */
public class MainActivity extends BridgeActivity {

    // a activity aberta agora, pra quem precisa chamar a página de fora dela.
    // é WeakReference pra não segurar a activity depois que ela morre.
    private static volatile WeakReference<MainActivity> aberta = new WeakReference<>(null);

    /**
     * posts from any thread (Firebase callbacks, install results, JS bridge threads) land on the
     * main thread, where the WebView must be touched.
     */
    private static final Handler naTela = new Handler(Looper.getMainLooper());

    // o que vem no extra "abrir" só passa se for um identificador curto e simples.
    private static final Pattern ABRIR_VALIDO =
            Pattern.compile("^[A-Za-z0-9:_-]{1,64}$");

    // se a página ainda não estiver pronta, a entrega tenta de novo a cada intervalo até desistir.
    // cada chegada ganha um número de entrega; só a mais nova segue tentando.
    private static final int ABRIR_TENTATIVAS = 40;      // 40 × 500ms = 20s
    private static final int ABRIR_INTERVALO_MS = 500;

    private PonteDoApp ponteDoApp;

    private int topo, direita, baixo, esquerda;
    private int teclado = -1;  // a última altura mandada (em dp) — -1 pra nunca bater com 0 por acaso
    private int entregaDaAbrir = 0;  // qual a entrega mais recente

    @Override
    public void onCreate(Bundle salvo) {
        // plugins must be registered before super.onCreate, because that is where the Capacitor
        // bridge is built.
        registerPlugin(RomsDoCelular.class);
        aberta = new WeakReference<>(this);
        super.onCreate(salvo);

        // getBridge() is only usable after super.onCreate.
        WebView web = getBridge().getWebView();

        // a ponte das ROMs recebe a activity e a webview pra pedir a permissão e responder à página.
        PontePmRoms ponte = new PontePmRoms(this, this, web);
        web.addJavascriptInterface(ponte, "PmRoms");

        // a ponte do app: sair, versão, atualizar, push.
        ponteDoApp = new PonteDoApp(this);
        web.addJavascriptInterface(ponteDoApp, "PmApp");

        // pinta o fundo da própria webview com a cor do jogo.
        getBridge().getWebView().setBackgroundColor(Color.parseColor("#0F1A30"));

        // Margens do celular (barras do sistema, entalhe) e altura do teclado chegam pelos insets;
        // este listener leva cada mudança pra página em forma de --pm-* e __pmTecladoDoApp.
        ViewCompat.setOnApplyWindowInsetsListener(web, (v, insets) -> {
            // system bars and cutout are merged, so each side gets the larger of the two.
            Insets barras = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            float densidade = getResources().getDisplayMetrics().density;
            // px to dp, e.g. 63px at density 2.625 gives 24.
            topo      = Math.round(barras.top    / densidade);
            direita   = Math.round(barras.right  / densidade);
            baixo     = Math.round(barras.bottom / densidade);
            esquerda  = Math.round(barras.left   / densidade);
            contarAsMargens(web);
            contarOTeclado(web, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom, densidade);
            // insets are passed on unconsumed, so the rest of the view tree still sees them.
            return insets;
        });

        // a cada página carregada, reescreve as margens e anota o endereço nas pontes.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                ponte.anotarUrl(webView.getUrl());
                ponteDoApp.anotarUrl(webView.getUrl());
                contarAsMargens(webView);
                teclado = -1;  // o JS nasce sem teclado; -1 garante que a próxima altura, 0 inclusive, é informada
            }
            @Override
            public void onPageStarted(WebView webView) {
                ponte.anotarUrl(webView.getUrl());
                ponteDoApp.anotarUrl(webView.getUrl());
            }
        });

        PushDoJogo.criarCanal(this);
        PushDoJogo.buscarToken(this);
        // covers a cold start from a notification; a running activity gets it in onNewIntent
        // instead.
        receberAbrir(getIntent());         // entrega o toque no aviso, se o app abriu por ele
    }

    @Override
    public void onDestroy() {
        // só se retira da WeakReference se ainda for "eu": outra activity já pode ter assumido o lugar.
        if (aberta.get() == this) aberta = new WeakReference<>(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // keeps getIntent() on the latest intent, so removeExtra acts on the one that gets stored.
        setIntent(intent);
        receberAbrir(intent);
    }

    private void receberAbrir(Intent intent) {
        if (intent == null) return;
        String abrir = intent.getStringExtra(PushDoJogo.EXTRA_ABRIR);
        if (abrir == null) return;
        intent.removeExtra(PushDoJogo.EXTRA_ABRIR); // o mesmo toque não é entregue outra vez
        // e.g. "evento:42" passes; spaces, dots or more than 64 chars are dropped silently.
        if (!ABRIR_VALIDO.matcher(abrir).matches()) return;
        // bumping the number makes older retry chains stop at their next check.
        entregarAbrir(abrir, ++entregaDaAbrir, 0);
    }

    // entrega o pedido à página; se ela ainda não tiver a função, tenta de novo mais tarde.
    private void entregarAbrir(final String pedido, final int entrega, final int tentativa) {
        // stops when a newer request exists, after 40 tries, or when the activity is finishing.
        if (entrega != entregaDaAbrir || tentativa >= ABRIR_TENTATIVAS || isFinishing()) return;
        WebView web = getBridge() == null ? null : getBridge().getWebView();
        if (web == null) {
            naTela.postDelayed(() -> entregarAbrir(pedido, entrega, tentativa + 1), ABRIR_INTERVALO_MS);
            return;
        }
        // returns true once the function exists, even if it throws, so a failing handler is not
        // retried; quote() turns the request into a JS string literal.
        String js = "(function(){"
                + "try{if(window.__pmwAbrirDoPush){window.__pmwAbrirDoPush(" + JSONObject.quote(pedido) + ");return true}}"
                + "catch(e){return true}return false})()";
        web.evaluateJavascript(js, v -> {
            // the callback gets the result as JSON text, so only the exact "true" counts; "false"
            // or "null" retries.
            if (!"true".equals(v)) {
                naTela.postDelayed(() -> entregarAbrir(pedido, entrega, tentativa + 1), ABRIR_INTERVALO_MS);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // other request codes are left to super, where the Capacitor plugins get them.
        if (requestCode != PonteDoApp.PEDIDO_DE_PUSH) return;
        if (ponteDoApp != null) {
            // reports the state whether it was granted or denied, then asks for the token again.
            avisarPermissaoDePush(ponteDoApp.pushPermitido());
            PushDoJogo.buscarToken(this);
        }
    }

    // roda um script na página da activity aberta, na thread da tela.
    static void chamarNaPagina(String js) {
        // always posts, so callers on any thread work; the activity is looked up when it runs, and
        // with none open the script is dropped.
        naTela.post(() -> {
            MainActivity atual = aberta.get();
            WebView web = (atual == null || atual.getBridge() == null) ? null : atual.getBridge().getWebView();
            if (web != null) web.evaluateJavascript(js, null);
        });
    }

    // entrega um token novo do push à página.
    static void avisarToken(String token) {
        chamarNaPagina("(function(){try{window.__pmwPushToken&&window.__pmwPushToken("
                + JSONObject.quote(token) + ")}catch(e){}})()");
    }

    // avisa a página do estado atual da permissão de push.
    static void avisarPermissaoDePush(boolean concedida) {
        chamarNaPagina("(function(){try{window.__pmwPushPermissao&&window.__pmwPushPermissao("
                + concedida + ")}catch(e){}})()");
    }

    // avisa a página sobre a atualização do app: status, um número e uma mensagem ("" se nula).
    static void avisarAtualizacao(String status, int codigo, String mensagem) {
        chamarNaPagina("(function(){try{window.__pmwAtualizacao&&window.__pmwAtualizacao("
                + JSONObject.quote(status) + "," + codigo + ","
                + JSONObject.quote(mensagem == null ? "" : mensagem) + ")}catch(e){}})()");
    }

    @Override
    public void onBackPressed() {
        WebView web = getBridge() == null ? null : getBridge().getWebView();
        if (web == null) { super.onBackPressed(); return; }
        // !! forces a boolean, so the answer is "true" or "false".
        String js = "(function(){try{return !!(window.__pmVoltar&&window.__pmVoltar())}catch(e){return false}})()";
        // quem decide é a página: "true" = ela tratou o voltar; qualquer outra resposta
        // cai no comportamento normal do Android.
        web.evaluateJavascript(js, v -> { if (!"true".equals(v)) super.onBackPressed(); });
    }

    // calcula quanto do fundo da webview o teclado cobre (em dp) e avisa a página quando muda.
    private void contarOTeclado(WebView web, int imeInferiorPx, float densidade) {
        int[] posicao = new int[2];
        web.getLocationOnScreen(posicao);
        int fundoDoWeb = posicao[1] + web.getHeight();

        // a parte da webview abaixo do topo do teclado
        int telaAltura = web.getRootView().getHeight();
        // keyboard top is screen height minus the IME inset. E.g. screen 2400, IME 900, web bottom
        // 2400 → 900px covered → 300dp at density 3; a web view already ending above 1500 gives 0.
        int acima = imeInferiorPx > 0
                ? Math.max(0, fundoDoWeb - (telaAltura - imeInferiorPx))
                : 0;
        int emDp = Math.round(acima / densidade);
        // same height as last sent: nothing is sent.
        if (emDp == teclado) return;
        teclado = emDp;

        final String js = "(function(){try{window.__pmTecladoDoApp&&window.__pmTecladoDoApp(" + emDp + ")}catch(e){}})()";
        // posted, so it runs after the current insets pass.
        web.post(() -> web.evaluateJavascript(js, null));
    }

    // escreve as margens no documento
    private void contarAsMargens(WebView web) {
        // the margins are ints, so they go into the CSS strings unquoted.
        final String js = "(function(){var r=document.documentElement.style;"
                + "r.setProperty('--pm-topo','" + topo + "px');"
                + "r.setProperty('--pm-direita','" + direita + "px');"
                + "r.setProperty('--pm-baixo','" + baixo + "px');"
                + "r.setProperty('--pm-esquerda','" + esquerda + "px');})()";
        web.post(() -> web.evaluateJavascript(js, null));
    }
}
