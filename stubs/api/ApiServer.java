/*
 * Stand-in for the hosting provider's JSON API, for local runs and tests: the real API can't be
 * had here. It keeps machines, snapshots, templates, sites and presets in memory and answers every
 * request from that state, under HTTP basic auth with the user and password it was started with.
 * JDK only. Start it by hand with: java stubs/api/ApiServer.java PORT USER PASSWORD
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.StringJoiner;

/**
 * Seeds in-memory machines, sites, templates and storage presets in the constructor and serves
 * them under /v1/ through the JDK HttpServer, with each exchange closed after handling. Each
 * request passes handle, which compares the Authorization header with a precomputed basic-auth
 * value and then builds a route key from the method, the first path segment and one slash for each
 * further segment, up to two. Machine actions go to task: GET start, restart, stop, poweroff and
 * rescue change the machine's status, while POST create_snapshot and restore_snapshot work on the
 * snapshot map, and a locked machine gets 403. Every reply is JSON carrying a status field and is
 * written by send.
 */
public class ApiServer
{
    static class Machine
    {
        int id, ram, cpu_cap, cpu_count, storage, site, template, is_managed, locked;
        String name, storage_type, address, dns_name, password, status, created;
    }

    static class Snapshot
    {
        int id, template, ram, storage;
        String name, status, created;
    }

    static class Template
    {
        int id, ram, storage;
        String name;
    }

    private final String authorization;
    private final Map<Integer, Machine> machines = new LinkedHashMap<>();
    private final Map<Integer, Snapshot> snapshots = new LinkedHashMap<>();
    private final Map<Integer, String> sites = new LinkedHashMap<>();
    private final Map<Integer, Template> templates = new LinkedHashMap<>();
    private final int[] ram_sizes = {1024, 2048, 4096, 8192};
    private final Map<String, int[]> storage_sizes = new LinkedHashMap<>();
    private int next_snapshot = 1;

    private ApiServer(String user, String password)
    {
        authorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        sites.put(1, "Amsterdam");
        sites.put(2, "Rotterdam");
        template(11, "Debian 12", 1, 10);
        template(12, "CentOS 7", 1, 10);
        template(13, "Windows Server 2019", 4, 40);
        template(14, "Ubuntu 24.04", 1, 10);
        storage_sizes.put("ssd", new int[]{20, 40, 80});
        storage_sizes.put("hdd", new int[]{100, 200});
        // RAM below 256 is shown as GB, the rest as MB
        machine(101, "web01", 4, "ssd", 40, 1, 11, 1, 0, "running");
        machine(102, "db01", 2048, "hdd", 200, 2, 12, 0, 1, "stopped");
        machine(103, "win01", 8, "ssd", 80, 1, 13, 0, 0, "rescue");
    }

    private void template(int id, String name, int ram, int storage)
    {
        Template t = new Template();
        t.id = id;
        t.name = name;
        t.ram = ram;
        t.storage = storage;
        templates.put(id, t);
    }

    private void machine(int id, String name, int ram, String storage_type, int storage, int site,
                         int template, int is_managed, int locked, String status)
    {
        Machine m = new Machine();
        m.id = id;
        m.name = name;
        m.ram = ram;
        m.cpu_cap = 100;
        m.cpu_count = 2;
        m.storage_type = storage_type;
        m.storage = storage;
        m.site = site;
        m.template = template;
        m.is_managed = is_managed;
        m.locked = locked;
        m.status = status;
        m.address = "192.0.2." + (id - 100);
        m.dns_name = name + ".example.net";
        m.password = Integer.toHexString(name.hashCode());
        m.created = now();
        machines.put(id, m);
    }

    /**
     * Starts the server on the loopback address; port 0 picks a free port.
     */
    public static HttpServer start(int port, String user, String password) throws IOException
    {
        final ApiServer api = new ApiServer(user, password);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", exchange -> {
            try
            {
                api.handle(exchange);
            }
            finally
            {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
        {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"api\"");
            error(exchange, 401, "Authentication failed");
            return;
        }
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring("/v1/".length()).split("/");
        String route = method + " " + path[0] + (path.length > 1 ? "/" : "") + (path.length > 2 ? "/" : "");

        switch (route)
        {
            case "GET virtual_machines":
                StringJoiner list = new StringJoiner(",", "[", "]");
                for (Machine m : machines.values())
                    list.add(machineJson(m));
                ok(exchange, "\"virtual_machines\":" + list);
                return;
            case "GET snapshots":
                StringJoiner snaps = new StringJoiner(",", "[", "]");
                for (Snapshot s : snapshots.values())
                    snaps.add("{\"id\":" + s.id + ",\"name\":" + quote(s.name) + ",\"storage\":" + s.storage
                            + ",\"ram\":" + s.ram + ",\"status\":" + quote(s.status) + ",\"created\":" + quote(s.created) + "}");
                ok(exchange, "\"snapshots\":" + snaps);
                return;
            case "DELETE snapshots/":
                Snapshot deleted = snapshots.remove(number(path[1]));
                if (deleted == null)
                    error(exchange, 404, "Unknown snapshot " + path[1]);
                else
                    message(exchange, "Snapshot " + deleted.name + " deleted");
                return;
            case "GET presets":
                StringJoiner storage = new StringJoiner(",", "[", "]");
                for (Map.Entry<String, int[]> e : storage_sizes.entrySet())
                    storage.add("{\"type\":" + quote(e.getKey()) + ",\"sizes\":" + numbers(e.getValue()) + "}");
                ok(exchange, "\"presets\":{\"ram\":{\"sizes\":" + numbers(ram_sizes) + "},\"storage\":" + storage + "}");
                return;
            case "GET templates":
                StringJoiner templ = new StringJoiner(",", "[", "]");
                for (Template t : templates.values())
                    templ.add("{\"id\":" + t.id + ",\"name\":" + quote(t.name) + ",\"ram\":" + t.ram + ",\"storage\":" + t.storage + "}");
                ok(exchange, "\"templates\":" + templ);
                return;
            case "GET sites":
                StringJoiner site = new StringJoiner(",", "[", "]");
                for (Map.Entry<Integer, String> e : sites.entrySet())
                    site.add("{\"id\":" + e.getKey() + ",\"name\":" + quote(e.getValue()) + "}");
                ok(exchange, "\"sites\":" + site);
                return;
            case "GET virtual_machines//":
            case "POST virtual_machines//":
                task(exchange, method, machines.get(number(path[1])), path[1], path[2]);
                return;
            default:
                error(exchange, 404, "Unknown request " + method + " " + exchange.getRequestURI().getPath());
        }
    }

    private void task(HttpExchange exchange, String method, Machine m, String id, String task) throws IOException
    {
        if (m == null)
        {
            error(exchange, 404, "Unknown virtual machine " + id);
            return;
        }
        String status = null;
        if (method.equals("GET") && (task.equals("start") || task.equals("restart")))
            status = "running";
        else if (method.equals("GET") && (task.equals("stop") || task.equals("poweroff")))
            status = "stopped";
        else if (method.equals("GET") && task.equals("rescue"))
            status = "rescue";
        else if (!method.equals("POST") || !task.equals("create_snapshot") && !task.equals("restore_snapshot"))
        {
            error(exchange, 400, "Unknown task " + task);
            return;
        }
        if (m.locked == 1)
        {
            error(exchange, 403, "Virtual machine " + m.name + " is locked");
            return;
        }

        if (status != null)
        {
            m.status = status;
            ok(exchange, "\"virtual_machine\":" + machineJson(m));
        }
        else if (task.equals("create_snapshot"))
        {
            Snapshot s = new Snapshot();
            s.id = next_snapshot++;
            s.name = m.name + " " + templates.get(m.template).name;
            s.template = m.template;
            s.ram = m.ram;
            s.storage = m.storage;
            s.status = "ready";
            s.created = now();
            snapshots.put(s.id, s);
            message(exchange, "Snapshot " + s.name + " created");
        }
        else
        {
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("&");
            Snapshot s = null;
            while (body.hasNext())
            {
                String field = body.next();
                if (field.startsWith("snapshot="))
                    s = snapshots.get(number(URLDecoder.decode(field.substring(9), "UTF-8")));
            }
            if (s == null)
            {
                error(exchange, 404, "Unknown snapshot");
                return;
            }
            m.template = s.template;
            m.ram = s.ram;
            m.storage = s.storage;
            message(exchange, "Snapshot " + s.name + " restored onto " + m.name);
        }
    }

    private String machineJson(Machine m)
    {
        return "{\"id\":" + m.id + ",\"name\":" + quote(m.name) + ",\"ram\":" + m.ram
                + ",\"cpu\":{\"cap\":" + m.cpu_cap + ",\"count\":" + m.cpu_count + "}"
                + ",\"storage\":{\"size\":" + m.storage + ",\"type\":" + quote(m.storage_type) + "}"
                + ",\"site\":{\"id\":" + m.site + ",\"name\":" + quote(sites.get(m.site)) + "}"
                + ",\"template\":{\"id\":" + m.template + ",\"name\":" + quote(templates.get(m.template).name) + "}"
                + ",\"network\":[{\"address\":" + quote(m.address) + ",\"dns_name\":" + quote(m.dns_name) + "}]"
                + ",\"admin\":{\"account\":\"root\",\"initial_password\":" + quote(m.password) + "}"
                + ",\"is_managed\":" + m.is_managed + ",\"locked\":" + m.locked
                + ",\"status\":" + quote(m.status) + ",\"created\":" + quote(m.created) + "}";
    }

    private static int number(String text)
    {
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    private static String numbers(int[] values)
    {
        StringJoiner list = new StringJoiner(",", "[", "]");
        for (int v : values)
            list.add(String.valueOf(v));
        return list.toString();
    }

    private static String quote(String text)
    {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String now()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static void message(HttpExchange exchange, String message) throws IOException
    {
        ok(exchange, "\"message\":" + quote(message));
    }

    private static void ok(HttpExchange exchange, String fields) throws IOException
    {
        send(exchange, 200, "{\"status\":\"OK\"," + fields + "}");
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException
    {
        send(exchange, code, "{\"status\":\"ERROR\",\"message\":" + quote(message) + "}");
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
