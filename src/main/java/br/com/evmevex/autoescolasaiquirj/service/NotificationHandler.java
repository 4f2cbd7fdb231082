/*
 * Runs when the user taps a push notification and routes to that push's content. onCreate reads
 * the type and push id from the intent extras and reports a CLIQUE action to the push server
 * through a DownloadTask. The reply arrives in onFinishExecution, which marks the stored
 * notification as read and then opens the news screen (type 1) or the text screen (type 3). For
 * type 2 it downloads the image, and onFinishBitmapExecution fits that image to the screen width;
 * tapping the image calls onClick, which opens the link in a browser. A null result at any stage
 * ends in a network-error toast.
 */
package br.com.evmevex.autoescolasaiquirj.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import br.com.evmevex.autoescolasaiquirj.R;
import br.com.evmevex.autoescolasaiquirj.TelaExibeNoticia;
import br.com.evmevex.autoescolasaiquirj.TelaExibeTexto;
import br.com.evmevex.autoescolasaiquirj.model.GenericDAO;
import br.com.evmevex.autoescolasaiquirj.model.Usuario;
import br.com.evmevex.autoescolasaiquirj.model.UsuarioDAO;
import br.com.evmevex.autoescolasaiquirj.util.DownloadImageTask;
import br.com.evmevex.autoescolasaiquirj.util.DownloadTask;
import br.com.evmevex.autoescolasaiquirj.util.Functions;
import br.com.evmevex.autoescolasaiquirj.util.OnFinishExecutionListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class NotificationHandler extends ActionBarActivity implements View.OnClickListener, OnFinishExecutionListener{

    /**
     * Extras of the launching intent, read once in onCreate; the type decides which content fields
     * get filled.
     */
    Bundle parametros;
    private DownloadImageTask downloadImageTask;
    private DownloadTask downloadTask;
    private ProgressDialog pDialog;


    /**
     * Screen size in pixels, captured in onCreate; larguraTela is the largest width an image is
     * shown at.
     */
    private int alturaTela;
    private int larguraTela;

    /**
     * Content fields are filled only for the matching type; the fields of the other types stay
     * null.
     */
    private String link;
    private String midia;
    private String idNoticia;
    private int idTipo;
    private String texto;
    private String idPush;

    private int larguraImagem;
    private int alturaImagem;
    private ImageView imageViewNotification;
    
    /**
     * Device identifier sent with both the click report and the link-open request.
     */
    private String idDispositivo;
    private String urlRegistroAcao;

    UsuarioDAO usuarioDAO;
    Usuario usuarioLogado;

    /**
     * These codes must match the "idTipo" values PushVerifier puts into the notification intent.
     */
    public final int NOTICIA = 1;
    public final int IMAGEM_LINK_EXTERNO = 2;
    public final int TEXTO = 3;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("NotificationHandler", "Entrou na classe NotificationHandler");
        setContentView(R.layout.activity_notification_handler);

        // The device id lets the server tie the recorded click to this device.
        TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        idDispositivo = tManager.getDeviceId();
        
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        larguraTela = display.getWidth();
        alturaTela = display.getHeight();

        /**
         * Recupera o usuário logado do banco de dados
         */
        usuarioDAO = new UsuarioDAO(this);
        usuarioLogado = usuarioDAO.obter();

        /**
         * Recuperando as informações da notificação
         * Tipos de Notificações:
         * 1 = Notícia
         * 2 = Imagem/Link Externo
         * 3 = Texto
         */
        Intent intencao = getIntent();
        parametros = intencao.getExtras();
        
        // Bundle.getInt returns 0 for a missing key, so an absent or unknown type matches no case
        // and leaves every content field null.
        idTipo = parametros.getInt("idTipo");
        // PushVerifier stores the push id as a string, so it is read with getString.
        idPush = parametros.getString("idPush");

        switch (idTipo) {
            case NOTICIA:
                idNoticia = parametros.getString("idNoticia");
                link = parametros.getString("link");
            break;
            case IMAGEM_LINK_EXTERNO:
                midia = parametros.getString("midia");
                link = parametros.getString("link");
            break;
            case TEXTO:
                texto = parametros.getString("texto");
            break;
        }

        /**
         * Hora de registrar a acao CLIQUE no servidor
         */
        String labelAcao = "CLIQUE";
        // Online, the click is reported and navigation waits for the server reply. Offline, text
        // can still be shown because it travels in the extras. Any other offline type falls into
        // the error path through onFinishExecution(null).
        if(Functions.verificaConexao(this)){
            downloadTask = new DownloadTask();
            downloadTask.setOnFinishExecutionListener(this);
            // Values are concatenated without URL encoding; the push id and device id are expected
            // to be plain tokens.
            urlRegistroAcao = "http://push-servico.example/framework/webservice/app/pushs/registraAcaoPush.php?acao="+labelAcao+"&idDispositivo="+idDispositivo+"&clientes_pushs_id="+idPush;
            downloadTask.execute(urlRegistroAcao);
        }else if(idTipo == TEXTO){
            // finish() before startActivity removes this screen from the back stack, so Back does
            // not return to it.
            this.finish();
            startActivity(new Intent(this, TelaExibeTexto.class).putExtra("texto", texto));
        }else{
            onFinishExecution(null);
        }

    }

    @Override
    public void onClick(View v) {
        // Only type 2 acts here; the listener is attached only to the image view that
        // onFinishBitmapExecution builds.
        String url = "";
        switch (idTipo){
            case NOTICIA:
                
            break;
            case IMAGEM_LINK_EXTERNO:
                // The browser is pointed at the server's link-registration endpoint with the
                // device and push ids; the stored link field is not used here.
                url = "http://push-servico.example/framework/webservice/app/pushs/registraLinkPush.php?idDispositivo="+idDispositivo+"&clientes_pushs_id="+idPush;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                this.finish();
            break;
            case TEXTO:
            break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notification_handler, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFinishExecution(String result) {
        // A non-null result only comes from the click request, so downloadTask is set at this
        // point.
        if(result != null){
            downloadTask.cancel(true);

            GenericDAO genericDAO = new GenericDAO(this, "notificacoes");
            ArrayList<Bundle> listaNotificacoesRegistradas = null;
            // Only an optionally signed integer id is placed into the where clause: "42" gives "id
            // = 42", while "abc" or null skips the status update.
            if(idPush != null && idPush.matches("-?\\d+")){
                listaNotificacoesRegistradas = genericDAO.listar("id = "+idPush);
            }
            if(listaNotificacoesRegistradas!=null){
                // The first row matching the push id is the locally stored copy of this
                // notification.
                Bundle notificacao = listaNotificacoesRegistradas.get(0);
                // Status 0, written by PushVerifier when the push arrived, becomes 1 here to mark
                // the notification as read.
                notificacao.remove("status");
                notificacao.putInt("status", 1);
                genericDAO.editar(notificacao, notificacao.getInt("id"));
            }

            if(idTipo == NOTICIA) {
                this.finish();
                // The news screen receives the push's link under the key "url".
                Intent intent = new Intent(this, TelaExibeNoticia.class);
                Bundle parametros = new Bundle();
                parametros.putString("url", link);
                intent.putExtras(parametros);
                startActivity(intent);
            }else if (idTipo == TEXTO){
                this.finish();
                Intent intent = new Intent();
                intent.setClass(this, TelaExibeTexto.class);
                // NEW_TASK starts the text screen in a new task; this screen has already been
                // finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("texto", texto);
                startActivity(intent);

            }else if (Functions.verificaConexao(this) && idTipo == IMAGEM_LINK_EXTERNO) {
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Carregando...");
                pDialog.show();

                downloadImageTask = new DownloadImageTask();
                downloadImageTask.setOnFinishExecutionListener(this);
                // midia holds the image address from the campaign.
                downloadImageTask.execute(midia);
            }
        }else{
            // A null result shows a toast and leaves this activity on its base layout.
            Functions.exibeToast(this, "Houve um erro de rede ao recuperar o conteúdo dessa mensagem.");
        }

    }

    @Override
    public void onFinishBitmapExecution(Bitmap result) {
        // A failed image download closes the spinner and reuses the same network-error toast.
        if(result == null){
            this.pDialog.cancel();
            onFinishExecution(null);
            return;
        }
        int larguraImagem = result.getWidth();
        int alturaImagem = result.getHeight();
        setContentView(R.layout.activity_notification_handler);

        imageViewNotification = (ImageView)findViewById(R.id.imageViewNotification);
        // The tap on the image is what opens the external link in onClick.
        imageViewNotification.setOnClickListener(this);

        // Only images wider than the screen are scaled, keeping the aspect ratio. For example, a
        // 1080x720 image on a 720-pixel-wide screen gives porcentagem 0.6667 and novaAltura
        // round(480.0) = 480, so it shows at 720x480. Narrower images keep their original size.
        if(larguraImagem>larguraTela) {
            float porcentagem = (float) larguraTela / larguraImagem;
            float novaAlturaFloat = alturaImagem * porcentagem;
            int novaAltura = Math.round(novaAlturaFloat);

            /**
             * Tratando o tamanho final da imagem
             * Informação de Sistema
             */
            String retorno = "";
            retorno += "Imagem: " + larguraImagem + "X" + alturaImagem;
            retorno += "Tela: " + larguraTela + "X" + alturaTela;
            retorno += "Info: NA: " + novaAltura + " - %" + porcentagem;
            Log.i("Tela1",retorno);

            // The bitmap is re-encoded as JPEG at quality 100 and decoded again, so the scaling
            // works on a fresh decoded copy.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            Bitmap bitmapReduzido = BitmapFactory.decodeByteArray(byteArray,0,byteArray.length);
            // Scaling runs without filtering, to exactly the screen width and the computed height.
            result = Bitmap.createScaledBitmap(bitmapReduzido, larguraTela, novaAltura, false);
            // The view's layout size is set to match the scaled bitmap.
            imageViewNotification.getLayoutParams().width = larguraTela;
            imageViewNotification.getLayoutParams().height = novaAltura;
        }

        this.pDialog.cancel();
        imageViewNotification.setImageBitmap(result);
    }
}
