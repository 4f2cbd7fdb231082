/*
 * Robolectric tests run GenericDAO and UsuarioDAO against the app's real SQLite file: one inserts
 * two notificacoes rows, edits one and checks the other is unchanged; the other checks that obter
 * returns null until a usuario row exists.
 */
package br.com.evmevex.autoescolasaiquirj.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listarEEditar() {
        GenericDAO dao = new GenericDAO(context, "notificacoes");
        // An empty table yields null rather than an empty list.
        assertNull(dao.listar("id = 1"));
        dao.inserir(notificacao(1));
        dao.inserir(notificacao(2));

        // The listed Bundle holds every column, so editar below rewrites id, texto and the NULL
        // titulo and data along with status.
        Bundle primeira = dao.listar("id = 1").get(0);
        primeira.putInt("status", 1);
        dao.editar(primeira, 1);

        assertEquals(1, dao.listar("id = 1").get(0).getInt("status"));
        // Row 2 keeping status 0 shows that the "id = ?" clause limits the update to row 1.
        assertEquals(0, dao.listar("id = 2").get(0).getInt("status"));
        assertEquals("texto 2", dao.listar("id = 2").get(0).getString("texto"));
    }

    @Test
    public void obterRetornaOAlunoGuardado() {
        UsuarioDAO usuarioDAO = new UsuarioDAO(context);
        assertNull(usuarioDAO.obter());
        Bundle aluno = new Bundle();
        aluno.putInt("id", 7);
        new GenericDAO(context, "usuario").inserir(aluno);
        assertEquals(7, usuarioDAO.obter().getId());
    }

    /**
     * titulo and data stay unset, so they are stored as NULL.
     */
    private Bundle notificacao(int id) {
        Bundle notificacao = new Bundle();
        notificacao.putInt("id", id);
        notificacao.putString("texto", "texto " + id);
        notificacao.putInt("status", 0);
        return notificacao;
    }
}
