/*
 * Checks the page side of MainActivity at xxhdpi, where one dp is three pixels. It covers the
 * loaded address and the registered bridges, how window insets become CSS margins and a keyboard
 * height in dp, which page origins the bridges answer, and how a back press is first offered to
 * the page. The shadow WebView records every script, and PaginaDeTeste.resposta decides what each
 * evaluateJavascript callback receives.
 */
package com.zensazo.jogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A página aberta, margens e teclado, o endereço anotado e o botão de voltar.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class PaginaTest {

    @Test
    public void oJogoAbreNaPaginaDoSite() throws Exception {
        MainActivity app = Celular.ligar(null);
        WebView web = app.getBridge().getWebView();
        assertEquals("https://jogo-um.example", shadowOf(web).getLastLoadedUrl());
        assertNotNull(app.getBridge().getPlugin("RomsDoCelular"));
        assertTrue(shadowOf(web).getJavascriptInterface("PmRoms") instanceof PontePmRoms);
        assertTrue(shadowOf(web).getJavascriptInterface("PmApp") instanceof PonteDoApp);
        assertEquals(Color.parseColor("#0F1A30"), shadowOf(web).getBackgroundColor());
    }

    @Test
    public void margensEAlturaDoTecladoVaoEmDp() throws Exception {
        WebView web = Celular.ligar(null).getBridge().getWebView();
        // At density 3, the top margin is max(63, 84)/3 = 28 and the right is 31/3 ≈ 10. The
        // bottom is 130/3 ≈ 43, the left is 88/3 ≈ 29, and the keyboard is 900/3 = 300.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 31, 130))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(88, 84, 0, 0))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
                .build();
        // The identical insets are dispatched twice on purpose.
        ViewCompat.dispatchApplyWindowInsets(web, insets);
        ViewCompat.dispatchApplyWindowInsets(web, insets);
        Celular.esperar();
        String margens = PaginaDeTeste.com("--pm-topo").get(0);
        assertTrue(margens, margens.contains("'--pm-topo','28px'") && margens.contains("'--pm-direita','10px'")
                && margens.contains("'--pm-baixo','43px'") && margens.contains("'--pm-esquerda','29px'"));
        // a mesma altura só vai uma vez
        assertEquals(1, PaginaDeTeste.com("__pmTecladoDoApp(300)").size());

        // uma página nova reescreve as margens e volta a receber a altura
        int antes = PaginaDeTeste.com("--pm-topo").size();
        // A finished page load re-sends the margins and forgets the last keyboard height, so the
        // next identical dispatch reaches the page again.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://jogo-um.example/");
        Celular.esperar();
        assertEquals(antes + 1, PaginaDeTeste.com("'--pm-topo','28px'").size());
        ViewCompat.dispatchApplyWindowInsets(web, insets);
        Celular.esperar();
        assertEquals(2, PaginaDeTeste.com("__pmTecladoDoApp(300)").size());
    }

    @Test
    public void soAsPaginasDosNossosSitesSaoAtendidas() throws Exception {
        MainActivity app = Celular.ligar(null);
        WebView web = app.getBridge().getWebView();
        PontePmRoms roms = Celular.pmRoms(app);
        PonteDoApp doApp = Celular.pmApp(app);

        // Plain http, a foreign host and another subdomain of the game's site all count as foreign
        // pages.
        for (String outra : new String[]{"http://jogo-um.example/", "https://outro.example/",
                "https://loja.jogo-um.example/"}) {
            web.loadUrl(outra);
            shadowOf(web).getWebViewClient().onPageStarted(web, outra, null);
            // Once such a page has started loading, both PmRoms getters return {} and the PmApp
            // calls post nothing to it.
            assertEquals(outra, "{}", roms.permissao());
            assertEquals(outra, "{}", roms.cofre());
            doApp.atualizarApp("https://jogo-um.example/app.apk");
            doApp.pedirPermissaoDePush();
            Celular.esperar();
            assertTrue(outra, PaginaDeTeste.com("__pmwAtualizacao").isEmpty());
            assertTrue(outra, PaginaDeTeste.com("__pmwPushPermissao").isEmpty());
        }

        // A mixed-case host with www on the second site is accepted. Its bridge then answers, so
        // an http update address draws the usual erro notice.
        web.loadUrl("https://WWW.Jogo-Dois.example/jogar");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://WWW.Jogo-Dois.example/jogar");
        assertTrue(roms.permissao().contains("\"temPermissao\":true"));
        doApp.atualizarApp("http://jogo-um.example/app.apk");
        Celular.esperar();
        assertEquals(1, PaginaDeTeste.com("__pmwAtualizacao(\"erro\"").size());
    }

    @Test
    public void oVoltarPerguntaAPaginaPrimeiro() throws Exception {
        MainActivity app = Celular.ligar(null);
        // A true answer to __pmVoltar means the page handled the back press, so the activity stays
        // open. A false answer finishes it.
        PaginaDeTeste.resposta = js -> js.contains("__pmVoltar") ? "true" : "null";
        app.onBackPressed();
        assertFalse(app.isFinishing());

        PaginaDeTeste.resposta = js -> "false";
        app.onBackPressed();
        assertTrue(app.isFinishing());
        assertEquals(2, PaginaDeTeste.com("__pmVoltar()").size());
    }
}
