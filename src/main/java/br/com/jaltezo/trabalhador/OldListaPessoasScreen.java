/*
 * Home activity that needs a stored user, sets up its toolbar and the inherited drawer, and shows
 * three tab fragments in a ViewPager. The toolbar's SearchView passes its text to searchText,
 * which forwards it to each tab fragment that already has a view. onAttachFragment points the tab
 * fields at the fragments the FragmentManager actually attaches, so after a restore the search
 * still reaches the live fragments and not the fresh ones made with the fields.
 */
package br.com.jaltezo.trabalhador;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import br.com.jaltezo.trabalhador.adapter.ViewPagerAdapter;
import br.com.jaltezo.trabalhador.fragment.DiaFragment;
import br.com.jaltezo.trabalhador.fragment.MesFragment;
import br.com.jaltezo.trabalhador.fragment.SemanaFragment;
import br.com.jaltezo.trabalhador.model.Usuario;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;

import java.util.Date;

/**
 * Home screen: the people whose activities are shown, by day, week and month (DiaFragment,
 * SemanaFragment, MesFragment), with the side menu of MenuScreen.
 */
public class OldListaPessoasScreen extends MenuScreen {

    /**
     * Fresh instances handed to the pager; onAttachFragment may later replace them with restored
     * ones.
     */
    public DiaFragment diaTab = new DiaFragment();
    public SemanaFragment semanaTab = new SemanaFragment();
    public MesFragment mesTab = new MesFragment();

    /** The day, week or month picked in the tabs; the fragments read and write it. */
    public Date dataSelecionada = new Date();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listapessoas_old_screen);
        // The user is read once and passed both to verificaUsuario, which finishes the screen when
        // it is null, and to configMenu for the drawer header. finish() does not stop onCreate, so
        // the setup below still runs.
        final Usuario ca = JaltezoUtils.getUser(context);
        verificaUsuario(ca);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Pessoas");
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Scroll flags of 0 keep the toolbar fixed instead of letting it scroll away with the
        // content.
        params.setScrollFlags(0);
        setSupportActionBar(toolbar);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appLayout);
        // A zero target elevation removes the shadow under the app bar.
        appBarLayout.setTargetElevation(0);
        configMenu(toolbar, ca);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Tabs keep the order they are added in: position 0 is DIA, 1 is SEMANA, 2 is MÊS.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(diaTab, "DIA");
        adapter.addFragment(semanaTab, "SEMANA");
        adapter.addFragment(mesTab, "MÊS");
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#f9c623"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on each resume, so coming back to this screen after the stored user is
        // gone closes it.
        if (JaltezoUtils.getUser(context) == null) {
            finish();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Matching by type keeps each field on the attached fragment; any other fragment type
        // changes nothing.
        if (fragment instanceof DiaFragment) diaTab = (DiaFragment) fragment;
        else if (fragment instanceof SemanaFragment) semanaTab = (SemanaFragment) fragment;
        else if (fragment instanceof MesFragment) mesTab = (MesFragment) fragment;
    }

    /** Called by DiaFragment when its arrows move the day strip; the tabs read dataSelecionada when shown. */
    public void changeDia() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.btnSearch);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchText(query);
                // Returning false lets the SearchView also carry out its own default submit
                // action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only a cleared box refilters while typing, with "", bringing back the full
                // lists; other text waits for submit.
                if (newText.length() == 0) {
                    searchText("");
                }
                return true;
            }
        });
        return true;
    }

    /** Narrows each tab's list by name; a tab not built yet loads its full list when it is. */
    public void searchText(String text) {
        if (diaTab.getView() != null) diaTab.searchText(text);
        if (semanaTab.getView() != null) semanaTab.searchText(text);
        if (mesTab.getView() != null) mesTab.searchText(text);
    }
}
