/*
 * Runs a camera barcode scanner that decodes continuously and passes each code it reads, or a code
 * typed into the manual panel, to ValidadorAsyncTask together with settings read from shared
 * preferences in onCreate. The callback pauses the scanner as soon as a code arrives. The scanner
 * is started again by onResume or by the close handlers of the manual and message panels. The
 * handler methods that take a View have the signature Android requires for click handlers named in
 * a layout.
 */
package br.com.selderix.validador;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class ContinuousCaptureActivity extends Activity {

    /**
     * Keys into the preferences file named by R.string.settings_name. They must match the keys
     * MainActivity writes, or getPreferences falls back to its defaults.
     */
    public static final String PREFS_CODIGO = "codigo";
    public static final String PREFS_PORTARIA = "portaria";
    public static final String PREFS_CAMERA = "camera";
    public static final String PREFS_FOTO = "foto";
    public static final String PREFS_TEMPO = "tempo";
    public static final String PREFS_URL = "url";


    private static final String TAG = ContinuousCaptureActivity.class.getSimpleName();
    private CompoundBarcodeView barcodeView;
    private String codigo;
    private boolean validarFoto;

    private String portaria;
    private int tempoMensagem;
    private String url;

    private LinearLayout _layoutMensagem, _viewManual;
    private TextView _textMensagem, _manualCodigo, _textNome, _textInscricao;
    private ImageView _imageMensagem;
    private Button _buttonSubmit;
    private WebView _webView;
    
    /**
     * Reads the settings only once, from onCreate, so later changes on the settings screen apply
     * only when this activity is created again. When nothing is saved the defaults give codigo
     * "0", no photo check, portaria "1", a message time of 5 and an empty url. Portaria is read
     * with getInt because MainActivity stores it as an int, and SharedPreferences throws
     * ClassCastException when the stored type differs. The value is then turned into a string for
     * the task.
     */
    private void getPreferences(){
        SharedPreferences settings = getSharedPreferences(getString(R.string.settings_name), MODE_PRIVATE);
        this.codigo = settings.getString(PREFS_CODIGO, "0");
        this.validarFoto = settings.getBoolean(PREFS_FOTO, false);
        this.portaria = String.valueOf(settings.getInt(PREFS_PORTARIA, 1));
        this.tempoMensagem = settings.getInt(PREFS_TEMPO, 5);
        this.url = settings.getString(PREFS_URL, "");
    }

    private BarcodeCallback callback = new BarcodeCallback(){

        @Override
        public void barcodeResult(BarcodeResult result) {
            // Pauses the camera before validating so continuous decoding does not report the same
            // code again while the task runs. This calls the activity's own onPause, which also
            // pauses barcodeView.
            onPause();
            if(result.getText() != null) {
                ValidadorAsyncTask asyncTask = new ValidadorAsyncTask(barcodeView, result.getText(), url, codigo, portaria, "v", tempoMensagem, _layoutMensagem, _imageMensagem, _textMensagem,validarFoto,_webView,_textNome,_textInscricao);
                asyncTask.execute();
            }

        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.continuous_scan);

        getPreferences();

        _viewManual = (LinearLayout) findViewById(R.id.viewManual);
        _manualCodigo = (TextView) findViewById(R.id.manualCodigo);
        _buttonSubmit = (Button) findViewById(R.id.buttonSubmit);

        _layoutMensagem = (LinearLayout) findViewById(R.id.viewMensagem);
        _imageMensagem = (ImageView) findViewById(R.id.validacaoImage);
        _webView = (WebView) findViewById(R.id.validacaoWebView);
        _textMensagem = (TextView) findViewById(R.id.validacaoMensagem);
        _textNome = (TextView) findViewById(R.id.validacaoNome);
        _textInscricao = (TextView) findViewById(R.id.validacaoInscricao);

        barcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_scanner);

        // The portaria extra only sets the on-screen label; the value sent for validation comes
        // from preferences. Without extras the label keeps its text from the layout.
        Intent intent = getIntent();
        Bundle params = intent.getExtras();

        if(params != null){
            TextView codPortaria = (TextView)findViewById(R.id.txtCodPortaria);
            codPortaria.setText(params.getString("portaria"));
        }

        barcodeView.setStatusText("");
        // Registers the callback in continuous mode; results arrive only after onResume has
        // resumed the view.
        barcodeView.decodeContinuous(callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * These two act on the scanner view only, not on the activity lifecycle.
     */
    public void pause(View view) {
        barcodeView.pause();
    }

    public void resume(View view) {
      barcodeView.resume();
    }

    public void manual(View v) {
       barcodeView.pause();
       openManual();
    }

    public void openManual(){
        LinearLayout ll = (LinearLayout)findViewById(R.id.viewManual);
        ll.setVisibility(View.VISIBLE);
    }

    public void closeManual(View v){
        LinearLayout ll = (LinearLayout)findViewById(R.id.viewManual);
        ll.setVisibility(View.INVISIBLE);
        barcodeView.resume();
    }

    /**
     * Hides the result panel and restarts the camera that the callback paused.
     */
    public void closeMenssagem(View v){
        _layoutMensagem.setVisibility(LinearLayout.INVISIBLE);
        barcodeView.resume();
    }

    public void submit(View v) {

        String cod = _manualCodigo.getText().toString();
        // The field is cleared after its text has been read, so the text sent is the value taken
        // above. No empty check is made here, and this constructor overload also receives the
        // manual panel view.
        _manualCodigo.setText("");

        ValidadorAsyncTask asyncTask = new ValidadorAsyncTask(barcodeView, cod, url, codigo, portaria, "v", tempoMensagem, _layoutMensagem, _imageMensagem, _textMensagem, _viewManual,validarFoto,_webView,_textNome,_textInscricao);
        asyncTask.execute();
    }

    public void triggerScan(View view) {
       // Switches this view to a single decode using the same callback, in place of continuous
       // mode.
       barcodeView.decodeSingle(callback);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Lets the scanner view consume the key first, and uses the default handling only when the
       // view does not.
       return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
