package kd.tmc.ifm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.EntityStore;

/**
 * Loads the example data file (user 1 at org 1, the settlement center's org) before each test; a test that needs
 * other data edits data() and loads it.
 */
public abstract class ReportTestBase {

    @BeforeEach
    void loadExample() {
        load(data());
    }

    /** A fresh copy of /example-data.json. */
    protected static JSONObject data() {
        try (InputStream in = ReportTestBase.class.getResourceAsStream("/example-data.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void load(JSONObject data) {
        EntityStore.load(new ByteArrayInputStream(data.toJSONString().getBytes(StandardCharsets.UTF_8)));
        RequestContext.get().setCurrUserId(1);
        RequestContext.get().setOrgId(1);
    }

    protected static ReportView open(String formId) {
        return Host.open(formId, "ifm", null);
    }

    /** Today plus the given days, at 00:00, as the data file's "today+N" dates. */
    protected static Date day(int days) {
        return Date.from(LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    protected static DynamicObject row(ReportView view, int index) {
        return Host.rows(view).get(index);
    }

    /** Compares amounts by value, whatever their scale or number type. */
    protected static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(EntityStore.num(actual)), expected + " <> " + actual);
    }
}
