/*
 * Tests the voucher mark popup. Opened with a mark type text and a message, it preselects radio
 * value "1" for that text. OK returns a JSONObject holding the text for the chosen radio value and
 * the unchanged message, then closes the popup.
 */
package kd.eafc.collect.formplugin.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class SortFormsTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void maskPopShowsTheMarkAndReturnsTheChosenTypeAndMessage() {
        Map<String, Object> params = new HashMap<>();
        params.put("PARAMS_TYPE", "文件缺失");
        params.put("PARAMS_MSG", "page 3 missing");
        FormView view = Host.open("eafc_voucher_mask_pop", params);
        assertEquals("1", view.getModel().getValue("eafc_radiogroupfield"));

        // Choosing "2" makes OK return the type text "其他" in place of the original.
        Host.setValue(view, "eafc_radiogroupfield", "2");
        Host.click(view, "btnok");
        JSONObject returned = (JSONObject) view.returnedData;
        assertEquals("其他", returned.getString("PARAMS_TYPE"));
        assertEquals("page 3 missing", returned.getString("PARAMS_MSG"));
        assertTrue(view.closed);
    }
}
