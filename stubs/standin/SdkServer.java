package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SDK's sign-in and pay server (the real one can't be had here), with accounts,
 * tokens and orders in memory. It listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, with
 * the key in the given PKCS12 file) and tells the hosts apart by the Host header:
 * auth.DOMAIN (tokens, accounts, Google Play orders), api.DOMAIN (game info, agreements, news,
 * fan page), pay.DOMAIN (third-party pay page) and GAMECODE.DOMAIN (server touches).
 */
public final class SdkServer implements HttpHandler {
    private final HttpServer http;
    private final HttpsServer https;

    /** Account name to {password, user id, e-mail}. */
    private final Map<String, String[]> accounts = new HashMap<String, String[]>();
    /** Access token to user id; client tokens map to "". */
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    private final Map<String, String> authCodes = new HashMap<String, String>();
    /** Order id to {user id, sku}. */
    private final Map<String, String[]> orders = new HashMap<String, String[]>();
    /** Each server touch as "serverId roleId roleName". */
    private final List<String> touches = new ArrayList<String>();
    private int currentVersion = 1;
    private int nextUser = 1000;
    private int refuseWith;

    public SdkServer(String keyStoreFile, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyStoreFile);
        keyStore.load(in, password.toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this);
        https.createContext("/", this);
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** The app version the game info announces as the newest. */
    public synchronized void setCurrentVersion(int version) {
        currentVersion = version;
    }

    public synchronized List<String> touches() {
        return new ArrayList<String>(touches);
    }

    /** After refuseWith(status), every request is answered with that status and the body "refused". */
    public synchronized void refuseWith(int status) {
        refuseWith = status;
    }

    public synchronized boolean hasAccount(String name) {
        return accounts.containsKey(name);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String sub = host == null ? "" : host.substring(0, Math.max(0, host.indexOf('.')));
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = UpdateServer.query(ex.getRequestURI().getRawQuery());
        params.putAll(UpdateServer.query(new String(UpdateServer.readAll(ex.getRequestBody()), "UTF-8")));
        String answer;
        try {
            synchronized (this) {
                if (refuseWith != 0) {
                    UpdateServer.send(ex, refuseWith, "refused".getBytes("UTF-8"));
                    return;
                }
                if (sub.equals("auth")) {
                    answer = auth(path, params);
                } else if (sub.equals("api")) {
                    answer = api(path, params, host);
                } else if (sub.equals("pay")) {
                    answer = thirdPay(params);
                } else {
                    touches.add(path.replace("/game/touch-s", "") + " " + params.get("roleID") + " " + params.get("roleName"));
                    answer = json("code", "1000");
                }
            }
        } catch (Exception e) {
            answer = null;
        }
        byte[] body = (answer == null ? "not found" : answer).getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", (answer != null && answer.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
        UpdateServer.send(ex, answer == null ? 404 : 200, body);
    }

    private static String json(Object... pairs) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object.toString();
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String userOf(Map<String, String> params) {
        String user = tokens.get(params.get("access_token"));
        return user == null || user.isEmpty() ? null : user;
    }

    private String accountOfUser(String userId) {
        for (Map.Entry<String, String[]> account : accounts.entrySet()) {
            if (account.getValue()[1].equals(userId)) {
                return account.getKey();
            }
        }
        return null;
    }

    /** A login answer: an authorization code that /access_token turns into the user's tokens. */
    private String loginAnswer(String name, String firstEnter, Object... more) throws Exception {
        String code = newToken();
        authCodes.put(code, accounts.get(name)[1]);
        List<Object> pairs = new ArrayList<Object>(Arrays.asList("code", "1000", "authCode", code, "message", "登入成功",
                "sign", newToken(), "timestamp", String.valueOf(System.currentTimeMillis()), "userId", accounts.get(name)[1],
                "firstEnter", firstEnter));
        Collections.addAll(pairs, more);
        return json(pairs.toArray());
    }

    private String createAccount(String name, String password, String email) {
        String userId = String.valueOf(nextUser++);
        accounts.put(name, new String[]{password, userId, email});
        return userId;
    }

    private String auth(String path, Map<String, String> p) throws Exception {
        boolean clientKnown = tokens.containsKey(p.get("access_token"));
        if (path.equals("/access_token")) {
            String grant = p.get("grant_type");
            String userId = null;
            if ("client_credentials".equals(grant)) {
                if (p.get("client_id") == null || p.get("client_secret") == null) {
                    return json("status", "fail", "error", "invalid_client", "error_message", "缺少 client_id 或 client_secret");
                }
                userId = "";
            } else if ("authorization_code".equals(grant)) {
                userId = authCodes.remove(p.get("code"));
            } else if ("refresh_token".equals(grant)) {
                userId = refreshTokens.get(p.get("refresh_token"));
            }
            if (userId == null) {
                return json("error", "invalid_grant", "message", "授權碼或更新權杖無效");
            }
            String token = newToken();
            tokens.put(token, userId);
            if (userId.isEmpty()) {
                return json("access_token", token, "token_type", "bearer", "expires", 3600, "expires_in", 3600);
            }
            String refresh = newToken();
            refreshTokens.put(refresh, userId);
            return json("access_token", token, "refresh_token", refresh, "token_type", "bearer", "expires_in", 3600);
        }
        if (path.startsWith("/o/mobile/login/") && !clientKnown) {
            return json("code", "1009", "message", "access_token 無效");
        }
        String name = p.get("AccID");
        if (path.equals("/o/mobile/login/standard")) {
            String[] account = accounts.get(name);
            if (account == null || !account[0].equals(p.get("AccPWD"))) {
                return json("code", "1001", "message", "帳號或密碼錯誤");
            }
            return loginAnswer(name, "0");
        }
        if (path.equals("/o/mobile/login/registeAccount")) {
            if (name == null || name.isEmpty() || accounts.containsKey(name)) {
                return json("code", "1002", "message", "帳號已存在");
            }
            createAccount(name, p.get("AccPWD"), "");
            return loginAnswer(name, "1");
        }
        if (path.equals("/o/mobile/login/FaceBook")) {
            String first = accounts.containsKey(name) ? "0" : "1";
            if (first.equals("1")) {
                createAccount(name, "", p.get("AccEmail"));
            }
            return loginAnswer(name, first);
        }
        if (path.equals("/o/mobile/login/ExpUser")) {
            String guest = "guest-" + name;
            String first = accounts.containsKey(guest) ? "0" : "1";
            if (first.equals("1")) {
                createAccount(guest, "", "");
            }
            return loginAnswer(guest, first, "accBind", "0", "accBindgame", "0");
        }
        if (path.equals("/o/mobile/login/ExpUser/bindAccount")) {
            String guest = accountOfUser(String.valueOf(tokens.get(p.get("access_token"))));
            if (guest == null || !guest.startsWith("guest-") || name == null || accounts.containsKey(name)) {
                return json("code", "1003", "message", "無法綁定此帳號");
            }
            String[] account = accounts.remove(guest);
            accounts.put(name, new String[]{p.get("AccPWD"), account[1], account[2]});
            return loginAnswer(name, "0");
        }
        if (path.equals("/o/mobile/login/forgotPwd")) {
            return accounts.containsKey(name) ? json("status", "success", "message", "已寄出")
                    : json("status", "fail", "message", "查無此帳號");
        }
        if (path.equals("/o/mobile/login/changePwd")) {
            String[] account = accounts.get(name);
            if (account == null || !name.equals(accountOfUser(String.valueOf(userOf(p)))) || !account[0].equals(p.get("AccPWD"))) {
                return json("status", "fail", "message", "密碼輸入錯誤");
            }
            account[0] = p.get("newPwd");
            return json("status", "success", "message", "密碼已修改");
        }
        String userId = userOf(p);
        if (path.equals("/o/user/me")) {
            if (userId == null) {
                return json("code", "1001", "message", "access_token 無效");
            }
            String account = accountOfUser(userId);
            return json("Uid", userId, "AccID", account, "AccName", account, "AccBirthday", "", "AccEmail",
                    accounts.get(account)[2], "AccIDNo", "", "AccPhone", "");
        }
        if (path.equals("/o/mobile/pay/googlePurchase")) {
            if (userId == null || !userId.equals(p.get("userId"))) {
                return json("code", "1001", "message", "access_token 無效");
            }
            String orderId = "NO" + System.currentTimeMillis() + orders.size();
            orders.put(orderId, new String[]{userId, p.get("goodsId")});
            return json("orderId", orderId);
        }
        if (path.startsWith("/o/mobile/pay/googlePurchase/")) {
            String[] order = orders.get(path.substring("/o/mobile/pay/googlePurchase/".length()));
            if (order == null) {
                return "";
            }
            String purchaseData = p.get("purchaseData");
            if (userId == null || !userId.equals(order[0]) || purchaseData == null || purchaseData.isEmpty()
                    || p.get("dataSignature") == null || p.get("dataSignature").isEmpty()
                    || !order[1].equals(new JSONObject(purchaseData).optString("productId"))) {
                return json("code", "1001", "message", "訂單驗證失敗");
            }
            int price = Integer.parseInt("0" + order[1].replaceAll("^\\D*(\\d*).*$", "$1"));
            return json("code", "1000", "price", price, "revenue", price);
        }
        return null;
    }

    private String api(String path, Map<String, String> p, String host) throws Exception {
        String domain = host.substring(host.indexOf('.') + 1);
        String prefix = "/mobile/game/";
        if (path.startsWith(prefix) && path.endsWith("/info/android")) {
            String game = path.substring(prefix.length(), path.length() - "/info/android".length());
            return json("code", "1000", "memRuleUrl", "http://api." + domain + "/rules/" + game,
                    "fbFanUrl", "http://api." + domain + "/fans/" + game, "agreebook1", agreeBook(1), "agreebook2", agreeBook(2),
                    "androidCurrentVersion", String.valueOf(currentVersion), "androidAppUrl", "market://details?id=com.sydatix",
                    "noticeUrl", "http://api." + domain + "/notice/" + game);
        }
        if (path.equals(prefix + "checkActivityIsOpen")) {
            return json("announcementUrl", "http://api." + domain + "/notice/" + p.get("gameCode"));
        }
        if (path.startsWith(prefix + "agreebook/agreebook")) {
            return json("message", agreeBook(Integer.parseInt(path.substring((prefix + "agreebook/agreebook").length()))));
        }
        if (path.startsWith(prefix + "checkNews/")) {
            return json("code", "1");
        }
        if (path.startsWith(prefix + "showGameUrl/")) {
            return json("code", "1", "url", "http://api." + domain + "/fans/" + path.substring((prefix + "showGameUrl/").length()));
        }
        return null;
    }

    private static String agreeBook(int number) {
        return number == 1 ? "會員服務條款：使用本服務即表示您同意遵守本條款。" : "隱私權政策：我們只為提供服務而使用您的資料。";
    }

    private String thirdPay(Map<String, String> p) {
        if (userOf(p) == null) {
            return "<html><body><p>請重新登入</p></body></html>";
        }
        return "<html><body><h3>儲值</h3><p>伺服器 " + p.get("serverId") + "，角色 " + p.get("roleName") + "</p></body></html>";
    }
}
