package br.com.evmevex.autoescolasaiquirj.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class UsuarioDAO {

    private GenericDAO genericDAO;

    public UsuarioDAO(Context context) {
        genericDAO = new GenericDAO(context, "usuario");
    }

    /**
     * Retorna o aluno guardado no banco de dados, ou null quando ninguém está logado.
     */
    public Usuario obter() {
        ArrayList<Bundle> usuarios = genericDAO.listar(null);
        if (usuarios == null) {
            return null;
        }
        return new Usuario(usuarios.get(0).getInt("id"));
    }
}
