package com.zensazo.jogo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

// A página do jogo no lugar do motor da WebView: guarda cada script que o app roda e responde
// como a página responderia.
@Implements(WebView.class)
public class PaginaDeTeste extends ShadowWebView {

    @RealObject
    private WebView pagina;

    static final List<String> scripts = new CopyOnWriteArrayList<>();
    static volatile Function<String, String> resposta = js -> "null";

    @Implementation
    @Override
    protected void evaluateJavascript(String js, ValueCallback<String> depois) {
        super.evaluateJavascript(js, depois);
        scripts.add(js);
        if (depois != null) depois.onReceiveValue(resposta.apply(js));
    }

    // a página já terminou de carregar
    @Implementation
    protected int getProgress() {
        return 100;
    }

    // a página ocupa o lugar que a tela lhe dá (o motor da WebView faria isso)
    @Implementation
    protected boolean setFrame(int esquerda, int topo, int direita, int baixo) {
        return reflector(ComoView.class, pagina).setFrame(esquerda, topo, direita, baixo);
    }

    @ForType(View.class)
    interface ComoView {
        @Direct
        boolean setFrame(int esquerda, int topo, int direita, int baixo);
    }

    // os scripts que o app rodou com este trecho
    static List<String> com(String trecho) {
        List<String> achados = new ArrayList<>();
        for (String js : scripts) if (js.contains(trecho)) achados.add(js);
        return achados;
    }
}
