package com.zensazo.jogo;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

// O início do app no Robolectric (o comando do README): abre pelo ícone e mostra a página.
@RunWith(RobolectricTestRunner.class)
public class IniciarOApp {

    @Test
    public void iniciar() throws Exception {
        WebView web = Celular.ligar(null).getBridge().getWebView();
        System.out.println("Página carregada: " + shadowOf(web).getLastLoadedUrl());
        Map<String, Object> interfaces =
                ReflectionHelpers.getField(shadowOf(web), "javascriptInterfaces");
        System.out.println("Interfaces JavaScript: " + interfaces.keySet());
    }
}
