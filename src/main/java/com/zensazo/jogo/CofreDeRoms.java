package com.zensazo.jogo;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guarda cópias de ROMs por região na pasta interna do app.
 *
 * Os pedaços chegam em base64 e vão para um arquivo temporário (xxx.tmp), que
 * só vira definitivo (xxx.rom) quando fecha o tamanho total.
 */
final class CofreDeRoms {

    /** Regiões que podem ter cópia guardada. */
    private static final Set<String> IDS =
            new HashSet<>(Arrays.asList("kanto", "unova", "johto", "hoenn"));

    /** Tamanho máximo de uma cópia guardada. */
    private static final long MAIOR = 512L << 20; // 512 MiB

    private CofreDeRoms() {
    }

    /**
     * The mkdirs result is not checked; a failure shows up when the file is opened.
     */
    private static File pasta(Context context) {
        File dir = new File(context.getFilesDir(), "roms");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Only the four listed ids pass, so a file name is always one of kanto, unova, johto or hoenn
     * plus .rom or .tmp.
     */
    private static String conferir(String id) throws IOException {
        if (id == null || !IDS.contains(id)) {
            throw new IOException("rom_invalida");
        }
        return id;
    }

    private static File valendo(Context context, String id) throws IOException {
        return new File(pasta(context), conferir(id) + ".rom");
    }

    private static File temporario(Context context, String id) throws IOException {
        return new File(pasta(context), conferir(id) + ".tmp");
    }

    /** Quais regiões já têm cópia guardada, e quanto ocupa cada uma. */
    static JSONObject guardadas(Context context) throws JSONException {
        JSONObject saida = new JSONObject();
        // HashSet order is not fixed, and an unfinished .tmp is never reported.
        for (String id : IDS) {
            File arquivo = new File(pasta(context), id + ".rom");
            if (!arquivo.isFile()) {
                continue;
            }
            JSONObject info = new JSONObject();
            info.put("tamanho", arquivo.length());
            saida.put(id, info);
        }
        return saida;
    }

    /**
     * Recebe um pedaço. Com `total` maior que zero, confere o tamanho e torna a
     * cópia definitiva, devolvendo "pronta".
     */
    static synchronized JSONObject gravar(Context context, String id, long deslocamento,
                                          String b64, long total) throws IOException, JSONException {
        File temporario = temporario(context, id);
        // Offset 0 restarts the upload and discards any earlier partial file.
        if (deslocamento == 0 && temporario.exists() && !temporario.delete()) {
            throw new IOException("nao_apagou");
        }
        byte[] bloco = Base64.decode(b64, Base64.DEFAULT);
        // Checked before writing: a chunk ending past 512 MiB is rejected and nothing is written.
        if (deslocamento < 0 || bloco.length + deslocamento > MAIOR) {
            throw new IOException("grande_demais");
        }
        try (RandomAccessFile raf = new RandomAccessFile(temporario, "rw")) {
            // Só aceita pedaço colado no fim do que já foi gravado
            if (raf.length() != deslocamento) {
                throw new IOException("fora_de_ordem");
            }
            raf.seek(deslocamento);
            raf.write(bloco);
        }
        JSONObject resultado = new JSONObject();
        // total ≤ 0 means more chunks follow. Example: two 4 MiB chunks, the second with total
        // 8388608, finish the copy.
        if (total > 0) {
            // Conferência final de tamanho antes de virar definitivo
            if (temporario.length() != total) {
                // A size mismatch discards the whole upload; sending has to start again from
                // offset 0.
                temporario.delete();
                throw new IOException("tamanho_errado");
            }
            File definitivo = valendo(context, id);
            // The old copy is removed first so the rename never meets an existing file.
            if (definitivo.exists()) {
                definitivo.delete();
            }
            if (!temporario.renameTo(definitivo)) {
                throw new IOException("nao_renomeou");
            }
            resultado.put("pronta", true);
        }
        resultado.put("gravados", deslocamento + bloco.length);
        return resultado;
    }

    /** Um pedaço da cópia guardada, em base64 (no máximo 8 MiB). */
    static JSONObject ler(Context context, String id, long deslocamento, int tamanho)
            throws IOException, JSONException {
        File arquivo = valendo(context, id);
        if (!arquivo.isFile()) {
            throw new IOException("sem_copia");
        }
        // Reads at most 8 MiB; a negative size gives an empty read, and an offset past the end
        // gives lidos 0.
        byte[] buffer = new byte[Math.max(0, Math.min(tamanho, 8 << 20))];
        int lidos = 0;
        try (RandomAccessFile entrada = new RandomAccessFile(arquivo, "r")) {
            entrada.seek(deslocamento);
            while (lidos < buffer.length) {
                int n = entrada.read(buffer, lidos, buffer.length - lidos);
                if (n < 0) {
                    break;
                }
                lidos += n;
            }
        }
        JSONObject resultado = new JSONObject();
        resultado.put("base64", Base64.encodeToString(
                Arrays.copyOf(buffer, lidos), Base64.NO_WRAP));
        resultado.put("lidos", lidos);
        resultado.put("total", arquivo.length());
        return resultado;
    }

    /**
     * Deletion results are not checked, so ids with no copy raise nothing.
     */
    static void apagar(Context context, String id) throws IOException {
        valendo(context, id).delete();
        temporario(context, id).delete();
    }
}
