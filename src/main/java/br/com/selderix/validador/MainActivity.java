/*
 * Settings screen that restores saved values into its widgets and keeps two seek bar labels in
 * step with their values. On the button click it saves every widget to shared preferences, then
 * starts a ValidadorAsyncTask with the url, the code, the portaria and both checkbox states. The
 * file name and keys match those read by the capture and manual screens, so whatever is saved here
 * is what those screens load. inicializarComponentes runs in onCreate before the click listener is
 * set, because it fills the fields that listener reads.
 */
package br.com.selderix.validador;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    /**
     * Same keys as in ContinuousCaptureActivity and ManualActivity. Portaria and tempo are stored
     * as ints, the others as strings or booleans.
     */
    public static final String PREFS_CODIGO = "codigo";
    public static final String PREFS_PORTARIA = "portaria";
    public static final String PREFS_CAMERA = "camera";
    public static final String PREFS_FOTO = "foto";
    public static final String PREFS_TEMPO = "tempo";
    public static final String PREFS_URL = "url";
    /**
     * Assigned in inicializarComponentes and used again by savePreferences to get an editor on the
     * same file.
     */
    private SharedPreferences settings;

    private CheckBox habilitarCam, validarFoto;
    private EditText codigo, url;
    private Button scan;
    private SeekBar portaria,tempoMensagem;
    private TextView txtPortaria, txtTempMensagem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setTitle(R.string.config);

        inicializarComponentes();

        scan.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Saves first, so the stored settings already match the widgets when the task
                // starts.
                savePreferences();

                // Portaria is sent as the text of the seek bar position, so progress 3 gives "3".
                // The message time is not passed here and is only kept in preferences.
                ValidadorAsyncTask validadorAsyncTask = new ValidadorAsyncTask(
                        v,
                        url.getText().toString(),
                        codigo.getText().toString(),
                        String.valueOf(portaria.getProgress()),"a",
                        habilitarCam.isChecked(),
                        validarFoto.isChecked()
                );
                validadorAsyncTask.execute();
            }
        });

    }

    private void inicializarComponentes() {
        //obter campos da view:
        scan = (Button) findViewById(R.id.button);
        codigo = (EditText) this.findViewById(R.id.edtCodigo);
        portaria = (SeekBar) this.findViewById(R.id.skbPortaria);
        habilitarCam = (CheckBox) this.findViewById(R.id.ckbValidarViaCamera);
        validarFoto = (CheckBox) this.findViewById(R.id.ckbValidarFoto);
        tempoMensagem = (SeekBar) this.findViewById(R.id.skbTempo);
        url = (EditText) this.findViewById(R.id.edtURL);

        //Popular view com dados salvos:
        txtPortaria = (TextView)findViewById(R.id.txtPortaria);
        txtTempMensagem = (TextView)findViewById(R.id.txtTempMensagem);

        // When nothing is saved these defaults apply: code "0", portaria 1, camera on, photo check
        // off, message time 5 and an empty url.
        settings = getSharedPreferences(getString(R.string.settings_name), MODE_PRIVATE);

        codigo.setText(settings.getString(PREFS_CODIGO, "0"));
        // setProgress runs before the listeners are attached, so no change callback fires here,
        // which is why the two labels below are set directly. A saved value above the bar's
        // maximum is clamped by SeekBar.
        portaria.setProgress(settings.getInt(PREFS_PORTARIA, 1));
        habilitarCam.setChecked(settings.getBoolean(PREFS_CAMERA, true));
        validarFoto.setChecked( settings.getBoolean(PREFS_FOTO,false));
        tempoMensagem.setProgress(settings.getInt(PREFS_TEMPO, 5));
        url.setText(settings.getString(PREFS_URL, ""));
        txtPortaria.setText("Portaria: "+portaria.getProgress());
        txtTempMensagem.setText("Tempo Mensagem: "+tempoMensagem.getProgress());

        portaria.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Starts at the restored value and holds the last value from onProgressChanged for the
            // label shown when the drag ends.
            int progress = portaria.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Fires for user drags and for changes made in code alike, so the label follows
                // every change. For example, moving the bar to 4 shows "Portaria: 4".
                progress = progressValue;
                txtPortaria.setText("Portaria: "+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Shows the last value again once the drag ends and confirms the choice with a
                // short toast.
                txtPortaria.setText("Portaria: "+progress);
                Toast.makeText(getApplicationContext(),"Portaria selecionada",Toast.LENGTH_SHORT).show();
            }
        });

        tempoMensagem.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Plays the same role as the field in the portaria listener, this time for the message
            // time label.
            int progress = tempoMensagem.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                progress = progressValue;
                txtTempMensagem.setText("Tempo Mensagem: "+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                txtTempMensagem.setText("Tempo Mensagem: "+progress);
                Toast.makeText(getApplicationContext(),"Tempo selecionado!",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* Salvar campos Shared Preferences */
    private void savePreferences(){

        // commit writes synchronously and returns only after the values are stored, unlike apply.
        // This means the values are in place when the click handler goes on to start the task.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_CODIGO, codigo.getText().toString());
        editor.putInt(PREFS_PORTARIA, portaria.getProgress());
        editor.putBoolean(PREFS_CAMERA, habilitarCam.isChecked());
        editor.putBoolean(PREFS_FOTO, validarFoto.isChecked());
        editor.putInt(PREFS_TEMPO, tempoMensagem.getProgress());
        editor.putString(PREFS_URL, url.getText().toString());
        editor.commit();

    }

}
