/*
 * Tests the manual code-entry screen, reached by logging in with the camera box cleared and photo
 * checking on. Each code typed and validated opens a dialog whose background colour, texts and
 * photo or icon are checked. The tests also show that the dialog closes after the saved message
 * time or on a tap, and that an empty code sends nothing.
 */
package br.com.selderix.validador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ManualActivityTest extends ComWebService {

    /** Logs in as a user does, with "camera" unticked and photo checking on. */
    private ManualActivity entrarSemCamera() {
        // Message time 3 is the span the auto-close test advances the clock by, and the saved URL
        // points the login at the stub.
        salvarConfiguracoes(true, 3);
        MainActivity login = Robolectric.setupActivity(MainActivity.class);
        ((CheckBox) login.findViewById(R.id.ckbValidarViaCamera)).setChecked(false);
        login.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The manual screen is opened from the intent the login queued, so the login must succeed
        // or this intent is null.
        return Robolectric.buildActivity(ManualActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static AlertDialog digitar(ManualActivity tela, String codigo) {
        ((EditText) tela.findViewById(R.id.manualCodigo)).setText(codigo);
        tocar(tela, "Validar");
        // Validar clears the field; since the latest dialog is returned, a code that raises no
        // dialog gives back the previous one.
        assertEquals("", texto(tela, R.id.manualCodigo));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void codigoDigitadoMostraMensagemQueFechaSozinha() {
        ManualActivity tela = entrarSemCamera();
        AlertDialog dialogo = digitar(tela, "1001");
        assertDialogo(dialogo, R.color.colorMenssagemSucesso, "José Araújo", "Associação São João", "501");
        WebView foto = dialogo.findViewById(R.id.validacaoWebView);
        assertEquals(View.VISIBLE, foto.getVisibility());
        assertEquals("https://example.com/fotos/501.jpg", shadowOf(foto).getLastLoadedUrl());
        // Three seconds, the saved message time, lets the dialog close by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(dialogo.isShowing());
    }

    @Test
    public void layoutDeCadaStatusToqueFechaEVazioNaoEnvia() {
        ManualActivity tela = entrarSemCamera();
        AlertDialog dialogo = digitar(tela, "1001");
        // A tap on the message text dismisses the dialog before its timer runs out.
        dialogo.findViewById(R.id.validacaoMensagem).performClick();
        assertFalse(dialogo.isShowing());
        // The stub remembers 1001 as used from the first test step, so this read gets "Ingresso já
        // utilizado" in the error colour.
        assertDialogo(digitar(tela, "1001"), R.color.colorMenssagemErro, "José Araújo", "Ingresso já utilizado", "501");
        assertDialogo(digitar(tela, "9999"), R.color.colorMenssagemErro, "", "Ingresso não encontrado", "");
        dialogo = digitar(tela, "1003");
        assertDialogo(dialogo, R.color.colorMenssagemAlerta, "Ingresso cancelado\nprocure a secretaria", "", "");
        ImageView icone = dialogo.findViewById(R.id.validacaoImage);
        assertEquals(View.VISIBLE, icone.getVisibility());
        assertEquals(R.drawable.ic_highlight_off_white_48dp, shadowOf(icone.getDrawable()).getCreatedFromResId());
        // An empty code opens no new dialog, so the latest dialog is still the one from 1003.
        assertSame(dialogo, digitar(tela, ""));
    }

    /** The dialog's layout, told by its colour, and its three texts. */
    private static void assertDialogo(AlertDialog dialogo, int cor, String nome, String mensagem, String inscricao) {
        View conteudo = shadowOf(dialogo).getView();
        // The colour is read from the background of the dialog's content view, which must be a
        // ColorDrawable.
        assertEquals(conteudo.getContext().getColor(cor), ((ColorDrawable) conteudo.getBackground()).getColor());
        assertEquals(nome, ((TextView) conteudo.findViewById(R.id.validacaoNome)).getText().toString());
        assertEquals(mensagem, ((TextView) conteudo.findViewById(R.id.validacaoMensagem)).getText().toString());
        assertEquals(inscricao, ((TextView) conteudo.findViewById(R.id.validacaoInscricao)).getText().toString());
    }
}
