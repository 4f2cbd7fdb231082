package br.com.evmevex.autoescolasaiquirj;

import android.support.v7.app.ActionBarActivity;

/**
 * Primeira tela do aplicativo (launcher).
 */
public class Tela1 extends ActionBarActivity {
}
