/*
 * Tests the continuous camera-reading screen against the local stub. Each test seeds settings,
 * registers one fake camera and opens the screen, then feeds codes either straight into its
 * barcode callback or through the manual panel. After every read the main looper is idled so the
 * web answer can paint the message overlay. assertMensagem checks that overlay by background
 * colour, by whether the icon or the photo is shown, and by its three texts, while cameraAberta
 * tells whether the barcode view holds a camera.
 */
package br.com.selderix.validador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public class ContinuousCaptureActivityTest extends ComWebService {

    /**
     * Seeds settings with a 2-second message time and the given photo flag, and gives the screen
     * camera id 0 to open; the portaria extra is the gate name the screen shows.
     */
    private ContinuousCaptureActivity abrir(boolean foto) {
        salvarConfiguracoes(foto, 2);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Intent intent = new Intent().putExtra("portaria", "Portão Principal");
        return Robolectric.buildActivity(ContinuousCaptureActivity.class, intent).setup().get();
    }

    /** Hands a decoded code to the screen the way the barcode view does. */
    private static void ler(ContinuousCaptureActivity tela, String codigo) {
        // The callback is a private field read by reflection, so renaming it in the screen breaks
        // these tests; the Result carries no raw bytes or result points.
        BarcodeCallback callback = ReflectionHelpers.getField(tela, "callback");
        callback.barcodeResult(new BarcodeResult(new Result(codigo, null, null, BarcodeFormat.QR_CODE), null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean cameraAberta(ContinuousCaptureActivity tela) {
        return ((CompoundBarcodeView) tela.findViewById(R.id.barcode_scanner)).getBarcodeView().getCameraInstance() != null;
    }

    @Test
    public void leituraMostraMensagemQueSomeEVoltaALer() {
        ContinuousCaptureActivity tela = abrir(false);
        assertTrue(cameraAberta(tela));
        ler(tela, "1001");
        // With photo off the success overlay shows the check icon and, as asserted, empty texts,
        // and the camera is released while the overlay is up.
        assertMensagem(tela, R.color.colorMenssagemSucesso, R.drawable.ic_check_circle_white_48dp, "", "", "");
        assertTrue(!cameraAberta(tela));
        // The message time saved by abrir is 2, so moving the clock 2 seconds hides the overlay
        // and opens the camera again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.viewMensagem).getVisibility());
        assertTrue(cameraAberta(tela));

        ler(tela, "1001");
        // A tap on the overlay hides it before its timer runs out and also reopens the camera.
        tela.findViewById(R.id.viewMensagem).performClick();
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.viewMensagem).getVisibility());
        assertTrue(cameraAberta(tela));
    }

    @Test
    public void corIconeETextoDeCadaStatusComFoto() {
        ContinuousCaptureActivity tela = abrir(true);
        ler(tela, "1001");
        assertMensagem(tela, R.color.colorMenssagemSucesso, 0, "José Araújo", "Associação São João", "501");
        WebView foto = tela.findViewById(R.id.validacaoWebView);
        assertEquals("https://example.com/fotos/501.jpg", shadowOf(foto).getLastLoadedUrl());
        // The stub keeps used codes in memory for the server's life, so a second 1001 in the same
        // test gets statusId 3, "Ingresso já utilizado", in the error colour.
        ler(tela, "1001");
        assertMensagem(tela, R.color.colorMenssagemErro, 0, "José Araújo", "Ingresso já utilizado", "501");
        ler(tela, "1002");
        assertMensagem(tela, R.color.colorMenssagemSucesso, R.drawable.ic_highlight_off_white_48dp, "Maria Conceição", "Clube Atlético", "502");
        // 9999 is absent from the stub's ticket table (statusId 1) and 2001 belongs to another
        // event (statusId 2); both show the icon rather than the photo.
        ler(tela, "9999");
        assertMensagem(tela, R.color.colorMenssagemErro, R.drawable.ic_highlight_off_white_48dp, "", "Ingresso não encontrado", "");
        ler(tela, "2001");
        assertMensagem(tela, R.color.colorMenssagemErro, R.drawable.ic_highlight_off_white_48dp, "", "Ingresso de outro evento", "");
        // The stub's cancelled message has '#' where the test expects a line break, and it is
        // expected in the name field with the alert colour.
        ler(tela, "1003");
        assertMensagem(tela, R.color.colorMenssagemAlerta, R.drawable.ic_highlight_off_white_48dp, "Ingresso cancelado\nprocure a secretaria", "", "");
        // With the server stopped the request fails, so only the error colour and the start of the
        // failure text are checked.
        servidor.stop(0);
        ler(tela, "1002");
        assertEquals(tela.getColor(R.color.colorMenssagemErro), fundo(tela));
        assertTrue(texto(tela, R.id.validacaoNome).startsWith("Falha ao acessar Web service: "));
    }

    @Test
    public void painelManualEControlesDaCamera() {
        ContinuousCaptureActivity tela = abrir(false);
        // Opening the manual panel releases the camera; after Validar the panel hides and its code
        // field is cleared before the answer is shown.
        tocar(tela, "Manual");
        assertEquals(View.VISIBLE, tela.findViewById(R.id.viewManual).getVisibility());
        assertTrue(!cameraAberta(tela));
        ((TextView) tela.findViewById(R.id.manualCodigo)).setText("1003");
        tocar(tela, "Validar");
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.viewManual).getVisibility());
        assertEquals("", texto(tela, R.id.manualCodigo));
        assertMensagem(tela, R.color.colorMenssagemAlerta, R.drawable.ic_check_circle_white_48dp, "Ingresso cancelado\nprocure a secretaria", "", "");
        tela.findViewById(R.id.viewMensagem).performClick();

        tocar(tela, "Manual");
        // Closing the panel without validating opens the camera again.
        tocar(tela, "Fechar");
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.viewManual).getVisibility());
        assertTrue(cameraAberta(tela));
        tocar(tela, "Pausar");
        assertTrue(!cameraAberta(tela));
        tocar(tela, "Retomar");
        assertTrue(cameraAberta(tela));
        // Ler is expected to switch the barcode view to single decoding, checked through its
        // private decodeMode field; onKeyDown returning true means the camera key is consumed.
        tocar(tela, "Ler");
        CompoundBarcodeView leitor = tela.findViewById(R.id.barcode_scanner);
        assertEquals("SINGLE", ReflectionHelpers.getField(leitor.getBarcodeView(), "decodeMode").toString());
        assertTrue(tela.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
    }

    /**
     * Assumes the overlay background is a plain ColorDrawable; any other drawable makes the cast
     * throw.
     */
    private static int fundo(ContinuousCaptureActivity tela) {
        return ((ColorDrawable) tela.findViewById(R.id.viewMensagem).getBackground()).getColor();
    }

    /** The overlay: its colour, the icon shown (0: the photo instead) and its three texts. */
    private static void assertMensagem(ContinuousCaptureActivity tela, int cor, int icone, String nome,
                                       String mensagem, String inscricao) {
        assertEquals(View.VISIBLE, tela.findViewById(R.id.viewMensagem).getVisibility());
        assertEquals(tela.getColor(cor), fundo(tela));
        ImageView imagem = tela.findViewById(R.id.validacaoImage);
        if (icone == 0) {
            assertEquals(View.VISIBLE, tela.findViewById(R.id.validacaoWebView).getVisibility());
            assertEquals(View.INVISIBLE, imagem.getVisibility());
        } else {
            assertEquals(View.INVISIBLE, tela.findViewById(R.id.validacaoWebView).getVisibility());
            assertEquals(View.VISIBLE, imagem.getVisibility());
            // getCreatedFromResId tells which drawable resource the icon was made from.
            assertEquals(icone, shadowOf(imagem.getDrawable()).getCreatedFromResId());
        }
        assertEquals(nome, texto(tela, R.id.validacaoNome));
        assertEquals(mensagem, texto(tela, R.id.validacaoMensagem));
        assertEquals(inscricao, texto(tela, R.id.validacaoInscricao));
    }
}
