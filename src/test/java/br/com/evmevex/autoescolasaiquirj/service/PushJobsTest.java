/*
 * End-to-end Robolectric tests of the push flow: class setup launches stubs/PushServer.java as its
 * own JVM on a free loopback port, and each test sends the app's HTTP traffic to it through the
 * http proxy properties. A test simulates boot to get the scheduled alarm, fires that alarm so the
 * app fetches a push and posts a notification, then builds NotificationHandler from the
 * notification's intent. The server's record of deliveries lasts for the whole class, so each test
 * boots with its own device id to get the campaign sequence from its start.
 */
package br.com.evmevex.autoescolasaiquirj.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.evmevex.autoescolasaiquirj.R;
import br.com.evmevex.autoescolasaiquirj.TelaExibeNoticia;
import br.com.evmevex.autoescolasaiquirj.TelaExibeTexto;
import br.com.evmevex.autoescolasaiquirj.model.GenericDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the push part, end to end against the push server's stand-in (stubs/PushServer.java). */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private static String portaServidor;

    private Application app;
    private NotificationManager notificationManager;

    @BeforeClass
    public static void iniciaServidor() throws Exception {
        // Runs the JDK's own java launcher on the source file with the campaigns file, the image
        // folder and port 0, which picks any free port; the paths are relative to the working
        // directory.
        Process servidor = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/PushServer.java", "stubs/campanhas.txt", "stubs", "0").redirectErrorStream(true).start();
        // Nothing else stops the server, so the hook kills it when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(servidor::destroy));
        BufferedReader saida = new BufferedReader(new InputStreamReader(servidor.getInputStream()));
        portaServidor = saida.readLine().replaceAll(".*:", "");
        // Draining the output keeps the server from blocking on a full pipe and echoes its
        // delivery log; as a daemon the thread does not keep the JVM alive.
        Thread eco = new Thread(() -> saida.lines().forEach(System.out::println));
        eco.setDaemon(true);
        eco.start();
    }

    @Before
    public void aponta() {
        // Every plain-http URL the app opens goes to the local server while keeping its host name;
        // resetting the port here undoes the closed port set by
        // semRespostaDoServidorExibeErroDeRede.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", portaServidor);
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void bootAgendaAVerificacao() {
        ShadowAlarmManager.ScheduledAlarm alarme = boot("boot");
        // Expects a repeating alarm every fifteen minutes whose PendingIntent targets
        // PushVerifier.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarme.getIntervalMs());
        assertEquals(PushVerifier.class.getName(), shadowOf(alarme.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void verificadorGuardaEPostaCadaTipoDePush() throws Exception {
        Bundle aluno = new Bundle();
        aluno.putInt("id", 7);
        // Student 7 is stored before boot, so UsuarioDAO.obter finds a student when the alarm
        // fires.
        new GenericDAO(app, "usuario").inserir(aluno);
        PendingIntent alarme = boot("verificador").operation;

        // Each firing expects the next campaign not yet delivered to device "verificador": types
        // 3, 1, 2, 3, then none.
        Bundle extras = disparaAlarme(alarme).getExtras();
        assertEquals(3, extras.getInt("idTipo"));
        assertEquals("Sua aula prática é amanhã às 8h.", extras.getString("texto"));
        // The fetched push is expected to be stored under its push id 10 with status 0.
        Bundle guardada = new GenericDAO(app, "notificacoes").listar("id = 10").get(0);
        assertEquals("Aula confirmada", guardada.getString("titulo"));
        assertEquals(0, guardada.getInt("status"));

        extras = disparaAlarme(alarme).getExtras();
        assertEquals(1, extras.getInt("idTipo"));
        assertEquals("5", extras.getString("idNoticia"));
        assertEquals("http://autoescola.example/noticias/5", extras.getString("link"));

        extras = disparaAlarme(alarme).getExtras();
        assertEquals(2, extras.getInt("idTipo"));
        assertEquals("http://push-servico.example/midia/banner.png", extras.getString("midia"));

        extras = disparaAlarme(alarme).getExtras();
        assertEquals(3, extras.getInt("idTipo"));
        assertEquals("A autoescola não abre na segunda-feira.", extras.getString("texto"));

        // Once every matching campaign is delivered, the server answers {"retorno":0} and no
        // notification is expected.
        assertNull(disparaAlarme(alarme));
    }

    @Test
    public void tocarNaNotificacaoAbreOConteudo() throws Exception {
        PendingIntent alarme = boot("abrir").operation;

        abre(alarme);
        // Opening the news push is expected to set the stored row's status to 1.
        assertEquals(1, new GenericDAO(app, "notificacoes").listar("id = 11").get(0).getInt("status"));
        // The next started activity is the intent the handler launched; building it runs
        // TelaExibeNoticia.onCreate.
        TelaExibeNoticia noticia = Robolectric.buildActivity(TelaExibeNoticia.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("http://autoescola.example/noticias/5", shadowOf((WebView) noticia.findViewById(R.id.webViewNoticia)).getLastLoadedUrl());

        NotificationHandler imagem = abre(alarme);
        // abre already waited once; this second wait covers tasks queued by the callbacks of that
        // batch, such as the image download.
        aguardaTarefas();
        ImageView imageView = (ImageView) imagem.findViewById(R.id.imageViewNotification);
        assertEquals(320, imageView.getLayoutParams().width);
        assertEquals(100, imageView.getLayoutParams().height);

        abre(alarme);
        TelaExibeTexto texto = Robolectric.buildActivity(TelaExibeTexto.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("A autoescola não abre na segunda-feira.", ((TextView) texto.findViewById(R.id.textViewTexto)).getText().toString());
    }

    @Test
    public void tocarNaImagemAbreOLinkRegistrado() throws Exception {
        PendingIntent alarme = boot("link").operation;
        // This first firing uses up the news push for device "link", so abre gets the image push
        // 12.
        disparaAlarme(alarme);
        NotificationHandler imagem = abre(alarme);
        aguardaTarefas();

        imagem.findViewById(R.id.imageViewNotification).performClick();
        Intent navegador = shadowOf(imagem).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        // The expected link carries the device id and push id; the server records the click and
        // redirects with a 302 to the campaign's link.
        assertEquals("http://push-servico.example/framework/webservice/app/pushs/registraLinkPush.php?idDispositivo=link&clientes_pushs_id=12",
                navegador.getDataString());
    }

    @Test
    public void menuTemConfiguracoes() throws Exception {
        Intent intent = new Intent().putExtra("idTipo", 3).putExtra("idPush", "1");
        NotificationHandler handler = Robolectric.buildActivity(NotificationHandler.class, intent).setup().get();
        aguardaTarefas();
        RoboMenu menu = new RoboMenu(handler);
        handler.onCreateOptionsMenu(menu);
        assertEquals(R.id.action_settings, menu.getItem(0).getItemId());
    }

    @Test
    public void semRespostaDoServidorExibeErroDeRede() throws Exception {
        // This image push is expected to give one of the two toasts counted below; two waits cover
        // tasks queued by the first batch's callbacks.
        Robolectric.buildActivity(NotificationHandler.class, new Intent().putExtra("idTipo", 2).putExtra("idPush", "12")
                .putExtra("midia", "http://push-servico.example/midia/nenhuma.png")).setup();
        aguardaTarefas();
        aguardaTarefas();
        PendingIntent alarme = boot("sem-rede").operation;
        Intent intent = disparaAlarme(alarme);
        // Binding port 0 takes a free port, and closing it at once leaves a port nothing listens
        // on, so the app's next connection through the proxy is refused.
        try (ServerSocket fechada = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(fechada.getLocalPort()));
        }
        Robolectric.buildActivity(NotificationHandler.class, intent).setup();
        aguardaTarefas();
        assertEquals("Houve um erro de rede ao recuperar o conteúdo dessa mensagem.", ShadowToast.getTextOfLatestToast());
        // After the network error, the stored row is expected to keep status 0.
        assertEquals(0, new GenericDAO(app, "notificacoes").listar("id = 11").get(0).getInt("status"));
        assertEquals(2, ShadowToast.shownToastCount());

        // With no active network, Functions.verificaConexao returns false; a text push is still
        // expected to open TelaExibeTexto from its own extra.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(NotificationHandler.class, new Intent().putExtra("idTipo", 3).putExtra("texto", "Sem rede")).setup();
        assertEquals("Sem rede", shadowOf(app).getNextStartedActivity().getStringExtra("texto"));
    }

    /** Delivers BOOT_COMPLETED as Android does, for a device of that id, and returns the alarm it set. */
    private ShadowAlarmManager.ScheduledAlarm boot(String idDispositivo) {
        // The app is expected to send this id as idDispositivo, as the registraLinkPush URL
        // asserted above shows.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(idDispositivo);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues the broadcast; idling the main looper runs the receivers.
        shadowOf(getMainLooper()).idle();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /** Fires the alarm and returns the intent of the posted notification, or null when none is posted. */
    private Intent disparaAlarme(PendingIntent alarme) throws Exception {
        // Clearing earlier notifications makes index 0 below the one posted by this firing, and
        // leaves the list empty when none is posted.
        notificationManager.cancelAll();
        alarme.send();
        shadowOf(getMainLooper()).idle();
        // The alarm's receiver runs on the main looper; the fetch and the notification it posts
        // run after it on AsyncTask.
        aguardaTarefas();
        List<Notification> notificacoes = shadowOf(notificationManager).getAllNotifications();
        // The saved intent of contentIntent is what tapping the notification would launch.
        return notificacoes.isEmpty() ? null : shadowOf(notificacoes.get(0).contentIntent).getSavedIntent();
    }

    /** Fires the alarm, taps the notification and waits for the CLIQUE to be registered. */
    private NotificationHandler abre(PendingIntent alarme) throws Exception {
        // Building NotificationHandler from that intent stands for the user's tap.
        NotificationHandler handler = Robolectric.buildActivity(NotificationHandler.class, disparaAlarme(alarme)).setup().get();
        aguardaTarefas();
        return handler;
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    private static void aguardaTarefas() throws Exception {
        FutureTask<Void> marca = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so the marker finishes
        // only after every earlier task's background work; the 20-second cap fails the test
        // instead of hanging.
        AsyncTask.SERIAL_EXECUTOR.execute(marca);
        marca.get(20, TimeUnit.SECONDS);
        // Idling then runs the onPostExecute callbacks posted to the main thread; tasks those
        // callbacks start are not awaited, hence the repeated calls.
        shadowOf(getMainLooper()).idle();
    }
}
