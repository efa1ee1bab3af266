/*
 * Runs an HTTP server on port 60022 that maps tokens to target URLs and relays GET and POST
 * requests to the URL stored for the request's token. Mappings are loaded from forward_list.txt at
 * startup into a static list. A GET to /api/update_forward adds or changes an entry after checking
 * the user against allow_user.txt, then rewrites the whole file. Every other request is looked up
 * by its token query parameter, and its headers, body, status and response body are copied between
 * the client and the target. main must fill the list before the server starts, because
 * getBeanByToken iterates it without a null check.
 */
package com.ralmefen.zyt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Forward {

    // 协议转发列表
    // user,token,正向地址
    private static final String FORWARD_LIST_PATH = "forward_list.txt";

    // 允许更新转发地址的用户列表
    private static final String ALLOW_USER_PATH = "allow_user.txt";

    /**
     * In-memory copy of the forward list, shared by all requests. The update branch adds to it or
     * mutates it, and the forwarding branch reads it.
     */
    private static List<MyBean> beanList;

    public static void main(String[] args) throws IOException {
        beanList = MyBean.readBeanListFromFile(FORWARD_LIST_PATH);
        // Binds all interfaces on a fixed port. A backlog of 0 lets the system pick its default.
        HttpServer server = HttpServer.create(new InetSocketAddress(60022), 0);
        // Registering a single context at "/" sends every path to MyHandler, which picks the
        // branch from the method and path itself.
        server.createContext("/", new MyHandler());
        server.start();
        System.out.println("Server started on port 60022, listening for requests...");
    }

    static class MyHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            URI uri = exchange.getRequestURI();
            // The token is read once here because both branches need it. A missing parameter
            // yields null.
            String token = getParamFromQueryString(uri.getQuery(), "token");
            try {
                // Only a GET to this exact path updates a mapping. For example, a POST to
                // /api/update_forward?token=abc falls through and is forwarded to abc's target
                // like any other request.
                if ("GET".equals(exchange.getRequestMethod()) && "/api/update_forward".equals(uri.getPath())) {
                    // 登记或更新 token 对应的正向地址
                    String user = getParamFromQueryString(uri.getQuery(), "user");
                    // A response length of 0 means a chunked body of unknown length, so the body
                    // stream is closed at once to end an empty response.
                    if (user == null || token == null || !isUserAllowed(user)) {
                        exchange.sendResponseHeaders(401, 0);
                        exchange.getResponseBody().close();
                        return;
                    }
                    String forward = getParamFromQueryString(uri.getQuery(), "forward");
                    MyBean bean = MyBean.getBeanByToken(token);
                    // 已登记的 token 只能由登记它的用户修改
                    if (bean != null && !user.equals(bean.user)) {
                        exchange.sendResponseHeaders(401, 0);
                        exchange.getResponseBody().close();
                        return;
                    }
                    // A new token is appended. Because existing tokens are edited in place, this
                    // path keeps each token at most once in the list.
                    if (bean == null) {
                        Forward.beanList.add(new MyBean(user, token, forward));
                    } else {
                        //直接修改
                        bean.forward = forward;
                    }
                    // Rewrites the whole file so it mirrors the list. If this throws, the outer
                    // catch answers 500 even though the in-memory change has already been made.
                    MyBean.saveBeanListToFile(beanList, FORWARD_LIST_PATH);
                    byte[] response = "success".getBytes();
                    exchange.sendResponseHeaders(200, response.length);
                    OutputStream os = exchange.getResponseBody();
                    os.write(response);
                    os.close();
                } else {
                    //提供正向地址的时候，开始提供服务
                    MyBean bean = MyBean.getBeanByToken(token);
                    // getBeanByToken with a null token only matches entries whose token is null.
                    // Entries from the file or the update branch always have a token, so a missing
                    // token always gets 401.
                    if (bean == null) {
                        exchange.sendResponseHeaders(401, 0);
                        exchange.getResponseBody().close();
                        return;
                    }
                    String forward = bean.forward;
                    String requestMethod = exchange.getRequestMethod();
                    if (!"POST".equals(requestMethod) && !"GET".equals(requestMethod)) {
                        exchange.sendResponseHeaders(405, 0);
                        exchange.getResponseBody().close();
                        return;
                    }
                    try {
                        // 创建转发目标的URL对象
                        URL targetUrl = new URL(forward);
                        HttpURLConnection connection = (HttpURLConnection) targetUrl.openConnection();

                        // 设置请求方法为与转发请求相同
                        connection.setRequestMethod(requestMethod);

                        // 将请求头复制到转发请求中
                        Map<String, List<String>> requestHeaders = exchange.getRequestHeaders();
                        for (String header : requestHeaders.keySet()) {
                            for (String value : requestHeaders.get(header)) {
                                // Values are added, not set, so a header the client sent several
                                // times keeps all its values.
                                connection.addRequestProperty(header, value);
                            }
                        }

                        // 如果是POST请求，读取客户端发送的数据并写入到转发请求中
                        if ("POST".equals(requestMethod)) {
                            InputStream requestBody = exchange.getRequestBody();
                            // setDoOutput must be called before getOutputStream, or the connection
                            // refuses to give an output stream. The body is then copied in
                            // 1024-byte chunks until the client stream ends.
                            connection.setDoOutput(true);
                            OutputStream outputStream = connection.getOutputStream();
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = requestBody.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            outputStream.flush();
                        }

                        // 连接到转发地址，并获取响应码和响应头
                        int responseCode = connection.getResponseCode();
                        Map<String, List<String>> responseHeaders = connection.getHeaderFields();

                        // 将响应头复制回给客户端
                        for (String header : responseHeaders.keySet()) {
                            // HttpURLConnection stores the status line under a null key.
                            // Content-Length is dropped because the reply is re-sent chunked
                            // (length 0), and a copied length could contradict that.
                            if (header == null || "Content-Length".equalsIgnoreCase(header)) {
                                continue;
                            }
                            for (String value : responseHeaders.get(header)) {
                                exchange.getResponseHeaders().add(header, value);
                            }
                        }

                        // 将响应码返回给客户端
                        exchange.sendResponseHeaders(responseCode, 0);

                        // 读取响应体并写入到客户端响应体中
                        InputStream responseBody = responseCode < 400 ? connection.getInputStream()
                                : Objects.requireNonNullElse(connection.getErrorStream(), InputStream.nullInputStream());
                        OutputStream responseOutputStream = exchange.getResponseBody();
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = responseBody.read(buffer)) != -1) {
                            responseOutputStream.write(buffer, 0, bytesRead);
                        }
                        responseOutputStream.flush();
                        responseOutputStream.close();
                    } catch (IOException e) {
                        // A MalformedURLException from a bad stored address is an IOException and
                        // lands here as well.
                        e.printStackTrace();
                        exchange.sendResponseHeaders(500, 0);
                        exchange.getResponseBody().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, 0);
                exchange.getResponseBody().close();
            } finally {
                // Runs on every path, including the early returns, so each exchange is released.
                exchange.close();
            }
        }

        /**
         * The file is reread on each call, so edits take effect without a restart. Lines are
         * trimmed and compared exactly, case included. A missing or unreadable file denies
         * everyone.
         */
        private boolean isUserAllowed(String user) {
            File allowUserFile = new File(ALLOW_USER_PATH);
            if (!allowUserFile.exists()) {
                System.out.println("Allow user file not found: " + ALLOW_USER_PATH);
                return false;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(allowUserFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().equals(user)) {
                        return true;
                    }
                }
            } catch (IOException e) {
                System.out.println("Error reading allow user file: " + e.getMessage());
            }
            return false;
        }

        // 从查询字符串中获取指定键的参数值
        private String getParamFromQueryString(String queryString, String targetParam) {
            if (queryString != null) {
                String[] params = queryString.split("&");
                for (String param : params) {
                    // A limit of 2 keeps any later '=' in the value; for example, "token=a=b"
                    // gives "a=b". A key with no '=' returns "" rather than null. With duplicate
                    // keys, the first one wins.
                    String[] keyValue = param.split("=", 2);
                    if (targetParam.equals(keyValue[0])) {
                        return keyValue.length > 1 ? keyValue[1] : "";
                    }
                }
            }
            return null;
        }
    }

    /**
     * One mapping: the user who registered it, the token clients present, and the target URL.
     */
    static class MyBean {
        private String user;
        private String token;
        private String forward;

        public MyBean(String user, String token, String forward) {
            this.user = user;
            this.token = token;
            this.forward = forward;
        }


        public static void saveBeanListToFile(List<MyBean> beanList, String filePath) throws IOException {
            File file = new File(filePath);
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                for (MyBean bean : beanList) {
                    // The forward value is the last field, so it may contain commas, since reading
                    // splits into at most three parts.
                    writer.write(bean.user + "," + bean.token + "," + bean.forward);
                    writer.newLine();
                }
            }
        }

        public static List<MyBean> readBeanListFromFile(String filePath) throws IOException {
            List<MyBean> beanList = new ArrayList<>();
            File file = new File(filePath);
            if (!file.exists()) {
                return beanList;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.trim().split(",", 3);
                    if (parts.length == 3) {
                        beanList.add(new MyBean(parts[0], parts[1], parts[2]));
                    }
                }
            }
            return beanList;
        }


        /**
         * A linear scan over the static list that returns the first match.
         */
        public static MyBean getBeanByToken(String token) {
            for (MyBean bean : beanList) {
                if (Objects.equals(token, bean.token)) {
                    return bean;
                }
            }
            return null;
        }
    }

}
