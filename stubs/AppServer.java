// 替身：应用服务端，只用JDK。运行：java stubs/AppServer.java [端口，默认18080]
// 验证码打印在控制台代替短信；最新版本与下载地址取系统属性latest.version、latest.url。
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AppServer {

    public static final Map<String, String> codes = new HashMap<>();
    static final Map<String, String> accounts = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", AppServer::handle);
        server.start();
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[kv.length - 1], UTF_8));
        }
        String path = ex.getRequestURI().getPath(), phone = form.get("phone"), account = form.get("account"), body;
        if (path.endsWith("/sendVerificationCode")) {
            codes.put(phone, String.format("%04d", new Random().nextInt(10000)));
            System.out.println("短信验证码 " + phone + "：" + codes.get(phone));
            body = json(true, "验证码已发送", null);
        } else if (path.endsWith("/loginWithCvc")) {
            String token = UUID.randomUUID().toString();
            boolean ok = form.get("cvc") != null && form.get("cvc").equals(codes.get(account));
            if (ok) {
                codes.remove(account);
                accounts.put(token, account);
            }
            body = ok ? json(true, "登录成功", "\"" + token + "\"") : json(false, "验证码错误", null);
        } else if (path.endsWith("/getNewVersion")) {
            body = json(true, "", "{\"version\":\"" + System.getProperty("latest.version", "1.0")
                    + "\",\"url\":\"" + System.getProperty("latest.url", "http://localhost:" + ex.getLocalAddress().getPort() + "/fangzhou.apk") + "\"}");
        } else {
            account = accounts.get(("" + ex.getRequestHeaders().getFirst("Cookie")).replaceAll(".*token=([^;]*).*", "$1"));
            body = "<html><body>" + (account == null ? "请先登录" : "欢迎，" + account) + "</body></html>";
        }
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", (body.startsWith("{") ? "application/json" : "text/html") + ";charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static String json(boolean success, String msg, String obj) {
        return "{\"success\":" + success + ",\"msg\":\"" + msg + "\",\"obj\":" + obj + "}";
    }
}
