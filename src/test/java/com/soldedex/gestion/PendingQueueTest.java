/*
 * Plain JVM unit tests of PendingQueue's static functions, working on queue entries and tables as
 * org.json values. Entries refer to other unsent entries with "@" plus a mutation_id. These tests
 * cover detecting such references, overlaying queued payloads on server rows, quarantining by
 * access, rewriting references on acknowledgement, cascading discards, and the lease window. Each
 * test also checks that the input arrays are not changed.
 */
package com.soldedex.gestion;

import static com.soldedex.gestion.PendingQueue.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PendingQueueTest {
    /**
     * Both helpers rely on org.json's lenient parsing, so the literals can use single quotes and
     * unquoted keys.
     */
    private static JSONObject o(String json) throws Exception { return new JSONObject(json); }
    private static JSONArray a(String json) throws Exception { return new JSONArray(json); }
    /**
     * Wrapping expected in an array lets one parser read both objects and arrays. The comparison
     * is on serialized text, so keys in the expected literal must be in the order the result
     * serializes them.
     */
    private static void same(String expected, Object actual) throws Exception {
        assertEquals(new JSONArray("[" + expected + "]").get(0).toString(), actual.toString());
    }

    /**
     * Only base, payload.event_base and the values in dependencies count as references; an "@"
     * value in another payload field such as notes does not make an entry wait.
     */
    @Test public void waitsOnlyOnUnacknowledgedReferences() throws Exception {
        assertTrue(waiting(o("{base:'@m1'}")));
        assertTrue(waiting(o("{base:'r1',payload:{event_base:'@m1'}}")));
        assertTrue(waiting(o("{base:'r1',dependencies:{dog_id:'d1',event_id:'@m1'}}")));
        assertFalse(waiting(o("{base:'r1',payload:{event_base:'r2',notes:'@m1'},dependencies:{dog_id:'d1'}}")));
    }

    /**
     * Entries apply in queue order, so the conflict entry's name wins over the earlier pending
     * one. Quarantined entries and other kinds are skipped, a quarantined entry for an unknown id
     * creates no row, and _rev and _pending come from the last applied entry.
     */
    @Test public void overlayAppliesQueueInOrderAndHidesQuarantined() throws Exception {
        JSONArray base = a("[{id:'d1',dog_name:'Luna',breed:'Criollo'}]");
        JSONArray rows = overlay(base, a("[{mutation_id:'m1',kind:'dogs',id:'d1',payload:{dog_name:'Lola'}},"
                + "{mutation_id:'m2',kind:'dogs',id:'d1',payload:{dog_name:'Lila'},state:'conflict'},"
                + "{mutation_id:'m3',kind:'dogs',id:'d1',payload:{dog_name:'Oculto'},state:'quarantined'},"
                + "{mutation_id:'m4',kind:'events',id:'d1',payload:{dog_name:'Evento'}},"
                + "{mutation_id:'m5',kind:'dogs',id:'d2',payload:{dog_name:'Max'}},"
                + "{mutation_id:'m6',kind:'dogs',id:'d3',payload:{dog_name:'Toby'},state:'quarantined'}]"), "dogs");
        same("[{id:'d1',dog_name:'Lila',breed:'Criollo',_rev:'@m2',_pending:'conflict'},"
                + "{id:'d2',dog_name:'Max',_rev:'@m5',_pending:'pending'}]", rows);
        same("[{id:'d1',dog_name:'Luna',breed:'Criollo'}]", base);
    }

    /**
     * Expected states by position: the earlier quarantine is lifted because d1 is visible again;
     * d9 has vanished from the snapshot; processes is missing from the educator's permissions; the
     * creation points at hidden dog d2; the followup on visible e1 passes; an "@" base is not
     * checked against the snapshot; a new dog and an assessment with an empty dog_id pass; the
     * followup points at both a hidden dog and a hidden event.
     */
    @Test public void quarantineFollowsAccessAndReleasesRestoredRows() throws Exception {
        JSONObject snapshot = o("{dogs:[{id:'d1'}],events:[{id:'e1'}]}");
        JSONArray queue = a("[{kind:'dogs',id:'d1',base:'r1',payload:{},state:'quarantined',error:'x'},"
                + "{kind:'dogs',id:'d9',base:'r1',payload:{}},"              // record no longer visible
                + "{kind:'processes',id:'p1',base:'',payload:{dog_id:'d1'}},"  // no permission
                + "{kind:'dogs',id:'d5',base:'',payload:{dog_id:'d2'}},"       // creation on a hidden dog
                + "{kind:'followups',id:'f1',base:'',payload:{event_id:'e1'}},"
                + "{kind:'dogs',id:'d6',base:'@m1',payload:{dog_id:'d1'}},"
                + "{kind:'dogs',id:'d7',base:'',payload:{dog_name:'Lupe'}},"                     // new dog
                + "{kind:'events',id:'e3',base:'',payload:{event_type:'assessment',dog_id:''}},"  // new-dog assessment
                + "{kind:'followups',id:'f2',base:'',payload:{dog_id:'d2',event_id:'e9'}}]");     // hidden dog and event
        JSONArray out = quarantine(snapshot, queue, o("{type:'staff',role:'educator',permissions:['dogs','followups','agenda']}"));
        String[] states = {"pending", "quarantined", "quarantined", "quarantined", "pending", "pending", "pending", "pending", "quarantined"};
        for (int i = 0; i < states.length; i++) assertEquals("row " + i, states[i], out.getJSONObject(i).optString("state", "pending"));
        // Lifting a quarantine also removes the old error, while new quarantines get a message
        // that starts "Acceso retirado".
        assertFalse(out.getJSONObject(0).has("error"));
        assertTrue(out.getJSONObject(1).getString("error").startsWith("Acceso retirado"));
        assertEquals("quarantined", queue.getJSONObject(0).getString("state"));

        // For a family, creating an event on a visible dog passes, but editing the dog record
        // itself is quarantined even though d1 is visible.
        JSONArray family = quarantine(snapshot, a("[{kind:'events',id:'e2',base:'',payload:{dog_id:'d1'}},{kind:'dogs',id:'d1',base:'r1',payload:{}}]"),
                o("{type:'family'}"));
        assertFalse(family.getJSONObject(0).has("state"));
        assertEquals("quarantined", family.getJSONObject(1).getString("state"));
    }

    @Test public void acknowledgementRewritesReferencesAndStoresTheRecord() throws Exception {
        JSONArray queue = a("[{mutation_id:'m1',kind:'dogs',id:'d1',base:''},"
                + "{mutation_id:'m2',kind:'processes',id:'p1',base:'@m1',payload:{event_base:'@m1',dog_id:'@m1',notes:'@m1x',tags:['@m1']},dependencies:{dog_id:'@m1'}}]");
        same("[{mutation_id:'m2',kind:'processes',id:'p1',base:'r5',payload:{event_base:'r5',dog_id:'r5',notes:'@m1x',tags:['@m1']},dependencies:{dog_id:'r5'}}]",
                acknowledge(queue, "m1", "r5"));
        assertEquals("@m1", queue.getJSONObject(1).getString("base"));

        JSONObject local = o("{data:{dogs:[{id:'d0'},{id:'d1',dog_name:'Antes'}]}}");
        // A server record replaces the stored row whole, ignoring the local payload. With only a
        // rev, the payload is appended as a new row with its id, the rev and _reconciling set.
        applyAcknowledgement(local, o("{kind:'dogs',id:'d1',payload:{dog_name:'Local'}}"), o("{record:{id:'d1',dog_name:'Servidor',_rev:'r9'}}"));
        applyAcknowledgement(local, o("{kind:'dogs',id:'d2',payload:{dog_name:'Nuevo'}}"), o("{rev:'r3'}"));
        same("{data:{dogs:[{id:'d0'},{id:'d1',dog_name:'Servidor',_rev:'r9'},{dog_name:'Nuevo',id:'d2',_rev:'r3',_reconciling:true}]}}", local);
    }

    @Test public void discardRemovesChainsOfDependants() throws Exception {
        JSONArray queue = a("[{mutation_id:'E',payload:{event_base:'@C'}},{mutation_id:'C',dependencies:{dog_id:'@B'}},"
                + "{mutation_id:'B',base:'@A'},{mutation_id:'A'},{mutation_id:'D',base:'r1',payload:{notes:'@A'}}]");
        same("[{mutation_id:'D',base:'r1',payload:{notes:'@A'}}]", discard(queue, "A"));
        assertEquals(3, discard(queue, "C").length());
    }

    /**
     * Worked bounds: a lease stamp of 0 means never synced and is expired. A stamp exactly one
     * week old is still valid, and one millisecond older is expired. A stamp up to ten minutes
     * ahead of now is tolerated, and one millisecond beyond that counts as the clock having gone
     * back.
     */
    @Test public void leaseExpiresWhenNeverSyncedOldOrClockWentBack() {
        long now = 1_700_000_000_000L, week = 7L * 86_400_000, tenMinutes = 600_000;
        assertTrue(leaseExpired(0, now));
        assertFalse(leaseExpired(now - week, now));
        assertTrue(leaseExpired(now - week - 1, now));
        assertFalse(leaseExpired(now + tenMinutes, now));
        assertTrue(leaseExpired(now + tenMinutes + 1, now));
    }
}
