/*
 * Turns internal field keys and stored codes into Spanish text for display, using fixed string
 * switches and no shared state. detailKeys gives, per table name, an ordered list of field keys in
 * a short or a full variant. For each such key, label supplies the caption and fieldValue formats
 * a raw value. fieldValue sends coded fields through valueLabel and shows flag fields as Sí/No, so
 * the three methods can be combined without any call order.
 */
package com.soldedex.gestion;

import java.util.Arrays;

import org.json.JSONObject;

public final class UiText {
    /**
     * The private constructor blocks instances, since every member is static.
     */
    private UiText() {}

    /**
     * Maps a field key to its caption by exact, case-sensitive match; a null key throws
     * NullPointerException from the String switch. An unknown key gets the generic "Dato del caso"
     * rather than the key itself, so a new field left out of this switch still shows, only under
     * that shared caption. Some captions repeat on purpose of the mapping: "phone" and
     * "guardian_phone" both give "Celular", and "email" and "guardian_email" both give "Correo".
     */
    public static String label(String key) {
        return switch (key) {
            case "email" -> "Correo";
            case "phone" -> "Celular";
            case "role" -> "Rol";
            case "city" -> "Ciudad o sector";
            case "status" -> "Estado";
            case "notes" -> "Notas";
            case "change_note" -> "Motivo o mensaje para la familia";
            case "dog_name" -> "Nombre del perro";
            case "breed" -> "Raza o cruce";
            case "age_text" -> "Edad";
            case "sex" -> "Sexo";
            case "neutered" -> "Estado reproductivo";
            case "health_notes" -> "Salud";
            case "behavior_notes" -> "Conducta y antecedentes";
            case "family_goals" -> "Objetivos familiares";
            case "plan_name" -> "Plan";
            case "route_name" -> "Ruta educativa";
            case "session_number" -> "Número de clase";
            case "total_sessions" -> "Número de clases";
            // The date and time format in this caption and the similar ones is only text; nothing
            // in this class checks any value against it.
            case "started_on" -> "Inicio (AAAA-MM-DD)";
            case "goals" -> "Objetivos";
            case "expected_end_on" -> "Final estimado (AAAA-MM-DD)";
            case "title" -> "Título";
            case "event_type" -> "Tipo de actividad";
            case "location" -> "Lugar o dirección";
            case "modality" -> "Modalidad";
            case "start_at" -> "Inicio (AAAA-MM-DD HH:MM)";
            case "end_at" -> "Final (AAAA-MM-DD HH:MM)";
            case "requester_name" -> "Solicitante";
            case "requester_phone" -> "Celular de contacto";
            case "requester_email" -> "Correo del solicitante";
            case "requester_dog_name" -> "Perro de la solicitud";
            case "agreed_price" -> "Valor acordado";
            case "paid_amount" -> "Valor pagado";
            case "payment_status" -> "Estado del pago";
            case "guardian_name" -> "Responsable";
            case "guardian_phone" -> "Celular";
            case "guardian_email" -> "Correo";
            case "full_name" -> "Nombre completo";
            case "origin" -> "Procedencia";
            case "birth_date" -> "Fecha de nacimiento";
            case "history_notes_text" -> "Historial de notas y observaciones";
            case "objectives" -> "Objetivos trabajados";
            case "activities" -> "Ejercicios y actividades";
            case "progress" -> "Avances";
            case "family_tasks" -> "Tareas para la familia";
            case "recommendations" -> "Recomendaciones";
            case "observations" -> "Observaciones internas";
            case "family_summary" -> "Resumen para la familia";
            case "next_session_at" -> "Próxima clase sugerida (AAAA-MM-DD HH:MM)";
            case "document_type" -> "Tipo de documento";
            case "mime_type" -> "Formato";
            case "file_size" -> "Tamaño en bytes";
            case "created_at" -> "Registrado";
            case "updated_at" -> "Actualizado";
            case "completed_sessions" -> "Clases realizadas";
            case "process_id" -> "Proceso";
            case "payment_notes" -> "Acuerdos de pago";
            case "completion_date" -> "Fecha de culminación (AAAA-MM-DD)";
            case "completion_notes" -> "Observación de culminación";
            case "dog_id" -> "Perro";
            case "is_certificate" -> "Certificado";
            case "source_type" -> "Origen del archivo";
            case "original_name" -> "Archivo";
            case "family_visible" -> "Publicado para la familia";
            case "share_status" -> "Visibilidad del resumen";
            case "can_request_schedule" -> "Puede proponer horarios";
            // The 12-character minimum lives only in this caption; this class does not enforce it.
            case "password" -> "Contraseña inicial / nueva (mínimo 12)";
            default -> "Dato del caso";
        };
    }

    /**
     * Maps a stored code to its display word by exact match. Any unmatched value comes back
     * unchanged, so free text or a new code passes through as is; a null value throws
     * NullPointerException, which fieldValue avoids by checking for null first.
     */
    public static String valueLabel(String value) {
        return switch (value) {
            case "administrator" -> "Administrador";
            case "educator" -> "Educador";
            case "assistant" -> "Asistente";
            case "active" -> "Activo";
            case "new" -> "Nuevo";
            case "contacted" -> "Contactado";
            case "scheduled" -> "Agendado";
            case "in_process" -> "Proceso iniciado";
            case "paused" -> "Pausado";
            case "closed" -> "Cerrado";
            case "archived" -> "Archivado";
            case "owner" -> "Propietario";
            case "breeder" -> "Criador o camada conocida";
            case "rescue" -> "Rescate de calle";
            case "adoption" -> "Adopción o fundación";
            case "gift" -> "Regalo o familiar";
            case "unknown" -> "No informado";
            case "other" -> "Otro";
            case "female" -> "Hembra";
            case "male" -> "Macho";
            case "yes" -> "Sí";
            case "no" -> "No";
            case "not_applicable" -> "No aplica";
            case "planned" -> "Planeado";
            case "requested" -> "Solicitud por revisar";
            case "confirmed" -> "Confirmado";
            case "reinforcement" -> "Refuerzo";
            case "rescheduled" -> "Reprogramado";
            case "cancelled" -> "Cancelado";
            case "completed" -> "Realizado / completado";
            case "no_show" -> "No asistió";
            case "online" -> "Virtual";
            case "home" -> "Domicilio";
            case "office" -> "Sede";
            case "field" -> "Exterior";
            case "paid" -> "Pagado";
            case "pending" -> "Pendiente";
            case "partial" -> "Pago parcial";
            case "block" -> "Bloqueo";
            case "photo" -> "Fotografía";
            case "video" -> "Video";
            case "certificate" -> "Certificado";
            // A "dog" code reads as "Hoja de vida" rather than a literal translation.
            case "dog" -> "Hoja de vida";
            case "private" -> "Privado";
            case "ready" -> "Compartido con la familia";
            case "sent" -> "Compartido y enviado";
            case "session" -> "Seguimiento";
            case "assessment" -> "Valoración";
            case "class" -> "Clase";
            case "group" -> "Grupal";
            default -> value;
        };
    }

    /**
     * Returns the field keys for a table name, with compact choosing the shorter list. The array
     * order is the order the caller receives. A new array is built on each call, so the caller may
     * change it without affecting later calls.
     */
    public static String[] detailKeys(String table, boolean compact) {
        return switch (table) {
            case "dogs" -> compact
                    ? new String[]{"dog_name", "breed", "age_text", "sex", "status"}
                    : new String[]{"dog_name", "guardian_name", "guardian_phone", "guardian_email", "breed",
                    "birth_date", "age_text", "sex", "neutered", "origin", "city", "health_notes",
                    "behavior_notes", "family_goals", "history_notes_text", "status"};
            case "processes" -> compact
                    ? new String[]{"plan_name", "route_name", "completion_date", "total_sessions", "completed_sessions", "status"}
                    : new String[]{"plan_name", "route_name", "completion_date", "total_sessions", "completed_sessions", "agreed_price",
                    "paid_amount", "payment_status", "payment_notes", "started_on", "expected_end_on",
                    "goals", "status"};
            case "events" -> compact
                    ? new String[]{"title", "start_at", "end_at", "location", "session_number", "status"}
                    : new String[]{"title", "event_type", "start_at", "end_at", "location", "modality",
                    "session_number", "status", "requester_name", "requester_phone", "requester_email",
                    "requester_dog_name", "notes"};
            // For followups, the compact list leaves out session_number, objectives, activities,
            // observations and share_status, and starts with family_summary.
            case "followups" -> compact
                    ? new String[]{"family_summary", "progress", "family_tasks", "recommendations", "next_session_at"}
                    : new String[]{"session_number", "objectives", "activities", "observations", "progress",
                    "family_tasks", "recommendations", "family_summary", "share_status",
                    "next_session_at"};
            case "documents" -> compact
                    ? new String[]{"original_name", "is_certificate"}
                    : new String[]{"original_name", "source_type", "is_certificate", "family_visible"};
            // An unknown table gives an empty array rather than null, so a loop over the result
            // simply runs zero times.
            default -> new String[0];
        };
    }

    /**
     * Formats one raw value for display. The key decides the treatment: flag keys become Sí/No,
     * coded keys go through valueLabel, and all other keys give String.valueOf unchanged, with no
     * number or date formatting. For example, agreed_price 150000 shows as "150000".
     */
    public static String fieldValue(String key, Object valueObject) {
        // JSONObject.NULL is the org.json marker for a JSON null; without this check
        // String.valueOf would show it as the text "null".
        if (valueObject == null || valueObject == JSONObject.NULL) return "";
        String value = String.valueOf(valueObject);
        // Only the text "true" or "1" counts as yes. Boolean true gives "true", so it shows "Sí".
        // Integer 0, "false", an empty string or any other text shows "No".
        if (Arrays.asList("can_request_schedule", "is_certificate", "family_visible").contains(key)) {
            return value.equals("true") || value.equals("1") ? "Sí" : "No";
        }
        // These keys hold codes, so for example a status of "in_process" shows as "Proceso
        // iniciado". An unknown code such as "foo" stays "foo", because valueLabel falls back to
        // its input.
        if (Arrays.asList("status", "role", "sex", "neutered", "origin", "payment_status",
                "event_type", "modality", "share_status", "source_type", "document_type").contains(key)) {
            return valueLabel(value);
        }
        // A null key also reaches this line, because neither list contains null, so its value is
        // returned as is.
        return value;
    }
}
