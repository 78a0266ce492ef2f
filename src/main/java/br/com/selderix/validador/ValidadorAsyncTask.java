package br.com.selderix.validador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Task that sends one request to the event web service and shows its answer. The String[] params
 * are never read; every input comes from the constructor. The constructors match the screens: scan
 * (the first two), manual (the third) and login (the fourth).
 */
public class ValidadorAsyncTask  extends AsyncTask<String[], Void, String[]> {
    private final String LOG_TAG = ValidadorAsyncTask.class.getSimpleName();

    private View view;

    // Variaveis gerais
    private String _metodo;
    private boolean _validarFoto;
    private String _url;
    private boolean _habilitarCam;
    private ProgressDialog progressDialog;
    private AlertDialog.Builder alertDialog;
    AlertDialog dialog;
    AlertDialog dialogMensagem;
    private Activity activity;

    // Variaveis javacode
    private CompoundBarcodeView _view;
    private String _codigo;
    private String _QRcod;
    private String _portaria;
    private LinearLayout _layoutMensagem;
    private ImageView _imageMensagem;
    private WebView _webView;
    private TextView _textMensagem;
    private TextView _textNome;
    private TextView _textInscricao;
    private int _tempoMensagem;
    private LinearLayout _viewManual;

    /**************************************************************************************
     * Array de String retornado pelo Web Service.
     * [0]-> Status (statusId)
     * [1]-> Mensagem do status (statusMsg)
     * [2]-> Número da Inscrição (insId)
     * [3]-> Nome da inscrição (insNome)
     * [4]-> Nome do pai (paiNome)
     * [5]-> Endereço da foto (strLink)
     *************************************************************************************/

    public ValidadorAsyncTask(CompoundBarcodeView v, String QRcod, String url, String codigo,
                              String portaria, String metodo, int tempoMensagem,
                              LinearLayout layoutMensagem, ImageView imageMensagem,
                              TextView textMensagem, LinearLayout viewManual,
                              boolean foto, WebView webView, TextView textNome, TextView textInscricao) {

        //Inicializa as variaveis
        _view = v;
        _metodo = metodo;
        _codigo = codigo;
        _QRcod = QRcod;
        _portaria = portaria;
        _validarFoto = foto;
        // The message time is given in seconds and stored in milliseconds for Handler.postDelayed;
        // for example, 3 becomes 3000.
        _tempoMensagem = tempoMensagem *1000;

        // Views
        _layoutMensagem = layoutMensagem;
        _imageMensagem = imageMensagem;
        _webView = webView;
        _textMensagem = textMensagem;
        _viewManual = viewManual;
        _textNome = textNome;
        _textInscricao = textInscricao;
        // The manual entry panel stays hidden while this task and its message run.
        _viewManual.setVisibility(View.INVISIBLE);

        progressDialog = new ProgressDialog(v.getContext());

        //se for a ser mostrada a tela inicial do Validaor, então tem q somente validar o login
        if (_metodo== "a"){
            if (url.endsWith("/")) {
                _url = url + "loginvalidador.asp";
            } else {
                _url = url + "/loginvalidador.asp";
            }
        }else{
            if (url.endsWith("/")) {
                _url = url + "validaingresso.asp";
            } else {
                _url = url + "/validaingresso.asp";
            }
        }
    }

    public ValidadorAsyncTask(CompoundBarcodeView v, String QRcod, String url, String codigo,
                              String portaria, String metodo, int tempoMensagem,
                              LinearLayout layoutMensagem, ImageView imageMensagem,
                              TextView textMensagem,
                              boolean foto, WebView webView, TextView textNome, TextView textInscricao) {

        //Inicializa as variaveis
        _view = v;
        _metodo = metodo;
        _codigo = codigo;
        _QRcod = QRcod;
        _portaria = portaria;
        _validarFoto = foto;
        _tempoMensagem = tempoMensagem *1000;

        // Views
        _layoutMensagem = layoutMensagem;
        _imageMensagem = imageMensagem;
        _webView = webView;
        _textMensagem = textMensagem;
        _textNome = textNome;
        _textInscricao = textInscricao;

        progressDialog = new ProgressDialog(v.getContext());

        //se for a ser mostrada a tela inicial do Validaor, então tem q somente validar o login
        if (_metodo== "a"){
            if (url.endsWith("/")) {
                _url = url + "loginvalidador.asp";
            } else {
                _url = url + "/loginvalidador.asp";
            }
        }else{
            if (url.endsWith("/")) {
                _url = url + "validaingresso.asp";
            } else {
                _url = url + "/validaingresso.asp";
            }
        }
    }

    /**
     * Manual screen constructor. It is the only one that sets activity, which openDialogManual
     * needs for its inflater.
     */
    public ValidadorAsyncTask(View v, String QrCod, String url, String codigo,
                              String portaria, String metodo, int tempoMensagem, Activity activity,
                              boolean foto) {

        //Inicializa as variaveis
        view = v;
        _QRcod = QrCod;
        _url = url;
        _codigo = codigo;
        _portaria = portaria;
        _metodo = metodo;
        _tempoMensagem = tempoMensagem * 1000;
        _validarFoto = foto;
        this.activity = activity;

        progressDialog = new ProgressDialog(view.getContext());

        //se for a ser mostrada a tela inicial do Validaor, então tem q somente validar o login
        if (_metodo == "a") {
            if (url.endsWith("/")) {
                _url = url + "loginvalidador.asp";
            } else {
                _url = url + "/loginvalidador.asp";
            }
        } else {
            if (url.endsWith("/")) {
                _url = url + "validaingresso.asp";
            } else {
                _url = url + "/validaingresso.asp";
            }
        }
    }

    /**
     * Login screen constructor. No QR code is passed here, and cam chooses which activity opens
     * after a valid login.
     */
    public ValidadorAsyncTask(View v, String url, String codigo, String portaria, String metodo,
                              boolean cam, boolean foto){

        //Inicializa as variaveis
        view = v;
        _metodo = metodo;
        _habilitarCam = cam;
        _validarFoto = foto;

        progressDialog = new ProgressDialog(v.getContext());

        //Se for Chamada um método novo que está sendo mostrada a tela inicial do Validaor,
        //então tem q somente validar o login
        if (_metodo == "a"){
            if (url.endsWith("/")) {
                _url = url + "loginvalidador.asp";
            } else {
                _url = url + "/loginvalidador.asp";
            }
        }else{
            if (url.endsWith("/")) {
                _url = url + "validaingresso.asp";
            } else {
                _url = url + "/validaingresso.asp";
            }
        }
        _codigo = codigo;
        _portaria = portaria;
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setMessage("Aguarde!");
        progressDialog.show();
    }

    @Override
    protected String[] doInBackground(String[]... params) {
        // These two need to be declared outside the try/catch
        // so that they can be closed in the finally block.
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String[] strRetorno = null;

        // If the url, portaria or codigo is null, no request is made and the task returns status
        // 7; the QR code is not checked here.
        if (_url != null && _portaria != null && _codigo != null) {
            try {

                //constrói a Uri
                final String PARAM_EVENTO = "eve_cod";
                final String PARAM_PORTARIA = "por_id";
                final String PARAM_QR = "ing_cod";

                // The Uri builder encodes each value. The server reads eve_cod, por_id and
                // ing_cod.
                Uri builtUri = Uri.parse(_url).buildUpon()
                        .appendQueryParameter(PARAM_EVENTO, _codigo)
                        .appendQueryParameter(PARAM_PORTARIA, _portaria)
                        .appendQueryParameter(PARAM_QR, _QRcod)
                        .build();

                URL url = new URL(builtUri.toString());
                Log.v(LOG_TAG, "Built URI " + builtUri.toString());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                // The reply is decoded as windows-1252, so the server must send that encoding or
                // accented names show wrongly.
                reader = new BufferedReader(new InputStreamReader(inputStream, "windows-1252"));
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }
                // An empty body is not handled here. It reaches JSONObject, which throws, and the
                // catch below returns status 7.
                if (buffer.length() == 0) {
                    // Stream was empty.
                }
                String strJSON = buffer.toString();
                Log.v(LOG_TAG, "JSON String: " + strJSON);

                JSONObject obj = new JSONObject(strJSON);
                // getString throws if the key is missing, so a reply without statusId or statusMsg
                // also ends in status 7.
                String strStatusId = obj.getString("statusId");
                String strStatusMsg = obj.getString("statusMsg");

                String insId = "";
                String insNome = "";
                String paiNome = "";
                String strLink = "";

                // The person fields are read only when photo checking is on and this is not the
                // login call. Otherwise they stay "", which the dialogs treat as "no photo".
                if (_validarFoto && _metodo != "a"){
                    insId = obj.getString("insId");
                    insNome = obj.getString("insNome");
                    paiNome = obj.getString("paiNome");
                    strLink = obj.getString("strLink");
                }

                // All six slots are always filled, matching the layout described above the
                // constructors.
                strRetorno = new String[6];
                strRetorno[0] = strStatusId;
                strRetorno[1] = strStatusMsg;
                strRetorno[2] = insId;
                strRetorno[3] = insNome;
                strRetorno[4] = paiNome;
                strRetorno[5] = strLink;

            } catch (Exception e) {
                Log.e(LOG_TAG, "Falha ao acessar Web service", e);

                // The failure result has only two slots. Status "7" leads only to branches that
                // read result[0] and result[1], never the person fields.
                strRetorno = new String[2]; //cria array de 2 posicoes para armazenar o status
                strRetorno[0] = "7";
                strRetorno[1] = "Falha ao acessar Web service: " + e.getMessage();

            } finally {
                // This runs on success and on failure, so the connection and the reader are
                // released in both cases.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.e(LOG_TAG, "Error closing stream", e);
                    }
                }
            }

        }else{
            strRetorno = new String[2];
            strRetorno[0] = "7";
            strRetorno[1] = "Falha ao acessar Web service: configuração incompleta";
        }

        return strRetorno;
    }

    /**
     * Tratamento do resultado da chamada do Web Service
     *
     * @param result
     */

    @Override
    protected void onPostExecute(String[] result){
        // The progress dialog is closed first so it does not stay over the next activity or
        // message.
        if (progressDialog.isShowing()){ progressDialog.dismiss(); }

        if (_metodo == "a") {
            //********************************************************
            //Tratamento para quando a tela inicial do Vaidador está sendo mostrado
            //********************************************************

            alertDialog = new AlertDialog.Builder(view.getContext());

            // statusId must be a decimal integer text, because parseInt throws on anything else.
            switch (Integer.parseInt(result[0])) {
                //login válido: abre a tela de validação
                case 0:

                    if (_habilitarCam) {

                        Intent intent = new Intent(view.getContext(), ContinuousCaptureActivity.class);
                        Bundle bundle = new Bundle();
                        // On a valid login, the status message slot carries the portaria value
                        // passed on to the next screen.
                        bundle.putString("portaria", result[1]);
                        bundle.putBoolean("_validarFoto", _validarFoto);
                        intent.putExtras(bundle);
                        view.getContext().startActivity(intent);

                    } else {
                        Intent i = new Intent(view.getContext(), ManualActivity.class);
                        Bundle manualBundle = new Bundle();
                        manualBundle.putString("portaria", result[1]);
                        manualBundle.putBoolean("_validarFoto", _validarFoto);
                        i.putExtras(manualBundle);
                        view.getContext().startActivity(i);
                    }
                    break;

                // Codes 1, 2 and 3 fall through to the same error alert as the default branch. In
                // the alert, '#' in the message becomes a line break.
                case 1:

                case 2:

                case 3:
                    alertDialog.setMessage(result[1].replace("#", "\n"))
                            .setTitle("Erro");
                    dialog = alertDialog.create();
                    dialog.show();
                    break;

                default:
                    alertDialog.setMessage(result[1].replace("#", "\n"))
                            .setTitle("Erro");
                    dialog = alertDialog.create();
                    dialog.show();
                    break;
            }
        }else{
            //********************************************************
            //Tratamento para quando está validando inscrições
            //********************************************************

            switch  (Integer.parseInt(result[0])) {
                //inscrição válida (Tela verde)
                case 0:

                    // Method "v" uses the scan overlay, which needs the scanner constructors. Any
                    // other method uses the manual dialog.
                    if (_metodo== "v")
                        openDialogScan(result[2], result[3], result[4], result[5], R.color.colorMenssagemSucesso);
                    else openDialogManual(result[2], result[3], result[4], result[5], R.layout.dialog_mensagem);

                    break;

                //inscrição não encontrada ou não válida
                case 1:
                // Not found or invalid: only the server message is shown, in the additional
                // message field.
                case 2:
                    if (_metodo== "v")
                        openDialogScan("", "", result[1], "", R.color.colorMenssagemErro);
                    else openDialogManual("", "", result[1], "", R.layout.dialog_mensagem_2);

                    break;
                //inscrição já utilizada (Escuta)
                case 3:
                    // Already used: the person's id, name and photo are shown together with the
                    // server message.
                    if (_metodo== "v")
                        openDialogScan(result[2], result[3], result[1], result[5], R.color.colorMenssagemErro);
                    else openDialogManual(result[2], result[3], result[1], result[5], R.layout.dialog_mensagem_2);

                    break;

                //não foi possível identificar: ex: conexão caiu, web service fora,
                // ou web service retornou um JSON inválido ou não retornou nada
                case 4:
                // Codes 4 to 7 cover server, connection and parse failures, including the local
                // status 7 from doInBackground.
                case 5:
                case 6:
                case 7:
                    if (_metodo== "v")
                        openDialogScan("", result[1].replace("#", "\n"), "", "", R.color.colorMenssagemErro);
                    else openDialogManual("", result[1].replace("#", "\n"), "", "", R.layout.dialog_mensagem_2);

                    break;

                //inscrição cancelada (Escuta)
                case 8:
                    // Cancelled entries use the alert color or layout instead of the error one.
                    if (_metodo== "v")
                        openDialogScan("", result[1].replace("#", "\n"), "", "", R.color.colorMenssagemAlerta);
                    else openDialogManual("", result[1].replace("#", "\n"), "", "", R.layout.dialog_mensagem_3);

                    break;
                default:
                    if (_metodo== "v")
                        openDialogScan("", result[1].replace("#", "\n"), "", "", R.color.colorMenssagemErro);
                    else openDialogManual("", result[1].replace("#", "\n"), "", "", R.layout.dialog_mensagem_2);

                    break;
            }
        }
   }

    /**
     * Monta a janela de mensagem do tipo SCAN
     *
     * @param strInsId -> id do número da Inscrição
     * @param strNome -> nome da inscrição
     * @param strMensagem -> menssagem adicional
     * @param strLink -> endereço da imagem da préview da foto do requerente
     * @param resourceColorMenssagem -> cor de fundo do alerta
     */

    private void openDialogScan(String strInsId, String strNome, String strMensagem, String strLink, int resourceColorMenssagem) {
        // Every call resets the color, texts and both image views. Leftovers from the previous
        // scan are overwritten or hidden before the new result is shown.
        _layoutMensagem.setBackgroundColor(_view.getResources().getColor(resourceColorMenssagem));
        _webView.setVisibility(View.INVISIBLE);

        _textNome.setText(strNome); //nome
        _textMensagem.setText(strMensagem); //mensagem adicional
        _textInscricao.setText(strInsId); //id inscrição (insId)
        _webView.setVisibility(View.INVISIBLE);//foto
        _imageMensagem.setVisibility(View.INVISIBLE);
        _textMensagem.setTypeface(null, Typeface.BOLD);

        //imagem
        if (_validarFoto) {
            // If photo checking is on, a non-empty link loads the photo in the WebView and an
            // empty link shows the "off" icon. If photo checking is off, the check icon is shown.
            if (!"".equals(strLink)){
             // carrega o webview
                _webView.loadUrl(strLink);
                _webView.setVisibility(View.VISIBLE);
            }else{
                // não encontrou a foto
                _imageMensagem.
                        setImageDrawable(
                                _view.getResources().getDrawable(R.drawable.ic_highlight_off_white_48dp));
                _imageMensagem.setVisibility(View.VISIBLE);
            }
        } else{
                _imageMensagem.
                        setImageDrawable(
                                _view.getResources().getDrawable(R.drawable.ic_check_circle_white_48dp));
                _imageMensagem.setVisibility(View.VISIBLE);
        }
        _layoutMensagem.setVisibility(View.VISIBLE);

        // esconde a mensagem e retoma a leitura após o tempo configurado
        final Handler handler = new Handler();
        // onPostExecute runs on the main thread, so this Handler posts to the main looper. After
        // _tempoMensagem milliseconds the overlay hides and the barcode view resumes reading.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _layoutMensagem.setVisibility(View.INVISIBLE);
                _view.resume();
            }
        }, this._tempoMensagem);
    }

    /**
     * Monta a janela de mensagem do tipo MANUAL
     *
     * @param _insID             -> id do número da Inscrição
     * @param _nome              -> nome da inscrição
     * @param _insStatus         -> menssagem adicional
     * @param _link             -> endereço da imagem da préview da foto do requerente
     * @param _resourceLayout    -> layout
     */

    private void openDialogManual(String _insID, String _nome, String _insStatus, String _link, int _resourceLayout) {
        // Each call inflates a new layout and points the view fields at its children. The given
        // layout must contain every validacao* id used below.
        alertDialog = new AlertDialog.Builder(view.getContext());
        LayoutInflater inflater = activity.getLayoutInflater();
        final View v = inflater.inflate(_resourceLayout, null);
        _webView = (WebView)v.findViewById(R.id.validacaoWebView);
        _textNome = (TextView) v.findViewById(R.id.validacaoNome);
        _textMensagem = (TextView) v.findViewById(R.id.validacaoMensagem);
        _textInscricao = (TextView) v.findViewById(R.id.validacaoInscricao);
        _imageMensagem = (ImageView) v.findViewById(R.id.validacaoImage);

        _textNome.setText(_nome); //nome
        _textMensagem.setText(_insStatus); //mensagem adicional
        _textInscricao.setText(_insID); //id inscrição (insId)
        _webView.setVisibility(View.INVISIBLE);//foto
        _imageMensagem.setVisibility(View.INVISIBLE);
        _textMensagem.setTypeface(null, Typeface.BOLD);

        //imagem
        if (_validarFoto) {
            // With an empty link, or with photo checking off, only the layout's own image is
            // shown; no drawable is set here.
            if (!"".equals(_link)) {
                // carrega o webview
                _webView.loadUrl(_link);
                _webView.setVisibility(View.VISIBLE);
            } else
                // não encontrou a foto
                _imageMensagem.setVisibility(View.VISIBLE);
        } else
            _imageMensagem.setVisibility(View.VISIBLE);

        alertDialog.setView(v);
        dialogMensagem = alertDialog.create();
        dialogMensagem.show();

        // Tapping the message closes the dialog before the timer ends.
        _textMensagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogMensagem.cancel();
            }
        });

        //fecha a mensagem após o timer;
        final Handler handler = new Handler();
        // The timer reads the dialogMensagem field when it fires. If another message was opened in
        // the meantime, the timer closes that newer dialog.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialogMensagem.cancel();
            }
        }, this._tempoMensagem);
    }
}
