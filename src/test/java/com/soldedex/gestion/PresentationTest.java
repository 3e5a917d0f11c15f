/*
 * Plain JVM tests of the text helpers that sit between API values and the screen. DateFormats
 * converts dates both ways, DiagnosticPresenter builds labelled sections from a diagnostic record,
 * and UiText.fieldValue turns a stored value into display text according to its key.
 */
package com.soldedex.gestion;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PresentationTest {
    /**
     * display rewrites year-first dates inside free text into day-first form, drops seconds,
     * accepts a T separator and keeps date-only values date-only. A date joined to a letter, slash
     * or dash is left alone, and null gives an empty string. toApi trims, reverses the conversion,
     * and returns non-date text trimmed but otherwise unchanged.
     */
    @Test public void datesAreShownInsideTextAndSentBackInApiForm() {
        assertEquals("Clase 05/03/2024 14:30 y 06/03/2024 09:05, fin 07/03/2024.",
                DateFormats.display("Clase 2024-03-05 14:30:15 y 2024-03-06T09:05, fin 2024-03-07."));
        for (String joined : new String[]{"ref2024-03-05", "a/2024-03-05", "2024-03-05-1", "2024-03-05/2"}) assertEquals(joined, DateFormats.display(joined));
        assertEquals("", DateFormats.display(null));
        assertEquals("2024-03-05 14:30", DateFormats.toApi(" 05/03/2024 14:30 "));
        assertEquals("2024-03-05", DateFormats.toApi(DateFormats.display("2024-03-05")));
        assertEquals("mañana", DateFormats.toApi(" mañana "));
    }

    /**
     * request_json arrives as a quoted JSON string inside the record. A blank reference_code falls
     * back to result_json.reference, and a blank guardian_name falls back to the request's
     * guardianName. Concerns are deduplicated, unknown ones collapse into a single "other" line
     * and empty ones are dropped. 0 and "Si" become No and Sí, unknown codes show "No informado",
     * and the blank healthNotes and empty summary add nothing.
     */
    @Test public void diagnosticSectionsUseFallbacksLabelsAndDropEmptySections() throws Exception {
        JSONObject record = new JSONObject("{status:'contacted',reference_code:'',guardian_name:'  ',suggested_route:'Ruta A',"
                + "result_json:{reference:'AY-1',summary:{}},request_json:" + JSONObject.quote("{guardianName:'Ana',dogSize:'large',origin:'marte',"
                + "concerns:['fear','x','y','fear',''],suddenChange:0,painSigns:'Si',vulnerablePeople:'tal vez',healthNotes:' '}") + "}");
        StringBuilder text = new StringBuilder();
        JSONArray sections = DiagnosticPresenter.sections(record);
        for (int s = 0; s < sections.length(); s++) {
            text.append("# ").append(sections.getJSONObject(s).getString("title")).append('\n');
            JSONArray fields = sections.getJSONObject(s).getJSONArray("fields");
            for (int f = 0; f < fields.length(); f++) text.append(fields.getJSONObject(f).getString("label")).append(": ").append(fields.getJSONObject(f).getString("value")).append('\n');
        }
        assertEquals("# Datos del caso\nReferencia: AY-1\nEstado: Contactado\nResponsable: Ana\n"
                + "# Orientación preliminar\nRuta sugerida: Ruta A\n"
                + "# Perfil del perro\nTamaño: Grande\nCómo llegó a la familia: No informado\n"
                + "# Situación y seguridad\nSituaciones que desea trabajar: • Miedo o inseguridad\n• Otra situación informada\n"
                + "Cambio repentino de conducta: No\nDolor o cambios físicos recientes: Sí\nConvive con personas vulnerables: No informado\n", text.toString());
    }

    /**
     * Flag keys turn true, 1, "false" and "" into Sí or No; status codes get labels and unknown
     * codes pass through. The same code under a non-status key is not translated, and numbers are
     * shown through their string form.
     */
    @Test public void fieldValueLabelsCodesAndFlagsByKey() {
        assertEquals("", UiText.fieldValue("notes", null));
        assertEquals("", UiText.fieldValue("notes", JSONObject.NULL));
        assertEquals("Sí", UiText.fieldValue("is_certificate", true));
        assertEquals("Sí", UiText.fieldValue("family_visible", 1));
        assertEquals("No", UiText.fieldValue("can_request_schedule", "false"));
        assertEquals("No", UiText.fieldValue("is_certificate", ""));
        assertEquals("Proceso iniciado", UiText.fieldValue("status", "in_process"));
        assertEquals("codigo_nuevo", UiText.fieldValue("status", "codigo_nuevo"));
        assertEquals("completed", UiText.fieldValue("notes", "completed"));
        assertEquals("12.5", UiText.fieldValue("agreed_price", 12.5));
    }
}
