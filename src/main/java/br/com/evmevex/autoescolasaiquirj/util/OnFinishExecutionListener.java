package br.com.evmevex.autoescolasaiquirj.util;

import android.graphics.Bitmap;

/**
 * Recebe o resultado de um DownloadTask ou de um DownloadImageTask (null em caso de erro).
 */
public interface OnFinishExecutionListener {

    void onFinishExecution(String result);

    void onFinishBitmapExecution(Bitmap result);
}
