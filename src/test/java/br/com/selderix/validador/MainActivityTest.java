/*
 * Tests the settings and login screen. It covers the default field values, the seek bar labels and
 * toasts, and that saved settings are loaded back. A login click must either save the settings and
 * start the camera or manual screen, or show an error dialog and start nothing. entrar fills the
 * form with the stub's URL, clicks the login button and idles the main looper, so the answer has
 * arrived before any assertion runs.
 */
package br.com.selderix.validador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ComWebService {

    @Test
    public void mostraPadroesDepoisConfiguracoesSalvasESeekBars() {
        MainActivity tela = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Configurações", tela.getSupportActionBar().getTitle());
        // With nothing saved the fields read as: code "0", portaria 1, camera on, photo off,
        // message time 5 and an empty URL.
        assertCampos(tela, "0", 1, true, false, 5, "");
        assertEquals("Portaria: 1", texto(tela, R.id.txtPortaria));
        assertEquals("Tempo Mensagem: 5", texto(tela, R.id.txtTempMensagem));

        SeekBar portaria = tela.findViewById(R.id.skbPortaria);
        portaria.setProgress(3);
        assertEquals("Portaria: 3", texto(tela, R.id.txtPortaria));
        // setProgress does not call onStopTrackingTouch, so the test calls it by hand, as the end
        // of a drag would, to raise the toast.
        shadowOf(portaria).getOnSeekBarChangeListener().onStopTrackingTouch(portaria);
        assertEquals("Portaria selecionada", ShadowToast.getTextOfLatestToast());
        SeekBar tempo = tela.findViewById(R.id.skbTempo);
        tempo.setProgress(9);
        assertEquals("Tempo Mensagem: 9", texto(tela, R.id.txtTempMensagem));
        shadowOf(tempo).getOnSeekBarChangeListener().onStopTrackingTouch(tempo);
        assertEquals("Tempo selecionado!", ShadowToast.getTextOfLatestToast());

        // salvarConfiguracoes always writes code 10 and portaria 1, so a fresh screen shows those
        // with photo on, time 7 and the stub URL; camera stays true because PREFS_CAMERA is not
        // written.
        salvarConfiguracoes(true, 7);
        assertCampos(Robolectric.setupActivity(MainActivity.class), "10", 1, true, true, 7, url);
    }

    @Test
    public void loginAbreLeituraComCameraEManualSemCamera() {
        MainActivity tela = entrar("10", 1, true);
        SharedPreferences salvas = tela.getSharedPreferences(tela.getString(R.string.settings_name), 0);
        // A successful login writes the form's values to the same preferences file that the other
        // screens read.
        assertEquals("10", salvas.getString(MainActivity.PREFS_CODIGO, null));
        assertEquals(1, salvas.getInt(MainActivity.PREFS_PORTARIA, 0));
        assertTrue(salvas.getBoolean(MainActivity.PREFS_CAMERA, false));
        assertEquals(url, salvas.getString(MainActivity.PREFS_URL, null));
        Intent proxima = shadowOf(tela).getNextStartedActivity();
        assertEquals(ContinuousCaptureActivity.class.getName(), proxima.getComponent().getClassName());
        // The started intent carries the portaria name that the camera screen shows; with camera
        // off the manual screen is started instead, here for portaria 2.
        ContinuousCaptureActivity leitura = Robolectric.buildActivity(ContinuousCaptureActivity.class, proxima).setup().get();
        assertEquals("Portão Principal", texto(leitura, R.id.txtCodPortaria));

        tela = entrar("10", 2, false);
        proxima = shadowOf(tela).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), proxima.getComponent().getClassName());
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, proxima).setup().get();
        assertEquals("Acesso Lateral", texto(manual, R.id.txtPortaria));
    }

    @Test
    public void recusaEServicoForaDoArMostramErro() {
        // Event 99 has no portarias in the stub (statusId 1), and portaria 7 is missing from event
        // 10 (statusId 2), with the stub's '#' expected as a line break.
        assertErro(entrar("99", 1, true), "Evento não encontrado");
        assertErro(entrar("10", 7, true), "Portaria não encontrada\nneste evento");
        MainActivity tela = Robolectric.setupActivity(MainActivity.class);
        // A task built directly with a null fourth argument is expected to report incomplete
        // configuration through the same error dialog.
        new ValidadorAsyncTask(tela.findViewById(R.id.button), url, "10", null, "a", true, false).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertErro(tela, "Falha ao acessar Web service: configuração incompleta");
        // Stopping the server makes the connection fail, so only the prefix of the message is
        // fixed.
        servidor.stop(0);
        assertErro(entrar("10", 1, true), "Falha ao acessar Web service: ");
    }

    private MainActivity entrar(String evento, int portaria, boolean camera) {
        MainActivity tela = Robolectric.setupActivity(MainActivity.class);
        ((EditText) tela.findViewById(R.id.edtCodigo)).setText(evento);
        ((SeekBar) tela.findViewById(R.id.skbPortaria)).setProgress(portaria);
        ((CheckBox) tela.findViewById(R.id.ckbValidarViaCamera)).setChecked(camera);
        ((EditText) tela.findViewById(R.id.edtURL)).setText(url);
        // With the inline executor set in ComWebService the request runs during the click, and
        // idling delivers its result to the screen.
        tela.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return tela;
    }

    private static void assertErro(MainActivity tela, String mensagem) {
        // Reads the most recent dialog, so it must come right after the action that raised it, and
        // the message is matched by prefix only.
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alerta.isShowing());
        assertEquals("Erro", shadowOf(alerta).getTitle().toString());
        assertTrue(shadowOf(alerta).getMessage().toString().startsWith(mensagem));
        // An error must not start the next screen: no intent may be queued.
        assertNull(shadowOf(tela).getNextStartedActivity());
    }

    private static void assertCampos(MainActivity tela, String codigo, int portaria, boolean camera,
                                     boolean foto, int tempo, String url) {
        assertEquals(codigo, texto(tela, R.id.edtCodigo));
        assertEquals(portaria, ((SeekBar) tela.findViewById(R.id.skbPortaria)).getProgress());
        assertEquals(camera, ((CheckBox) tela.findViewById(R.id.ckbValidarViaCamera)).isChecked());
        assertEquals(foto, ((CheckBox) tela.findViewById(R.id.ckbValidarFoto)).isChecked());
        assertEquals(tempo, ((SeekBar) tela.findViewById(R.id.skbTempo)).getProgress());
        assertEquals(url, texto(tela, R.id.edtURL));
    }
}
