/*
 * Maps Bundles to rows of the one table named at construction: inserir and editar turn a Bundle
 * into ContentValues through valores, and listar turns each cursor row back into a Bundle keyed by
 * column name. Every call opens the database from its BancoDados helper and closes it before
 * returning, so no connection is held between calls.
 */
package br.com.evmevex.autoescolasaiquirj.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Acesso a uma tabela do banco: cada chave de um Bundle é uma coluna.
 */
public class GenericDAO {

    private BancoDados bancoDados;
    private String tabela;

    public GenericDAO(Context context, String tabela) {
        this.bancoDados = new BancoDados(context);
        this.tabela = tabela;
    }

    public void inserir(Bundle dados) {
        SQLiteDatabase db = bancoDados.getWritableDatabase();
        db.insert(tabela, null, valores(dados));
        db.close();
    }

    /**
     * Retorna as linhas que atendem ao where, ou null quando nenhuma atende.
     */
    public ArrayList<Bundle> listar(String where) {
        SQLiteDatabase db = bancoDados.getReadableDatabase();
        // Null columns select every column, and the where string is used as raw SQL with no bound
        // arguments; a null where returns every row.
        Cursor cursor = db.query(tabela, null, where, null, null, null, null);
        ArrayList<Bundle> lista = new ArrayList<Bundle>();
        while (cursor.moveToNext()) {
            Bundle linha = new Bundle();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Only INTEGER cells become ints; every other cell, including a NULL one, is read
                // with getString, so a NULL titulo comes back as a null string under its key.
                if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                    linha.putInt(cursor.getColumnName(i), cursor.getInt(i));
                } else {
                    linha.putString(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            lista.add(linha);
        }
        cursor.close();
        db.close();
        // An empty result gives null, not an empty list, so callers check for null before get(0);
        // listar("id = 1") on an empty table returns null.
        return lista.isEmpty() ? null : lista;
    }

    public void editar(Bundle dados, int id) {
        SQLiteDatabase db = bancoDados.getWritableDatabase();
        // Only rows whose id equals the argument change; if dados also holds an "id" key, that
        // column is rewritten too.
        db.update(tabela, valores(dados), "id = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    private ContentValues valores(Bundle dados) {
        ContentValues valores = new ContentValues();
        for (String coluna : dados.keySet()) {
            Object valor = dados.get(coluna);
            // Integers keep their type; any other value is stored as its toString text, so a Long
            // 5 becomes "5", and a null value stays null.
            if (valor instanceof Integer) {
                valores.put(coluna, (Integer) valor);
            } else {
                valores.put(coluna, valor == null ? null : valor.toString());
            }
        }
        return valores;
    }
}
