/*
 * Receives the installer's status broadcast for an app update and reports problems to the page
 * through MainActivity.avisarAtualizacao, always as "erro" with code 0 and a message. A successful
 * install sends nothing. When the system needs the user's consent, the receiver starts the
 * confirmation screen that arrives inside the broadcast.
 */
package com.zensazo.jogo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

// Recebe o resultado da instalação da atualização e avisa a página.
public class ResultadoDaInstalacao extends BroadcastReceiver {

    static final String ACAO = "com.zensazo.jogo.RESULTADO_DA_INSTALACAO";

    @Override
    public void onReceive(Context ctx, Intent dados) {
        // A null intent, or one with a different action, is ignored.
        if (dados == null || !ACAO.equals(dados.getAction())) return;

        // With no status extra, the status counts as STATUS_FAILURE and ends in the default
        // message.
        int status = dados.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                // instalou: nada a avisar
                break;

            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // o Android pede a confirmação do usuário: abre a tela dela.
                Intent confirmacao = intentDeConfirmacao(dados);
                if (confirmacao == null) {
                    MainActivity.avisarAtualizacao("erro", 0,
                            "O Android não abriu a confirmação da instalação.");
                    return;
                }
                // NEW_TASK is needed because the receiver's context is not an activity.
                confirmacao.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    ctx.startActivity(confirmacao);
                } catch (Exception e) {
                    MainActivity.avisarAtualizacao("erro", 0,
                            "O Android não abriu a confirmação da instalação.");
                }
                break;

            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                MainActivity.avisarAtualizacao("erro", 0,
                        "O celular bloqueou a instalação.");
                break;

            case PackageInstaller.STATUS_FAILURE_ABORTED:
                MainActivity.avisarAtualizacao("erro", 0, "A instalação foi cancelada.");
                break;

            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                MainActivity.avisarAtualizacao("erro", 0,
                        "Esta versão não instala por cima da sua. Desinstale o app e instale de novo pelo site.");
                break;

            case PackageInstaller.STATUS_FAILURE_STORAGE:
                MainActivity.avisarAtualizacao("erro", 0,
                        "Falta espaço no celular para instalar a atualização.");
                break;

            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                MainActivity.avisarAtualizacao("erro", 0,
                        "Esta versão não é compatível com o seu celular.");
                break;

            // Covers STATUS_FAILURE, STATUS_FAILURE_INVALID and any status not listed above.
            default:
                MainActivity.avisarAtualizacao("erro", 0,
                        "A instalação falhou. Tente de novo.");
        }
    }

    // o getParcelableExtra sem classe está obsoleto a partir do Android 13
    @SuppressWarnings("deprecation")
    private static Intent intentDeConfirmacao(Intent dados) {
        // From Android 13 the typed overload is used; older versions use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return dados.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        return dados.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
