/*
 * Tests reading ROMs from shared storage through the page's two entry points. One is the PmRoms
 * bridge, whose replies come back as __pmRomsResposta(id, json, erro) calls read by
 * Celular.respostaDasRoms. The other is the RomsDoCelular plugin, reached through Celular.plugin.
 * Files are written under Robolectric's external storage root, and the all-files access app-op
 * decides permission. The cofre keeps one copy per region, which the page uploads as ordered
 * base64 chunks. Errors are asserted by the code at index 2 of a bridge reply or by the error
 * message of a plugin reply.
 */
package com.zensazo.jogo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// A permissão de ler, a busca e a leitura de ROMs (pela PmRoms e pelo plugin) e o cofre.
@RunWith(RobolectricTestRunner.class)
public class RomsTest {

    /**
     * 1 << 20 = 1,048,576 bytes.
     */
    private static final int MIB = 1 << 20;
    /**
     * This header is read back as the title from offset 0 and as the code from offsets 12 to 15.
     */
    private static final byte[] CABECALHO_DS = "POKEMON D\0\0\0ADAE".getBytes();

    private static byte[] bytes(int tamanho) {
        byte[] b = new byte[tamanho];
        // The generator is seeded with the size, so equal sizes give equal bytes. The later copies
        // of gba are therefore byte-for-byte the same content under other names.
        new Random(tamanho).nextBytes(b);
        return b;
    }

    private static File arquivo(String caminho, byte[] conteudo) throws Exception {
        // The path is relative to the shadow external storage root, and any missing folders are
        // created.
        File f = new File(Environment.getExternalStorageDirectory(), caminho);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), conteudo);
        return f;
    }

    private static File zip(String caminho, String dentro, byte[] rom) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), caminho);
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry(dentro));
            z.write(rom);
        }
        return f;
    }

    private static byte[] cabecalhoDs() {
        // The header is followed by zeros up to 8 MiB + 512 = 8,389,120 bytes, which is the length
        // the extracted cache file must have.
        return Arrays.copyOf(CABECALHO_DS, 8 * MIB + 512);
    }

    private static void semAcesso(MainActivity aberta) {
        // With the all-files app-op set to MODE_IGNORED for this app's uid, both entry points
        // report no permission.
        shadowOf(aberta.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, aberta.getApplicationInfo().uid,
                aberta.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    private static String sha1(byte[] b) throws Exception {
        StringBuilder hexa = new StringBuilder();
        // Produces lowercase hex, two digits per byte, in the form used by the sha1 field of each
        // hit.
        for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) hexa.append(String.format("%02x", x));
        return hexa.toString();
    }

    @Test
    public void aPermissaoDeLerEOPedidoDeAcesso() throws Exception {
        MainActivity aberta = Celular.ligar(null);
        assertEquals("{\"temPermissao\":true,\"tipo\":\"todos\"}", Celular.pmRoms(aberta).permissao());
        // pedir opens the system all-files access screen for this package.
        Celular.pmRoms(aberta).pedir();
        Celular.esperar();
        Intent tela = shadowOf(aberta).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, tela.getAction());
        assertEquals("package:com.zensazo.jogo", tela.getDataString());

        JSONObject pedido = Celular.plugin(aberta, "pedir", new JSONObject());
        // The plugin's pedir opens the same screen and reports abriu as true.
        assertTrue(pedido.getJSONObject("data").getBoolean("abriu"));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(aberta).getNextStartedActivity().getAction());
        semAcesso(aberta);
        JSONObject permissao = Celular.plugin(aberta, "permissao", new JSONObject()).getJSONObject("data");
        assertEquals(false, permissao.getBoolean("temPermissao"));
        assertEquals("todos", permissao.getString("tipo"));
    }

    @Test
    public void aBuscaAchaAsRomsDoCelular() throws Exception {
        MainActivity aberta = Celular.ligar(null);
        byte[] gba = bytes(MIB + 7);
        byte[] dentro = bytes(2 * MIB);
        File solta = arquivo("Download/Jogo.GBA", gba);
        File ds = new File(Environment.getExternalStorageDirectory(), "ROMs/ds.nds");
        ds.getParentFile().mkdirs();
        try (RandomAccessFile nds = new RandomAccessFile(ds, "rw")) {
            nds.write(CABECALHO_DS);
            // setLength grows the file to 9 MiB, with only the header written at its start.
            nds.setLength(9L * MIB);
        }
        // no celular o armazenamento não diferencia maiúsculas: Roms é a mesma pasta que ROMs
        Files.createSymbolicLink(new File(ds.getParentFile().getParent(), "Roms").toPath(), ds.getParentFile().toPath());
        File zipado = zip("Documents/pacote.zip", "rom/dentro.gba", dentro);
        // fora: pequena demais, outra extensão, pasta pulada, "Android" sem "media", zip sem ROM
        arquivo("Download/pequena.gba", bytes(1000));
        arquivo("Download/grande.nds", bytes(MIB));
        arquivo("Download/notas.gba.txt", gba);
        arquivo(".thumbnails/escondida.gba", gba);
        arquivo("Android/data/outro/copia.gba", gba);
        zip("Download/fotos.zip", "foto.jpg", bytes(MIB + 1));

        // buscar replies asynchronously, so respostaDasRoms polls until the reply script appears.
        // Index 1 holds the result object.
        Celular.pmRoms(aberta).buscar("b1");
        JSONArray resposta = Celular.respostaDasRoms("b1");
        JSONArray roms = resposta.getJSONObject(1).getJSONArray("roms");
        Map<String, JSONObject> porCaminho = new HashMap<>();
        for (int i = 0; i < roms.length(); i++) {
            porCaminho.put(roms.getJSONObject(i).getString("caminho"), roms.getJSONObject(i));
        }
        // Three hits with three distinct paths show that the ROMs folder, reached again through
        // the Roms link, is not listed twice.
        assertEquals(roms.toString(), 3, roms.length());
        assertEquals(3, porCaminho.size());
        // For a zip entry, the sha1 and tamanho describe the entry's bytes, not the archive
        // itself.
        assertEquals(sha1(gba), porCaminho.get(solta.getAbsolutePath()).getString("sha1"));
        JSONObject nds = porCaminho.get(ds.getAbsolutePath());
        // DS hits also carry the title and the code taken from the header.
        assertEquals("POKEMON D", nds.getString("ndsTitulo"));
        assertEquals("ADAE", nds.getString("ndsCodigo"));
        JSONObject doZip = porCaminho.get(zipado.getAbsolutePath());
        assertEquals("rom/dentro.gba", doZip.getString("dentroDoZip"));
        assertEquals(sha1(dentro), doZip.getString("sha1"));
        assertEquals(2 * MIB, doZip.getLong("tamanho"));

        // The plugin finds the same three ROMs.
        assertEquals(3, Celular.plugin(aberta, "buscar", new JSONObject())
                .getJSONObject("data").getJSONArray("roms").length());
        semAcesso(aberta);
        // Without access, the plugin rejects buscar with the sem_permissao message.
        assertEquals("sem_permissao", Celular.plugin(aberta, "buscar", new JSONObject())
                .getJSONObject("error").getString("message"));
    }

    @Test
    public void aLeituraDevolveUmPedacoDaRom() throws Exception {
        MainActivity aberta = Celular.ligar(null);
        byte[] gba = bytes(MIB);
        File solta = arquivo("Download/jogo.gba", gba);
        // The arguments are id, path, zip entry, start and length, so this asks for bytes 16 to 47
        // of the file.
        Celular.pmRoms(aberta).ler("l1", solta.getAbsolutePath(), null, 16, 32);
        JSONObject pedaco = Celular.respostaDasRoms("l1").getJSONObject(1);
        assertArrayEquals(Arrays.copyOfRange(gba, 16, 48), Base64.decode(pedaco.getString("base64"), 0));
        assertEquals(32, pedaco.getInt("lidos"));
        // total is the full file size, not the size of the slice.
        assertEquals(MIB, pedaco.getLong("total"));

        File zipado = zip("Download/jogo.zip", "jogo.gba", gba);
        JSONObject opcoes = new JSONObject().put("caminho", zipado.getAbsolutePath())
                .put("dentroDoZip", "jogo.gba").put("inicio", MIB - 4).put("tamanho", 100);
        JSONObject doZip = Celular.plugin(aberta, "ler", opcoes).getJSONObject("data");
        assertArrayEquals(Arrays.copyOfRange(gba, MIB - 4, MIB), Base64.decode(doZip.getString("base64"), 0));
        assertEquals(4, doZip.getInt("lidos"));

        // DS dentro de zip: tirado uma vez só para o cache
        File dsZip = zip("Download/ds.zip", "jogo.nds", cabecalhoDs());
        // Reading a DS ROM inside a zip first extracts the whole entry into rom-ds.nds in the
        // cache dir. Bytes 0 to 8 hold the title.
        Celular.pmRoms(aberta).ler("l2", dsZip.getAbsolutePath(), "jogo.nds", 0, 9);
        assertEquals("POKEMON D", new String(Base64.decode(
                Celular.respostaDasRoms("l2").getJSONObject(1).getString("base64"), 0)));
        File cache = new File(aberta.getCacheDir(), "rom-ds.nds");
        assertEquals(8 * MIB + 512, cache.length());
        // Backdating the cache file lets the next read prove that it reused the file rather than
        // extracting again. lastModified must still be 1000 afterwards.
        cache.setLastModified(1000);
        Celular.pmRoms(aberta).ler("l3", dsZip.getAbsolutePath(), "jogo.nds", 12, 4);
        assertEquals("ADAE", new String(Base64.decode(
                Celular.respostaDasRoms("l3").getJSONObject(1).getString("base64"), 0)));
        assertEquals(1000, cache.lastModified());
    }

    @Test
    public void aLeituraRecusaCaminhoArquivoEFaltaDePermissao() throws Exception {
        MainActivity aberta = Celular.ligar(null);
        PontePmRoms roms = Celular.pmRoms(aberta);
        // A path without a ROM extension is refused as caminho_invalido. A ROM extension with no
        // file behind it gives arquivo_invalido.
        roms.ler("e1", "/sdcard/Download/notas.txt", null, 0, 10);
        assertEquals("caminho_invalido", Celular.respostaDasRoms("e1").getString(2));
        roms.ler("e2", "/sdcard/Download/nao-existe.gba", null, 0, 10);
        assertEquals("arquivo_invalido", Celular.respostaDasRoms("e2").getString(2));

        semAcesso(aberta);
        // The permission check refuses even a file that exists.
        roms.ler("e4", arquivo("Download/jogo.gba", bytes(MIB)).getAbsolutePath(), null, 0, 10);
        assertEquals("sem_permissao", Celular.respostaDasRoms("e4").getString(2));
        // The plugin refuses as well, even when only the path is given.
        assertEquals("sem_permissao", Celular.plugin(aberta, "ler", new JSONObject().put("caminho", "x.gba"))
                .getJSONObject("error").getString("message"));
    }

    @Test
    public void oCofreGuardaLeEApagaUmaCopia() throws Exception {
        PontePmRoms roms = Celular.pmRoms(Celular.ligar(null));
        byte[] rom = bytes(3000);
        // The arguments are id, region, start, base64 and total. A total of 0 marks a chunk that
        // is not the last, so nothing is listed yet.
        roms.cofreGravar("g1", "kanto", 0, Base64.encodeToString(Arrays.copyOf(rom, 1000), 0), 0);
        assertEquals(1000, Celular.respostaDasRoms("g1").getJSONObject(1).getLong("gravados"));
        assertEquals("{}", roms.cofre());
        // This chunk starts at 1000, where the first ended, and declares a total of 3000. Since
        // 1000 + 2000 matches, the copy is ready and listed with its size.
        roms.cofreGravar("g2", "kanto", 1000, Base64.encodeToString(Arrays.copyOfRange(rom, 1000, 3000), 0), 3000);
        assertTrue(Celular.respostaDasRoms("g2").getJSONObject(1).getBoolean("pronta"));
        assertEquals("{\"kanto\":{\"tamanho\":3000}}", roms.cofre());

        // Asking for 8000 bytes returns only the 3000 that are stored.
        roms.cofreLer("r1", "kanto", 0, 8000);
        JSONObject lida = Celular.respostaDasRoms("r1").getJSONObject(1);
        assertArrayEquals(rom, Base64.decode(lida.getString("base64"), 0));
        assertEquals(3000, lida.getLong("total"));

        roms.cofreApagar("kanto");
        assertEquals("{}", roms.cofre());
    }

    @Test
    public void oCofreRecusaRegiaoOrdemTamanhoEFaltaDeCopia() throws Exception {
        PontePmRoms roms = Celular.pmRoms(Celular.ligar(null));
        String pedaco = Base64.encodeToString(bytes(100), 0);
        // The sinnoh upload, declared complete at 100 bytes, is refused as rom_invalida.
        roms.cofreGravar("e1", "sinnoh", 0, pedaco, 100);
        assertEquals("rom_invalida", Celular.respostaDasRoms("e1").getString(2));
        // With nothing stored yet, a first chunk must start at 0.
        roms.cofreGravar("e2", "johto", 50, pedaco, 0);
        assertEquals("fora_de_ordem", Celular.respostaDasRoms("e2").getString(2));
        // (512 MiB − 50) + 100 = 536,870,962 bytes, which passes the 512 MiB limit of 536,870,912.
        // This error wins over the order error that the same non-zero start would otherwise give.
        roms.cofreGravar("e3", "johto", 512L * MIB - 50, pedaco, 0);
        assertEquals("grande_demais", Celular.respostaDasRoms("e3").getString(2));
        roms.cofreGravar("e4", "johto", 0, pedaco, 0);
        Celular.respostaDasRoms("e4");
        // After 100 bytes at 0, a final chunk of another 100 declares 300, but only 200 were sent.
        roms.cofreGravar("e5", "johto", 100, pedaco, 300);
        assertEquals("tamanho_errado", Celular.respostaDasRoms("e5").getString(2));
        // o envio errado foi descartado: recomeça do zero
        roms.cofreGravar("e6", "johto", 100, pedaco, 0);
        assertEquals("fora_de_ordem", Celular.respostaDasRoms("e6").getString(2));
        // Reading a region that was never stored gives sem_copia.
        roms.cofreLer("e7", "hoenn", 0, 10);
        assertEquals("sem_copia", Celular.respostaDasRoms("e7").getString(2));
    }
}
