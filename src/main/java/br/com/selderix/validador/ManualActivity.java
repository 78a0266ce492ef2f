/*
 * Screen for typing a code by hand. onCreate shows the portaria passed in the intent and loads
 * settings from the shared preferences file. submit then sends a non-empty code, those settings
 * and this activity to ValidadorAsyncTask.
 */
package br.com.selderix.validador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ManualActivity extends Activity {

    public static final String PREFS_CODIGO = "codigo";
    public static final String PREFS_PORTARIA = "portaria";
    public static final String PREFS_CAMERA = "camera";
    public static final String PREFS_FOTO = "foto";
    public static final String PREFS_TEMPO = "tempo";
    public static final String PREFS_URL = "url";

    private String codigo;
    private boolean validarFoto;
    private String portaria;
    private int tempoMensagem;
    private String url;

    private AlertDialog.Builder alertDialog;
    private TextView _manualCodigo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_manual_codigo);

        Intent intent = getIntent();
        Bundle params = intent.getExtras();

        if(params != null){
            TextView codPortaria = (TextView)findViewById(R.id.txtPortaria);
            codPortaria.setText(params.getString("portaria"));
        }

        // Settings are read once here, so changes saved later on the settings screen apply only
        // when this activity is created again.
        getPreferences();
        _manualCodigo = (TextView) findViewById(R.id.manualCodigo);

    }

    /**
     * Uses the same defaults and the same read of portaria as an int turned into a string as
     * ContinuousCaptureActivity.
     */
    private void getPreferences(){
        SharedPreferences settings = getSharedPreferences(getString(R.string.settings_name), MODE_PRIVATE);
        this.codigo = settings.getString(PREFS_CODIGO, "0");
        this.validarFoto = settings.getBoolean(PREFS_FOTO, false);
        this.portaria = String.valueOf(settings.getInt(PREFS_PORTARIA, 1));
        this.tempoMensagem = settings.getInt(PREFS_TEMPO, 5);
        this.url = settings.getString(PREFS_URL, "");
    }

    public void submit(View v) {

        String cod = _manualCodigo.getText().toString();
        _manualCodigo.setText("");

        // Only the exact empty string is skipped, so input made only of spaces is still sent. The
        // field has already been cleared in either case.
        if(!cod.equals("")) {
            // Passes "vm" and the activity itself, where the capture screen passes the scanner
            // view and its message views.
            ValidadorAsyncTask asyncTask = new ValidadorAsyncTask(v, cod, url, codigo, portaria, "vm", tempoMensagem, this,validarFoto);
            asyncTask.execute();
        }

    }

}
