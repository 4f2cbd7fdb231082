/*
 * Downloads one image off the main thread: doInBackground decodes the stream of the first url into
 * a Bitmap, and onPostExecute hands it to the listener on the main thread. The listener must be
 * set before execute.
 */
package br.com.evmevex.autoescolasaiquirj.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Baixa a imagem de uma url e a entrega ao listener (null em caso de erro).
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private OnFinishExecutionListener listener;

    public void setOnFinishExecutionListener(OnFinishExecutionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream entrada = new URL(urls[0]).openStream()) {
            // decodeStream returns null for data that is not an image, so null reaches the
            // listener without any IOException.
            return BitmapFactory.decodeStream(entrada);
        } catch (IOException e) {
            Log.e("DownloadImageTask", "Erro ao baixar " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        listener.onFinishBitmapExecution(result);
    }
}
