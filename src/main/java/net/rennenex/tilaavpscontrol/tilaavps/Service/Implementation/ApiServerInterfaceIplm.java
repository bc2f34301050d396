/*
 * Sends requests to the VPS hosting REST API with basic authentication, using one asynchronous
 * HTTP client per instance. The constructor chosen for a given use fills the state that later
 * calls read: credentials always, plus a task name, machine and snapshot ids, a restore flag, or a
 * machine list used to link snapshots to machines. Each request method builds a URL from api_base
 * and sends it. Its response handler checks that the JSON "status" field equals "OK", parses the
 * payload into model objects or a message, and hands the result to the caller's callback. HTTP
 * errors, non-OK statuses and JSON errors all end in the callback's onFailure.
 */
package net.rennenex.tilaavpscontrol.tilaavps.Service.Implementation;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import net.rennenex.tilaavpscontrol.tilaavps.Classes.Presets;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.Site;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.Snapshot;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.Template;
import net.rennenex.tilaavpscontrol.tilaavps.Classes.vMachine;
import net.rennenex.tilaavpscontrol.tilaavps.Service.ApiServerInterface;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is built for one kind of call. A request reads only the fields its constructor
 * filled, and the rest stay null or false.
 */
public class ApiServerInterfaceIplm implements ApiServerInterface{


    /**
     * Sent as basic authentication on every request from this instance.
     */
    private String username,password;
    private HttpClient http;
    /**
     * Shared by every request this instance sends. The retry settings are applied in each
     * constructor, and the credentials are set again before each request.
     */
    private AsyncHttpClient client;
    private boolean isRestore;
    /**
     * The last path segment of a machine task URL. In getVirtualMachineTask the value
     * create_snapshot also switches the method from GET to POST.
     */
    private String task,machine_id,snapshot_id;
    /**
     * Set only by the list constructor. getSnapshots matches snapshot names against the names of
     * these machines.
     */
    private List<vMachine> machine_list_snapshot;
    // The API's base URL, read once per instance. Local runs and tests point it at the stand-in.
    private String api_base = System.getProperty("api.base", "https://api.tilaa.com/v1");

    /**
     * Leaves task, ids and the machine list unset, so it suits the list requests that read only
     * the credentials.
     */
    public ApiServerInterfaceIplm(String user,String pass){
        username = user;
        password = pass;
        http = new DefaultHttpClient();
        client = new AsyncHttpClient();
        // Retries a failed request up to two times, waiting 1000 ms between tries.
        client.setMaxRetriesAndTimeout(2,1000);
    }
    /*This constructor is used for vMachine actions, or for snapshot deletion when isMachine is false*/
    public ApiServerInterfaceIplm(String user, String pass, String machine_id, String task, boolean isMachine){
        username = user;
        password = pass;
        http = new DefaultHttpClient();
        client = new AsyncHttpClient();
        this.task = task;
        this.isRestore = isRestore;
        // One id argument serves two cases. For example, with "15" and isMachine true, machine_id
        // becomes "15". With false, snapshot_id becomes "15" and machine_id stays null, as
        // getSnapshotsTask's delete path needs.
        if(isMachine)
            this.machine_id = machine_id;
        else
            this.snapshot_id = machine_id;
        client.setMaxRetriesAndTimeout(2,1000);
    }
    /*This constructor is used for snapshot actions*/
    public ApiServerInterfaceIplm(String user, String pass, String machine_id, String snapshot_id, String task, boolean isRestore){
        username = user;
        password = pass;
        http = new DefaultHttpClient();
        client = new AsyncHttpClient();
        this.task = task;
        this.isRestore = isRestore;
        this.machine_id = machine_id;
        this.snapshot_id = snapshot_id;
        client.setMaxRetriesAndTimeout(2,1000);
    }
    /**
     * Stores a reference to the caller's list rather than a copy, so changes the caller makes
     * before the snapshot response arrives are seen by the parser.
     */
    public ApiServerInterfaceIplm(String user, String pass, List<vMachine> machines_list_temp){
        username = user;
        password = pass;
        http = new DefaultHttpClient();
        client = new AsyncHttpClient();
        this.machine_list_snapshot = machines_list_temp;
        client.setMaxRetriesAndTimeout(2,1000);
    }

    @Override
    public void getVirtualMachines(final VirtualMachinescallback callback) {

        // The credentials are set on the shared client just before the request, so the call
        // authenticates with this instance's username and password.
        client.setBasicAuth(username, password);
        client.get(api_base + "/virtual_machines", null, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                // The bytes are decoded with the platform default charset before being parsed as
                // JSON.
                String response = new String(responseBody);
                List<vMachine> machines = new ArrayList<>();
                // A status that is not OK, or a JSONException anywhere, even in one machine entry,
                // ends in onFailure.
                try{
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getString("status").equals("OK")){
                        machines = parseMachines(jsonObject);
                    }else{
                        // The error text is the body's "message" field, or the whole body when
                        // that field is absent. The return keeps onSuccess from also running.
                        callback.onFailure(responseBody, new Exception(jsonObject.optString("message", response)));
                        return;
                    }
                    // The body holds the machines' initial admin passwords, so it is not logged
                    Log.v("responce", "status " + statusCode);
                 }catch (JSONException e){
                    e.printStackTrace();
                    callback.onFailure(responseBody, e);
                    return;
                }
                Log.v("responce", "status " + statusCode);
                // Reached only when parsing succeeded, because both failure paths above return. So
                // for one response the callback gets exactly one of onSuccess or onFailure.
                callback.onSuccess(machines);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                // Transport failures and error HTTP statuses arrive here. The library's body and
                // error are passed on unchanged.
                callback.onFailure(responseBody, error);
            }
            // Every field read here is required. A missing key, or a machine whose network array
            // is empty, throws JSONException and fails the whole request. Only the first network
            // entry is kept.
            private List<vMachine> parseMachines(JSONObject jsonObject) throws JSONException {
                List<vMachine> machines = new ArrayList<>();
                JSONArray array = jsonObject.getJSONArray("virtual_machines");
                for(int i=0; i<array.length();i++){
                    vMachine vms = new vMachine();
                    JSONObject c = array.getJSONObject(i);
                    vms.setName((String) c.get("name"));
                    vms.setId(c.getInt("id"));
                    vms.setRam(c.getInt("ram"));
                    vms.setCpu_cap(c.getJSONObject("cpu").getInt("cap"));
                    vms.setCpu_count(c.getJSONObject("cpu").getInt("count"));
                    vms.setStorage_size(c.getJSONObject("storage").getInt("size"));
                    vms.setStorage_type(c.getJSONObject("storage").getString("type"));
                    vms.setSite_id(c.getJSONObject("site").getInt("id"));
                    vms.setSite_name(c.getJSONObject("site").getString("name"));
                    vms.setTempl_id(c.getJSONObject("template").getInt("id"));
                    vms.setTempl_name(c.getJSONObject("template").getString("name"));
                    vms.setNet_address(c.getJSONArray("network").getJSONObject(0).getString("address"));
                    vms.setNet_dns_name(c.getJSONArray("network").getJSONObject(0).getString("dns_name"));
                    vms.setAdmin_account(c.getJSONObject("admin").getString("account"));
                    vms.setAdmin_init_password(c.getJSONObject("admin").getString("initial_password"));
                    // is_managed and locked are read with getInt, so each must be a JSON number or
                    // a string holding one. A boolean value throws JSONException.
                    vms.setIsmanaged(c.getInt("is_managed"));
                    vms.setLocked(c.getInt("locked"));
                    vms.setStatus(c.getString("status"));
                    vms.setCreated(c.getString("created"));
                    machines.add(vms);
                }
                Log.v("out", "out");
                return machines;
            }
        });

    }

    @Override
    public void getVirtualMachineTask(final VirtualMachineTask callback) {

        client.setBasicAuth(username, password);
        // task must have been set by a constructor that takes one, since the two-argument and list
        // constructors leave it null. create_snapshot is sent as POST and returns the server's
        // message. Every other task goes as GET and reports a fixed text.
        if(task.equals("create_snapshot")){
            // For example, machine_id "7" gives api_base + "/virtual_machines/7/create_snapshot".
            StringBuilder sb = new StringBuilder().append(api_base).append("/virtual_machines/").append(machine_id).append("/").append(task);
            Log.v("Task",sb.toString() );
            client.post(sb.toString(), null , new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                    String response = new String(responseBody);
                    // When the status is not OK or the body does not parse, onFailure runs. The other
                    // task handlers below behave the same way.
                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        if(jsonObject.getString("status").equals("OK")){
                            // With an OK status the "message" field is required. If it is absent,
                            // getString throws and the catch turns that into onFailure.
                            String message = jsonObject.getString("message");
                           callback.onSuccess(message);
                        }else
                            callback.onFailure(responseBody, new Exception(jsonObject.optString("message", response)));

                    }catch (JSONException e){
                        e.printStackTrace();
                        callback.onFailure(responseBody, e);
                    }

                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                    callback.onFailure(responseBody, error);
                }
            });
        }else{
            // Same URL shape as the POST branch, with the task name as the last segment.
            StringBuilder sb = new StringBuilder().append(api_base).append("/virtual_machines/").append(machine_id).append("/").append(task);
            Log.v("Task",sb.toString() );
            client.get(sb.toString(), null, new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                    String response = new String(responseBody);
                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        if(jsonObject.getString("status").equals("OK")){
                            // This branch does not read the body's message, so every OK reply
                            // yields the same fixed text.
                            callback.onSuccess("Task: OK");
                        }else
                            callback.onFailure(responseBody, new Exception(jsonObject.optString("message", response)));

                    }catch (JSONException e){
                        e.printStackTrace();
                        callback.onFailure(responseBody, e);
                    }

                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                    callback.onFailure(responseBody, error);
                }
            });
        }


    }
    @Override
    public void getSnapshotsTask(final SnapshotTask callback) {
        // Restores a snapshot onto a machine, or otherwise deletes the snapshot
        client.setBasicAuth(username,password);
        // isRestore chooses between the two endpoints. It is true only when the snapshot-action
        // constructor was given true.
        if(isRestore){
            RequestParams params = new RequestParams();
            // The snapshot id goes in a form body under the name "snapshot", while machine_id and
            // task form the path. For example, machine 7 and snapshot 12 give a POST to
            // api_base/virtual_machines/7/ followed by the task, with snapshot=12.
            params.put("snapshot",snapshot_id);
            client.post(api_base + "/virtual_machines/"+machine_id+"/"+task,params,new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("status").equals("OK")) {
                            String message = jsonObject.getString("message");
                            callback.onSuccess(message);
                        } else
                            callback.onFailure(responseBody, new Exception(jsonObject.optString("message", response)));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure(responseBody, e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    callback.onFailure(responseBody, error);
                }
            });
        }else{
            // Only snapshot_id is used here. The DELETE carries no body and no parameters.
            client.delete(api_base + "/snapshots/"+ snapshot_id,new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("status").equals("OK")) {
                            String message = jsonObject.getString("message");
                            callback.onSuccess(message);
                        } else
                            callback.onFailure(responseBody, new Exception(jsonObject.optString("message", response)));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure(responseBody, e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    callback.onFailure(responseBody, error);
                }
            });
        }
    }

    @Override
    public void getPresets(final Presetscallback callback) {
        client.setBasicAuth(username, password);
        client.get(api_base + "/presets", null, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                String response = new String(responseBody);
                // A non-OK status or a parse error ends in onFailure.
                List<Presets> preset_list = new ArrayList<>();
                try{
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getString("status").equals("OK")){
                        // On any parse error, preset_list is never delivered. The catch reports
                        // the failure instead.
                        preset_list = parsePresets(jsonObject);
                    }else{
                        callback.onFailure(responseBody, new Exception(jsonObject.optString("message", response)));
                        return;
                    }
                    Log.v("responce", response);
                }catch (JSONException e){
                    Log.v("exeption ", e.toString());
                    e.printStackTrace();
                    callback.onFailure(responseBody, e);
                    return;
                }
                Log.v("r esponce",response);
                callback.onSuccess(preset_list);
            }

            // Builds one flat list from two sources, RAM sizes first and then each storage entry
            // in array order. For example, ram sizes [512, 1024] and one storage entry of type
            // "t1" with sizes [20] give three presets: ram 512, ram 1024 and t1 20.
            private List<Presets> parsePresets(JSONObject jsonObject) throws JSONException {
                List<Presets> temp_presets = new ArrayList<>();
                JSONObject preset_object = jsonObject.getJSONObject("presets");
                JSONArray ram_array = preset_object.getJSONObject("ram").getJSONArray("sizes");
                // RAM sizes get the fixed type "ram", while each storage entry supplies its own
                // type string for its sizes.
                temp_presets = parseSizes("ram",temp_presets,ram_array);
                JSONArray storage_array = preset_object.getJSONArray("storage");
                for(int k=0;k < storage_array.length();k++){
                    JSONObject c = storage_array.getJSONObject(k);
                    temp_presets = parseSizes(c.getString("type"),temp_presets,c.getJSONArray("sizes"));
                }
                return temp_presets;
            }

            // Appends to the list it is given and returns that same list. A size that cannot
            // convert to int throws JSONException, which fails the whole preset request.
            private List<Presets> parseSizes(String type ,List<Presets> temp_presets, JSONArray array) throws JSONException {
                for(int i=0; i<array.length();i++){
                    Presets preset = new Presets();
                    preset.setType(type);
                    // getInt also accepts a numeric string. A value that is neither a number nor a
                    // numeric string throws.
                    preset.setSize(array.getInt(i));
                    temp_presets.add(preset);
                }
                return temp_presets;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                callback.onFailure(responseBody, error);
            }
        });
    }
    @Override
    public void getTemplates(final Templatescallback callback) {
        client.setBasicAuth(username, password);
        client.get(api_base + "/templates", null, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                String response = new String(responseBody);
                Log.v("Templates",response);
                // A missing name, id, ram or storage in any template throws, and onFailure runs.
                List<Template> templates_list = new ArrayList<>();
                try{
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getString("status").equals("OK")){
                        // Templates are kept in the order the "templates" array lists them.
                        templates_list = parseTemplates(jsonObject);
                    }else{
                        callback.onFailure(responseBody, new Exception(jsonObject.optString("message", response)));
                        return;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    callback.onFailure(responseBody, e);
                    return;
                }
                Log.v("success","templates parsed");
                callback.onSuccess(templates_list);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                callback.onFailure(responseBody, error);
            }
            private List<Template> parseTemplates(JSONObject jsonObject) throws JSONException {
                List<Template> temp_templates = new ArrayList<>();
                // A missing "templates" array throws as well, so an OK reply without it still ends
                // in onFailure.
                JSONArray templates_array = jsonObject.getJSONArray("templates");
                for(int k=0; k<templates_array.length(); k++){
                    Template template = new Template();
                    JSONObject temp_object = templates_array.getJSONObject(k);
                    template.setName(temp_object.getString("name"));
                    template.setId(temp_object.getInt("id"));
                    template.setRam(temp_object.getInt("ram"));
                    template.setStorage(temp_object.getInt("storage"));
                    temp_templates.add(template);
                }
                return temp_templates;
            }
        });
    }
    @Override
    public void getSites(final Sitescallback callback) {
        client.setBasicAuth(username, password);
        client.get(api_base + "/sites", null, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                String response = new String(responseBody);
                // Any site without an id or a name throws, which ends in onFailure.
                List<Site> sites_list = new ArrayList<>();
                try{
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getString("status").equals("OK")){
                        // Sites keep the order of the "sites" array, and an empty array gives an
                        // empty list through onSuccess.
                        sites_list = parseSites(jsonObject);
                    }else{
                        callback.onFailure(responseBody, new Exception(jsonObject.optString("message", response)));
                        return;
                    }
                    Log.v("responce", response);
                }catch (JSONException e){
                    e.printStackTrace();
                    callback.onFailure(responseBody, e);
                    return;
                }
                callback.onSuccess(sites_list);
            }
            private List<Site> parseSites(JSONObject jsonObject) throws JSONException {
                List<Site> temp_sites = new ArrayList<>();
                JSONArray sites_array = jsonObject.getJSONArray("sites");
                for(int k=0; k<sites_array.length();k++){
                    Site site = new Site();
                    site.setId(sites_array.getJSONObject(k).getInt("id"));
                    site.setName(sites_array.getJSONObject(k).getString("name"));
                    temp_sites.add(site);
                }
                return temp_sites;
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                callback.onFailure(responseBody, error);
            }
        });
    }

    @Override
    public void getSnapshots(final Snapshotcallback callback) {
        client.setBasicAuth(username, password);
        // This path ends in a slash, unlike the other list paths.
        client.get(api_base + "/snapshots/", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                String response = new String(responseBody);
                List<Snapshot> snapshots_list = new ArrayList<>();
                try{
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getString("status").equals("OK")){
                        snapshots_list = parseSnapshot(jsonObject);
                    }else{
                        callback.onFailure(responseBody, new Exception(jsonObject.optString("message", response)));
                        return;
                    }
                    Log.v("responce", response);
                }catch (JSONException e){
                    e.printStackTrace();
                    callback.onFailure(responseBody, e);
                    return;
                }
                callback.onSuccess(snapshots_list);
            }

            // Reads machine_list_snapshot, so the instance must come from the list constructor.
            // Every snapshot field read here is required, and a missing one fails the whole
            // request.
            private List<Snapshot> parseSnapshot(JSONObject jsonObject) throws JSONException {
                List<Snapshot> snapshot_list = new ArrayList<>();
                JSONArray snapshots_array = jsonObject.getJSONArray("snapshots");
                for(int k=0; k<snapshots_array.length(); k++){
                    Snapshot snapshot = new Snapshot();
                    snapshot.setId(snapshots_array.getJSONObject(k).getInt("id"));
                    snapshot.setName(snapshots_array.getJSONObject(k).getString("name"));
                    snapshot.setStorage(snapshots_array.getJSONObject(k).getInt("storage"));
                    snapshot.setRam(snapshots_array.getJSONObject(k).getInt("ram"));
                    snapshot.setStatus(snapshots_array.getJSONObject(k).getString("status"));
                    snapshot.setCreated(snapshots_array.getJSONObject(k).getString("created"));
                    // Link the snapshot to the machine whose name appears in the snapshot name
                    for (vMachine m :machine_list_snapshot) {
                        if(snapshots_array.getJSONObject(k).getString("name").contains(m.getName())){
                            snapshot.setVmachine_id(m.getId());
                        }
                    }
                    snapshot_list.add(snapshot);
                }
                return snapshot_list;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                // Transport and HTTP errors are passed to the caller unchanged, as in the other
                // list requests.
                callback.onFailure(responseBody, error);
            }
        });
    }
    
}
