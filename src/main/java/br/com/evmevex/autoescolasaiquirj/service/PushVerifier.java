/*
 * Receives the periodic alarm broadcast and polls the push server for a pending message. The path
 * runs from onReceive to consulta, which sends the device id, logged-in student id (0 if none) and
 * company id through a DownloadTask. Then onFinishExecution parses the reply and, when "retorno"
 * is 1, hands it to gerarNotificacao. That method saves the message in the local "notificacoes"
 * table as unread (status 0) and posts a system notification. Tapping the notification opens
 * NotificationHandler with type-specific extras.
 */
package br.com.evmevex.autoescolasaiquirj.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import br.com.evmevex.autoescolasaiquirj.R;
import br.com.evmevex.autoescolasaiquirj.Tela1;
import br.com.evmevex.autoescolasaiquirj.model.GenericDAO;
import br.com.evmevex.autoescolasaiquirj.model.Usuario;
import br.com.evmevex.autoescolasaiquirj.model.UsuarioDAO;
import br.com.evmevex.autoescolasaiquirj.util.DownloadTask;
import br.com.evmevex.autoescolasaiquirj.util.Functions;
import br.com.evmevex.autoescolasaiquirj.util.OnFinishExecutionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PushVerifier extends BroadcastReceiver implements OnFinishExecutionListener{

    Context context;
    DownloadTask downloadTask;

    public String idDispositivo;

    /**
     * True while a poll request is in flight on this instance; onFinishExecution clears it, and
     * consulta refuses to start a second request meanwhile.
     */
    boolean running = false;
    public final int NOTICIA = 1;
    public final int IMAGEM_LINK_EXTERNO = 2;
    public final int TEXTO = 3;

    Usuario usuario;
    UsuarioDAO usuarioDAO;
    /**
     * Stays 0 when no user is stored; the server receives it as idAluno.
     */
    public int idUsuario = 0;

    /**
     * Host used to build the polling URL.
     */
    public final String ROOT = "push-servico.example";

    @Override
    public void onReceive(Context contexto, Intent intent) {
        context = contexto;
        consulta();
    }

    public void consulta(){
        Log.i("PushVerifier", "Iniciando o método consulta.");
        usuarioDAO = new UsuarioDAO(context);
        usuario = usuarioDAO.obter();

        if(usuario!=null){
            idUsuario = usuario.getId();
        }

        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        idDispositivo = tManager.getDeviceId();

        Log.i("PushVerifier", "DeviceId: " + idDispositivo);

        // The instanceof test is false only for a null context, so this checks for a context and
        // for no request in progress.
        if(context instanceof Context && running == false){
            // Offline polls do nothing; the next alarm retries.
            if(Functions.verificaConexao(context)){
                running = true;
                Log.i("PushVerifier", "Tem conexão.");
                downloadTask = new DownloadTask();
                downloadTask.setOnFinishExecutionListener(this);
                String url = "http://"+ROOT+"/framework/webservice/app/pushs/verificaPush.php";
                url += "?idDispositivo=" + idDispositivo;
                url += "&idAluno=" + idUsuario;
                // The company id comes from a string resource, so each app build polls for its own
                // client.
                url += "&idCliente=" + context.getResources().getString(R.string.id_empresa);
                Log.i("PushVerifier", "Url: " + url);
                downloadTask.execute(url);
            }
        }else{
            Log.i("PushVerifier", "Contexto nao definido");
        }
    }

    public void gerarNotificacao(JSONObject jsonObject){
        Log.i("PushVerifier", "entrou no método gerarNofificacao");
        try {
            Log.i("PushVerifier", "entrou no Try");

            // Both objects are required; if either is missing, JSONException is logged and nothing
            // is stored or shown.
            JSONObject push = jsonObject.getJSONObject("push");
            JSONObject campanha = jsonObject.getJSONObject("campanha");

            /**
             * Inserindo as informações da notificação no banco de dados do aplicativo
             */
            GenericDAO genericDAO = new GenericDAO(context, "notificacoes");
            // The row is stored before the notification is posted; NotificationHandler later looks
            // it up by this id and sets status to 1.
            Bundle dadosNotificacoes = new Bundle();
            dadosNotificacoes.putInt("id", push.getInt("id"));
            dadosNotificacoes.putString("titulo", push.getString("titulo"));
            dadosNotificacoes.putString("texto", push.getString("conteudo"));
            dadosNotificacoes.putString("data", Functions.agora());
            dadosNotificacoes.putInt("status", 0);
            genericDAO.inserir(dadosNotificacoes);

            Bundle parametros = new Bundle();
            Log.i("PushVerifier", "Push: "+push.toString());
            Log.i("PushVerifier", "Campanha: "+campanha.toString());

            String tituloPush = push.getString("titulo");
            String textoPush = push.getString("conteudo");
            // The current time cut to an int serves as the PendingIntent request code, so each
            // notification gets its own PendingIntent and FLAG_UPDATE_CURRENT does not overwrite
            // another's extras.
            int requestID = (int) System.currentTimeMillis();
            Uri som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Style style = new NotificationCompat.BigTextStyle().bigText(textoPush);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.logo_notificacoes)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.logo_notificacoes_large))
                            .setContentTitle(tituloPush)
                            .setContentText(textoPush)
                            .setContentInfo(tituloPush)
                            .setAutoCancel(true)
                            .setNumber(requestID)
                            .setDefaults(16)
                            .setTicker(tituloPush)
                            .setStyle(style)
                            .setSound(som);
            Intent intentNotificacao = new Intent();

            // A push addressed to one student is always sent as type TEXTO with the push content,
            // whatever the campaign type.
            if(push.getInt("clientes_alunos_id") > 0){
                intentNotificacao.setClass(context, Tela1.class);
                intentNotificacao.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // This second setClass replaces Tela1, so the tap opens NotificationHandler.
                intentNotificacao.setClass(context, NotificationHandler.class);
                parametros.putInt("idTipo", TEXTO);
                parametros.putString("idPush", push.getString("id"));
                parametros.putString("texto", textoPush);
                intentNotificacao.putExtras(parametros);
            }
            else {
                // A non-numeric type throws NumberFormatException, which the generic catch logs;
                // then no notification is posted.
                int tipoCampanha = Integer.parseInt(campanha.getString("clientes_pushs_tipos_id"));

                // Any type other than 1, 2 or 3 leaves the intent with no target class or extras.
                switch (tipoCampanha) {
                    case NOTICIA:
                        Log.i("PushVerifier", "Tipo de push: " + tipoCampanha);
                        // A news campaign carries its details in a separate "noticia" object; its
                        // link becomes the "url" later opened by NotificationHandler.
                        JSONObject noticia = jsonObject.getJSONObject("noticia");
                        Log.i("PushVerifier", "Noticia: " + noticia.toString());

                        intentNotificacao.setClass(context, NotificationHandler.class);
                        intentNotificacao.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        parametros.putString("idNoticia", noticia.getString("id"));
                        parametros.putString("link", noticia.getString("link"));
                        parametros.putInt("idTipo", tipoCampanha);
                        parametros.putString("idPush", push.getString("id"));
                        intentNotificacao.putExtras(parametros);
                        break;
                    case IMAGEM_LINK_EXTERNO:
                        intentNotificacao.setClass(context, NotificationHandler.class);
                        intentNotificacao.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        parametros.putInt("idTipo", tipoCampanha);
                        parametros.putString("idPush", push.getString("id"));
                        parametros.putString("midia", campanha.getString("midia"));
                        parametros.putString("link", campanha.getString("link"));
                        intentNotificacao.putExtras(parametros);
                        break;
                    case TEXTO:
                        intentNotificacao.setClass(context, Tela1.class);
                        intentNotificacao.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Campaign texts use the campaign's "texto" field, not the push's
                        // "conteudo".
                        String texto = campanha.getString("texto");

                        // Replaces the Tela1 target set just above.
                        intentNotificacao.setClass(context, NotificationHandler.class);
                        parametros.putInt("idTipo", tipoCampanha);
                        parametros.putString("idPush", push.getString("id"));
                        parametros.putString("texto", texto);
                        intentNotificacao.putExtras(parametros);

                        break;
                }
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, intentNotificacao, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            Notification notificacao = builder.build();
            // Vibration alternates off and on durations in milliseconds, starting with a 150 ms
            // delay.
            long[] pattern = {150, 300, 150, 600};
            notificacao.vibrate = pattern;
            // Assigning the field replaces all flags, leaving only auto-cancel set.
            notificacao.flags = Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The push id is the notification id, so a later post with the same id replaces the
            // earlier one.
            notificationManager.notify(push.getInt("id"), notificacao);

        } catch (JSONException e) {
            Log.e("PushVerifier", "Resposta do servidor incompleta", e);
        }
        catch (Exception e){
            Log.e("PushVerifier", "Erro ao gerar a notificação", e);
        }
    }

    @Override
    public void onFinishExecution(String result) {
        // Cleared before parsing, so a bad reply does not block the next alarm's poll.
        running = false;
        Log.i("PushVerifier", "Retorno do Servidor: " + result);
        boolean retorno = false;
        if(result != null){
            try {
                JSONObject jsonObj = new JSONObject(result);
                // Only a "retorno" of 1 produces a notification; a missing key throws
                // JSONException, which is logged below.
                retorno = (jsonObj.getInt("retorno")==1);
                if(retorno){
                    gerarNotificacao(jsonObj);
                }
            } catch (JSONException e) {
                Log.i("PushVerifier", e.getMessage());
            }
        }
    }

    @Override
    public void onFinishBitmapExecution(Bitmap result) {}
}
