/*
 * Holds a fragment that inflates the atividade_pessoa_planejamento layout and returns it as its
 * view. It implements a click listener, but the switch in onClick has no cases, so every click is
 * ignored.
 */
package br.com.jaltezo.trabalhador.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.jaltezo.trabalhador.R;

public class AtividadePessoaPlanejamentoFragment extends Fragment implements View.OnClickListener {
  Bundle b;
  View rootview;
  private TabLayout tabLayout;
  long indicador = 1;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view is kept in rootview. Passing false means the container is used for layout
    // parameters only, and the fragment machinery does the attaching.
    this.rootview = inflater.inflate(R.layout.atividade_pessoa_planejamento, container, false);

    return this.rootview;
  }
  @Override
  public void onResume() {
    super.onResume();
  }
  @Override
  public void onClick(View view) {
    switch (view.getId()) {

    }
  }
}
