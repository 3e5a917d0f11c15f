/*
 * Turns a stored diagnostic case record into labelled, readable sections for display. A fixed JSON
 * spec lists the sections and their fields. Each field names a key, a label, a source (row, result
 * or request) and an optional fallback key. The spec also holds option maps that turn stored codes
 * into Spanish labels, plus a list of yes/no fields. sections reads the record and its embedded
 * request_json and result_json, resolves each field's value, renders it through format, and keeps
 * only fields and sections that end up non-empty. Both public methods parse the spec again on
 * every call.
 */
package com.soldedex.gestion;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticPresenter {
  /**
   * Each field entry is an array [key, label, source, optional fallback key]; "options" maps a
   * field key to a code-to-label object, and "booleans" lists keys shown as Sí or No.
   */
  private static final String SPEC = "{\"sections\":[{\"title\":\"Datos del caso\",\"fields\":[[\"reference_code\",\"Referencia\",\"row\",\"reference\"],[\"status\",\"Estado\",\"row\"],[\"guardian_name\",\"Responsable\",\"row\",\"guardianName\"],[\"email\",\"Correo\",\"row\",\"email\"],[\"phone\",\"Celular\",\"row\",\"phone\"],[\"city\",\"Ciudad o sector\",\"row\",\"city\"],[\"dog_name\",\"Nombre del perro\",\"row\",\"dogName\"],[\"breed\",\"Raza o cruce\",\"row\",\"breed\"],[\"created_at\",\"Recibido\",\"row\"]]},{\"title\":\"Orientación preliminar\",\"fields\":[[\"route\",\"Ruta sugerida\",\"result\",\"suggested_route\"],[\"priorityLabel\",\"Prioridad de atención\",\"result\",\"priority_label\"],[\"format\",\"Alcance orientativo\",\"result\"],[\"summary\",\"Resumen del caso\",\"result\"],[\"priorities\",\"Prioridades de trabajo\",\"result\"],[\"alert\",\"Precauciones\",\"result\"],[\"disclaimer\",\"Alcance de esta orientación\",\"result\"]]},{\"title\":\"Perfil del perro\",\"fields\":[[\"ageRange\",\"Edad aproximada\",\"request\"],[\"dogSize\",\"Tamaño\",\"request\"],[\"dogSex\",\"Sexo\",\"request\"],[\"neutered\",\"Estado reproductivo\",\"request\"],[\"origin\",\"Cómo llegó a la familia\",\"request\"],[\"timeWithFamily\",\"Tiempo con la familia\",\"request\"]]},{\"title\":\"Salud y rutina\",\"fields\":[[\"lastVetCheck\",\"Última revisión veterinaria\",\"request\"],[\"hoursAlone\",\"Tiempo solo al día\",\"request\"],[\"dailyActivity\",\"Actividad y paseos diarios\",\"request\"],[\"sleepQuality\",\"Descanso habitual\",\"request\"],[\"healthNotes\",\"Salud y cambios físicos\",\"request\"],[\"household\",\"Personas y animales con quienes convive\",\"request\"]]},{\"title\":\"Situación y seguridad\",\"fields\":[[\"concerns\",\"Situaciones que desea trabajar\",\"request\"],[\"duration\",\"Desde cuándo ocurre\",\"request\"],[\"frequency\",\"Frecuencia\",\"request\"],[\"intensity\",\"Intensidad percibida\",\"request\"],[\"biteHistory\",\"Antecedentes de mordida\",\"request\"],[\"suddenChange\",\"Cambio repentino de conducta\",\"request\"],[\"painSigns\",\"Dolor o cambios físicos recientes\",\"request\"],[\"vulnerablePeople\",\"Convive con personas vulnerables\",\"request\"]]},{\"title\":\"Contexto y objetivos familiares\",\"fields\":[[\"triggers\",\"Qué ocurre antes de la conducta\",\"request\"],[\"bodySignals\",\"Señales corporales observadas\",\"request\"],[\"familyResponse\",\"Respuesta de la familia y desenlace\",\"request\"],[\"previousStrategies\",\"Estrategias que ya probaron\",\"request\"],[\"context\",\"Situación reciente\",\"request\"],[\"desiredGoal\",\"Qué desea lograr la familia\",\"request\"]]}],\"options\":{\"status\":{\"new\":\"Nuevo\",\"contacted\":\"Contactado\",\"scheduled\":\"Agendado\",\"in_process\":\"Proceso iniciado\",\"closed\":\"Cerrado\",\"archived\":\"Archivado\"},\"ageRange\":{\"2-4\":\"2 a 4 meses\",\"5-8\":\"5 a 8 meses\",\"9-18\":\"9 a 18 meses\",\"19-84\":\"Adulto\",\"85+\":\"Mayor de 7 años\"},\"dogSize\":{\"small\":\"Pequeño\",\"medium\":\"Mediano\",\"large\":\"Grande\",\"giant\":\"Gigante\"},\"dogSex\":{\"male\":\"Macho\",\"female\":\"Hembra\",\"unknown\":\"No informado\"},\"neutered\":{\"yes\":\"Esterilizado\",\"no\":\"No esterilizado\",\"unknown\":\"No informado\"},\"origin\":{\"breeder\":\"Criador o camada conocida\",\"adoption\":\"Adopción o fundación\",\"rescue\":\"Rescate de calle\",\"gift\":\"Regalo o familiar\",\"unknown\":\"Origen desconocido\"},\"timeWithFamily\":{\"less-month\":\"Menos de un mes\",\"1-6-months\":\"Entre 1 y 6 meses\",\"6-24-months\":\"Entre 6 meses y 2 años\",\"more-2-years\":\"Más de 2 años\",\"since-puppy\":\"Desde cachorro\"},\"lastVetCheck\":{\"0-6\":\"Hace menos de 6 meses\",\"6-12\":\"Entre 6 y 12 meses\",\"more-12\":\"Hace más de un año\",\"never\":\"Nunca o no lo recuerda\"},\"hoursAlone\":{\"0-2\":\"0 a 2 horas\",\"3-5\":\"3 a 5 horas\",\"6-8\":\"6 a 8 horas\",\"9+\":\"Más de 8 horas\",\"variable\":\"Variable\"},\"dailyActivity\":{\"low\":\"Menos de 30 minutos\",\"medium\":\"Entre 30 y 90 minutos\",\"high\":\"Más de 90 minutos\",\"irregular\":\"Sin rutina estable\"},\"sleepQuality\":{\"good\":\"Descansa con facilidad\",\"light\":\"Se despierta ante estímulos\",\"poor\":\"Le cuesta dormir o relajarse\",\"unknown\":\"No informado\"},\"duration\":{\"new\":\"Menos de un mes\",\"months\":\"Entre 1 y 6 meses\",\"long\":\"Más de 6 meses\",\"always\":\"Desde que llegó a casa\"},\"frequency\":{\"occasional\":\"Ocasionalmente\",\"weekly\":\"Varias veces por semana\",\"daily\":\"Todos los días\",\"multiple\":\"Varias veces al día\"},\"intensity\":{\"1\":\"1 de 5 · Leve\",\"2\":\"2 de 5 · Manejable\",\"3\":\"3 de 5 · Interfiere con la convivencia\",\"4\":\"4 de 5 · Difícil de controlar\",\"5\":\"5 de 5 · Existe riesgo\"},\"biteHistory\":{\"none\":\"No ha intentado morder\",\"warning\":\"Marcaje o intento de mordida\",\"contact\":\"Mordida sin lesión importante\",\"injury\":\"Mordida con lesión o atención\"},\"concerns\":{\"toileting\":\"Control de esfínteres\",\"puppy_biting\":\"Mordisqueo de cachorro\",\"routines\":\"Rutinas y calma en casa\",\"basic_skills\":\"Señales y habilidades básicas\",\"walking\":\"Paseos difíciles\",\"alone\":\"Dificultad al quedarse solo\",\"fear\":\"Miedo o inseguridad\",\"reactivity\":\"Reactividad a perros o personas\",\"aggression\":\"Amenazas, intentos de mordida o agresividad\",\"other\":\"Otra situación\"}},\"booleans\":[\"suddenChange\",\"painSigns\",\"vulnerablePeople\"]}";

  private DiagnosticPresenter() {}

  /**
   * Accepts an already parsed object or JSON text; null, other types and unparsable text all give
   * an empty object, so later opt lookups return null instead of throwing.
   */
  private static JSONObject object(Object raw) {
    if (raw instanceof JSONObject) return (JSONObject) raw;
    if (raw instanceof String) {
      try {
        return new JSONObject((String) raw);
      } catch (Exception ignored) {
        return new JSONObject();
      }
    }
    return new JSONObject();
  }

  /**
   * Null and JSON null become the empty string; anything else is stringified and trimmed.
   */
  private static String plain(Object value) {
    if (value == null || value == JSONObject.NULL) return "";
    return String.valueOf(value).trim();
  }

  /**
   * Because plain trims, whitespace-only text also counts as blank.
   */
  private static boolean blank(Object value) {
    return value == null || value == JSONObject.NULL || plain(value).isEmpty();
  }

  /**
   * Checks run in a fixed order: blank input gives "", then boolean keys, then nested objects,
   * then arrays as bullet lines, then scalars mapped through the key's options.
   */
  public static String format(String key, Object value) throws JSONException {
    if (blank(value)) return "";
    JSONObject spec = new JSONObject(SPEC);
    // Keys without an options entry, such as "summary", get null here, so their values pass
    // through as trimmed text.
    JSONObject options = spec.getJSONObject("options").optJSONObject(key);
    JSONArray booleans = spec.getJSONArray("booleans");
    // The boolean check comes before the type checks, and the text is lowercased with Locale.ROOT,
    // so "SI" becomes "si" and renders "Sí", while "maybe" renders "No informado".
    for (int index = 0; index < booleans.length(); index++) {
      if (key.equals(booleans.getString(index))) {
        String text = plain(value).toLowerCase(Locale.ROOT);
        if (Arrays.asList("true", "1", "yes", "sí", "si").contains(text)) return "Sí";
        if (Arrays.asList("false", "0", "no").contains(text)) return "No";
        return "No informado";
      }
    }
    // A nested object has no rendering; returning "" makes sections drop the field.
    if (value instanceof JSONObject) return "";
    if (value instanceof JSONArray) {
      // The linked set keeps first-seen order and merges repeats, so ["fear","fear","walking"]
      // becomes two bullets, and several unknown codes collapse into one "Otra situación
      // informada" bullet; an array with only blank or nested items yields "".
      LinkedHashSet<String> values = new LinkedHashSet<>();
      JSONArray array = (JSONArray) value;
      for (int index = 0; index < array.length(); index++) {
        Object item = array.opt(index);
        if (item instanceof JSONObject || item instanceof JSONArray || blank(item)) continue;
        String text = plain(item);
        if (options != null) text = options.optString(text, "Otra situación informada");
        values.add("• " + text);
      }
      return String.join("\n", values);
    }
    String text = plain(value);
    // A scalar code missing from an existing options map shows "No informado", unlike unknown
    // array items; for example, intensity 3 maps to its label, while 7 does not.
    if (options == null) return text;
    return options.optString(text, "No informado");
  }

  /**
   * record must not be null; the result keeps spec order as [{title, fields: [{key, label,
   * value}]}].
   */
  public static JSONArray sections(JSONObject record) throws JSONException {
    JSONObject request = object(record.opt("request_json"));
    JSONObject result = object(record.opt("result_json"));
    JSONObject spec = new JSONObject(SPEC);
    JSONArray sectionList = new JSONArray();
    JSONArray sections = spec.getJSONArray("sections");
    for (int sectionIndex = 0; sectionIndex < sections.length(); sectionIndex++) {
      JSONObject section = sections.getJSONObject(sectionIndex);
      JSONArray fields = section.getJSONArray("fields");
      JSONArray sectionFields = new JSONArray();
      for (int index = 0; index < fields.length(); index++) {
        JSONArray field = fields.getJSONArray(index);
        String key = field.getString(0);
        String source = field.getString(2);
        // "row" reads the record itself, "result" the parsed result_json, and any other source the
        // parsed request_json.
        Object value = (source.equals("row") ? record : (source.equals("result") ? result : request)).opt(key);
        // The fallback key is tried only when the primary value is blank and the entry has a
        // fourth element; for example, a missing result route is read from the record's
        // suggested_route.
        if (blank(value) && field.length() > 3) {
          // Result fields fall back to the record, the reference to the result, the rest to the request.
          String fallback = field.getString(3);
          value =
              source.equals("result")
                  ? record.opt(fallback)
                  : (key.equals("reference_code") ? result.opt(fallback) : request.opt(fallback));
        }
        // The primary key, not the fallback key, drives formatting, so a fallback value is
        // translated with the primary key's options and boolean rules.
        String text = format(key, value);
        // An empty rendering, from blank input or a nested object, leaves the field out.
        if (!text.isEmpty()) {
          sectionFields.put(new JSONObject().put("key", key).put("label", field.getString(1)).put("value", text));
        }
      }
      // A section with no visible fields is omitted, so a record with nothing to show yields an
      // empty array.
      if (sectionFields.length() > 0) {
        sectionList.put(new JSONObject().put("title", section.getString("title")).put("fields", sectionFields));
      }
    }
    return sectionList;
  }
}
