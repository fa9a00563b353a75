/*
 * Talks to a ticket server's JSON-RPC interface over HTTP POST and turns its replies into Ticket,
 * TicketChange, TicketAction and TicketAttribute objects. Every public operation goes through
 * callArray or callInt, which call execute to build a {"method", "params"} body and POST it to the
 * single configured URL. Each request uses the shared DefaultHttpClient and user agent, and
 * execute returns the reply as a JSONObject. parseArrayResponse or parseIntResponse then turns a
 * non-null "error" member into a TracoidException, or returns "result". queryTickets batches its
 * fetches through system.multicall, and updateTicket first fetches the field list so it can resend
 * every field value along with the action inputs.
 */
package net.cyvevan.tracoid.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import net.cyvevan.tracoid.TracoidException;
import net.cyvevan.tracoid.tickets.Ticket;
import net.cyvevan.tracoid.tickets.TicketAction;
import net.cyvevan.tracoid.tickets.TicketAttribute;
import net.cyvevan.tracoid.tickets.TicketChange;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TracJsonRpcClient implements ITracRpcClient
{
    /**
     * Pattern for the timestamp strings inside date objects, with no fractional seconds or zone
     * suffix; parseDate reads them as UTC.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";


    private String url;
    /**
     * Default kept when the package lookup in the constructor fails.
     */
    private String user_agent = "Tracoid";
    /**
     * One client serves every request, so credentials registered in the constructor apply to all
     * calls.
     */
    private DefaultHttpClient client;


    /**
     * Passing a null username skips credential setup, so requests go out without authentication.
     */
    public TracJsonRpcClient (Context context, String url) {
        this(context, url, null, null);
    }

    public TracJsonRpcClient (Context context, String url, String username,
                              String password) {
        // Any failure while reading the package version is printed and ignored, leaving user_agent
        // at its default.
        try {
            Context appcontext = context.getApplicationContext();
            PackageManager pkgmgr = appcontext.getPackageManager();
            String pkgname = appcontext.getPackageName();
            PackageInfo pkginfo = pkgmgr.getPackageInfo(pkgname, 0);
            String version = pkginfo.versionName;
            String android_version = Build.VERSION.RELEASE;
            user_agent = String.format("Tracoid/%s (Android %s)", version,
                                       android_version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.url = url;
        this.client = new DefaultHttpClient();
        // Credentials are registered only when a username is given, and AuthScope.ANY offers them
        // to any host or realm that challenges.
        if (username != null) {
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
                    username, password);
            this.client.getCredentialsProvider().setCredentials(AuthScope.ANY,
                                                                creds);
        }
    }

    @Override
    public TracRpcVersion getApiVersion () throws TracoidException {
        // Expects at least three elements, each cast to Integer; a short or missing array becomes
        // a TracoidException.
        try {
            JSONArray result = this.callArray("system.getAPIVersion");
            return new TracRpcVersion((Integer) result.get(0),
                                      (Integer) result.get(1),
                                      (Integer) result.get(2));
        } catch (JSONException e) {
            throw new TracoidException("Invalid RPC API Version", e);
        }
    }

    @Override
    public Ticket getTicket (int id) throws TracoidException {
        // The id is the only parameter, and the result is the [id, time, changetime, attributes]
        // tuple that parseTicket reads.
        JSONArray result = this.callArray("ticket.get", new Integer[] {id});
        return parseTicket(result);
    }

    @Override
    public List<Ticket> queryTickets (String query) throws TracoidException {
        List<Ticket> tickets = new ArrayList<Ticket>();
        try {
            JSONArray ids = this.callArray("ticket.query", new String[] {
                query,
            });
            // Fetch all matching tickets in a single multicall request
            ArrayList<JSONObject> mc_params = new ArrayList<JSONObject>();
            // Each sub-call has the form {"method": "ticket.get", "params": [id]}; for example,
            // ids [3, 7] give two entries.
            for (int i = 0; i < ids.length(); i++) {
                JSONArray params = new JSONArray();
                params.put(ids.getInt(i));
                JSONObject call = new JSONObject();
                call.put("method", "ticket.get");
                call.put("params", params);
                mc_params.add(call);
            }
            // Uses the List overload, so each call object becomes one element of the multicall's
            // params array.
            JSONArray responses = this.callArray("system.multicall", mc_params);
            for (int i = 0; i < responses.length(); i++) {
                JSONObject response = responses.getJSONObject(i);
                // Each multicall entry carries its own result or error, so one failed entry throws
                // and discards every ticket already parsed.
                tickets.add(parseTicket(parseArrayResponse(response)));
            }
        } catch (JSONException e) {
            throw new TracoidException("Invalid JSON-RPC response", e);
        }
        return tickets;
    }

    @Override
    public Map<String, TicketAttribute> getTicketAttributes ()
            throws TracoidException {
        JSONArray jattributes = this.callArray("ticket.getTicketFields");
        HashMap<String, TicketAttribute> attributes = new HashMap<String,
                TicketAttribute>();
        for (int i = 0; i < jattributes.length(); i++) {
            // Elements that are not JSON objects are skipped.
            JSONObject jattribute = jattributes.optJSONObject(i);
            if (jattribute == null) {
                continue;
            }
            TicketAttribute.AttributeType atype;
            // Types "select", "radio" and "textarea" map to their own kinds; any other value,
            // including the empty string optString gives for a missing key, falls through to TEXT.
            String type = jattribute.optString("type");
            if (type == null) {
                atype = TicketAttribute.AttributeType.TEXT;
            } else if (type.equals("select")) {
                atype = TicketAttribute.AttributeType.SELECT;
            } else if (type.equals("radio")) {
                atype = TicketAttribute.AttributeType.RADIO;
            } else if (type.equals("textarea")) {
                atype = TicketAttribute.AttributeType.TEXTAREA;
            } else {
                atype = TicketAttribute.AttributeType.TEXT;
            }
            String label;
            String name;
            // A field without a label or name is dropped rather than failing the whole call.
            try {
                label = jattribute.getString("label");
                name = jattribute.getString("name");
            } catch (JSONException e) {
                continue;
            }
            // optional defaults to false, and value defaults to the empty string when absent.
            boolean optional = jattribute.optBoolean("optional", false);
            String value = jattribute.optString("value");
            JSONArray joptions = jattribute.optJSONArray("options");
            ArrayList<String> options = new ArrayList<String>();
            if (joptions != null) {
                for (int o = 0; o < joptions.length(); o++) {
                    String opt = joptions.optString(o);
                    if (opt != null) {
                        options.add(opt);
                    }
                }
            }
            // Becomes an empty array when the field has no options.
            String[] arr_opts = options.toArray(new String[options.size()]);
            attributes.put(name, new TicketAttribute(name, label, atype,
                                                     arr_opts, value, optional));
        }
        return attributes;
    }

    @Override
    public List<TicketChange> getTicketChanges (int id)
            throws TracoidException {
        JSONArray jchanges = this.callArray("ticket.changeLog",
                                            new Integer[] {id});
        TreeMap<Long, TicketChange> changelog = new TreeMap<Long, TicketChange>();
        for (int i = 0; i < jchanges.length(); i++) {
            Date date;
            String author;
            String field;
            String oldvalue;
            String newvalue;
            try {
                JSONArray change = jchanges.getJSONArray(i);
                date = parseDate(change.getJSONObject(0));
                author = change.getString(1);
                field = change.getString(2);
                oldvalue = change.getString(3);
                newvalue = change.getString(4);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            } catch (ParseException e) {
                e.printStackTrace();
                continue;
            }
            // Group all field changes made at the same time into one entry
            long key = date.getTime();
            // Rows with the same timestamp share one entry. Its author comes from the first such
            // row, and so does its comment: TicketChange.setComment keeps the first one.
            if (!changelog.containsKey(key)) {
                changelog.put(key, new TicketChange(author, date));
            }
            TicketChange c = changelog.get(key);
            // A "comment" row sets the entry's comment. Any other field is stored as an (old, new)
            // pair, and a second row for the same field at the same time replaces the first.
            if (field.equals("comment")) {
                c.setComment(newvalue);
            } else {
                c.changes.put(field, Pair.create(oldvalue, newvalue));
            }
        }
        // For example, rows (t1, status), (t1, comment), (t0, owner) give two entries: t0 with the
        // owner change, then t1 with the status change and the comment.
        return new ArrayList<TicketChange>(changelog.values());
    }

    @Override
    public Ticket createTicket (Map<String, String> attributes)
            throws TracoidException {
        String summary = attributes.remove("summary");
        String description = attributes.remove("description");
        Object[] params = new Object[] {summary, description,
                new JSONObject(attributes),
        };
        // ticket.create returns the new ticket's id.
        int ticket_id = this.callInt("ticket.create", params);
        return getTicket(ticket_id);
    }

    @Override
    public List<TicketAction> getTicketActions (int id)
            throws TracoidException {
        JSONArray jactions = this.callArray("ticket.getActions",
                                            new Integer[] {id});
        ArrayList<TicketAction> actions = new ArrayList<TicketAction>();
        for (int i = 0; i < jactions.length(); i++) {
            try {
                JSONArray action = jactions.getJSONArray(i);
                String name = action.getString(0);
                String label = action.getString(1);
                String hints = action.getString(2);
                List<TicketAction.InputField> inputs = null;
                if (!action.isNull(3)) {
                    inputs = new ArrayList<TicketAction.InputField>();
                    JSONArray jinputs = action.getJSONArray(3);
                    for (int e = 0; e < jinputs.length(); e++) {
                        JSONArray input = jinputs.getJSONArray(e);
                        String iname = input.getString(0);
                        String ivalue = input.getString(1);
                        JSONArray jioptions = input.getJSONArray(2);
                        String[] ioptions = new String[jioptions.length()];
                        for (int o = 0; o < jioptions.length(); o++) {
                            ioptions[o] = jioptions.getString(o);
                        }
                        // An empty options array is passed as null rather than as a zero-length
                        // array.
                        inputs.add(new TicketAction.InputField(iname, ivalue,
                                                               ioptions.length > 0 ? ioptions : null));
                    }
                }
                actions.add(new TicketAction(name, label, hints, inputs));
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
        }
        return actions;
    }

    @Override
    public Ticket updateTicket (Ticket ticket, String comment, String action,
                                Map<String, Object> action_inputs)
            throws TracoidException {
        // These two names are left out of the attribute object that is sent.
        final String[] SKIP_ATTRS = new String[] {"time", "changetime"};
        JSONObject attributes = new JSONObject();
        Map<String, TicketAttribute> attrs = this.getTicketAttributes();
        if (attrs != null) {
            for (TicketAttribute attr : attrs.values()) {
                String value = ticket.getAttribute(attr.name).toString();
                if (!Arrays.asList(SKIP_ATTRS).contains(attr.name)) {
                    try {
                        attributes.put(attr.name, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Must follow the field loop, since JSONObject.put replaces earlier values with the same
        // key.
        if (action_inputs != null) {
            for (Map.Entry<String, Object> input : action_inputs.entrySet()) {
                try {
                    attributes.put(input.getKey(),
                                   input.getValue().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // The ticket's "_ts" value is sent back unchanged together with the action name, and a
            // JSONException here aborts the update instead of being printed.
            attributes.put("_ts", ticket.getAttribute("_ts").toString());
            attributes.put("action", action);
        } catch (JSONException e) {
            throw new TracoidException("Invalid value", e);
        }
        Object[] params = new Object[] {
            ticket.getId(),
            comment,
            attributes
        };
        // ticket.update returns the updated ticket tuple, parsed the same way as in getTicket.
        JSONArray jticket = this.callArray("ticket.update", params);
        return parseTicket(jticket);
    }

    private JSONArray callArray (String method)
            throws TracoidException {
        // With no parameters, the request body has no "params" member at all.
        return parseArrayResponse(this.execute(method));
    }

    private JSONArray callArray (String method, Object[] params)
            throws TracoidException {
        // Arrays.asList gives a list view, so for example an Integer[] becomes Integer elements in
        // the JSON params array.
        return parseArrayResponse(this.execute(method, Arrays.asList(params)));
    }

    private JSONArray callArray (String method, List<?> params)
            throws TracoidException {
        return parseArrayResponse(this.execute(method, params));
    }

    private int callInt (String method, Object[] params)
            throws TracoidException {
        return parseIntResponse(this.execute(method, Arrays.asList(params)));
    }

    private JSONObject execute (String method)
            throws TracoidException {
        return this.execute(method, null);
    }

    private JSONObject execute (String method, List<?> params)
            throws TracoidException {
        HttpPost request = new HttpPost(this.url);
        request.setHeader("User-Agent", this.user_agent);
        request.setHeader("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        HttpEntity entity;
        try {
            body.put("method", method);
            if (params != null) {
                JSONArray parameters = new JSONArray();
                // Each parameter is put as it is, so nested JSONObject and JSONArray values keep
                // their structure.
                for (Object p : params) {
                    parameters.put(p);
                }
                body.put("params", parameters);
            }
            String strbody = body.toString();
            // Logs the whole request body, including any ticket text it carries.
            Log.d("JSON-RPC", strbody);
            entity = new StringEntity(strbody, "application/json", "UTF-8");
        } catch (JSONException e) {
            throw new TracoidException("Error creating JSON RPC request", e);
        } catch (UnsupportedEncodingException e) {
            throw new TracoidException("Error creating JSON RCC request", e);
        }
        request.setEntity(entity);
        HttpResponse response;
        try {
            response = this.client.execute(request);
            StatusLine status = response.getStatusLine();
            // For example, a rejected login ends here with a message such as "Unexpected response
            // code from server: 401 Unauthorized".
            if (status.getStatusCode() != 200) {
                int code = status.getStatusCode();
                String reason = status.getReasonPhrase();
                String message = String.format(Locale.US,
                                               "Unexpected response code from server: %d %s",
                                               code, reason);
                throw new TracoidException(message, null);
            }
            InputStream rstream = response.getEntity().getContent();
            InputStreamReader in = new InputStreamReader(rstream);
            BufferedReader buf = new BufferedReader(in);
            StringBuilder data = new StringBuilder();
            String line;
            // Lines are joined without their line breaks, which JSON treats only as whitespace.
            do {
                line = buf.readLine();
                if (line != null) {
                    data.append(line);
                }
            } while (line != null);
            return new JSONObject(data.toString());
        } catch (IOException e) {
            throw new TracoidException("Unable to read server response", e);
        } catch (JSONException e) {
            throw new TracoidException("Failed to parse JSON RPC response", e);
        }
    }

    private JSONArray parseArrayResponse (JSONObject response)
            throws TracoidException {
        try {
            if (!response.isNull("error")) {
                JSONObject error = response.getJSONObject("error");
                throw new TracoidException(error.getString("message"));
            }
            return response.getJSONArray("result");
        } catch (JSONException e) {
            throw new TracoidException("Invalid JSON-RPC Response", e);
        }
    }

    private int parseIntResponse (JSONObject response)
            throws TracoidException {
        try {
            if (!response.isNull("error")) {
                JSONObject error = response.getJSONObject("error");
                throw new TracoidException(error.getString("message"));
            }
            return response.getInt("result");
        } catch (JSONException e) {
            throw new TracoidException("Invalid JSON-RPC Response", e);
        }
    }

    /* Dates arrive as {"__jsonclass__": ["datetime", "<UTC timestamp>"]} */
    @SuppressLint("SimpleDateFormat")
    private Date parseDate (JSONObject jsondate) throws JSONException, ParseException {
        // Element 1 of the "__jsonclass__" array holds the timestamp string.
        String date = jsondate.getJSONArray("__jsonclass__").getString(1);
        // A new formatter on each call, since SimpleDateFormat keeps mutable state and is not
        // thread-safe.
        SimpleDateFormat fmt = new SimpleDateFormat(DATE_FORMAT);
        // Fixing the zone to UTC makes the resulting instant independent of the device's time
        // zone.
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.parse(date);
    }

    /**
     * Reads the id and the two dates from elements 0 to 2 and the attribute object from element 3.
     * Attribute values are kept as strings, except time and changetime, which are already held as
     * Dates. Any parse failure becomes "Invalid ticket data".
     */
    private Ticket parseTicket (JSONArray jsonticket) throws TracoidException {
        int id;
        Date time, changetime;
        HashMap<String, String> attributes;
        try {
            id = jsonticket.getInt(0);
            time = parseDate(jsonticket.getJSONObject(1));
            changetime = parseDate(jsonticket.getJSONObject(2));
            attributes = new HashMap<String, String>();
            JSONObject jattributes = jsonticket.getJSONObject(3);
            Iterator<String> iter = jattributes.keys();
            while (iter.hasNext()) {
                String name = iter.next();
                if (!name.equals("time") && !name.equals("changetime")) {
                    attributes.put(name, jattributes.getString(name));
                }
            }
        } catch (ParseException e) {
            throw new TracoidException("Invalid ticket data", e);
        } catch (JSONException e) {
            throw new TracoidException("Invalid ticket data", e);
        }
        return new Ticket(id, time, changetime, attributes);
    }
}
