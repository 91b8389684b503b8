/*
 * Exposes Capacitor plugin methods that let the web layer check and request storage permission,
 * list ROMs and read them in chunks, passing each call to BuscaDeRoms and answering with a
 * JSObject or an error code.
 */
package com.zensazo.jogo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RomsDoCelular")
public class RomsDoCelular extends Plugin {

    @PluginMethod
    public void permissao(PluginCall chamada) {
        JSObject resposta = new JSObject();
        resposta.put("temPermissao", BuscaDeRoms.podeLer(getContext()));
        resposta.put("tipo", BuscaDeRoms.tipoDePermissao());
        chamada.resolve(resposta);
    }

    @PluginMethod
    public void pedir(PluginCall chamada) {
        try {
            // "abriu" is true once this returns without throwing; it does not say whether
            // permission was granted.
            BuscaDeRoms.pedirPermissao(getContext(), getActivity());
            JSObject resposta = new JSObject();
            resposta.put("abriu", true);
            chamada.resolve(resposta);
        } catch (Exception erro) {
            chamada.reject("nao_deu_para_pedir", erro);
        }
    }

    @PluginMethod
    public void buscar(PluginCall chamada) {
        // Checking before the try lets the caller tell a missing permission, "sem_permissao",
        // apart from a failed search.
        if (!BuscaDeRoms.podeLer(getContext())) {
            chamada.reject("sem_permissao");
            return;
        }
        try {
            JSObject resposta = new JSObject();
            resposta.put("roms", BuscaDeRoms.buscar(getContext()));
            chamada.resolve(resposta);
        } catch (Exception erro) {
            chamada.reject("nao_deu_para_buscar", erro);
        }
    }

    @PluginMethod
    public void ler(PluginCall chamada) {
        if (!BuscaDeRoms.podeLer(getContext())) {
            chamada.reject("sem_permissao");
            return;
        }
        try {
            // When omitted, reading starts at offset 0 and takes 4 * 1024 * 1024 = 4194304 bytes;
            // missing "caminho" or "dentroDoZip" arrive as null.
            JSObject resposta = JSObject.fromJSONObject(BuscaDeRoms.ler(
                getContext(),
                chamada.getString("caminho"),
                chamada.getString("dentroDoZip"),
                chamada.getInt("inicio", 0),
                chamada.getInt("tamanho", 4 * 1024 * 1024)
            ));
            chamada.resolve(resposta);
        } catch (Exception erro) {
            chamada.reject("nao_deu_para_ler", erro);
        }
    }
}
