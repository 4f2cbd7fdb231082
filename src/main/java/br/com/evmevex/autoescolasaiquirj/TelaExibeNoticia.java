/*
 * Shows a news page: onCreate inflates the layout, finds its WebView and loads the "url" extra of
 * the launching intent into it.
 */
package br.com.evmevex.autoescolasaiquirj;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

/**
 * Exibe a página da notícia recebida no extra "url".
 */
public class TelaExibeNoticia extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_exibe_noticia);

        WebView webViewNoticia = (WebView) findViewById(R.id.webViewNoticia);
        // getStringExtra gives null when the intent carries no "url" extra.
        webViewNoticia.loadUrl(getIntent().getStringExtra("url"));
    }
}
