/*
 * Base for the Robolectric screen tests: before each test it starts the local validator stub on a
 * free port with data from stubs/eventos.txt and records its URL, and after each test it stops the
 * stub. Subclasses use salvarConfiguracoes to seed settings that point at that URL, tocar to click
 * by visible text and then drain the main looper, and texto to read a TextView.
 */
package br.com.selderix.validador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ValidadorStub;

/** Starts the web service's stand-in for each test and runs each task's request at once. */
@RunWith(RobolectricTestRunner.class)
public abstract class ComWebService {

    protected HttpServer servidor;
    protected String url;

    @Before
    public void iniciarWebService() throws Exception {
        // Port 0 lets the system pick a free port, so the real port is read back from getAddress;
        // the data path is relative to the test run's working directory.
        servidor = ValidadorStub.start(0, Paths.get("stubs/eventos.txt"));
        url = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
        // Runs AsyncTask background work on the calling thread, so a click that starts a request
        // has its result waiting once the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void pararWebService() {
        servidor.stop(0);
    }

    /** Writes the settings as MainActivity saves them, for the screens that read them. */
    protected void salvarConfiguracoes(boolean foto, int tempo) {
        Context contexto = RuntimeEnvironment.getApplication();
        contexto.getSharedPreferences(contexto.getString(R.string.settings_name), Context.MODE_PRIVATE).edit()
                .putString(MainActivity.PREFS_CODIGO, "10")
                .putInt(MainActivity.PREFS_PORTARIA, 1)
                .putBoolean(MainActivity.PREFS_FOTO, foto)
                .putInt(MainActivity.PREFS_TEMPO, tempo)
                .putString(MainActivity.PREFS_URL, url)
                .commit();
    }

    /** Taps the button that shows this word, then lets the answer reach the screen. */
    protected static void tocar(Activity tela, String palavra) {
        ArrayList<View> achados = new ArrayList<>();
        // Matching is by contained text, ignoring case, so the word must find the wanted button
        // first.
        tela.getWindow().getDecorView().findViewsWithText(achados, palavra, View.FIND_VIEWS_WITH_TEXT);
        // Only the first match is clicked; if no view shows the word, get(0) throws and the test
        // fails.
        achados.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }
}
