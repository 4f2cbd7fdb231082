/*
 * Shows plain text: onCreate inflates the layout and puts the "texto" extra of the launching
 * intent into its TextView.
 */
package br.com.evmevex.autoescolasaiquirj;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

/**
 * Exibe o texto recebido no extra "texto".
 */
public class TelaExibeTexto extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the lookup returns null.
        setContentView(R.layout.activity_tela_exibe_texto);

        TextView textViewTexto = (TextView) findViewById(R.id.textViewTexto);
        textViewTexto.setText(getIntent().getStringExtra("texto"));
    }
}
