/*
 * Downloads the text of one url off the main thread and hands it to the listener on the main
 * thread in onPostExecute; the listener must be set before execute.
 */
package br.com.evmevex.autoescolasaiquirj.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Baixa o texto de uma url e o entrega ao listener (null em caso de erro).
 */
public class DownloadTask extends AsyncTask<String, Void, String> {

    private OnFinishExecutionListener listener;

    public void setOnFinishExecutionListener(OnFinishExecutionListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        try (InputStream entrada = new URL(urls[0]).openStream()) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body gives "", leaving null only for an IOException.
            Scanner scanner = new Scanner(entrada, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            Log.e("DownloadTask", "Erro ao baixar " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onFinishExecution(result);
    }
}
