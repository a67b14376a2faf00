package br.com.jaltezo.trabalhador;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.OriginProducts;
import br.com.jaltezo.trabalhador.model.Products;
import br.com.jaltezo.trabalhador.utils.Var;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static br.com.jaltezo.trabalhador.ActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The destination of an internal sale (sold_kind intern) on NewAtividadeConclusao, and what the upload sends for it. */
public class ActivityDestinyTest extends ServerTest {

    @Before
    public void farm() throws Exception {
        AlertDialogManager.dismissDialog();
        AlertDialogManager.setPasso(0);
        syncReferenceData();
    }

    static void pick(String text) {
        tap((ListView) dialogView().findViewById(R.id.lv_recursosdisponiveis), text);
    }

    /** A planned internal sale of 500 sc of "Soja em grão" at 120. */
    static NewAtividadeConclusao soldSoy() {
        NewAtividadeConclusao nac = startNew(true, 104, Var.CROP_ACTIVITY, 0, 11).get();
        nac.findViewById(R.id.fabSettings).performClick();
        tap((ListView) dialogView().findViewById(R.id.lv_produtos), "Soja em grão");
        View d = dialogView();
        ((TextView) d.findViewById(R.id.txtItemA)).setText("120");
        ((TextView) d.findViewById(R.id.txtItemB)).setText("500");
        d.findViewById(R.id.btnConfirm).performClick();
        return nac;
    }

    /** The destination of a sold production (internal sale or transfer): a supply, then another production and its product; the destination rows are built and POSTed. */
    @Test
    public void internalSaleGoesToSupplyOrToAnotherProduction() throws Exception {
        NewAtividadeConclusao nac = soldSoy();
        AtividadesLavouras atv = AtividadesLavouras.listAll(AtividadesLavouras.class).get(0);

        // the supply: picked once, saved, and shown with the sold product's figures
        click(nac, "Clique aqui para selecionar");
        pick("Semente de soja");
        assertEquals(52, AtividadesLavouras.findById(AtividadesLavouras.class, atv.getId()).getDestiny_supply_id());
        assertTrue(hasText(cell(nac, "Semente de soja"), "Quantidade: 500 - Val.Unit: 120 - Val.Total: 60000"));

        // another production: first the unit of the linked sub-kind's kind, then one of its products
        cell(nac, "Destino da produção").findViewById(R.id.rdoOutra).performClick();
        click(nac, "Produto destino");
        assertEquals("Selecione a Produção", toast());
        click(nac, "Produção destino");
        pick("Unidade de secagem");
        assertTrue(hasText(cell(nac, "Produção destino"), "Unidade de secagem"));
        click(nac, "Produto destino");
        pick("Soja úmida");
        atv = AtividadesLavouras.findById(AtividadesLavouras.class, atv.getId());
        assertEquals(31, atv.getDestiny_crop_id());
        assertEquals(41, atv.getDestiny_product_id());
        List<AtividadeProdutos> dest = AtividadeProdutos.find(AtividadeProdutos.class, " atvpdestino = ? order by prodcodigo", "1");
        assertEquals(2, dest.size());
        assertEquals(41, dest.get(0).getProd_codigo());
        assertEquals(500.0, dest.get(0).getSold_amount(), 0.001);
        assertEquals(42, dest.get(1).getProd_codigo());
        assertEquals(450.0, dest.get(1).getSold_amount(), 0.001);
        assertTrue(hasText(cell(nac, "Produto destino"), "Soja úmida"));

        // the plan is concluded: the upload names the production and its product rows, not the supply
        click(nac, "Ana Souza");
        View d = dialogView();
        ((TextView) d.findViewById(R.id.txtInicio)).setText("07h00");
        ((TextView) d.findViewById(R.id.txtFim)).setText("11h00");
        d.findViewById(R.id.btnConfEdtAtv).performClick();
        shadowOf(nac).clickMenuItem(R.id.btnOk);
        waitFinished(nac);
        List<Map<String, Object>> onServer = server.records("day_crop_activities");
        Map<String, Object> sent = onServer.get(onServer.size() - 1);
        assertEquals(104L, sent.get("sub_kind_activity_id"));
        assertEquals(31L, sent.get("destiny_crop_id"));
        assertFalse(sent.containsKey("destiny_supply_id"));
        Map<Object, Object> firstById = new java.util.TreeMap<>();
        for (Object o : (List<?>) sent.get("activity_destiny_products"))
            firstById.put(((Map<?, ?>) o).get("product_id"), ((Map<?, ?>) o).get("first"));
        assertEquals("{41=true, 42=null}", firstById.toString());
    }

    /** The destination chain: a product made from the first successor is split from it by its own rate. */
    @Test
    public void secondSuccessorIsSplitFromTheFirst() {
        new Products(43, 31, false, "Soja ensacada", "kg").save();
        OriginProducts bagged = new OriginProducts();
        bagged.setProd_codigo(43);
        bagged.setOrigin_id(42);
        bagged.setRate(0.5);
        bagged.save();
        NewAtividadeConclusao nac = soldSoy();
        cell(nac, "Destino da produção").findViewById(R.id.rdoOutra).performClick();
        click(nac, "Produção destino");
        pick("Unidade de secagem");
        click(nac, "Produto destino");
        pick("Soja úmida");
        List<AtividadeProdutos> dest = AtividadeProdutos.find(AtividadeProdutos.class, " atvpdestino = ? order by prodcodigo", "1");
        assertEquals(3, dest.size());
        assertEquals(43, dest.get(2).getProd_codigo());
        assertEquals(225.0, dest.get(2).getSold_amount(), 0.001);
        assertEquals(60000.0 / 225, dest.get(2).getUnit_value(), 0.001);
        assertEquals(60000.0, dest.get(2).getTotal_value(), 0.001);
    }
}
