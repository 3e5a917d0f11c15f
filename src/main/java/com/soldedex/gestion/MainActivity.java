/*
 * A single activity that draws every screen in code, with no layout files, and shows the account's
 * records for offline work. Each screen method calls setup() first, which replaces the whole view
 * and sets the screen key. It then adds views through helpers that append to the shared content
 * container. All state is one JSON document read through Store on every state() call. Local edits
 * are added to its queue with store.enqueue and sent later by Sync. Actions that need the network
 * run through task(), which calls Api on a worker thread and returns to the UI thread. A 30-second
 * timer and each resume recheck the session lease and force the login screen when it lapses.
 */
package com.soldedex.gestion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only view references and per-screen form state; records themselves are always re-read from
 * Store, so the class never caches rows between screens.
 */
public final class MainActivity extends Activity {
    private static final int GREEN=0xff103a2b, GOLD=0xffae884d, INK=0xff1f2d25, MUTED=0xff5c6f63, BG=0xfff1f5f0;

    /**
     * content is where note, card, input and button(content, …) append. list, followupRoster and
     * showDiagnostic point it at a nested container for a moment and restore it in a finally
     * block.
     */
    private Store store; private LinearLayout root, content; private TextView status;
    /**
     * screen is the key passed to setup() and decides back navigation, lease checks and what
     * sync() redraws. listKind remembers the last list so a finished sync can redraw it with
     * list(listKind).
     */
    private String screen="home", listKind="dogs";
    /**
     * Set by task() and cleared on the UI thread before its callback runs. While it is true,
     * task() refuses new work and sync() does nothing, so at most one task() job runs at a time.
     */
    private boolean busy=false;
    /**
     * True while editing a non-assessment event. relations() then offers only dogs with an active
     * process and only active processes, but always keeps the row's current dog and process so an
     * existing class still shows its values.
     */
    private boolean scheduleClassSelection=false;
    /**
     * Only staff see the selector. The value outlives the screen, so reopening the agenda keeps
     * the last chosen view.
     */
    private int agendaView=0; // 0 requests to review, 1 active process classes, 2 all
    /**
     * The row and session token saved between exportDocument() and the result for request 82.
     * onActivityResult compares the token with the current one to reject a save that finishes
     * under another session.
     */
    private JSONObject exportDocument;
    private String exportToken="";
    /**
     * The kind and row of the form opened by edit(). preserveDraft() rebuilds the draft from them
     * plus the live field values.
     */
    private String draftKind="";
    private JSONObject draftRow;
    /**
     * leaseCheck reposts itself every 30 seconds after running. onResume removes any pending copy
     * before posting, so only one chain of checks exists, and onDestroy stops it.
     */
    private final Handler leaseHandler=new Handler(Looper.getMainLooper());
    private final Runnable leaseCheck=new Runnable(){public void run(){ checkLease(); leaseHandler.postDelayed(this,30_000); }};
    /**
     * The target of a file upload, carried across the document picker. onSaveInstanceState and
     * onCreate keep it, so a result that arrives in a recreated activity still knows its parent.
     */
    private String uploadType="", uploadParent="";
    /**
     * The dog id the document roster last showed. list("documents") reuses it, so a sync that
     * redraws the list returns to the same dog's documents.
     */
    private String documentDogFilter="";
    /**
     * The form maps are keyed by payload field name. save(), preserveDraft() and the account form
     * read them in insertion order. Each form clears them first, so keys from a previous screen
     * never reach a payload.
     */
    private final Map<String,EditText> fields=new LinkedHashMap<>();
    private final Map<String,Spinner> selects=new LinkedHashMap<>();
    /**
     * For each spinner key, the stored values in the same order as the shown labels. A spinner's
     * selected position is therefore also the index of its value in this list.
     */
    private final Map<String,List<String>> selectValues=new LinkedHashMap<>();
    private final Map<String,CheckBox> checks=new LinkedHashMap<>();
    private ConnectivityManager.NetworkCallback network;

    /**
     * Runs only on the edit screen with a draft row. It works on a copy of the row and keeps any
     * existing _pending marker, or "draft" if there is none. Current text and spinner values are
     * laid over it, and checkboxes are not kept. The result is stored as protected_draft with an
     * owner "type:id" string, so home() offers recovery only to the same account. Any error is
     * ignored, because the caller is already leaving the screen.
     */
    private void preserveDraft(){
        if(!"edit".equals(screen) || draftRow==null) return;
        try{
            // Copied through its string form, so the saved draft does not change the row object
            // the open form still holds.
            JSONObject d=new JSONObject(draftRow.toString()).put("_pending",draftRow.optString("_pending","draft"));
            for(Map.Entry<String,EditText>f:fields.entrySet()) d.put(f.getKey(),f.getValue().getText().toString());
            // The stored value is looked up by the spinner's position in the parallel selectValues
            // list, not by its label.
            for(String key:selects.keySet()) d.put(key,selectValues.get(key).get(selects.get(key).getSelectedItemPosition()));
            JSONObject s=state(); JSONObject a=s.optJSONObject("actor");
            s.put("protected_draft",new JSONObject().put("kind",draftKind)
                .put("row",d).put("owner",a==null?"":a.optString("type")+":"+a.optString("id")));
            store.write(s);
        }catch(Exception ignored){}
    }
    /**
     * Called by onResume, by the 30-second timer and by queue(). It does nothing on the login
     * screen, so the timer does not reopen login repeatedly. A missing token, a locked session or
     * an expired lease saves the open draft before login() replaces the screen.
     */
    private void checkLease(){
        if(store==null||"login".equals(screen)) return;
        JSONObject s=state();
        if(s.optString("token").isEmpty()||s.optBoolean("locked")||leaseExpired(s)){ preserveDraft(); login(); }
    }
    /**
     * Builds a fingerprint of what the session can see: the actor's JSON text, then each data
     * kind's name followed by the ids of its rows in order. For example, an actor plus dogs [a, b]
     * gives the actor text then "dogsab". Field values are left out, so edits inside rows leave it
     * equal. A new, removed or reordered row, or a change of actor, alters it. sync() compares
     * fingerprints from before and after to decide whether the open screen must be dropped.
     */
    private String scopeKey(JSONObject s){JSONObject data=s.optJSONObject("data"),actor=s.optJSONObject("actor");StringBuilder b=new StringBuilder(actor==null?"":actor.toString());if(data!=null){Iterator<String>i=data.keys();while(i.hasNext()){String k=i.next();JSONArray a=data.optJSONArray(k);b.append(k);if(a!=null)for(int j=0;j<a.length();j++)b.append(a.optJSONObject(j).optString("id"));}}return b.toString();}

    /**
     * Every resource lookup in this activity uses a Spanish (Colombia) configuration, whatever the
     * device language is.
     */
    @Override protected void attachBaseContext(Context base) { Configuration c=new Configuration(base.getResources().getConfiguration()); c.setLocales(new LocaleList(new Locale("es","CO"))); super.attachBaseContext(base.createConfigurationContext(c)); }
    @Override public void onCreate(Bundle b) {
        // The Store must exist before showStart() or any state() call. The upload target is
        // restored from the saved bundle before any activity result can arrive.
        super.onCreate(b); if(b!=null){uploadType=b.getString("uploadType","");uploadParent=b.getString("uploadParent","");} store=new Store(this); getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE); Sync.schedule(this);
        // The notifications screen opens after the start screen so it replaces it. notifications()
        // itself falls back to login when there is no usable token.
        try{ showStart(); if(getIntent().getBooleanExtra("notifications",false)||getIntent().hasExtra("destination"))notifications(); }catch(Exception e){ fatal(e); }
        // A validated default network starts a quiet sync on the UI thread. sync() returns at once
        // while another job is running or when there is no token, so repeated callbacks are
        // harmless.
        network=new ConnectivityManager.NetworkCallback(){public void onCapabilitiesChanged(Network n,NetworkCapabilities c){ if(c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) runOnUiThread(()->sync(false)); }};
        ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(network);
    }
    /**
     * setIntent keeps later getIntent() calls reading the newest launch, and every new intent
     * opens the notifications screen.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);notifications();}
    @Override protected void onSaveInstanceState(Bundle b){super.onSaveInstanceState(b);b.putString("uploadType",uploadType);b.putString("uploadParent",uploadParent);}
    /**
     * The lease is checked before the sync, so an expired session reaches the login screen rather
     * than a refreshed list. Removing the callback first prevents a second timer chain on each
     * resume.
     */
    @Override protected void onResume(){super.onResume();checkLease();leaseHandler.removeCallbacks(leaseCheck);leaseHandler.postDelayed(leaseCheck,30_000);if(store!=null)sync(false);}
    @Override protected void onDestroy(){leaseHandler.removeCallbacks(leaseCheck);if(network!=null)((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(network);super.onDestroy();}
    /**
     * Back from any inner screen always goes to home, not to the previous screen. Only home and
     * login leave the activity.
     */
    @Override public void onBackPressed(){ if(!"home".equals(screen)&&!"login".equals(screen))home(); else super.onBackPressed(); }
    /**
     * Converts dp to pixels and rounds to the nearest one. At density 1.5, dp(5) is 7.5 plus 0.5,
     * which truncates to 8.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+.5f); }
    /**
     * Reads storage on every call, so callers see writes made by Sync threads since the last call.
     * After a read failure the fatal dialog opens and an empty object comes back, which every gate
     * reads as having no token.
     */
    private JSONObject state() { try { return store.read(); } catch(Exception e) { fatal(e); return new JSONObject(); } }
    private void fatal(final Exception e) {
        new AlertDialog.Builder(this).setTitle("No se pudo abrir AYNI")
            .setMessage("La información local no se puede leer. No desinstales la app si tienes cambios pendientes. Conserva los datos del teléfono para revisar el problema.")
            .setPositiveButton("Cerrar", (d,w)->finish()).show();
    }

    /**
     * Applies the same three conditions as checkLease() and home(). A read failure here propagates
     * to onCreate, which shows the fatal dialog.
     */
    private void showStart() throws Exception { JSONObject s=store.read(); if(s.optString("token").isEmpty()||s.optBoolean("locked")||leaseExpired(s)) login(); else home(); }
    private boolean leaseExpired(JSONObject s){
        // The lease counts from the last successful sync.
        return PendingQueue.leaseExpired(s.optLong("last_sync"),System.currentTimeMillis());
    }

    /**
     * Every screen starts here. It sets the screen key, replaces the whole content view and
     * rebuilds header, status line, scroll area and navigation bar. It does not clear the form
     * maps, so form methods clear them themselves. The header label reads the state to choose
     * between the family and staff wording. The login screen gets no navigation bar.
     */
    private void setup(String title,String key) {
        screen=key; root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); setContentView(root);
        // Pads the root by the system bar insets. From API 30 the display cutout is included
        // through the typed insets API, and older versions use the legacy per-side system window
        // insets.
        root.setOnApplyWindowInsetsListener((v,i)->{ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){ Insets x=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()); v.setPadding(x.left,x.top,x.right,x.bottom); } else v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom()); return i; }); root.requestApplyInsets();
        LinearLayout h=new LinearLayout(this); h.setOrientation(LinearLayout.VERTICAL); h.setPadding(dp(20),dp(16),dp(20),dp(14)); h.setBackgroundColor(GREEN);
        h.addView(text("AYNI  ·  "+(Store.family(state())?"MI ESPACIO":"GESTIÓN"),13,0xffdcc799));
        TextView t=text(title,27,0xffffffff); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); h.addView(t); root.addView(h);
        status=text("",12,MUTED); status.setPadding(dp(18),dp(9),dp(18),dp(9)); root.addView(status); updateStatus();
        // The scroll view gets weight 1 and zero height, so it fills the space between the status
        // line and the navigation bar.
        ScrollView sv=new ScrollView(this); sv.setFillViewport(true); content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(16),dp(5),dp(16),dp(24)); sv.addView(content); root.addView(sv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        if(!"login".equals(key)){ LinearLayout n=new LinearLayout(this); n.setPadding(dp(8),dp(4),dp(8),dp(4)); n.setBackgroundColor(0xffffffff); button(n,"Inicio",()->home(),true); button(n,"Sincronizar",()->sync(true),true); button(n,"Pendientes",()->queue(),true); root.addView(n); }
    }
    /**
     * Every string shown through this helper, including titles and labels, passes through
     * DateFormats.display first.
     */
    private TextView text(String value,int size,int color){ TextView t=new TextView(this); t.setText(DateFormats.display(value)); t.setTextSize(size); t.setTextColor(color); t.setPadding(0,dp(4),0,dp(5)); return t; }
    private void note(String s){ content.addView(text(s,14,MUTED)); }
    private GradientDrawable rounded(int color){ GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(14)); return g; }
    /**
     * Appends to whatever content points at and returns the card, so queue() can put buttons
     * inside it. With a null action the card stays unclickable. An empty or null subtitle adds no
     * second line.
     */
    private LinearLayout card(String title,String subtitle,Runnable action){ LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(16),dp(12),dp(16),dp(12)); c.setBackground(rounded(0xffffffff)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(0,dp(5),0,dp(5)); c.setLayoutParams(p); TextView t=text(title,18,GREEN); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); c.addView(t); if(subtitle!=null&&!subtitle.isEmpty()) c.addView(text(subtitle,14,MUTED)); if(action!=null){ c.setClickable(true); c.setOnClickListener(v->action.run()); } content.addView(c); return c; }
    /**
     * Inside a horizontal parent each button gets width 0 and weight 1, so the navigation bar's
     * three buttons share the row equally. In a vertical parent it spans the full width.
     */
    private Button button(LinearLayout parent,String label,Runnable action,boolean secondary){ Button b=new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(secondary?GREEN:0xffffffff); b.setTextSize(14); b.setBackground(rounded(secondary?0xffdeeae0:GREEN)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(parent.getOrientation()==LinearLayout.HORIZONTAL?0:LinearLayout.LayoutParams.MATCH_PARENT,dp(50),parent.getOrientation()==LinearLayout.HORIZONTAL?1:0); p.setMargins(dp(3),dp(5),dp(3),dp(5)); b.setLayoutParams(p); b.setOnClickListener(v->action.run()); parent.addView(b); return b; }
    /**
     * Does nothing before the first setup(). A last_sync of 0 means no download has finished yet.
     * The count is the raw queue length, with conflicts included.
     */
    private void updateStatus(){ if(status==null)return; JSONObject s=state(); JSONArray q=s.optJSONArray("queue"); String last=s.optLong("last_sync")==0?"sin descarga inicial":new SimpleDateFormat("dd/MM HH:mm",Locale.getDefault()).format(new Date(s.optLong("last_sync"))); status.setText((Sync.online(this)?"Con conexión":"Sin conexión")+" · "+(q==null?0:q.length())+" pendientes\nÚltima sincronización: "+last); }
    private void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_LONG).show(); }
    /**
     * IO, JSON and missing-viewer errors get fixed messages. Any other exception shows its own
     * message, which is how the validation messages thrown with new Exception("…") in save, login
     * and the other forms reach the user.
     */
    private void error(Exception e){ String m=e instanceof IOException?"No fue posible conectar con AYNI. Revisa internet y vuelve a intentar; los pendientes se conservan.":e instanceof JSONException?"No fue posible leer la información. Sincroniza nuevamente y conserva tus cambios pendientes.":e instanceof ActivityNotFoundException?"No hay una aplicación disponible para abrir este archivo en el teléfono.":(e.getMessage()); new AlertDialog.Builder(this).setTitle("Revisar").setMessage(m).setPositiveButton("Entendido",null).show(); }
    interface Work{JSONObject run() throws Exception;} interface Done{void run(JSONObject response);}
    /**
     * While busy, the request is refused with a toast. Otherwise busy is set, the wait text goes
     * in the status line, and the work runs on a new thread. Both outcomes return to the UI thread
     * and clear busy before the callback, so a callback may start another task. updateStatus()
     * then replaces the wait text. Exceptions go to error() and no callback runs.
     */
    private void task(final String wait,final Work work,final Done done){ if(busy){toast("Espera a que termine la operación actual.");return;} busy=true; if(status!=null)status.setText(wait); new Thread(()->{try{JSONObject r=work.run();runOnUiThread(()->{busy=false;done.run(r);updateStatus();});}catch(Exception e){runOnUiThread(()->{busy=false;updateStatus();error(e);});}},"AYNI-request").start(); }

    /**
     * First login takes two steps. When the server answers password_change_required, the response
     * is returned before anything is stored, and the hidden new-password fields are revealed so
     * the next press sends them. A different actor from the stored one is refused while the queue
     * has entries, so another account's pending changes are never dropped. With an empty queue,
     * Api.cleanDocuments runs and the local data is reset before the new session is saved.
     * Sync.run happens inside the task, so home() opens with downloaded data. Each label is
     * found at index minus one because input() adds the label right before its field.
     */
    private void login(){ setup("Bienvenido a AYNI","login"); note("Inicia sesión una vez con internet para descargar tu información. Después podrás trabajar sin conexión hasta 7 días desde la última sincronización."); RadioGroup type=new RadioGroup(this); type.setOrientation(RadioGroup.HORIZONTAL); RadioButton st=new RadioButton(this); st.setText("Equipo AYNI"); st.setId(View.generateViewId()); type.addView(st); RadioButton fa=new RadioButton(this); fa.setText("Familia / tenedor"); fa.setId(View.generateViewId()); type.addView(fa); type.check(st.getId()); content.addView(type); EditText email=input("Correo","",false),pass=input("Contraseña","",false); email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); EditText newPass=input("Nueva contraseña (mínimo 12 caracteres)","",false),confirm=input("Repetir nueva contraseña","",false); newPass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); confirm.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); newPass.setVisibility(View.GONE); confirm.setVisibility(View.GONE); View newLabel=content.getChildAt(content.indexOfChild(newPass)-1); View confirmLabel=content.getChildAt(content.indexOfChild(confirm)-1); newLabel.setVisibility(View.GONE); confirmLabel.setVisibility(View.GONE); button(content,"Entrar y descargar datos",()->{ final String mail=email.getText().toString().trim(),pw=pass.getText().toString(); String role=type.getCheckedRadioButtonId()==fa.getId()?"family":"staff"; final boolean change=newPass.getVisibility()==View.VISIBLE; final String np=newPass.getText().toString(),cp=confirm.getText().toString(); task("Validando cuenta…",()->{ JSONObject body=new JSONObject().put("action","login").put("first_login_flow",1).put("type",role).put("email",mail).put("password",pw); if(change)body.put("new_password",np).put("password_confirmation",cp); JSONObject r=Api.call(null,body); if(r.optBoolean("password_change_required"))return r; synchronized(Store.LOCK){ JSONObject cur=store.read(); JSONObject storedActor=cur.optJSONObject("actor"); JSONObject newActor=r.getJSONObject("actor"); if(storedActor!=null&&(!storedActor.optString("id").equals(newActor.getString("id"))||!storedActor.optString("type").equals(newActor.getString("type")))&&cur.optJSONArray("queue")!=null&&cur.getJSONArray("queue").length()>0)throw new Exception("Hay cambios pendientes de otra cuenta. Inicia sesión con la cuenta anterior para sincronizarlos."); if(storedActor!=null&&(!storedActor.optString("id").equals(newActor.getString("id"))||!storedActor.optString("type").equals(newActor.getString("type")))){Api.cleanDocuments(this);cur=new JSONObject().put("queue",new JSONArray()).put("data",new JSONObject());} cur.put("actor",newActor).put("token",r.getString("token")).put("expires_at",r.getString("expires_at")).put("locked",false); store.write(cur);} Sync.run(this); return r; },(r)->{ if(r.optBoolean("password_change_required")){newPass.setVisibility(View.VISIBLE);confirm.setVisibility(View.VISIBLE);newLabel.setVisibility(View.VISIBLE);confirmLabel.setVisibility(View.VISIBLE);note("Primer ingreso: crea una contraseña diferente de la inicial. Servirá en web y móvil.");} else{pass.setText("");newPass.setText("");confirm.setText("");home();} }); },false); button(content,"Recuperar acceso",()->{String path=type.getCheckedRadioButtonId()==fa.getId()?"familias":"admin";startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://portal.example/"+path+"/recuperar.php")));},true); note("Usa las mismas credenciales de la web. Las cuentas familiares deben estar activadas. El acceso requiere una cuenta activa de AYNI; no incluye registro público."); }

    /**
     * Repeats the session gate, so any path back home can land on login. Cards depend on
     * Store.family and Store.can. A protected draft appears only when its owner matches the
     * current actor. The draft must also be new (empty id) or still present in the synced data
     * under its kind, so a draft for a record that left the account's scope is not offered. Errors
     * in this recovery block are ignored and leave the rest of the screen drawn.
     */
    private void home(){ JSONObject s=state(); if(s.optString("token").isEmpty()||s.optBoolean("locked")||leaseExpired(s)){login();return;} setup(Store.family(s)?"Mis perros y sus avances":"Mi jornada en AYNI","home"); JSONObject actor=s.optJSONObject("actor"); note("Hola, "+(actor==null?"":actor.optString("name"))+". Tus cambios se guardan primero en este teléfono."); if(Store.family(s)){ card("Mis perros","Consulta la información de tus perros.",()->list("dogs")); card("Clases y solicitudes","Revisa la agenda o propone un horario.",()->list("events")); card("Avances y tareas","Solo los seguimientos compartidos contigo.",()->list("followups")); card("Documentos y certificados","Descargas con conexión y acceso controlado.",()->documentRoster("")); card("Planes y progreso","Consulta el avance de tus procesos.",()->list("processes")); } else { if(Store.can(s,"agenda")) card("Agenda","Clases, solicitudes y horarios.",()->list("events")); if(Store.can(s,"dogs")) card("Hojas de vida","Perros y responsables.",()->list("dogs")); if(Store.can(s,"processes")) card("Planes y procesos","Sesiones y acuerdos.",()->list("processes")); if(Store.can(s,"followups")) card("Seguimientos","Registra avances y tareas sin conexión.",()->list("followups")); if(Store.can(s,"diagnostics")) card("Prediagnósticos","Consulta casos y actualiza su estado.",()->list("diagnostics")); if(Store.can(s,"dogs")||Store.can(s,"followups")) card("Documentos","Consulta y descarga archivos con conexión.",()->documentRoster("")); if(Store.can(s,"team_users")||Store.can(s,"family_users")) card("Usuarios y permisos","Administración con conexión.",()->users()); } if(Store.can(s,"platform_settings")) card("Sincronizar Google Calendar","Conexión necesaria. Conserva la configuración actual.",()->googleSync()); card("Notificaciones","Consulta novedades y activa los avisos del celular.",()->notifications()); card("Cambios pendientes","Revisa la cola y resuelve posibles conflictos.",()->queue()); card("Mi cuenta","Actualiza tus datos y contraseña con conexión.",()->profile()); try{JSONObject d=s.optJSONObject("protected_draft"),a=s.optJSONObject("actor");if(d!=null&&a!=null&&(a.optString("type")+":"+a.optString("id")).equals(d.optString("owner"))){JSONObject r=d.optJSONObject("row");String k=d.optString("kind");if(r!=null&&(r.optString("id").isEmpty()||PendingQueue.contains(s.optJSONObject("data"),k,r.optString("id"))))card("Recuperar borrador","Se conservó al vencer la sesión o cambiar los accesos.",()->edit(k,r,null));}}catch(Exception ignored){} button(content,"Cerrar sesión",()->logout(),true); note("La sincronización en segundo plano depende de Android y del ahorro de batería. Abre la app o pulsa Sincronizar para enviarla de inmediato."); }

    /**
     * Returns silently without a store, while busy or without a token. It runs on its own thread
     * and does not set busy. After Sync.run, a locked session saves the draft and goes to login.
     * If the scope fingerprint changed while a detail or form screen is open, the draft is saved
     * and home opens, because that screen may show a row no longer in scope. Home and list screens
     * are redrawn in place. Errors are shown only when the user asked for the sync.
     */
    private void sync(final boolean announce){ if(store==null||busy)return; JSONObject s=state(); if(s.optString("token").isEmpty())return; if(!Sync.online(this)){if(announce)toast("Sin conexión. Tus cambios siguen guardados.");updateStatus();return;} final String before=scopeKey(s); new Thread(()->{try{String r=Sync.run(this);runOnUiThread(()->{if(announce)toast(r);updateStatus();JSONObject now=state();if(now.optBoolean("locked")){preserveDraft();login();return;}if(!before.equals(scopeKey(now))&&!"home".equals(screen)&&!"list".equals(screen)&&!"login".equals(screen)){preserveDraft();home();return;}if("home".equals(screen))home();else if("list".equals(screen))list(listKind);});}catch(Exception e){runOnUiThread(()->{updateStatus();if(state().optBoolean("locked")){preserveDraft();login();}if(announce)error(e);});}},"AYNI-sync-ui").start(); }
    /**
     * An unknown kind comes back unchanged as its own title.
     */
    private String title(String k){switch(k){case"dogs":return"Hojas de vida";case"processes":return"Planes y procesos";case"events":return"Agenda";case"followups":return"Seguimientos";case"documents":return"Documentos";case"diagnostics":return"Prediagnósticos";default:return k;}}
    private String label(String k) {
        return UiText.label(k);
    }
    private String valueLabel(String k) { return UiText.valueLabel(k); }
    /**
     * Linear search of the dogs view on each call. An empty, unknown or unreadable id gives the
     * fallback text, never null.
     */
    private String dogName(String id){try{JSONArray a=store.view(state(),"dogs");for(int i=0;i<a.length();i++)if(id.equals(a.getJSONObject(i).optString("id")))return a.getJSONObject(i).optString("dog_name");}catch(Exception ignored){}return "Sin perro asociado";}
    /**
     * The last return covers documents and any unrecognised kind, titled by original_name.
     */
    private String rowTitle(String k,JSONObject r){ if("dogs".equals(k)) return r.optString("dog_name","Perro"); if("processes".equals(k)) return r.optString("plan_name","Proceso"); if("events".equals(k)) return r.optString("title","Clase"); if("followups".equals(k)) return dogName(r.optString("dog_id"))+" · Clase "+r.optString("session_number",""); if("diagnostics".equals(k)) return r.optString("dog_name")+" · "+r.optString("reference_code"); return r.optString("original_name","Archivo"); }
    /**
     * Documents go to the document roster, and staff follow-ups go to the per-process roster. The
     * permission key maps events to agenda, and any kind not listed falls back to dogs. The
     * generic "Nuevo" button excludes diagnostics, documents, follow-ups and events, so it shows
     * only for the other kinds. Events get assessment, class and re-entry buttons instead, and
     * families get a proposal button only when one of their dogs allows it.
     */
    private void list(final String kind){ if("documents".equals(kind)){documentRoster(documentDogFilter);return;} if("followups".equals(kind)&&!Store.family(state())){followupRoster();return;} listKind=kind; setup(title(kind),"list"); JSONObject s=state(); boolean family=Store.family(s); String requiredPermission="events".equals(kind)?"agenda":("followups".equals(kind)?"followups":("processes".equals(kind)?"processes":("diagnostics".equals(kind)?"diagnostics":"dogs"))); if(!family&&"events".equals(kind)&&Store.can(s,"agenda")){button(content,"Valoración de perro nuevo",()->newAssessment(null),false); button(content,"Clase de proceso activo",()->{try{edit("events",new JSONObject().put("event_type","class"),null);}catch(Exception e){error(e);}},true); button(content,"Reingresos e historial",()->returningRoster(),true);} if(!family&&Store.can(s,requiredPermission)&&!"diagnostics".equals(kind)&&!"documents".equals(kind)&&!"followups".equals(kind)&&!"events".equals(kind))button(content,"Nuevo",()->edit(kind,new JSONObject(),null),false); if(family&&"events".equals(kind)&&canProposeSchedule())button(content,"Proponer horario",()->edit("events",new JSONObject(),null),false); if("followups".equals(kind)&&!family){note("Selecciona una clase para registrar su seguimiento.");button(content,"Elegir clase",()->chooseClass(),true);} EditText search=input("Buscar","",false);
        // Results live in their own container, so each search only clears that container.
        LinearLayout results=new LinearLayout(this); results.setOrientation(LinearLayout.VERTICAL); content.addView(results);
        // Redraws only the results container by pointing content at it and restoring it in
        // finally. Staff agenda rows are filtered by agendaView: 0 keeps requests, 1 keeps classes
        // whose dog has an active process, 2 keeps everything. Search is a case-insensitive
        // substring match on the title joined with the detail text, so typing "activo" can match a
        // status label. Rows with a _pending marker say whether they need review or are only
        // waiting to sync.
        Runnable refresh=()->{results.removeAllViews();LinearLayout saved=content;content=results; try{JSONArray items=store.view(state(),kind);String q=search.getText().toString().toLowerCase(Locale.ROOT);int shown=0;for(int i=0;i<items.length();i++){JSONObject o=items.getJSONObject(i);String t=rowTitle(kind,o),d;if("dogs".equals(kind))d=o.optString("guardian_name",o.optString("breed"));else d=dogName(o.optString("dog_id"))+" · "+valueLabel(o.optString("status",o.optString("share_status")));if("processes".equals(kind))d=dogName(o.optString("dog_id"))+" · "+processState(o.optString("status"));if("diagnostics".equals(kind))d=o.optString("guardian_name")+" · "+valueLabel(o.optString("status"));if("events".equals(kind)){if(!family&&agendaView==0&&!isAgendaRequest(o))continue; if(!family&&agendaView==1&&(!"class".equals(o.optString("event_type"))||!hasActiveProcess(o.optString("dog_id"))))continue; d=DateFormats.display(o.optString("start_at"))+"\n"+agendaStatus(o); if(!o.optString("requester_dog_name").isEmpty())d+=" · "+o.optString("requester_dog_name");} if(q.isEmpty()||(t+d).toLowerCase(Locale.ROOT).contains(q)){ if(o.has("_pending"))d+="\n"+("conflict".equals(o.optString("_pending"))?"Requiere revisión":"Guardado en móvil · por sincronizar"); card(t,d,()->detail(kind,o)); shown++; }}if(shown==0)note("No hay registros para mostrar.");}catch(Exception e){error(e);} finally{content=saved;}};
        // Inserted at the index before the search field's label, so the agenda selector sits above
        // the search label. Picking a view stores it in agendaView and redraws the results.
        if("events".equals(kind)&&!family){Spinner view=new Spinner(this);view.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Solicitudes por revisar","Clases de procesos activos","Toda la agenda e historial"}));view.setSelection(agendaView);content.addView(view,content.indexOfChild(search)-1);view.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?>p,View v,int i,long d){agendaView=i;refresh.run();}public void onNothingSelected(android.widget.AdapterView<?>p){}});}
        // Every keystroke redraws the results from the stored view.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){refresh.run();}public void afterTextChanged(Editable e){}});
        refresh.run(); }

    private void detail(final String kind,final JSONObject r){detail(kind,r,true);}
    /**
     * Diagnostics show their answer sections, plus a link card when a process is already linked.
     * Other kinds show the keys from detailKeys that have a non-null, non-empty value. The four
     * payment keys are hidden unless the session is an administrator. A process status goes
     * through processState, so "completed" shows its own label.
     */
    private void detail(final String kind,final JSONObject r,boolean synced){setup(rowTitle(kind,r),"detail");JSONObject session=state();boolean family=Store.family(session);try{ if("diagnostics".equals(kind)){ if(!r.optString("linked_process_id").isEmpty())card("Proceso educativo",r.optString("chosen_route")+" · "+processState(r.optString("process_status")),()->list("processes")); showDiagnostic(r);} else for(String key:detailKeys(kind,family)){ if(!Store.administrator(session)&&Arrays.asList("agreed_price","paid_amount","payment_status","payment_notes").contains(key))continue; if(r.has(key)&&!r.isNull(key)&&!r.optString(key).isEmpty()){ String value="processes".equals(kind)&&"status".equals(key)?processState(r.optString(key)):UiText.fieldValue(key,r.opt(key)); card(label(key),value,null);} }
      // A local queued payload opened from the pending list stops here, so no action is offered on
      // data the server has not confirmed.
      if(!synced){note("Este es tu cambio local pendiente, todavía sin confirmar en el servidor.");return;}
      if("processes".equals(kind) && canDecide())button(content,"Estado y fecha de culminación",()->processDecision(r),true);
      if("dogs".equals(kind))button(content,"Certificados manuales",()->certificates(r.optString("id")),true);
      // A family sees the proposal button only when the dog allows schedule requests and has an
      // active process in the local data.
      if("dogs".equals(kind) && family && r.optInt("can_request_schedule")==1 && hasActiveProcess(r.optString("id")))button(content,"Proponer horario",()->{try{edit("events",new JSONObject().put("dog_id",r.getString("id")),null);}catch(Exception e){error(e);}},false);
      // A document shows only its dog and file actions, then returns before the edit and follow-up
      // buttons.
      if("documents".equals(kind)){card("Perro",documentDogName(r),null);documentActions(r);return;}
      if("dogs".equals(kind)){note("Documentos de este perro");renderDocuments(r.optString("id"));} if("dogs".equals(kind)&&(family||Store.can(session,"dogs")))button(content,"Subir archivo a su historia (con conexión)",()->chooseUpload("dog",r.optString("id")),true);
      if(!family&&"followups".equals(kind)&&Store.can(session,"followups"))button(content,"Adjuntar evidencia (con conexión)",()->chooseUpload("session",r.optString("id")),true);
      if(!family&&"followups".equals(kind))button(content,"Compartir resumen con la familia",()->shareSummary(r),true);
      // Only a completed assessment with no dog yet, seen by a user with both dog and agenda
      // rights. The new dog form is prefilled from the request, with a fixed city, and carries
      // request_event_id and its revision. save() then queues a second change that links the event
      // to the new dog's id.
      if("events".equals(kind)&&"assessment".equals(r.optString("event_type"))&&"completed".equals(r.optString("status"))&&r.optString("dog_id").isEmpty()&&Store.can(session,"dogs")&&Store.can(session,"agenda"))button(content,"Crear hoja de vida desde esta valoración",()->{try{edit("dogs",new JSONObject().put("dog_name",r.optString("requester_dog_name")).put("guardian_name",r.optString("requester_name")).put("guardian_phone",r.optString("requester_phone")).put("guardian_email",r.optString("requester_email")).put("city","Medellín").put("request_event_id",r.optString("id")).put("request_event_base",r.optString("_rev")),null);}catch(Exception e){error(e);}},true);
      if("events".equals(kind)){
          if(!family){
              String phone=r.optString("requester_phone");
              // With no phone on the request, the linked dog's guardian phone is used.
              if(phone.isEmpty()){
                  JSONObject dog=findData("dogs",r.optString("dog_id"));
                  if(dog!=null)phone=dog.optString("guardian_phone");
              }
              // Only digits are kept for the dial and chat links, while the card shows the phone
              // as typed. A 10-digit number gets the prefix 57 in the chat URL; longer numbers are
              // sent unchanged.
              String clean=phone.replaceAll("[^0-9]","");
              if(!clean.isEmpty()){card("Celular de contacto",phone,null);button(content,"Llamar al contacto",()->startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+clean))),true);button(content,"Abrir WhatsApp del contacto",()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://wa.me/"+(clean.length()==10?"57"+clean:clean)))),true);}
          }
          note(agendaStatus(r));
          // Approve, reject and counter-proposal are offered only for pending requests (see
          // isAgendaRequest). The counter-proposal edits a copy of the event marked
          // agenda_action=propose, which edit() uses to add the change note.
          if(!family&&Store.can(session,"agenda")&&isAgendaRequest(r)){button(content,"Aprobar solicitud",()->agendaDecision(r,"approve"),false);button(content,"Rechazar solicitud",()->agendaDecision(r,"reject"),true);button(content,"Proponer otro horario",()->{try{edit("events",new JSONObject(r.toString()).put("agenda_action","propose"),null);}catch(Exception e){error(e);}},true);}
          if(!family&&!r.optString("requester_phone").isEmpty())button(content,"Comunicar decisión por WhatsApp",()->contactAgenda(r),true);
          // A completed assessment already tied to a dog leads to a new process on that same dog
          // record.
          if(!family&&"assessment".equals(r.optString("event_type"))&&!r.optString("dog_id").isEmpty()&&"completed".equals(r.optString("status"))&&Store.can(session,"processes"))button(content,"Crear nuevo proceso en su hoja de vida",()->{try{edit("processes",new JSONObject().put("dog_id",r.optString("dog_id")),null);}catch(Exception e){error(e);}},true);}
      // The edit button uses the same permission mapping as list(). The follow-up button needs a
      // class or reinforcement event with a dog, in pending, confirmed or completed state.
      if(!family){String permission="events".equals(kind)?"agenda":("followups".equals(kind)?"followups":("processes".equals(kind)?"processes":("diagnostics".equals(kind)?"diagnostics":"dogs")));if(Store.can(session,permission))button(content,"diagnostics".equals(kind)?"Actualizar estado":"Editar",()->edit(kind,r,null),false);if("events".equals(kind)&&Arrays.asList("class","reinforcement").contains(r.optString("event_type"))&&Arrays.asList("pending","confirmed","completed").contains(r.optString("status"))&&Store.can(session,"followups")&&!r.optString("dog_id").isEmpty())button(content,"Registrar / abrir seguimiento",()->followup(r),false);
        if("processes".equals(kind)&&"active".equals(r.optString("status"))&&Store.can(session,"agenda"))button(content,"Agendar siguiente clase",()->{try{edit("events",new JSONObject().put("dog_id",r.getString("dog_id")).put("process_id",r.getString("id")),null);}catch(Exception e){error(e);}},true);
      }
      // Integration needs diagnostic, dog and process rights together, because it may create both
      // a dog and a process.
      if("diagnostics".equals(kind)&&Store.can(session,"diagnostics")&&Store.can(session,"dogs")&&Store.can(session,"processes"))button(content,"Iniciar proceso educativo (con conexión)",()->integrateForm(r),true);
    }catch(Exception e){error(e);}}
    private String[] detailKeys(String k,boolean f){
        return UiText.detailKeys(k, f);
    }
    /**
     * Each section gets a toggle button followed by its body. Cards go into the body because
     * content is pointed at it for the section and restored in finally, even when a section is
     * malformed.
     */
    private void showDiagnostic(JSONObject row) throws JSONException {
        note("Las respuestas recibidas se conservan. Puedes actualizar el estado o integrar el caso sin volver a registrar a la familia.");
        JSONArray sections = DiagnosticPresenter.sections(row);
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            LinearLayout body = new LinearLayout(this);
            body.setOrientation(LinearLayout.VERTICAL);
            Button toggle = new Button(this);
            toggle.setAllCaps(false);
            toggle.setTextColor(GREEN);
            final String title = section.getString("title");
            // Only the first two sections start open. The text suffix and the spoken description
            // are kept in step with the visibility on every toggle.
            final boolean initiallyVisible = i < 2;
            body.setVisibility(initiallyVisible ? View.VISIBLE : View.GONE);
            toggle.setText(title + (initiallyVisible ? " −" : " +"));
            toggle.setContentDescription((initiallyVisible ? "Ocultar " : "Mostrar ") + title);
            content.addView(toggle);
            content.addView(body);
            toggle.setOnClickListener(button -> {
                boolean visible = body.getVisibility() != View.VISIBLE;
                body.setVisibility(visible ? View.VISIBLE : View.GONE);
                toggle.setText(title + (visible ? " −" : " +"));
                toggle.setContentDescription((visible ? "Ocultar " : "Mostrar ") + title);
            });
            LinearLayout previous = content;
            content = body;
            try {
                JSONArray fields = section.getJSONArray("fields");
                for (int j = 0; j < fields.length(); j++) {
                    JSONObject field = fields.getJSONObject(j);
                    card(field.getString("label"), field.getString("value"), null);
                }
            } finally {
                content = previous;
            }
        }
    }
    /**
     * Opens the first follow-up whose event_id matches the event. Otherwise it starts a new one
     * that carries the event's id and revision, dog, process and session number, so save() can
     * send them even though the form does not show them.
     */
    private void followup(JSONObject event){try{JSONArray all=store.view(state(),"followups");for(int i=0;i<all.length();i++)if(event.getString("id").equals(all.getJSONObject(i).optString("event_id"))){edit("followups",all.getJSONObject(i),null);return;}edit("followups",new JSONObject().put("event_id",event.getString("id")).put("event_base",event.optString("_rev")).put("dog_id",event.optString("dog_id")).put("process_id",event.opt("process_id")).put("session_number",event.opt("session_number")),null);}catch(Exception e){error(e);}}

    /**
     * Adds the label view right before the field, an order the login screen relies on to hide
     * labels. The literal text "null", which optString gives for JSON null, is shown as empty.
     */
    private EditText input(String label,String value,boolean multi){ content.addView(text(label,13,MUTED)); EditText e=new EditText(this); e.setText(value==null||"null".equals(value)?"":value); e.setTextSize(16); e.setTextColor(INK); e.setPadding(dp(12),dp(9),dp(12),dp(9)); e.setBackground(rounded(0xffffffff)); e.setSingleLine(!multi); if(multi){e.setMinLines(3); e.setGravity(Gravity.TOP);} LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(0,0,0,dp(10)); e.setLayoutParams(p); content.addView(e); return e; }
    private void field(String key,JSONObject r,boolean multi){
    // notes and observations on an already-synced row are append-only in this form. The earlier
    // text is shown as a read-only card and the field starts empty, so the payload carries only
    // the new entry. New or still-pending rows, including review and draft rows, are edited in full.
    boolean appendEvidence=Arrays.asList("notes","observations").contains(key)&&r.has("id")&&r.optString("_pending").isEmpty();
    // The earlier text is shown above the empty field only when there is some.
    if(appendEvidence&&!r.optString(key).isEmpty())card("Registro anterior (se conserva)",r.optString(key),null);
    // Removes the format hint from date labels, because bindDate() sets its own hint.
    EditText e=input(label(key).replace(" (AAAA-MM-DD HH:MM)","").replace(" (AAAA-MM-DD)",""),appendEvidence?"":r.optString(key,""),multi);
    // The field is registered under its payload key here, so save() and preserveDraft() read it.
    if(appendEvidence)e.setHint("Agregar una entrada nueva; conserva las anteriores");fields.put(key,e);
    // Date keys take precedence over every input type below.
    if(DateFormats.isField(key))bindDate(e,key); else if (Arrays.asList("total_sessions","session_number").contains(key)) e.setInputType(InputType.TYPE_CLASS_NUMBER); else if (Arrays.asList("agreed_price","paid_amount").contains(key)) e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); else if(key.contains("email"))e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); else if(key.contains("phone"))e.setInputType(InputType.TYPE_CLASS_PHONE);
    }
    /**
     * Shows the stored value in display form and makes the field unfocusable, so dates come only
     * from the picker. A tap opens the calendar and a long press clears the value.
     */
    private void bindDate(final EditText e,final String key){e.setText(DateFormats.display(e.getText().toString()));e.setFocusable(false);e.setContentDescription(label(key)+". Toca para elegir en el calendario");e.setHint(DateFormats.dateOnly(key)?"DD/MM/AAAA · toca el calendario":"DD/MM/AAAA HH:mm · toca el calendario");e.setOnClickListener(v->pickDate(e,key));e.setOnLongClickListener(v->{e.setText("");return true;});}
    /**
     * The picker starts from the field's current value in the Bogotá time zone. A 10-character
     * value is parsed as a date, anything else through validDate, and an unreadable value leaves
     * today. Date-only keys are written straight away. For completion_date, the field's tag
     * Runnable runs if set, otherwise the edit form's status spinner moves to completed. Date-time
     * keys then offer 48 half-hour slots, preselected only when the current minute is 0 or 30, so
     * 14:30 becomes slot 29. OK keeps the dialog open until a slot is picked. A start time also
     * fills end_at with one hour later.
     */
    private void pickDate(final EditText target,final String key){final Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("America/Bogota"));String api=DateFormats.toApi(target.getText().toString());try{Date d;if(api.length()==10){SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd",Locale.ROOT);f.setLenient(false);f.setTimeZone(TimeZone.getTimeZone("America/Bogota"));d=f.parse(api);}else d=validDate(api);cal.setTime(d);}catch(Exception ignored){}final int initialHour=cal.get(Calendar.HOUR_OF_DAY),initialMinute=cal.get(Calendar.MINUTE);new DatePickerDialog(this,(p,y,m,day)->{String date=String.format(Locale.ROOT,"%04d-%02d-%02d",y,m+1,day);if(DateFormats.dateOnly(key)){target.setText(DateFormats.display(date));if(key.equals("completion_date")){if(target.getTag() instanceof Runnable)((Runnable)target.getTag()).run();else if(fields.get("completion_date")==target&&selects.containsKey("status"))selects.get("status").setSelection(selectValues.get("status").indexOf("completed"));}return;}String[] slots=new String[48];for(int i=0;i<48;i++)slots[i]=String.format(Locale.ROOT,"%02d:%02d",i/2,i%2*30);final int[]startTime=new int[]{initialMinute==0||initialMinute==30?initialHour*2+initialMinute/30:-1};final AlertDialog picker=new AlertDialog.Builder(this).setTitle("Hora · cada 30 minutos").setSingleChoiceItems(slots,startTime[0],(d,i)->startTime[0]=i).setNegativeButton("Cancelar",null).setPositiveButton("Aceptar",null).create();picker.setOnShowListener(d->picker.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{if(startTime[0]<0){toast("Selecciona una hora.");return;}String value=date+" "+slots[startTime[0]];target.setText(DateFormats.display(value));if(key.equals("start_at")&&fields.containsKey("end_at"))try{fields.get("end_at").setText(DateFormats.display(plusHour(value)));}catch(Exception ignored){}picker.dismiss();}));picker.show();},cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH)).show();}
    /**
     * values and labels must be parallel lists. A stored value missing from the list shows a
     * warning and leaves the spinner on its first item, so saving without a look replaces it.
     */
    private void select(String key,String label,List<String>values,List<String>labels,String selected){content.addView(text(label,13,MUTED));Spinner s=new Spinner(this);s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels));s.setMinimumHeight(dp(48));int pos=values.indexOf(selected);if(pos>=0)s.setSelection(pos);else if(selected!=null&&!selected.isEmpty())note("La selección anterior no está disponible. Revisa "+label.toLowerCase(Locale.ROOT)+" antes de guardar.");content.addView(s);selects.put(key,s);selectValues.put(key,values);}
    /**
     * Labels come from valueLabel for each value. The fallback is the selection only when the row
     * has no such key.
     */
    private void choice(String key,String[] values,JSONObject r,String fallback){List<String>v=Arrays.asList(values),l=new ArrayList<>();for(String x:values)l.add(valueLabel(x));select(key,label(key),v,l,r.optString(key,fallback));}
    private CheckBox checkbox(String key,String text,boolean checked){CheckBox c=new CheckBox(this);c.setText(text);c.setTextColor(INK);c.setChecked(checked);content.addView(c);checks.put(key,c);return c;}
    /**
     * True as soon as one visible dog has can_request_schedule equal to 1. A read error counts as
     * false.
     */
    private boolean canProposeSchedule(){try{JSONArray a=store.view(state(),"dogs");for(int i=0;i<a.length();i++)if(a.getJSONObject(i).optInt("can_request_schedule")==1)return true;}catch(Exception ignored){}return false;}
    private boolean hasActiveProcess(String dogId){try{JSONArray a=store.view(state(),"processes");for(int i=0;i<a.length();i++){JSONObject p=a.getJSONObject(i);if(dogId.equals(p.optString("dog_id"))&&"active".equals(p.optString("status")))return true;}}catch(Exception ignored){}return false;}
    /**
     * A request is an event with a requester dog name whose status is requested, pending or
     * rescheduled. Other events with a requester still count as finished.
     */
    private boolean isAgendaRequest(JSONObject event){return !event.optString("requester_dog_name").isEmpty()&&Arrays.asList("requested","pending","rescheduled").contains(event.optString("status"));}
    /**
     * Requester events get wording for their pending, cancelled and rescheduled states. All other
     * cases fall back to the plain status label.
     */
    private String agendaStatus(JSONObject event){if(!event.optString("requester_dog_name").isEmpty()){if("pending".equals(event.optString("status")))return"Horario propuesto · pendiente de acuerdo";if("cancelled".equals(event.optString("status")))return"Solicitud rechazada / cancelada";if("rescheduled".equals(event.optString("status")))return"Propietario solicita otra opción";}return valueLabel(event.optString("status"));}

    /**
     * Without a dog this starts a first assessment with no dog record. With one, it prefills the
     * requester fields from the dog so the re-entry keeps the same record.
     */
    private void newAssessment(JSONObject dog){try{JSONObject e=new JSONObject().put("event_type","assessment").put("title",dog==null?"Valoración inicial":"Valoración de reingreso · "+dog.optString("dog_name")).put("status","requested");if(dog!=null)e.put("dog_id",dog.optString("id")).put("requester_dog_name",dog.optString("dog_name")).put("requester_name",dog.optString("guardian_name")).put("requester_phone",dog.optString("guardian_phone")).put("requester_email",dog.optString("guardian_email"));edit("events",e,null);}catch(Exception e){error(e);}}
    /**
     * A dog is listed when it has at least one completed or cancelled process and none planned,
     * active or paused, and its own status is not archived. A dog with no processes, or one
     * already restarted, is left out.
     */
    private void returningRoster(){setup("Reingresos e historial","returning");note("Primero una nueva valoración; después un nuevo proceso sobre la misma hoja de vida. No se reabre ni elimina el proceso culminado.");try{JSONArray dogs=store.view(state(),"dogs"),processes=store.view(state(),"processes");int shown=0;for(int i=0;i<dogs.length();i++){JSONObject d=dogs.getJSONObject(i);boolean finished=false,reenabled=false;for(int j=0;j<processes.length();j++){JSONObject p=processes.getJSONObject(j);if(d.optString("id").equals(p.optString("dog_id"))){if(Arrays.asList("planned","active","paused").contains(p.optString("status")))reenabled=true;if(Arrays.asList("completed","cancelled").contains(p.optString("status")))finished=true;}}if(finished&&!reenabled&&!"archived".equals(d.optString("status"))){card(d.optString("dog_name"),d.optString("guardian_name")+" · Agendar valoración de reingreso",()->newAssessment(d));shown++;}}if(shown==0)note("No hay perros finalizados disponibles para reingreso.");}catch(Exception e){error(e);}}
    /**
     * agendaDecision sends the approval or rejection straight to the server as one mutate
     * operation with a new mutation id and the event's revision, then syncs. A rejection with an
     * empty reason only shows a toast. contactAgenda needs a connection and first runs a sync. It
     * refuses while the queue still holds an entry for this event. It then sends the expected
     * start and end times with the request, and offers the returned message in a chat link whose
     * phone gets the same 10-digit prefix rule.
     */
    private void agendaDecision(JSONObject event,String action){EditText note=new EditText(this);note.setHint("Motivo o mensaje para la familia");new AlertDialog.Builder(this).setTitle("approve".equals(action)?"Aprobar solicitud":"Rechazar solicitud").setView(note).setNegativeButton("Volver",null).setPositiveButton("Confirmar",(d,w)->{try{String value=note.getText().toString().trim();if("reject".equals(action)&&value.isEmpty()){toast("Escribe el motivo del rechazo.");return;}JSONObject payload=new JSONObject().put("agenda_action",action).put("change_note",value);JSONObject operation=new JSONObject().put("mutation_id",UUID.randomUUID().toString()).put("kind","events").put("id",event.getString("id")).put("base",event.optString("_rev")).put("payload",payload);task("Validando solicitud…",()->{JSONObject r=Api.call(state().optString("token"),new JSONObject().put("action","mutate").put("operation",operation));Sync.run(this);return r;},r->{toast("Decisión guardada. Comunícala al solicitante si no tiene cuenta vinculada.");list("events");});}catch(Exception e){error(e);}}).show();}private void contactAgenda(JSONObject event){task("Guardando y comprobando el horario…",()->{if(!Sync.online(this))throw new Exception("Conéctate a internet y sincroniza la contrapropuesta antes de compartirla.");Sync.run(this);JSONObject current=state();JSONArray queue=current.optJSONArray("queue");if(queue!=null)for(int i=0;i<queue.length();i++){JSONObject p=queue.getJSONObject(i);if(event.optString("id").equals(p.optString("id")))throw new Exception("La contrapropuesta todavía está pendiente. Abre Cambios pendientes y revisa: "+p.optString("error","espera a que termine la sincronización."));}return Api.call(current.optString("token"),new JSONObject().put("action","agenda_contact").put("id",event.optString("id")).put("expected_start_at",DateFormats.toApi(event.optString("start_at"))).put("expected_end_at",DateFormats.toApi(event.optString("end_at"))));},r->{String url=r.optString("url"),message=r.optString("message"),phone=r.optString("phone").replaceAll("[^0-9]","");if(phone.length()==10)phone="57"+phone;AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle("Mensaje del horario guardado").setMessage(message+"\n\n"+r.optString("mail_status")+"\n"+r.optString("whatsapp_status")).setNegativeButton("Volver",null);if(!url.isEmpty()&&!message.isEmpty()){final String finalPhone=phone;b.setPositiveButton("Abrir WhatsApp",(d,w)->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://wa.me/"+finalPhone+"?text="+Uri.encode(message))));}catch(Exception e){error(e);}});}b.show();});}

    /**
     * The dog list starts with an empty "choose" entry. Families see only dogs that allow schedule
     * requests. With scheduleClassSelection, only dogs with an active process remain, plus the
     * row's current dog.
     */
    private void relations(JSONObject r,boolean process)throws Exception{JSONArray dogs=store.view(state(),"dogs");List<String>ids=new ArrayList<>();List<String>labels=new ArrayList<>();ids.add("");labels.add("Selecciona un perro");for(int i=0;i<dogs.length();i++){JSONObject d=dogs.getJSONObject(i);if(!Store.family(state())||d.optInt("can_request_schedule")==1)if(!scheduleClassSelection||hasActiveProcess(d.optString("id"))||d.optString("id").equals(r.optString("dog_id"))){ids.add(d.getString("id"));labels.add(d.optString("dog_name")+(d.optString("guardian_name").isEmpty()?"":" · "+d.optString("guardian_name")));}}select("dog_id","Perro",ids,labels,r.optString("dog_id"));
      // When a process is wanted, the spinner starts with just the empty option. load fills it
      // once the dog spinner is wired.
      if(process){List<String>processIds=new ArrayList<>(Arrays.asList(""));List<String>processLabels=new ArrayList<>(Arrays.asList("Sin proceso asociado"));select("process_id","Proceso",processIds,processLabels,"");
        // Rebuilds the process list for the chosen dog, replacing both adapter and selectValues so
        // positions stay aligned. The empty entry reads "create a new plan" on the integrate
        // screen. The row's process is reselected only while its own dog is chosen, and the
        // spinner is disabled when no dog is selected.
        Runnable load=()->{try{String dog=selectValues.get("dog_id").get(selects.get("dog_id").getSelectedItemPosition());JSONArray a=store.view(state(),"processes");List<String>pids=new ArrayList<>(),plabels=new ArrayList<>();pids.add("");plabels.add("integrate".equals(screen)?"Crear un plan nuevo":"Sin proceso asociado");for(int i=0;i<a.length();i++){JSONObject p=a.getJSONObject(i);if(!dog.isEmpty()&&dog.equals(p.optString("dog_id"))&&(!scheduleClassSelection||"active".equals(p.optString("status"))||p.optString("id").equals(r.optString("process_id")))){pids.add(p.getString("id"));plabels.add(p.optString("plan_name"));}}Spinner sp=selects.get("process_id");selectValues.put("process_id",pids);sp.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,plabels));int sel=dog.equals(r.optString("dog_id"))?pids.indexOf(r.optString("process_id")):-1;if(sel>=0)sp.setSelection(sel);sp.setEnabled(!dog.isEmpty());}catch(Exception e){error(e);}};
        // Every dog change reloads the matching processes.
        selects.get("dog_id").setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?>p,View v,int i,long d){load.run();}public void onNothingSelected(android.widget.AdapterView<?>p){}});
        // The initial load fills the processes for the row's dog before any selection event fires.
        load.run();}
}

    /**
     * Records the draft, draws a fresh screen and clears all four form maps before adding fields.
     * A missing event_type counts as a class for scheduleClassSelection. Processes: only owners
     * and administrators with process rights see completion fields and every status. Other users
     * editing a completed process can keep only "completed" and cannot choose it otherwise.
     * Events: new assessments ask for requester details, other events use dog and process pickers
     * (process only for staff), and the WhatsApp opt-in box appears only for new rows. Follow-ups
     * with agenda rights get a save that opens the next class form.
     */
    private void edit(final String kind,final JSONObject r,final JSONObject conflict){draftKind=kind;draftRow=r;setup("Editar · "+title(kind),"edit");fields.clear();selects.clear();selectValues.clear();checks.clear();boolean family=Store.family(state());scheduleClassSelection="events".equals(kind)&&!"assessment".equals(r.optString("event_type","class"));if(conflict!=null)note("Revisa la versión del servidor y tus cambios antes de volver a enviarlos. "+conflict.optString("error"));note("Guardado local: se validará al sincronizar. Las fechas usan la hora de Colombia.");try{switch(kind){case"dogs":for(String f:new String[]{"dog_name","guardian_name","guardian_phone","guardian_email","breed","age_text","city","plan_name","total_sessions"})field(f,r,false);for(String f:new String[]{"health_notes","behavior_notes","family_goals"})field(f,r,true);choice("status",new String[]{"active","completed","archived"},r,"active");checkbox("confirm_contact","Revisé los contactos coincidentes y confirmo que corresponde a este perro.",false);break;case"processes":relations(r,false);if(Store.administrator(state())){note("Puedes seleccionar un perro existente o dejarlo sin seleccionar y crear su hoja de vida con estos datos.");for(String f:new String[]{"dog_name","guardian_name","guardian_phone","guardian_email","city"})field(f,r,false);checkbox("confirm_contact","Revisé las coincidencias y confirmo que es otro perro.",false);}field("route_name",r,false);if(canDecide()){field("completion_date",r,false);field("completion_notes",r,true);}for(String f:new String[]{"plan_name","total_sessions","started_on","expected_end_on"})field(f,r,false);field("goals",r,true);if(Store.administrator(state())){field("agreed_price",r,false);field("paid_amount",r,false);field("payment_notes",r,true);choice("payment_status",new String[]{"pending","partial","paid","not_applicable"},r,"pending");}choice("status",canDecide()?new String[]{"planned","active","paused","completed","cancelled"}:("completed".equals(r.optString("status"))?new String[]{"completed"}:new String[]{"planned","active","paused","cancelled"}),r,"planned");break;case"events":if("assessment".equals(r.optString("event_type"))){note(r.optString("dog_id").isEmpty()?"Primera valoración: no necesitas crear ni elegir una hoja de vida.":"Valoración de reingreso: conserva la misma hoja de vida y los procesos anteriores.");if(r.optString("id").isEmpty())for(String f:new String[]{"requester_dog_name","requester_name","requester_email"})field(f,r,false);}else relations(r,!family);if(!family)field("requester_phone",r,false);if(!family)note("Si lo dejas vacío, se usará el celular de la hoja de vida del perro asociado.");if(!family)field("title",r,false);field("start_at",r,false);if(!family){field("end_at",r,false);if(!"assessment".equals(r.optString("event_type")))field("session_number",r,false);choice("modality",new String[]{"home","field","online","office","other"},r,"home");if(!isAgendaRequest(r))choice("status",new String[]{"pending","confirmed","completed","requested","rescheduled","cancelled","no_show"},r,"pending");if("propose".equals(r.optString("agenda_action"))){note("Selecciona otro horario y escribe el motivo. Quedará pendiente de acuerdo con la familia.");field("change_note",r,true);}}field("location",r,false);field("notes",r,true);if(!r.has("id"))checkbox("whatsapp_opt_in","El propietario autorizó avisos de esta agenda por WhatsApp",false);if(family)note("Propuesta para un perro con proceso activo. AYNI debe revisar y confirmar el horario.");break;case"followups":note("Clase "+r.optString("session_number")+" · "+dogName(r.optString("dog_id")));for(String f:new String[]{"objectives","activities","observations","progress","family_tasks","recommendations"})field(f,r,true);note("Los avances, tareas y recomendaciones forman el contenido compartido. Las observaciones son internas.");choice("share_status",new String[]{"private","ready","sent"},r,"private");field("next_session_at",r,false);checkbox("declare_completed","Confirmo que esta clase ya se realizó",false);break;case"diagnostics":choice("status",new String[]{"new","contacted","scheduled","in_process","closed","archived"},r,"new");break;} button(content,"propose".equals(r.optString("agenda_action"))?"Guardar contrapropuesta y sincronizar":"Guardar en el teléfono",()->save(kind,r,conflict,false),false); if("followups".equals(kind)&&Store.can(state(),"agenda"))button(content,"Guardar y preparar siguiente clase",()->save(kind,r,conflict,true),true);}catch(Exception e){error(e);}}
    /**
     * Builds the payload: date fields via DateFormats.toApi, other text trimmed, spinner values,
     * checkbox booleans. Hidden context keys are then copied from the row when the form lacks
     * them. Moving a diagnostic to in_process opens the integration form instead of queuing. New
     * rows get a UUID. A blank total_sessions throws NumberFormatException, shown as a toast; 120
     * fails the 1 to 99 range. Family events are forced to a request lasting one hour. A conflict
     * replaces its queue entry rather than adding one. Finally the protected draft is removed, a
     * sync is asked for, and either the next class form (session + 1) or the list opens.
     */
    private void save(final String kind,final JSONObject r,final JSONObject conflict,final boolean nextClass){try{Store.authorize(state(),kind);JSONObject payload=new JSONObject();for(Map.Entry<String,EditText>f:fields.entrySet())payload.put(f.getKey(),DateFormats.isField(f.getKey())?DateFormats.toApi(f.getValue().getText().toString()):f.getValue().getText().toString().trim());for(String k:selects.keySet())payload.put(k,selectValues.get(k).get(selects.get(k).getSelectedItemPosition()));for(String k:checks.keySet())payload.put(k,checks.get(k).isChecked());for(String restore:new String[]{"event_id","event_base","dog_id","process_id","session_number","family_summary","event_type","agenda_action","status"})if(!payload.has(restore)&&r.has(restore))payload.put(restore,r.get(restore));if("diagnostics".equals(kind)&&"in_process".equals(payload.optString("status"))&&!"in_process".equals(r.optString("status"))){if(!Store.can(state(),"dogs")||!Store.can(state(),"processes"))throw new Exception("Necesitas permisos de hojas de vida y procesos para iniciar la ruta educativa.");integrateForm(r);return;}String id=r.optString("id").isEmpty()?UUID.randomUUID().toString():r.optString("id"); if("dogs".equals(kind)&&(payload.optString("dog_name").isEmpty()||payload.optString("guardian_name").isEmpty()||payload.optString("city").isEmpty()))throw new Exception("Completa perro, responsable y ciudad."); if("processes".equals(kind)&&(payload.optString("plan_name").isEmpty()||(payload.optString("dog_id").isEmpty()&&(payload.optString("dog_name").isEmpty()||payload.optString("guardian_name").isEmpty()||payload.optString("city").isEmpty()))))throw new Exception("Selecciona un perro o completa sus datos, y escribe el nombre del plan."); if("processes".equals(kind)){int total=Integer.parseInt(payload.optString("total_sessions"));if(total<1||total>99)throw new Exception("El plan admite entre 1 y 99 clases.");} if("events".equals(kind)){if(!payload.has("event_type"))payload.put("event_type","class");boolean family=Store.family(state());String start=payload.optString("start_at");validDate(start);if(family){if(payload.optString("dog_id").isEmpty()||payload.optString("location").isEmpty())throw new Exception("Selecciona perro y lugar.");payload.put("title","Propuesta de horario").put("status","requested").put("end_at",plusHour(start));}else{if(!validDate(payload.optString("end_at")).after(validDate(start)))throw new Exception("El final debe ser posterior al inicio.");if(payload.optString("title").isEmpty())throw new Exception("Escribe el título de la actividad.");}} if(conflict==null)store.enqueue(kind,id,r.optString("_rev"),payload);else replaceConflict(conflict,kind,id,r.optString("_rev"),payload); if("dogs".equals(kind)&&!r.optString("request_event_id").isEmpty())store.enqueue("events",r.optString("request_event_id"),r.optString("request_event_base"),new JSONObject().put("dog_id",id));synchronized(Store.LOCK){JSONObject cleared=store.read();cleared.remove("protected_draft");store.write(cleared);} Sync.soon(this);toast("Guardado en el teléfono. Pendiente de validación en AYNI.");if(nextClass){JSONObject next=new JSONObject().put("dog_id",r.optString("dog_id")).put("process_id",r.optString("process_id")).put("session_number",r.optInt("session_number",0)+1).put("title","Clase de educación canina");String nextAt=payload.optString("next_session_at");if(!nextAt.isEmpty())next.put("start_at",nextAt).put("end_at",plusHour(nextAt));edit("events",next,null);}else list(kind);sync(false);}catch(NumberFormatException e){toast("Escribe un número de clases válido.");}catch(Exception e){error(e);}}
    /**
     * Takes the seconds pattern only for 19-character values. Parsing is strict, and the value
     * must also format back to the same text. So "9:30" fails because it comes back as "09:30",
     * and a day past the end of the month fails too. Every failure becomes one user-facing
     * message.
     */
    private Date validDate(String value) throws Exception { try { SimpleDateFormat f=new SimpleDateFormat(value.length()==19?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd HH:mm",Locale.ROOT);f.setTimeZone(TimeZone.getTimeZone("America/Bogota"));f.setLenient(false);Date d=f.parse(value);if(d!=null&&f.format(d).equals(value))return d;} catch(ParseException ignored){} throw new Exception("Selecciona una fecha y hora válidas usando el calendario."); }
    /**
     * Validates first, then adds 3,600,000 ms. The result always carries seconds, so "… 10:30"
     * becomes "… 11:30:00".
     */
    private String plusHour(String value) throws Exception { Date d=validDate(value);SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ROOT);f.setTimeZone(TimeZone.getTimeZone("America/Bogota"));return f.format(new Date(d.getTime()+3600000L));}

    private void queue(){
      // checkLease() may already have opened the login screen, and then this screen must not
      // replace it.
      checkLease();if("login".equals(screen))return;
        // Each entry is a card. Conflicts and quarantined entries show their stored error. Only
        // conflicts can be reviewed. Quarantined entries cannot be opened as a local change, but
        // every entry can be discarded.
        setup("Cambios pendientes","queue"); note("Pendiente no significa confirmado. Los conflictos requieren revisar y guardar de nuevo o descartar la versión local.");try{JSONArray q=state().optJSONArray("queue");if(q==null||q.length()==0){note("No tienes cambios pendientes.");return;}for(int i=0;i<q.length();i++){JSONObject o=q.getJSONObject(i);LinearLayout c=card(title(o.optString("kind")),Arrays.asList("conflict","quarantined").contains(o.optString("state"))?o.optString("error"):"En espera de conexión o de otro cambio pendiente",null);if("conflict".equals(o.optString("state")))button(c,"Revisar versiones",()->review(o),true); if(!"quarantined".equals(o.optString("state")))button(c,"Ver cambio local",()->{try{detail(o.optString("kind"),o.getJSONObject("payload"),false);}catch(Exception e){error(e);}},true);button(c,"Descartar cambio",()->discard(o),true);}}catch(Exception e){error(e);}}
    /**
     * Quarantined entries are refused. The server copy is the row with the same id in synced data,
     * or empty if gone. The dialog lists the server value of each payload key, skipping keys
     * ending in _base or _id and confirm_contact. Continuing lays the local payload over a copy of
     * the server row, takes the server's _rev as the new base and marks _pending, so notes reopen
     * in full. A follow-up's event_base is refreshed from its event. The entry is passed as the
     * conflict so save() replaces it.
     */
    private void review(final JSONObject operation){try{if("quarantined".equals(operation.optString("state")))throw new Exception("Este cambio requiere autorización de la administración.");JSONArray all=state().optJSONObject("data")==null?null:state().optJSONObject("data").optJSONArray(operation.getString("kind"));JSONObject current=null;if(all!=null)for(int i=0;i<all.length();i++)if(operation.getString("id").equals(all.getJSONObject(i).optString("id")))current=all.getJSONObject(i);JSONObject server=current==null?new JSONObject():new JSONObject(current.toString());JSONObject payload=operation.getJSONObject("payload");StringBuilder message=new StringBuilder();Iterator<String>it=payload.keys();while(it.hasNext()){String k=it.next();if(!k.endsWith("_base")&&!k.endsWith("_id")&&!k.equals("confirm_contact"))message.append(label(k)).append(": ").append(UiText.fieldValue(k,server.opt(k))).append("\n");}new AlertDialog.Builder(this).setTitle("Versión actual del servidor").setMessage(message.toString()).setNegativeButton("Volver",null).setPositiveButton("Revisar mis valores",(d,w)->{try{JSONObject merged=new JSONObject(server.toString());Iterator<String>keys=payload.keys();while(keys.hasNext()){String k=keys.next();merged.put(k,payload.get(k));}merged.put("id",operation.getString("id"));merged.put("_rev",server.optString("_rev")).put("_pending",operation.optString("state"));if("followups".equals(operation.optString("kind"))){JSONObject parent=findData("events",merged.optString("event_id"));if(parent!=null)merged.put("event_base",parent.optString("_rev"));}edit(operation.optString("kind"),merged,operation);}catch(Exception e){error(e);}}).show();}catch(Exception e){error(e);}}
    /**
     * Returns the synced row of that kind and id, or null when the kind or row is absent.
     */
    private JSONObject findData(String kind,String id)throws Exception{JSONArray a=state().optJSONObject("data").optJSONArray(kind);if(a!=null)for(int i=0;i<a.length();i++)if(id.equals(a.getJSONObject(i).optString("id")))return a.getJSONObject(i);return null;}
    /**
     * Under the store lock, the entry with the old mutation id is replaced by a pending one with a
     * new id, keeping its dependencies. In every other entry, values equal to "@" plus the old id
     * are rewritten to the new id, so entries that point at the replaced change follow it.
     */
    private void replaceConflict(JSONObject conflict,String kind,String id,String base,JSONObject payload)throws Exception{synchronized(Store.LOCK){JSONObject r=store.read();JSONArray q=r.getJSONArray("queue");String newRef=UUID.randomUUID().toString(),oldRef=conflict.getString("mutation_id");for(int i=0;i<q.length();i++){JSONObject o=q.getJSONObject(i);if(oldRef.equals(o.optString("mutation_id")))q.put(i,new JSONObject().put("mutation_id",newRef).put("kind",kind).put("id",id).put("base",base).put("payload",payload).put("state","pending").put("dependencies",conflict.optJSONObject("dependencies")));else rewriteRef(o,"@"+oldRef,"@"+newRef);}store.write(r);}}
    /**
     * Collects the keys before rewriting so the object is not changed while being iterated. It
     * walks into nested objects but not arrays, and replaces only exact string matches.
     */
    private void rewriteRef(JSONObject o,String oldRef,String newRef)throws JSONException{Iterator<String>it=o.keys();List<String>keys=new ArrayList<>();while(it.hasNext())keys.add(it.next());for(String k:keys){Object v=o.get(k);if(v instanceof JSONObject)rewriteRef((JSONObject)v,oldRef,newRef);else if(oldRef.equals(v))o.put(k,newRef);}}
    /**
     * The queue is rewritten under the store lock with the entry removed by PendingQueue.discard,
     * and the list is then redrawn.
     */
    private void discard(final JSONObject operation){new AlertDialog.Builder(this).setTitle("Descartar cambios locales").setMessage("Se eliminará este cambio y los cambios pendientes que dependan de él. Lo guardado en el servidor se conserva. Esta acción no se puede deshacer.").setNegativeButton("Conservar",null).setPositiveButton("Descartar",(d,w)->{try{synchronized(Store.LOCK){JSONObject r=store.read();r.put("queue",PendingQueue.discard(r.getJSONArray("queue"),operation.getString("mutation_id")));store.write(r);}queue();}catch(Exception e){error(e);}}).show();}
    /**
     * Refuses to log out while the queue holds anything, offering the pending list instead. On
     * confirmation the token is read before store.clear(). The server logout runs on its own
     * thread only when online, and its failure is ignored. Cached document files are deleted
     * before the login screen returns.
     */
    private void logout(){try{JSONArray q=state().optJSONArray("queue");if(q!=null&&q.length()>0){new AlertDialog.Builder(this).setTitle("Hay cambios sin sincronizar").setMessage("Sincroniza o revisa los cambios antes de cerrar sesión. Desinstalar la app borraría esos cambios.").setPositiveButton("Revisar",(d,w)->queue()).setNegativeButton("Volver",null).show();return;}new AlertDialog.Builder(this).setTitle("Cerrar sesión").setMessage("Se quitará del teléfono la copia local de esta cuenta. Los datos sincronizados seguirán en AYNI.").setNegativeButton("Volver",null).setPositiveButton("Salir",(d,w)->{String token=state().optString("token");if(Sync.online(this))new Thread(()->{try{Api.call(token,new JSONObject().put("action","logout"));}catch(Exception ignored){}}).start();store.clear();File[]files=new File(getCacheDir(),"documents").listFiles();if(files!=null)for(File f:files)f.delete();login();}).show();}catch(Exception e){error(e);}}

    /**
     * A document's own dog_name wins, and the local dog lookup covers documents without one.
     */
    private String documentDogName(JSONObject r){String name=r.optString("dog_name");return name.isEmpty()?dogName(r.optString("dog_id")):name;}
    /**
     * Saves the filter and sets listKind, so a sync redraw of this "list" screen goes back through
     * list("documents") to the same dog.
     */
    private void documentRoster(String dogId){documentDogFilter=dogId;listKind="documents";setup(dogId.isEmpty()?"Documentos por perro":"Documentos · "+dogName(dogId),"list");note("Cada archivo indica su perro y si pertenece a la hoja de vida o a un seguimiento. Visualizar abre un visor del teléfono; Descargar permite elegir dónde guardar una copia.");renderDocuments(dogId);}
    /**
     * An empty dog id shows every document in the view.
     */
    private void renderDocuments(String dogId){try{JSONArray all=store.view(state(),"documents");int shown=0;for(int i=0;i<all.length();i++){JSONObject item=all.getJSONObject(i);if(dogId.isEmpty()||dogId.equals(item.optString("dog_id"))){card(item.optString("original_name","Archivo"),"Perro: "+documentDogName(item)+" · "+valueLabel(item.optString("source_type")),null);documentActions(item);shown++;}}if(shown==0){note("No hay documentos disponibles para este perro y tu cuenta. Sincroniza para consultar los archivos recientes.");return;}}catch(Exception e){error(e);}}
    /**
     * Visibility and delete appear only for administrators who are not family accounts.
     * Certificates have no visibility option and are deleted with the delete subaction; other
     * files are retired. Deleting a follow-up attachment needs follow-up rights, anything else dog
     * rights.
     */
    private void documentActions(JSONObject r){button(content,"Visualizar",()->download(r),false);button(content,"Descargar",()->exportDocument(r),true);boolean destructive=!Store.family(state())&&Store.administrator(state());String source=r.optString("source_type");if(destructive&&!"certificate".equals(source))button(content,"Visibilidad para la familia",()->publishDialog(r),true);if(destructive&&Store.can(state(),"session".equals(source)?"followups":"dogs"))button(content,"Eliminar documento",()->new AlertDialog.Builder(this).setTitle("Eliminar documento").setMessage("Se retirará de las vistas y descargas de AYNI. Se conserva una copia privada y el registro de retiro. ¿Confirmas?").setNegativeButton("Cancelar",null).setPositiveButton("Eliminar",(d,w)->task("Retirando documento…",()->{JSONObject body=new JSONObject().put("action","certificates").put("subaction","certificate".equals(source)?"delete":"retire_document").put("id",r.getString("id")).put("source_type",source).put("confirm_delete",true);JSONObject res=Api.call(state().optString("token"),body);Sync.run(this);return res;},res->documentRoster(r.optString("dog_id")))).show(),true);}
    /**
     * Saves the row and token for the result under request code 82. If the save dialog cannot
     * start, both are cleared at once.
     */
    private void exportDocument(final JSONObject row){if(!Sync.online(this)){toast("Descargar requiere conexión.");return;}exportDocument=row;exportToken=state().optString("token");try{Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(row.optString("mime_type","application/octet-stream")).putExtra(Intent.EXTRA_TITLE,row.optString("original_name","documento"));startActivityForResult(i,82);}catch(Exception e){exportDocument=null;exportToken="";error(e);}}
    /**
     * The downloaded file's name is used as the path under the app's content authority, and the
     * viewer gets read permission on that URI only.
     */
    private void download(final JSONObject r){ task("Descargando archivo…",()->{File f=Api.download(this,state().optString("token"),r);return new JSONObject().put("file",f.getName());},(x)->{try{ Uri uri=Uri.parse("content://com.soldedex.gestion.documents/"+x.getString("file")); startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW).setDataAndType(uri,r.optString("mime_type","application/octet-stream")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),"Abrir archivo")); }catch(Exception e){ error(e); } }); }

    /**
     * Both sections come from one server list call. A section appears only when the session holds
     * that account-management right.
     */
    private void users(){ if(!Sync.online(this)){toast("La gestión de usuarios requiere conexión.");return;} task("Consultando usuarios…",()->Api.call(state().optString("token"),new JSONObject().put("action","users").put("subaction","list")),(r)->{ setup("Usuarios y permisos","users"); note("Consulta accesos, cambia módulos o desactiva cuentas. Los cambios requieren conexión; un teléfono sin internet recibirá la revocación al reconectar."); JSONObject s=state(); if(Store.can(s,"team_users")){button(content,"Nuevo usuario del equipo",()->userForm(false,new JSONObject(),r),false);showUsers(r.optJSONArray("team"),false,r);} if(Store.can(s,"family_users")){button(content,"Nueva cuenta familiar",()->userForm(true,new JSONObject(),r),false);showUsers(r.optJSONArray("families"),true,r);}}); }
    /**
     * Opening the signed-in staff account links to the profile screen instead. Accounts the server
     * marks as not manageable are read-only.
     */
    private void showUsers(JSONArray list,boolean family,JSONObject details){ if(list==null)return; for(int i=0;i<list.length();i++){ JSONObject a=list.optJSONObject(i); if(a!=null) card(a.optString("full_name"),a.optString("email")+" · "+(a.optInt("active")==1?"Activo":"Inactivo")+"\n"+(family?"Familia / tenedor":valueLabel(a.optString("role")))+"\n"+userPermissions(a,family,details),()->{setup("Consulta de usuario","userDetail");card("Nombre",a.optString("full_name"),null);card("Correo",a.optString("email"),null);card("Estado",a.optInt("active")==1?"Activo":"Inactivo",null);card("Permisos",userPermissions(a,family,details),null);if(!family&&a.optString("id").equals(state().optJSONObject("actor").optString("id"))){button(content,"Mi cuenta",()->profile(),true);return;}if(!family&&!a.optBoolean("can_manage",false)){note("Esta cuenta se muestra para consulta. No puedes modificar una cuenta propietaria o con permisos superiores a los tuyos.");return;}button(content,"Editar acceso y permisos",()->userForm(family,a,details),false);}); } }
    /**
     * Family accounts list each linked dog and whether it is in the schedule list. Staff with
     * full_access or the owner role show full access. Otherwise the server's effective permissions
     * are used, or permissions_json when those are missing, and only keys in the catalog are
     * named. Any error gives a prompt to refresh.
     */
    private String userPermissions(JSONObject a,boolean family,JSONObject details){ try{ if(family){StringBuilder b=new StringBuilder("Consulta solo los perros vinculados y el contenido compartido.");JSONArray ids=a.optJSONArray("dog_ids"),schedule=a.optJSONArray("schedule_dog_ids");if(ids!=null)for(int i=0;i<ids.length();i++){String id=ids.optString(i);boolean canPropose=false;if(schedule!=null)for(int j=0;j<schedule.length();j++)if(id.equals(schedule.optString(j)))canPropose=true;b.append("\n• ").append(dogName(id)).append(canPropose?" · Puede proponer horarios":" · Solo consulta");}return b.toString();} if(a.optBoolean("full_access") || a.optString("role").equals("owner"))return"Acceso completo"; JSONArray p=a.optJSONArray("effective_permissions"); if(p==null){try{p=new JSONArray(a.optString("permissions_json","[]"));}catch(Exception ignored){p=new JSONArray();}} JSONObject catalog=details.optJSONObject("catalog"); StringBuilder b=new StringBuilder(); for(int i=0;i<p.length();i++){String key=p.optString(i); if(catalog!=null&&catalog.has(key))b.append(b.length()==0?"":"\n").append("• ").append(catalog.optString(key));} return b.length()==0?"Sin módulos concedidos":b.toString(); }catch(Exception e){return"Actualiza la lista para consultar los permisos.";} }
    /**
     * Owner and self accounts are refused here and managed from the profile. Family form: one view
     * checkbox per dog plus a schedule checkbox, hidden until the view box is checked and checked
     * by default for new accounts. Staff form: the full-access box appears only when the current
     * actor has full access. Only permissions the current actor holds are offered.
     */
    private void userForm(boolean family,final JSONObject a,final JSONObject details){ if(!family&&(a.optString("role").equals("owner")||a.optString("id").equals(state().optJSONObject("actor").optString("id")))){toast("La cuenta propietaria y la propia se administran desde Mi cuenta.");return;} setup(family?"Cuenta familiar":"Usuario del equipo","userEdit");fields.clear();selects.clear();selectValues.clear();checks.clear();for(String f:new String[]{"full_name","email"})field(f,a,false); if(family)field("phone",a,false); EditText password=input(a.optString("id").isEmpty()?"Contraseña inicial (mínimo 12)":"Nueva contraseña (opcional)","",false);fields.put("password",password);fields.get("password").setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); checkbox("active","Cuenta activa",a.optInt("active",1)==1); note("Los cambios de acceso se guardan con conexión. La contraseña inicial se entrega por un medio privado; no se envía automáticamente."); try{ if(family){JSONArray dogs=store.view(state(),"dogs"),ids=a.optJSONArray("dog_ids");for(int i=0;i<dogs.length();i++){JSONObject d=dogs.getJSONObject(i);boolean selected=false;if(ids!=null)for(int j=0;j<ids.length();j++)if(d.getString("id").equals(ids.optString(j)))selected=true;CheckBox view=checkbox("dog:"+d.getString("id"),"Ver información de "+d.optString("dog_name"),selected);JSONArray scheduleIds=a.optJSONArray("schedule_dog_ids");boolean schedule=a.optString("id").isEmpty();if(scheduleIds!=null)for(int j=0;j<scheduleIds.length();j++)if(d.getString("id").equals(scheduleIds.optString(j)))schedule=true;CheckBox p=checkbox("schedule:"+d.getString("id"),"Permitir proponer horarios para "+d.optString("dog_name"),schedule);p.setVisibility(selected?View.VISIBLE:View.GONE);view.setOnCheckedChangeListener((b,value)->p.setVisibility(value?View.VISIBLE:View.GONE));}}else{choice("role",new String[]{"administrator","educator","assistant"},a,"assistant");if(state().getJSONObject("actor").optBoolean("full_access"))checkbox("full_access","Acceso completo (solo Administrador)","administrator".equals(a.optString("role"))&&a.isNull("permissions_json"));JSONObject catalog=details.getJSONObject("catalog");JSONArray current;try{current=new JSONArray(a.optString("permissions_json","[]"));}catch(Exception ignored){current=new JSONArray();}for(Iterator<String>it=catalog.keys();it.hasNext();){String key=it.next();if(!Store.can(state(),key))continue;boolean checked=false;for(int i=0;i<current.length();i++)if(key.equals(current.optString(i)))checked=true;checkbox("perm:"+key,catalog.getString(key),checked);}}
            // Shows the full-access box only for the administrator role and unchecks it otherwise.
            // With full access on, the per-module boxes are hidden. Role changes and the
            // full-access box both rerun this, and it runs once at the start.
            if(!family){Runnable sync=()->{boolean admin="administrator".equals(selectValues.get("role").get(selects.get("role").getSelectedItemPosition()));CheckBox full=checks.get("full_access");if(full!=null){full.setVisibility(admin?View.VISIBLE:View.GONE);if(!admin)full.setChecked(false);}boolean fullAccess=full!=null&&admin&&full.isChecked();for(String k:checks.keySet())if(k.startsWith("perm:"))checks.get(k).setVisibility(fullAccess?View.GONE:View.VISIBLE);};selects.get("role").setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?>p,View v,int i,long d){sync.run();}public void onNothingSelected(android.widget.AdapterView<?>p){}});if(checks.containsKey("full_access"))checks.get("full_access").setOnCheckedChangeListener((b,v)->sync.run());sync.run();}
            // Keys lose their "dog:" (4 characters) or "perm:" (5 characters) prefix. A dog's
            // schedule flag is sent only when its view box is checked, even if a hidden schedule
            // box stays checked. base is taken from "rev". Fields are trimmed except the
            // password, which is cleared after a successful save.
            button(content,"Guardar cuenta",()->{try{JSONObject data=new JSONObject();for(String k:fields.keySet())data.put(k,"password".equals(k)?fields.get(k).getText().toString():fields.get(k).getText().toString().trim());data.put("active",checks.get("active").isChecked());JSONArray ids=new JSONArray(),perms=new JSONArray();for(String k:checks.keySet()){if(k.startsWith("dog:")&&checks.get(k).isChecked())ids.put(k.substring(4));if(k.startsWith("perm:")&&checks.get(k).isChecked())perms.put(k.substring(5));}JSONArray schedule=new JSONArray();for(int i=0;i<ids.length();i++){String id=ids.getString(i);if(checks.containsKey("schedule:"+id)&&checks.get("schedule:"+id).isChecked())schedule.put(id);}data.put("dog_ids",ids).put("schedule_dog_ids",schedule).put("permissions",perms);if(!family){data.put("role",selectValues.get("role").get(selects.get("role").getSelectedItemPosition()));data.put("full_access",checks.containsKey("full_access")&&checks.get("full_access").isChecked());}JSONObject body=new JSONObject().put("action","users").put("subaction",family?"save_family":"save_staff").put("id",a.optString("id")).put("base",a.optString("rev")).put("data",data);task("Guardando cuenta…",()->Api.call(state().optString("token"),body),(r)->{fields.get("password").setText("");toast("Cuenta guardada.");users();});}catch(Exception e){error(e);}},false);}catch(Exception e){error(e);} }

    /**
     * On success a full sync is started, which announces its own result.
     */
    private void googleSync(){ if(!Sync.online(this)){toast("Google Calendar requiere conexión.");return;} task("Sincronizando Google Calendar…",()->Api.call(state().optString("token"),new JSONObject().put("action","google_sync")),(r)->{toast("Google Calendar actualizado.");sync(true);}); }

    /**
     * relations() is used with an empty row on the "integrate" screen, so an empty process means
     * creating a new plan. The route list removes duplicates but keeps its order. The suggested
     * route is added only when it is new, and an empty one is dropped. The request goes straight
     * to the server, with the dog and process spinner values and the confirmation box.
     */
    private void integrateForm(final JSONObject row){ setup("Integrar prediagnóstico","integrate"); fields.clear(); selects.clear(); selectValues.clear(); checks.clear(); note("Selecciona un perro y proceso existentes, o deja las selecciones vacías para crearlos con los datos del caso. Esta operación requiere conexión."); scheduleClassSelection=false; try{ relations(new JSONObject(),true); JSONObject def=new JSONObject().put("plan_name",row.optString("suggested_route")).put("total_sessions","1").put("route_name",row.optString("suggested_route"));List<String>routes=new ArrayList<>(new LinkedHashSet<>(Arrays.asList("Ruta Conductual","Ruta Inicio","Ruta Integral","Ruta Convivencia","Asesoría puntual","Valoración AYNI",row.optString("suggested_route"))));routes.remove("");select("route_name","Ruta educativa",routes,new ArrayList<>(routes),row.optString("suggested_route"));field("plan_name",def,false); field("total_sessions",def,false); checkbox("confirm_contact","Revisé las coincidencias y confirmo que es otro perro si creo una ficha nueva.",false); button(content,"Iniciar proceso educativo",()->{try{JSONObject r=new JSONObject().put("action","integrate").put("route_name",selectValues.get("route_name").get(selects.get("route_name").getSelectedItemPosition())).put("id",row.getString("id")).put("plan_name",fields.get("plan_name").getText().toString()).put("total_sessions",fields.get("total_sessions").getText().toString()).put("confirm_contact",checks.get("confirm_contact").isChecked());for(String k:new String[]{"dog_id","process_id"})r.put(k,selectValues.get(k).get(selects.get(k).getSelectedItemPosition()));task("Vinculando caso…",()->{JSONObject x=Api.call(state().optString("token"),r);Sync.run(this);return x;},(x)->{toast("Caso vinculado a su proceso educativo.");list("processes");});}catch(Exception e){error(e);}},false); }catch(Exception e){error(e);} }

    /**
     * The saved change carries publication_rev as its base, so a stale dialog can be rejected by
     * the server.
     */
    private void publishDialog(final JSONObject row){ LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(20),dp(12),dp(20),dp(12));CheckBox publish=new CheckBox(this);publish.setText("Publicar para las familias vinculadas");publish.setChecked(row.optInt("family_visible")==1);box.addView(publish);CheckBox certificate=new CheckBox(this);certificate.setText("Es un certificado");certificate.setChecked(row.optInt("is_certificate")==1);box.addView(certificate);new AlertDialog.Builder(this).setTitle("Acceso al archivo").setView(box).setNegativeButton("Volver",null).setPositiveButton("Guardar",(d,w)->task("Actualizando visibilidad…",()->{JSONObject payload=new JSONObject().put("action","publish").put("id",row.getString("id")).put("source_type",row.getString("source_type")).put("base",row.optString("publication_rev")).put("family_visible",publish.isChecked()).put("is_certificate",certificate.isChecked());JSONObject result=Api.call(state().optString("token"),payload);Sync.run(this);return result;},(r)->{toast("Visibilidad guardada.");list("documents");})).show(); }
    /**
     * Uploads need a connection. Certificates accept PDF only, follow-up evidence also images and
     * video, and dog files PDF and images. The result returns under request code 81.
     */
    private void chooseUpload(final String type,final String parent){ if(!Sync.online(this)){toast("Adjuntar archivos requiere conexión. Puedes guardar el seguimiento sin el archivo y adjuntarlo después.");return;} uploadType=type;uploadParent=parent;Intent pick=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);pick.putExtra(Intent.EXTRA_MIME_TYPES,"certificate".equals(type)?new String[]{"application/pdf"}:("session".equals(type)?new String[]{"application/pdf","image/*","video/*"}:new String[]{"application/pdf","image/*"}));startActivityForResult(pick,81); }
    /**
     * For 82, the saved row and token are taken and cleared before anything else. A cancel, a
     * changed token, an expired lease or a locked session stops the save. The file is downloaded
     * and copied in 8 KiB blocks, and the temporary file and its ".owner" file are deleted even
     * after a failure. For 81, the name comes from the provider (default "archivo"), at most 8 MiB
     * is read, and the content is sent as unwrapped Base64. Certificates go out as dog files
     * flagged is_certificate.
     */
    @Override protected void onActivityResult(int request,int result,final Intent data){super.onActivityResult(request,result,data);if(request==82){final JSONObject row=exportDocument;final String token=exportToken;exportDocument=null;exportToken="";if(result!=RESULT_OK||data==null||data.getData()==null)return;if(row==null||!token.equals(state().optString("token"))||leaseExpired(state())||state().optBoolean("locked")){toast("La sesión cambió. Vuelve a seleccionar el documento.");return;}final Uri target=data.getData();task("Guardando documento…",()->{File source=Api.download(this,token,row);try(InputStream input=new FileInputStream(source);OutputStream output=getContentResolver().openOutputStream(target,"w")){if(output==null)throw new IOException("No se pudo abrir el destino.");byte[]buffer=new byte[8192];int read;while((read=input.read(buffer))!=-1)output.write(buffer,0,read);}finally{source.delete();new File(source.getPath()+".owner").delete();}return new JSONObject().put("ok",true);},r->toast("Documento guardado en la ubicación elegida."));return;}if(request!=81||result!=RESULT_OK||data==null||data.getData()==null)return;final Uri uri=data.getData();final String type=uploadType,parent=uploadParent,id=UUID.randomUUID().toString();task("Preparando y guardando archivo privado…",()->{String name="archivo";try(Cursor c=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){if(c!=null&&c.moveToFirst())name=c.getString(0);}byte[]bytes=Api.read(getContentResolver().openInputStream(uri),8*1024*1024);JSONObject op=new JSONObject().put("action","upload").put("id",id).put("source_type",type).put("parent_id",parent).put("original_name",name).put("content",Base64.encodeToString(bytes,Base64.NO_WRAP));if("certificate".equals(type))op.put("source_type","dog").put("is_certificate",true);JSONObject response=Api.call(state().optString("token"),op);Sync.run(this);return response;},(r)->{if("certificate".equals(type)){toast("Certificado manual guardado.");certificates(parent);}else{toast("Archivo privado adjuntado. La familia puede consultar sus archivos habilitados.");list("documents");}});}

    /**
     * Only events with a dog and a pending, confirmed or completed status can take a follow-up.
     */
    private void chooseClass(){setup("Elegir clase","chooseClass");try{JSONArray events=store.view(state(),"events");for(int i=0;i<events.length();i++){JSONObject e=events.getJSONObject(i);if(!e.optString("dog_id").isEmpty()&&Arrays.asList("pending","confirmed","completed").contains(e.optString("status")))card(e.optString("title"),e.optString("start_at")+" · "+dogName(e.optString("dog_id")),()->followup(e));}}catch(Exception e){error(e);}}
    /**
     * A stored family summary is shared unchanged. Without one, progress, tasks and
     * recommendations are composed, never the internal observations.
     */
    private void shareSummary(JSONObject row){ String summary=row.optString("family_summary"); if(summary.isEmpty())summary="Seguimiento AYNI de "+dogName(row.optString("dog_id"))+"\n\nAvances:\n"+row.optString("progress")+"\n\nTareas para la familia:\n"+row.optString("family_tasks")+"\n\nRecomendaciones:\n"+row.optString("recommendations"); startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT,"Seguimiento AYNI").putExtra(Intent.EXTRA_TEXT,summary),"Compartir resumen")); }

    /**
     * full_name is read from the actor's name key and email from the actor itself. Both passwords
     * are sent untrimmed, and both fields are cleared after a successful save.
     */
    private void profile(){ setup("Mi cuenta","profile");fields.clear(); try{ JSONObject a=state().getJSONObject("actor");field("full_name",new JSONObject().put("full_name",a.optString("name")),false);field("email",a,false);EditText current=input("Contraseña actual","",false),replacement=input("Nueva contraseña (opcional, mínimo 12)","",false);current.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);replacement.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); note("Esta operación requiere conexión. No cambia tus módulos ni permisos."); button(content,"Guardar mi cuenta",()->{try{JSONObject payload=new JSONObject().put("full_name",fields.get("full_name").getText().toString().trim()).put("email",fields.get("email").getText().toString().trim()).put("current_password",current.getText().toString()).put("new_password",replacement.getText().toString());task("Actualizando cuenta…",()->{JSONObject response=Api.call(state().optString("token"),new JSONObject().put("action","profile").put("data",payload));Sync.run(this);return response;},(r)->{current.setText("");replacement.setText("");toast("Cuenta actualizada.");home();});}catch(Exception e){error(e);}},false); }catch(Exception e){error(e);} }

    /**
     * The push preference is stored locally before the server calls, and disabling also clears
     * shown notifications. Opening an item marks it read, syncs, then finds the record by its kind
     * and record_id. When a source_type is present it must match as well; otherwise a toast says
     * the record is gone.
     */
    private void notifications(){ if(state().optString("token").isEmpty()||state().optBoolean("locked")){login();return;} setup("Notificaciones","notifications"); note("Las novedades se consultan con conexión. Los avisos con la app cerrada necesitan activar Firebase en el servidor y permitir las notificaciones del celular."); button(content,"Activar avisos en este celular",()->{getSharedPreferences("push",MODE_PRIVATE).edit().putBoolean("enabled",true).apply(); Push.permission(this); task("Preparando avisos…",()->{JSONObject r=Api.call(state().optString("token"),new JSONObject().put("action","push_config")); Push.register(this,state().optString("token")); return r;},r->toast(r.optBoolean("enabled")?"Registro solicitado. Comprueba también el permiso de Android y realiza la prueba de envío.":"El servidor todavía necesita la configuración Firebase. La bandeja de novedades sigue disponible."));},false); button(content,"Desactivar avisos en este celular",()->{getSharedPreferences("push",MODE_PRIVATE).edit().putBoolean("enabled",false).apply();getSystemService(NotificationManager.class).cancelAll();task("Desactivando avisos…",()->Api.call(state().optString("token"),new JSONObject().put("action","push_unregister")),r->toast("Avisos desactivados para esta sesión."));},true); task("Consultando novedades…",()->Api.call(state().optString("token"),new JSONObject().put("action","notifications")),r->{JSONArray n=r.optJSONArray("items"); if(n==null||n.length()==0){note("No hay novedades registradas.");return;} for(int i=0;i<n.length();i++){JSONObject x=n.optJSONObject(i); if(x!=null)card(x.optString("title"),x.optString("created_at")+(x.isNull("read_at")?" · Sin leer":" · Leído"),()->task("Abriendo novedad…",()->{Api.call(state().optString("token"),new JSONObject().put("action","notification_read").put("id",x.optString("id")));Sync.run(this);return x;},o->{try{JSONArray rows=store.view(state(),x.optString("kind"));for(int j=0;j<rows.length();j++){JSONObject row=rows.getJSONObject(j);if(row.optString("id").equals(x.optString("record_id"))&&(x.optString("source_type").isEmpty()||x.optString("source_type").equals(row.optString("source_type")))){detail(x.optString("kind"),row);return;}}toast("El registro ya no está disponible para esta cuenta.");}catch(Exception e){error(e);}}));}}); }

    /**
     * Upload and delete need both administrator status and dog rights. Every certificate opens
     * through the same download-and-view path.
     */
    private void certificates(String dogId){ setup("Certificados · "+dogName(dogId),"certificates"); note("El propietario de AYNI o un administrador sube el certificado PDF preparado manualmente. Las familias vinculadas pueden descargarlo."); if(Store.administrator(state())&&Store.can(state(),"dogs"))button(content,"Subir certificado PDF",()->chooseUpload("certificate",dogId),false); task("Consultando certificados…",()->Api.call(state().optString("token"),new JSONObject().put("action","certificates").put("dog_id",dogId)),r->{JSONArray a=r.optJSONArray("items"); if(a==null||a.length()==0){note("No hay certificados disponibles.");return;} for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o!=null){card(o.optString("original_name"),"PDF para descargar",()->download(o)); if(Store.administrator(state())&&Store.can(state(),"dogs"))button(content,"Eliminar este certificado",()->new AlertDialog.Builder(this).setTitle("Eliminar certificado").setMessage("Se retirará de la historia y de las descargas familiares. ¿Confirmas?").setNegativeButton("Volver",null).setPositiveButton("Eliminar",(d,w)->task("Retirando certificado…",()->{JSONObject res=Api.call(state().optString("token"),new JSONObject().put("action","certificates").put("subaction","delete").put("id",o.optString("id")).put("source_type",o.optString("source_type")).put("confirm_delete",true));Sync.run(this);return res;},x->certificates(dogId))).show(),true);}}}); }
    /**
     * Only "completed" gets its own label; every other status uses the shared value label.
     */
    private String processState(String status){if("completed".equals(status))return"Culminado";return valueLabel(status);}
    /**
     * Deciding needs process rights plus an owner or administrator role.
     */
    private boolean canDecide(){JSONObject a=state().optJSONObject("actor");return a!=null&&Store.can(state(),"processes")&&Arrays.asList("owner","administrator").contains(a.optString("role"));}
    /**
     * The status values are index-aligned with the spinner labels, and "all" turns the filter off.
     * Search matches the dog name plus plan, status and route text. Each match opens that
     * process's classes.
     */
    private void followupRoster(){setup("Seguimientos por perro","followupRoster");note("Perros vinculados a una hoja de vida y a un proceso educativo. Selecciona su proceso para consultar clases y seguimientos.");EditText search=input("Buscar perro o proceso","",false);Spinner status=new Spinner(this);String[]values={"all","planned","active","paused","completed","cancelled"};ArrayList<String>labels=new ArrayList<>(Arrays.asList("Todos los estados","Planeado","Activo","Pausado","Culminado","Cancelado"));status.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels));content.addView(status);LinearLayout results=new LinearLayout(this);results.setOrientation(LinearLayout.VERTICAL);content.addView(results);Runnable render=()->{results.removeAllViews();LinearLayout saved=content;content=results;try{JSONArray processes=store.view(state(),"processes");String q=search.getText().toString().toLowerCase(Locale.ROOT),selected=values[status.getSelectedItemPosition()];int shown=0;for(int i=0;i<processes.length();i++){JSONObject p=processes.getJSONObject(i);String dog=dogName(p.optString("dog_id")),detail=p.optString("plan_name")+" · "+processState(p.optString("status"))+"\n"+p.optString("route_name");if(("all".equals(selected)||selected.equals(p.optString("status")))&&(q.isEmpty()||(dog+detail).toLowerCase(Locale.ROOT).contains(q))){card(dog,detail,()->processClasses(p));shown++;}}if(shown==0)note("No hay perros con procesos que coincidan con el filtro.");}catch(Exception e){error(e);}finally{content=saved;}};status.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?>p,View v,int i,long d){render.run();}public void onNothingSelected(android.widget.AdapterView<?>p){}});search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int d){}public void onTextChanged(CharSequence s,int a,int b,int c){render.run();}public void afterTextChanged(Editable e){}});render.run();button(content,"Elegir clase",()->chooseClass(),true);button(content,"Historial de seguimientos guardados",()->followupHistory(),true);}
    /**
     * Lists events tied to this process id in pending, confirmed or completed state. Scheduling a
     * class is offered only for active processes.
     */
    private void processClasses(JSONObject process){setup(dogName(process.optString("dog_id")),"processClasses");note(process.optString("plan_name")+" · "+processState(process.optString("status"))+"\n"+process.optString("route_name")+(process.optString("completion_date").isEmpty()?"":"\nCulminación: "+process.optString("completion_date")));if(Store.can(state(),"dogs"))button(content,"Abrir hoja de vida",()->{try{JSONArray dogs=store.view(state(),"dogs");for(int i=0;i<dogs.length();i++)if(process.optString("dog_id").equals(dogs.getJSONObject(i).optString("id"))){detail("dogs",dogs.getJSONObject(i));return;}}catch(Exception e){error(e);}},true);if(canDecide())button(content,"Estado y fecha de culminación",()->processDecision(process),true);if(Store.can(state(),"agenda")&&"active".equals(process.optString("status")))button(content,"Agendar clase de este proceso",()->{try{edit("events",new JSONObject().put("dog_id",process.optString("dog_id")).put("process_id",process.optString("id")).put("title","Clase de educación canina"),null);}catch(Exception e){error(e);}},true);try{JSONArray events=store.view(state(),"events");int shown=0;for(int i=0;i<events.length();i++){JSONObject e=events.getJSONObject(i);if(process.optString("id").equals(e.optString("process_id"))&&Arrays.asList("pending","confirmed","completed").contains(e.optString("status"))){card(e.optString("title"),e.optString("start_at")+" · "+valueLabel(e.optString("status"))+"\nAbrir / registrar seguimiento",()->followup(e));shown++;}}if(shown==0)note("Aún no hay clases registradas para este proceso. Agenda la clase para vincular su seguimiento.");}catch(Exception e){error(e);}}
    /**
     * Lists every follow-up in the local view with its progress text, with no filter.
     */
    private void followupHistory(){setup("Historial de seguimientos","history");try{JSONArray followups=store.view(state(),"followups");for(int i=0;i<followups.length();i++){JSONObject f=followups.getJSONObject(i);card(rowTitle("followups",f),f.optString("progress"),()->detail("followups",f));}if(followups.length()==0)note("No hay seguimientos guardados.");}catch(Exception e){error(e);}}
    /**
     * An unknown status selects index 0 (planned). An empty completion date defaults to today in
     * the device time zone. Picking a date runs the tag Runnable, which selects index 3
     * (completed). The date is sent only when the chosen status is completed, otherwise as an
     * empty string.
     */
    private void processDecision(final JSONObject process){setup("Estado y culminación","processDecision");note(dogName(process.optString("dog_id"))+" · "+process.optString("plan_name")+". Puedes culminar antes del total de clases previsto. La decisión requiere conexión.");Spinner status=new Spinner(this);String[]values={"planned","active","paused","completed","cancelled"};status.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,Arrays.asList("Planeado","Activo","Pausado","Culminado","Cancelado")));status.setSelection(Math.max(0,Arrays.asList(values).indexOf(process.optString("status"))));content.addView(status);EditText date=input("Fecha de culminación (DD/MM/AAAA)",process.optString("completion_date").isEmpty()?new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date()):process.optString("completion_date"),false),notes=input("Observación de culminación (opcional)",process.optString("completion_notes"),true);bindDate(date,"completion_date");date.setTag((Runnable)()->status.setSelection(3));button(content,"Guardar decisión",()->task("Actualizando proceso…",()->{JSONObject body=new JSONObject().put("action","process_decision").put("id",process.optString("id")).put("base",process.optString("_rev")).put("status",values[status.getSelectedItemPosition()]).put("completion_date","completed".equals(values[status.getSelectedItemPosition()])?DateFormats.toApi(date.getText().toString()):"").put("completion_notes",notes.getText().toString().trim());JSONObject r=Api.call(state().optString("token"),body);Sync.run(this);return r;},r->{toast("Estado del proceso actualizado.");list("processes");}),false);}
}
