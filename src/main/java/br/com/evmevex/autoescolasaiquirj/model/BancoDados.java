/*
 * Opens the app's autoescola.db file through SQLiteOpenHelper, which calls onCreate only when the
 * file does not exist yet, building the usuario and notificacoes tables there.
 */
package br.com.evmevex.autoescolasaiquirj.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Banco de dados SQLite do aplicativo.
 */
public class BancoDados extends SQLiteOpenHelper {

    private static final String NOME = "autoescola.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, not onCreate, on devices that
     * already have the file.
     */
    private static final int VERSAO = 1;

    public BancoDados(Context context) {
        super(context, NOME, null, VERSAO);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE usuario (id INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE notificacoes (id INTEGER PRIMARY KEY, titulo TEXT, texto TEXT, data TEXT, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
