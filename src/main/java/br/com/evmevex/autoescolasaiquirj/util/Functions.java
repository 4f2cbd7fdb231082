/*
 * Static helpers for screens: a check for an active connected network, the current time as text,
 * and a long toast.
 */
package br.com.evmevex.autoescolasaiquirj.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Functions {

    /**
     * Verifica se há uma rede ativa e conectada.
     */
    public static boolean verificaConexao(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, as in airplane mode, and the method then returns
        // false.
        NetworkInfo rede = connectivityManager.getActiveNetworkInfo();
        return rede != null && rede.isConnected();
    }

    /**
     * Data e hora atuais, no formato yyyy-MM-dd HH:mm:ss.
     */
    public static String agora() {
        // Locale.US keeps ASCII digits on any device locale, and the fixed-width fields make these
        // strings sort in time order.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static void exibeToast(Context context, String mensagem) {
        Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
    }
}
