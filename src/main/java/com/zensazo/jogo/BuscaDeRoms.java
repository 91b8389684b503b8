package com.zensazo.jogo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Procura ROMs (.gba e .nds, soltas ou dentro de .zip) no armazenamento do
 * aparelho e lê pedaços delas.
 */
final class BuscaDeRoms {

    /** Pastas compartilhadas mais comuns, onde a galera baixa arquivo avulso. */
    private static final String[] PASTAS_COMUNS = {
            "Download", "Downloads", "Documents", "Documentos",
            "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Documents",
            "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Documents",
            "WhatsApp/Media/WhatsApp Documents",
            "Android/media/org.telegram.messenger/Telegram/Telegram Documents",
            "Telegram/Telegram Documents",
            "ROMs", "Roms", "GBA", "NDS", "DS"
    };

    /** Tamanho mínimo de uma ROM de GBA (e de um .zip) pra entrar na lista. */
    private static final long MENOR = 1L << 20;          // 1 MiB
    /** Tamanho máximo de uma ROM de GBA. */
    private static final long MAIOR = 64L << 20;         // 64 MiB

    /** Limites de tamanho de uma ROM de DS (e teto de qualquer arquivo lido). */
    private static final long MENOR_NDS = 8L << 20;
    /**
     * Also the ceiling for any file `ler` accepts and for a .zip in the scan, so a zip over 512
     * MiB is never listed even if it holds a small ROM.
     */
    private static final long MAIOR_NDS = 512L << 20;
    /**
     * Names are compared lowercased; "android" is still entered when it has a "media" subfolder
     * (see temMedia).
     */
    private static final Set<String> PULAR = new HashSet<>(Arrays.asList(
            "android", ".thumbnails", ".trash", "cache", ".cache", "lost.dir"));

    /**
     * Cap on results for one `buscar` call, across all folders and roots; common folders are
     * scanned first, so they fill the quota before the volume roots.
     */
    private static final int MAXIMO = 40;
    /**
     * Depth counts from each starting folder, not from the storage root: levels 0 to 8 are listed,
     * level 9 is not.
     */
    private static final int FUNDO_MAXIMO = 8;

    private BuscaDeRoms() {
    }

    static boolean podeLer(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A partir do Android 11 ler arquivo de qualquer lugar exige o "Acesso
            // a todos os arquivos" (ou MANAGE_EXTERNAL_STORAGE)
            return Environment.isExternalStorageManager();
        }
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Matches the branch in podeLer and pedirPermissao, so callers know which grant flow they will
     * get.
     */
    static String tipoDePermissao() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? "todos" : "classica";
    }

    /**
     * Leva pra tela de liberar o acesso. No 11+ nao tem pedido rapido: o app tem
     * que ir pra uma tela dos ajustes e voltar depois.
     */
    static void pedirPermissao(Context context, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // No result comes back from the settings screen; the caller has to check podeLer again
            // when the app returns.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // Needed because `context` may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (activity != null) {
            // The answer arrives through the activity's permission callback with request code
            // 4242; with a null activity nothing is asked on older versions.
            activity.requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 4242);
        }
    }

    /**
     * Varre o armazenamento: primeiro as pastas comuns, depois as raízes dos volumes.
     */
    static JSONArray buscar(Context context) throws JSONException {
        List<File> achadas = new ArrayList<>();

        // Primeiro as pastas comuns
        for (String pasta : PASTAS_COMUNS) {
            // These folders sit under the main root too, so the root scan meets them again; jaTem
            // keeps each path only once.
            File dir = new File(Environment.getExternalStorageDirectory(), pasta);
            if (dir.isDirectory()) {
                varrer(dir, 0, achadas);
            }
        }

        // Depois as raízes de verdade, com os mesmos limites
        for (File raiz : raizes(context)) {
            varrer(raiz, 0, achadas);
        }

        JSONArray lista = new JSONArray();
        for (File rom : achadas) {
            JSONObject item = new JSONObject();
            item.put("caminho", rom.getAbsolutePath());
            item.put("nome", rom.getName());
            File pai = rom.getParentFile();
            item.put("pasta", pai == null ? "" : pai.getAbsolutePath());
            item.put("tamanho", rom.length());
            item.put("modificadoEm", rom.lastModified());

            // Num .zip, guarda o nome da ROM achada lá dentro
            String dentroDoZip = rom.getName().toLowerCase().endsWith(".zip")
                    ? romDentroDoZip(rom) : null;
            // JSONObject.NULL keeps the key present with a JSON null; putting a plain null would
            // remove the key.
            item.put("dentroDoZip", dentroDoZip == null ? JSONObject.NULL : dentroDoZip);

            // For a zip the type comes from the name inside it, not from the .zip name.
            if (ehNds(dentroDoZip == null ? rom.getName() : dentroDoZip)) {
                // DS: em vez do SHA1 da ROM inteira, lê os primeiros 16 bytes do
                // cabeçalho (título e código do jogo)
                byte[] cabecalho = cabecalho(rom, dentroDoZip);
                // Kept as an empty string so every item has the same keys.
                item.put("sha1", "");
                // Bytes 0–11 are the title and 12–15 the code; a header that could not be read
                // gives empty strings for both.
                item.put("ndsTitulo", cabecalho == null ? "" : texto(cabecalho, 0, 12));
                item.put("ndsCodigo", cabecalho == null ? "" : texto(cabecalho, 12, 4));
            } else {
                // Any read or hash failure yields "" here rather than an exception.
                item.put("sha1", dentroDoZip == null ? sha1(rom) : sha1DoZip(rom, dentroDoZip));
            }
            // Num .zip, o tamanho é o da ROM lá dentro, não do .zip em volta
            if (dentroDoZip != null) {
                // tamanhoNoZip gives 0 if the zip can't be reopened and -1 if the entry doesn't
                // record its size.
                item.put("tamanho", tamanhoNoZip(rom, dentroDoZip));
            }

            lista.put(item);
        }
        return lista;
    }

    /**
     * Lê um pedaço da ROM e devolve em base64. `caminho` é o arquivo no
     * armazenamento; `nomeNoZip` é o arquivo dentro dele quando a ROM veio
     * empacotada em .zip.
     */
    static JSONObject ler(Context context, String caminho, String nomeNoZip, int deslocamento,
                          int tamanho) throws JSONException, IOException {
        // A null path becomes "" and fails the extension check with "caminho_invalido".
        String nome = caminho == null ? "" : caminho.toLowerCase();
        if (!nome.endsWith(".gba") && !nome.endsWith(".nds") && !nome.endsWith(".zip")) {
            throw new IOException("caminho_invalido");
        }
        File rom = new File(caminho);
        // The limit applies to the file on disk; a .zip may be up to 512 MiB whatever it holds.
        if (!rom.isFile() || rom.length() > MAIOR_NDS
                || (nome.endsWith(".gba") && rom.length() > MAIOR)) {
            throw new IOException("arquivo_invalido");
        }
        // An empty inner name means the path itself is read as a plain ROM.
        boolean emZip = nomeNoZip != null && !nomeNoZip.isEmpty();
        if (emZip && ehNds(nomeNoZip)) {
            // DS em ZIP é descompactado inteiro num arquivo do cache e lido de lá
            rom = descompactado(context, rom, nomeNoZip);
            // From here on `rom` is the extracted file in the cache, read directly.
            emZip = false;
        }
        // Tamanho da ROM de verdade, não do zip em volta dela, se veio
        // empacotada
        long total = emZip ? tamanhoNoZip(rom, nomeNoZip) : rom.length();
        // Bytes to send, clamped to what is left. Example: total 10, deslocamento 8, tamanho 5
        // gives 2; an offset at or past the end gives 0 and an empty base64.
        int quantos = (int) Math.max(0L,
                Math.min(tamanho, total - Math.max(0, deslocamento)));
        try (InputStream entrada = emZip
                ? abrirNoZip(rom, nomeNoZip) : new FileInputStream(rom)) {
            if (entrada.skip(deslocamento) < deslocamento) {
                throw new IOException("arquivo_invalido");
            }
            byte[] buffer = new byte[quantos];
            int lidos = 0;
            while (lidos < quantos) {
                int n = entrada.read(buffer, lidos, quantos - lidos);
                if (n < 0) {
                    break;
                }
                lidos += n;
            }
            JSONObject resultado = new JSONObject();
            resultado.put("base64", Base64.encodeToString(
                    Arrays.copyOf(buffer, lidos), Base64.NO_WRAP));
            resultado.put("lidos", lidos);
            resultado.put("total", total);
            return resultado;
        }
    }

    private static boolean ehNds(String nome) {
        return nome != null && nome.toLowerCase().endsWith(".nds");
    }

    /** Nome da primeira ROM (.gba ou .nds) de tamanho válido dentro do zip, ou null. */
    private static String romDentroDoZip(File arquivo) {
        // The first matching entry in zip order wins; later ROMs in the same zip are never listed.
        try (ZipFile zip = new ZipFile(arquivo)) {
            Enumeration<? extends ZipEntry> items = zip.entries();
            while (items.hasMoreElements()) {
                ZipEntry item = items.nextElement();
                if (item.isDirectory()) {
                    continue;
                }
                String nome = item.getName().toLowerCase();
                // getSize() is -1 when the zip doesn't record it, which fails both ranges, so such
                // entries are skipped.
                long tamanho = item.getSize();
                if (nome.endsWith(".gba") && tamanho >= MENOR && tamanho <= MAIOR) {
                    return item.getName();
                }
                if (nome.endsWith(".nds") && tamanho >= MENOR_NDS && tamanho <= MAIOR_NDS) {
                    return item.getName();
                }
            }
        } catch (Exception ignorado) {
            // Não é um zip que deu pra abrir
        }
        return null;
    }

    /** Primeiros 16 bytes do cabeçalho, ou null se não abriu, direto ou no zip. */
    private static byte[] cabecalho(File arquivo, String nomeNoZip) {
        // A null inner name means the file itself is the ROM.
        try (InputStream entrada = nomeNoZip == null
                ? new FileInputStream(arquivo) : abrirNoZip(arquivo, nomeNoZip)) {
            byte[] buffer = new byte[16];
            int lidos = 0;
            while (lidos < buffer.length) {
                int n = entrada.read(buffer, lidos, buffer.length - lidos);
                if (n < 0) {
                    // A file shorter than 16 bytes gives null, never a partial header.
                    return null;
                }
                lidos += n;
            }
            return buffer;
        } catch (Exception erro) {
            return null;
        }
    }

    /** Trecho do cabeçalho como texto: não imprimível vira espaço, e o espaço do fim sai. */
    private static String texto(byte[] buffer, int inicio, int tamanho) {
        StringBuilder saida = new StringBuilder();
        for (int i = inicio; i < inicio + tamanho; i++) {
            // & 0xFF keeps bytes above 127 from going negative. Example: "ABC" followed by nine
            // 0x00 bytes becomes "ABC".
            int b = buffer[i] & 0xFF;
            saida.append(b >= 32 && b < 127 ? (char) b : ' ');
        }
        return saida.toString().replaceAll("\\s+$", "");
    }

    /**
     * Caminho da ROM de DS já tirada do zip, num arquivo temporário dentro do
     * cache do app. Só refaz o trabalho se o zip não é o mesmo de antes (nome,
     * tamanho ou data de modificação diferentes invalidam o cache).
     */
    private static synchronized File descompactado(Context context, File zip, String nomeNoZip)
            throws IOException {
        // A single cache slot: extracting a different DS zip overwrites the previous one. The
        // method is synchronized so two calls never write these files at once.
        File destino = new File(context.getCacheDir(), "rom-ds.nds");
        File marca = new File(context.getCacheDir(), "rom-ds.origem");
        String assinatura = zip.getAbsolutePath() + "|" + nomeNoZip + "|"
                + zip.length() + "|" + zip.lastModified();
        long esperado = tamanhoNoZip(zip, nomeNoZip);
        // The length check also catches a partially written destination left by an interrupted
        // extraction.
        if (destino.isFile() && destino.length() == esperado
                && marca.isFile() && assinatura.equals(lerTexto(marca))) {
            return destino;
        }
        try (InputStream entrada = abrirNoZip(zip, nomeNoZip);
             OutputStream saida = new FileOutputStream(destino)) {
            byte[] bloco = new byte[65536];
            int n;
            while ((n = entrada.read(bloco)) > 0) {
                saida.write(bloco, 0, n);
            }
        }
        // A marca só é gravada depois do destino completo
        try (OutputStream saida = new FileOutputStream(marca)) {
            saida.write(assinatura.getBytes("UTF-8"));
        }
        return destino;
    }

    private static String lerTexto(File arquivo) {
        try (InputStream entrada = new FileInputStream(arquivo)) {
            // The marker is read with a single read of up to 4 KiB.
            byte[] bloco = new byte[(int) Math.min(arquivo.length(), 4096L)];
            int n = entrada.read(bloco);
            return n <= 0 ? "" : new String(bloco, 0, n, "UTF-8");
        } catch (Exception ignorado) {
            return "";
        }
    }

    /** Tamanho de um item dentro do zip, 0 se não achou ou não abriu. */
    private static long tamanhoNoZip(File arquivo, String nomeNoZip) {
        try (ZipFile zip = new ZipFile(arquivo)) {
            ZipEntry item = zip.getEntry(nomeNoZip);
            return item == null ? 0 : item.getSize();
        } catch (Exception erro) {
            return 0;
        }
    }

    /** Abre um item pelo nome dentro do zip. */
    private static InputStream abrirNoZip(File zip, String nomeNoZip) throws IOException {
        // The ZipFile stays open until the returned stream is closed; the caller must close it.
        ZipFile arquivoZip = new ZipFile(zip);
        ZipEntry item = arquivoZip.getEntry(nomeNoZip);
        if (item == null) {
            arquivoZip.close();
            throw new IOException("nao_achei_no_zip");
        }
        final InputStream bruto = arquivoZip.getInputStream(item);
        // Fecha os dois (o stream do item e o ZipFile de onde ele saiu) juntos
        return new InputStream() {
            @Override public int read() throws IOException {
                return bruto.read();
            }

            @Override public int read(byte[] buffer, int deslocamento, int tamanho) throws IOException {
                return bruto.read(buffer, deslocamento, tamanho);
            }

            @Override public long skip(long n) throws IOException {
                return bruto.skip(n);
            }

            @Override public void close() throws IOException {
                bruto.close();
                arquivoZip.close();
            }
        };
    }

    /** sha1 do que tiver empacotado dentro do zip, não do zip em volta dele. */
    private static String sha1DoZip(File zip, String nomeNoZip) {
        try (InputStream entrada = abrirNoZip(zip, nomeNoZip)) {
            return sha1DoFluxo(entrada);
        } catch (Exception erro) {
            return "";
        }
    }

    /** A raiz principal + as raízes extras (SD externo) que o Android devolve. */
    private static List<File> raizes(Context contexto) {
        // The main root goes first, so it is scanned before any extra volume.
        List<File> raizes = new ArrayList<>();
        File principal = Environment.getExternalStorageDirectory();
        if (principal != null && principal.isDirectory()) {
            raizes.add(principal);
        }
        for (File dir : contexto.getExternalFilesDirs(null)) {
            // An entry can be null when its volume is not available.
            if (dir == null) {
                continue;
            }
            // Sobe até a raiz do volume (…/Android/data/<pacote>/files → raiz)
            File raiz = dir;
            // Four levels up: files → package → data → Android → volume root. Example:
            // /storage/X/Android/data/pkg/files becomes /storage/X.
            for (int i = 0; i < 4 && raiz.getParentFile() != null; i++) {
                raiz = raiz.getParentFile();
            }
            // The main volume's app folder climbs back to the main root and is dropped here as a
            // duplicate.
            if (raiz.isDirectory() && !raizes.contains(raiz)) {
                raizes.add(raiz);
            }
        }
        return raizes;
    }

    private static void varrer(File dir, int profundidade, List<File> achadas) {
        // Checked before listing, so a full list or a too-deep folder costs no disk access.
        if (achadas.size() >= MAXIMO || profundidade > FUNDO_MAXIMO) {
            return;
        }
        File[] filhos = dir.listFiles();
        // listFiles also returns null when the path is not a directory or an I/O error occurs.
        if (filhos == null) {
            return; // sem permissão nessa pasta, segue em frente
        }
        for (File filho : filhos) {
            if (achadas.size() >= MAXIMO) {
                return;
            }
            if (filho.isDirectory()) {
                String nome = filho.getName().toLowerCase();
                if (PULAR.contains(nome)) {
                    // Pasta da lista de pular só é varrida se for a "Android"
                    // com uma subpasta "media"
                    if (!temMedia(filho)) {
                        continue;
                    }
                }
                // When a skipped "Android" folder has "media", the whole folder is scanned, not
                // only "media".
                varrer(filho, profundidade + 1, achadas);
                continue;
            }
            // A linear search, bounded by MAXIMO (40) entries.
            if (jaTem(achadas, filho)) {
                continue; // mesmo arquivo aparecendo por dois caminhos diferentes
            }
            String minuscula = filho.getName().toLowerCase();
            long tamanho = filho.length();
            if (minuscula.endsWith(".gba")) {
                if (tamanho >= MENOR && tamanho <= MAIOR) {
                    achadas.add(filho);
                }
            } else if (minuscula.endsWith(".nds")) {
                if (tamanho >= MENOR_NDS && tamanho <= MAIOR_NDS) {
                    achadas.add(filho);
                }
            } else if (minuscula.endsWith(".zip")) {
                // ROM empacotada dentro de um .zip também entra, se tiver mesmo
                // uma .gba ou .nds de tamanho válido lá dentro
                if (tamanho >= MENOR && tamanho <= MAIOR_NDS && romDentroDoZip(filho) != null) {
                    achadas.add(filho);
                }
            }
        }
    }

    private static boolean jaTem(List<File> achadas, File arquivo) {
        for (File outro : achadas) {
            // O armazenamento do Android não diferencia maiúsculas: ROMs/x e Roms/x são o mesmo
            if (outro.getAbsolutePath().equalsIgnoreCase(arquivo.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    /** Se é a pasta "Android" com uma subpasta "media". */
    private static boolean temMedia(File dir) {
        // The name match ignores case, like PULAR.
        if (!"android".equals(dir.getName().toLowerCase())) {
            return false;
        }
        return new File(dir, "media").isDirectory();
    }

    private static String sha1(File arquivo) {
        try (InputStream entrada = new FileInputStream(arquivo)) {
            return sha1DoFluxo(entrada);
        } catch (Exception erro) {
            return "";
        }
    }

    /** Não fecha o InputStream: quem chama fecha. */
    private static String sha1DoFluxo(InputStream entrada) throws Exception {
        // SHA-1 is a required algorithm on the Java platform, so getInstance does not fail here.
        MessageDigest digesto = MessageDigest.getInstance("SHA-1");
        byte[] buffer = new byte[65536];
        int lidos;
        while ((lidos = entrada.read(buffer)) > 0) {
            digesto.update(buffer, 0, lidos);
        }
        StringBuilder hexa = new StringBuilder();
        for (byte b : digesto.digest()) {
            // 20 digest bytes become 40 lowercase hex characters.
            hexa.append(String.format("%02x", b));
        }
        return hexa.toString();
    }
}
