/*
 * Stand-in for the push service's server (push-servico.example), which can't be had here.
 * Own code, JDK alone. It keeps the campaigns of a data file, one a line, fields split by '|':
 *   idCliente|idAluno (0: every student)|tipo (1 notícia, 2 imagem/link externo, 3 texto)|idPush|titulo|conteudo|link|midia|texto|idNoticia
 * and answers the app as the real server does:
 *   verificaPush.php     the next campaign for idCliente and idAluno not yet delivered to idDispositivo, else {"retorno":0}
 *   registraAcaoPush.php records the action
 *   registraLinkPush.php records the click and redirects (302) to the campaign's link
 *   any other path       the file of that name in the image folder (a campaign's midia)
 * Start: java stubs/PushServer.java <campaigns file> <image folder> <port (0: any free one)>
 * The app keeps its host name and reaches this server with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class PushServer {

    static final int CLIENTE = 0, ALUNO = 1, TIPO = 2, PUSH = 3, TITULO = 4, CONTEUDO = 5, LINK = 6, MIDIA = 7, TEXTO = 8, NOTICIA = 9;

    static final List<String[]> campanhas = new ArrayList<>();
    static final Set<String> entregues = new HashSet<>();

    public static void main(String[] args) throws IOException {
        for (String linha : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            if (!linha.isBlank() && !linha.startsWith("#")) {
                campanhas.add(linha.split("\\|", -1));
            }
        }
        Path imagens = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[2])), 0);
        server.createContext("/", troca -> {
            Map<String, String> q = parametros(troca.getRequestURI());
            String caminho = troca.getRequestURI().getPath();
            String nome = caminho.substring(caminho.lastIndexOf('/') + 1);
            String[] campanha = campanha(q.get("clientes_pushs_id"));
            if (nome.equals("verificaPush.php")) {
                responde(troca, 200, verifica(q).getBytes(StandardCharsets.UTF_8));
            } else if (nome.equals("registraAcaoPush.php")) {
                System.out.println("ação " + q.get("acao") + " do push " + q.get("clientes_pushs_id") + " no dispositivo " + q.get("idDispositivo"));
                responde(troca, 200, "{\"retorno\":1}".getBytes(StandardCharsets.UTF_8));
            } else if (nome.equals("registraLinkPush.php") && campanha != null) {
                System.out.println("clique no link do push " + campanha[PUSH] + " no dispositivo " + q.get("idDispositivo"));
                troca.getResponseHeaders().set("Location", campanha[LINK]);
                responde(troca, 302, new byte[0]);
            } else if (!nome.isEmpty() && Files.isRegularFile(imagens.resolve(nome))) {
                responde(troca, 200, Files.readAllBytes(imagens.resolve(nome)));
            } else {
                responde(troca, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("PushServer em 127.0.0.1:" + server.getAddress().getPort());
    }

    static String verifica(Map<String, String> q) {
        for (String[] c : campanhas) {
            if (c[CLIENTE].equals(q.get("idCliente")) && (c[ALUNO].equals("0") || c[ALUNO].equals(q.get("idAluno")))
                    && entregues.add(q.get("idDispositivo") + "/" + c[PUSH])) {
                System.out.println("push " + c[PUSH] + " entregue ao dispositivo " + q.get("idDispositivo"));
                String json = "{\"retorno\":1,\"push\":{\"id\":" + c[PUSH] + ",\"titulo\":" + texto(c[TITULO])
                        + ",\"conteudo\":" + texto(c[CONTEUDO]) + ",\"clientes_alunos_id\":" + c[ALUNO] + "}"
                        + ",\"campanha\":{\"clientes_pushs_tipos_id\":" + c[TIPO] + ",\"midia\":" + texto(c[MIDIA])
                        + ",\"link\":" + texto(c[LINK]) + ",\"texto\":" + texto(c[TEXTO]) + "}";
                if (c[TIPO].equals("1")) {
                    json += ",\"noticia\":{\"id\":" + c[NOTICIA] + ",\"link\":" + texto(c[LINK]) + "}";
                }
                return json + "}";
            }
        }
        return "{\"retorno\":0}";
    }

    static String[] campanha(String idPush) {
        for (String[] c : campanhas) {
            if (c[PUSH].equals(idPush)) {
                return c;
            }
        }
        return null;
    }

    static String texto(String valor) {
        return "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> parametros(URI uri) {
        Map<String, String> parametros = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String par : uri.getRawQuery().split("&")) {
                String[] chaveValor = par.split("=", 2);
                parametros.put(chaveValor[0], chaveValor.length > 1 ? URLDecoder.decode(chaveValor[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parametros;
    }

    static void responde(HttpExchange troca, int status, byte[] corpo) throws IOException {
        troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }
}
