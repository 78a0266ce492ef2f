/*
 * Stand-in for the event web service that the app asks (loginvalidador.asp and
 * validaingresso.asp), for runs and tests on this machine: the real server can't be had here.
 * It reads its events, portarias and tickets from a plain-text file at start (see eventos.txt),
 * keeps the tickets already used in memory and answers windows-1252 JSON on 127.0.0.1 only.
 *
 * Start: java stubs/ValidadorStub.java <port> stubs/eventos.txt
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ValidadorStub {

    /** Portaria names by event code, then by portaria id. */
    private final Map<String, Map<String, String>> portarias = new HashMap<>();
    /** Ticket fields by ticket code: eve_cod, insId, insNome, paiNome, strLink, cancelado. */
    private final Map<String, String[]> ingressos = new HashMap<>();
    private final Set<String> usados = new HashSet<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Web service em http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, Path dados) throws IOException {
        ValidadorStub stub = new ValidadorStub();
        for (String linha : Files.readAllLines(dados, StandardCharsets.UTF_8)) {
            String[] campos = linha.split("\\|", -1);
            if (campos[0].equals("portaria")) {
                stub.portarias.computeIfAbsent(campos[1], k -> new HashMap<>()).put(campos[2], campos[3]);
            } else if (campos[0].equals("ingresso")) {
                stub.ingressos.put(campos[2], new String[] {campos[1], campos[3], campos[4], campos[5], campos[6], campos[7]});
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/loginvalidador.asp", ex -> stub.responder(ex, stub.login(parametros(ex))));
        server.createContext("/validaingresso.asp", ex -> stub.responder(ex, stub.validar(parametros(ex))));
        server.start();
        return server;
    }

    private String login(Map<String, String> p) {
        Map<String, String> doEvento = portarias.get(p.get("eve_cod"));
        if (doEvento == null) {
            return json("1", "Evento não encontrado", "", "", "", "");
        }
        String nome = doEvento.get(p.get("por_id"));
        if (nome == null) {
            return json("2", "Portaria não encontrada#neste evento", "", "", "", "");
        }
        return json("0", nome, "", "", "", "");
    }

    private String validar(Map<String, String> p) {
        String evento = p.get("eve_cod");
        Map<String, String> doEvento = portarias.get(evento);
        if (doEvento == null || !doEvento.containsKey(p.get("por_id"))) {
            return json("2", "Evento ou portaria inválidos", "", "", "", "");
        }
        String[] i = ingressos.get(p.get("ing_cod"));
        if (i == null) {
            return json("1", "Ingresso não encontrado", "", "", "", "");
        }
        if (!i[0].equals(evento)) {
            return json("2", "Ingresso de outro evento", i[1], i[2], i[3], i[4]);
        }
        if (i[5].equals("sim")) {
            return json("8", "Ingresso cancelado#procure a secretaria", i[1], i[2], i[3], i[4]);
        }
        if (!usados.add(p.get("ing_cod"))) {
            return json("3", "Ingresso já utilizado", i[1], i[2], i[3], i[4]);
        }
        return json("0", "Ingresso válido", i[1], i[2], i[3], i[4]);
    }

    private static String json(String statusId, String statusMsg, String insId, String insNome,
                               String paiNome, String strLink) {
        return "{\"statusId\":" + statusId + ",\"statusMsg\":" + texto(statusMsg)
                + ",\"insId\":" + texto(insId) + ",\"insNome\":" + texto(insNome)
                + ",\"paiNome\":" + texto(paiNome) + ",\"strLink\":" + texto(strLink) + "}";
    }

    private static String texto(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parametros(HttpExchange ex) {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String par : query == null ? new String[0] : query.split("&")) {
            String[] kv = par.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return p;
    }

    private void responder(HttpExchange ex, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(Charset.forName("windows-1252"));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=windows-1252");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
