/*
 * Holds only the id of a student row from the usuario table.
 */
package br.com.evmevex.autoescolasaiquirj.model;

/**
 * Aluno logado no aplicativo.
 */
public class Usuario {

    private int id;

    public Usuario(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
