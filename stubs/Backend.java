// Stand-in for the app's web backend, which is not part of this code: a small working server with a
// little data of its own, answering every call that the app makes (shared/JOBS.md) from that data.
// It keeps what the app posts (family links, saved notes, uploaded files) in memory while it runs.
// Start it with the JDK alone: java stubs/Backend.java [port]   (port 8080 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class Backend {
    static final DateTimeFormatter NOTE_DATE = DateTimeFormatter.ofPattern("yyyy-M-d");
    static final LocalDate TODAY = LocalDate.now();

    static final List<Map<String, Object>> articles = new ArrayList<>();
    static final List<Map<String, Object>> users = new ArrayList<>();
    static final List<Map<String, Object>> contacts = new ArrayList<>();
    static final List<Map<String, Object>> notes = new ArrayList<>();
    static final List<Map<String, Object>> prescriptions = new ArrayList<>();
    static final List<Map<String, Object>> medicines = new ArrayList<>();
    static final List<Map<String, Object>> courses = new ArrayList<>();
    static final List<Map<String, Object>> families = new ArrayList<>();
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    static Map<String, Object> row(Object... pairs) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    static void seed() throws IOException {
        String[] titles = {"冬季预防流感", "高血压的日常管理", "糖尿病饮食指南", "儿童用药安全", "老人跌倒预防", "睡眠与健康",
                "正确洗手七步法", "过敏性鼻炎小知识", "抗生素不是消炎药", "体检报告怎么看", "护眼小贴士", "运动后的补水",
                "胃病的三分治七分养", "家庭药箱清单"};
        Color[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.ORANGE, Color.MAGENTA};
        for (int i = 0; i < titles.length; i++) {
            int id = i + 1;
            String cover = id % 3 == 0 ? "" : "/upload/article/" + id + ".png";
            if (!cover.isEmpty()) {
                files.put(cover, picture(colors[i % colors.length]));
            }
            articles.add(row("id", id, "title", titles[i], "summary", titles[i] + "：医生给您的几点建议。", "cover_pic", cover,
                    "is_recommend", id % 4 == 1 ? 1 : 0, "is_hot", id % 5 == 2 ? 1 : 0));
        }

        users.add(row("ID", 1, "name", "王小明", "mobile", "13800000001"));
        users.add(row("ID", 2, "name", "王建国", "mobile", "13800000002"));
        users.add(row("ID", 3, "name", "李秀英", "mobile", "13800000003"));

        files.put("/upload/contact/1.png", picture(Color.CYAN));
        contacts.add(row("id", 1, "appuserid", 1, "name", "张医生", "pic", "/upload/contact/1.png", "IsImportant", 1));
        contacts.add(row("id", 2, "appuserid", 1, "name", "李护士", "pic", "", "IsImportant", 0));
        contacts.add(row("id", 3, "appuserid", 1, "name", "社区药房", "pic", "", "IsImportant", 1));
        contacts.add(row("id", 4, "appuserid", 1, "name", "赵药师", "pic", "", "IsImportant", 0));
        contacts.add(row("id", 5, "appuserid", 2, "name", "陈医生", "pic", "", "IsImportant", 1));

        files.put("/upload/note/1.png", picture(Color.PINK));
        files.put("/upload/note/2.png", picture(Color.YELLOW));
        files.put("/upload/note/1.wav", recording(3));
        int[][] noteDays = {{3, 1}, {10, 2}, {25, 1}, {45, 3}, {120, 1}, {300, 2}, {400, 3}, {800, 1}};
        String[] types = {"用药", "就医", "检查"};
        for (int i = 0; i < noteDays.length; i++) {
            int id = i + 1;
            notes.add(row("id", id, "appuserid", 1, "contacterid", noteDays[i][1], "title", "健康日志" + id,
                    "recorddate", TODAY.minusDays(noteDays[i][0]).format(NOTE_DATE), "notetype", types[i % types.length],
                    "textrecord", "第" + id + "条日志的备注", "textrecordpic", id == 1 ? "/upload/note/1.png|/upload/note/2.png" : id == 4 ? "/upload/note/2.png" : "",
                    "voicerecord", id == 1 || id == 5 ? "/upload/note/1.wav" : "", "voicetime", id == 1 || id == 5 ? 3 : 0));
        }

        prescriptions.add(row("OprescriptionNum", 1001, "CityId", 1, "HospID", "H01", "user_id", 1, "date", TODAY.minusDays(30).toString(),
                "delivergatetype", "西药房", "delivergateaddr", "门诊楼一层", "delivergate", "2号窗口"));
        prescriptions.add(row("OprescriptionNum", 1002, "CityId", 1, "HospID", "H01", "user_id", 1, "date", TODAY.toString(),
                "delivergatetype", "中药房", "delivergateaddr", "门诊楼二层", "delivergate", "5号窗口"));
        medicines.add(row("OprescriptionNum", 1001, "Omedname", "布洛芬缓释胶囊", "Omedspecification", "0.3g*20粒", "Omedamount", "1盒"));
        medicines.add(row("OprescriptionNum", 1002, "Omedname", "阿莫西林胶囊", "Omedspecification", "0.25g*24粒", "Omedamount", "2盒"));
        medicines.add(row("OprescriptionNum", 1002, "Omedname", "复方甘草片", "Omedspecification", "100片", "Omedamount", "1瓶"));

        courses.add(row("UserID", 1, "MedUser", "王小明", "Medname", "阿莫西林胶囊", "start", TODAY.minusDays(2), "end", TODAY.plusDays(5), "times", List.of("08:00", "14:00", "20:00")));
        courses.add(row("UserID", 1, "MedUser", "王建国", "Medname", "硝苯地平控释片", "start", TODAY.minusDays(60), "end", TODAY.plusDays(60), "times", List.of("07:30")));
        courses.add(row("UserID", 1, "MedUser", "王小明", "Medname", "维生素D滴剂", "start", TODAY.minusDays(10), "end", TODAY.plusDays(20), "times", List.of("09:00", "21:00")));
        courses.add(row("UserID", 1, "MedUser", "王小明", "Medname", "布洛芬缓释胶囊", "start", TODAY.minusDays(40), "end", TODAY.minusDays(30), "times", List.of("12:00")));
    }

    /** A small picture of one colour, as PNG. */
    static byte[] picture(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A recording of the given seconds: a 440 Hz tone, 8 kHz 8-bit mono WAV. */
    static byte[] recording(int seconds) {
        int samples = 8000 * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        out.writeBytes(le(36 + samples, 4));
        out.writeBytes("WAVEfmt ".getBytes());
        out.writeBytes(le(16, 4));
        out.writeBytes(le(1, 2));
        out.writeBytes(le(1, 2));
        out.writeBytes(le(8000, 4));
        out.writeBytes(le(8000, 4));
        out.writeBytes(le(1, 2));
        out.writeBytes(le(8, 2));
        out.writeBytes("data".getBytes());
        out.writeBytes(le(samples, 4));
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) (100 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        }
        return out.toByteArray();
    }

    static byte[] le(int value, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof List<?> list) {
            return list.stream().map(Backend::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (value instanceof Number) {
            return value.toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') {
                s.append('\\').append(c);
            } else if (c < 0x20) {
                s.append(String.format("\\u%04x", (int) c));
            } else {
                s.append(c);
            }
        }
        return s.append('"').toString();
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>";
    }

    static String escape(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8).toLowerCase(),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    static int number(Map<String, String> params, String name, int otherwise) {
        try {
            return Integer.parseInt(params.get(name.toLowerCase()));
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** Page page (1-based) of the rows that match, size rows a page. */
    static List<Map<String, Object>> page(List<Map<String, Object>> rows, Predicate<Map<String, Object>> match, Map<String, String> q) {
        int page = Math.max(1, number(q, "page", 1)), size = Math.max(1, number(q, "size", 10));
        synchronized (rows) {
            return rows.stream().filter(match).skip((long) (page - 1) * size).limit(size).collect(Collectors.toList());
        }
    }

    static Map<String, Object> find(List<Map<String, Object>> rows, String key, Object value) {
        synchronized (rows) {
            return rows.stream().filter(r -> String.valueOf(r.get(key)).equals(String.valueOf(value))).findFirst().orElse(null);
        }
    }

    static boolean is(Map<String, Object> row, String key, String value) {
        return String.valueOf(row.get(key)).equals(value);
    }

    /** The bytes of the first part of a multipart/form-data body that carries a file, and its file name. */
    static Map.Entry<String, byte[]> uploadedFile(String contentType, byte[] body) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("filename=")) {
                continue;
            }
            String name = part.substring(0, headerEnd).replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            String content = part.substring(headerEnd + 4, part.length() - 2);
            return Map.entry(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String route = path.toLowerCase();
        Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                q.putAll(params(new String(body, StandardCharsets.UTF_8)));
            }
        }
        String user = q.getOrDefault("appuserid", "");

        if (route.equals("/api/mypharmacy/iarticle/getarticlesbycategory")) {
            send(exchange, 200, "application/json", json(page(articles, a -> true, q)));
        } else if (route.equals("/api/healthplan/icontacter/getcontacterlist")) {
            send(exchange, 200, "application/json", json(page(contacts, c -> is(c, "appuserid", user), q)));
        } else if (route.equals("/api/healthplan/inote/getnoteslist")) {
            send(exchange, 200, "application/json", json(page(notes, n -> is(n, "appuserid", user), q)));
        } else if (route.equals("/api/healthplan/inote/getnoteslistbytype")) {
            send(exchange, 200, "application/json", json(page(notes, n -> is(n, "appuserid", user) && is(n, "notetype", q.get("notetype")), q)));
        } else if (route.equals("/api/healthplan/inote/getnoteslistbycontacter")) {
            send(exchange, 200, "application/json", json(page(notes, n -> is(n, "appuserid", user) && is(n, "contacterid", q.get("contacterid")), q)));
        } else if (route.equals("/api/healthplan/inote/getnotebyid")) {
            Map<String, Object> note = find(notes, "id", q.get("id"));
            send(exchange, note == null ? 404 : 200, "application/json", note == null ? "{}" : json(note));
        } else if (route.equals("/api/healthplan/inote/postnote")) {
            saveNote(q);
            send(exchange, 200, "application/json", "{\"result\":\"ok\"}");
        } else if (route.equals("/api/healthplan/iupload/postfile")) {
            Map.Entry<String, byte[]> file = uploadedFile(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")), body);
            if (file == null) {
                send(exchange, 400, "application/json", "{}");
                return;
            }
            String name = String.format("/upload/app/%d-%s", files.size() + 1, file.getKey().replaceAll("[^A-Za-z0-9._-]", "_"));
            files.put(name, file.getValue());
            send(exchange, 200, "application/json", json(row("path", name)));
        } else if (route.equals("/api/mypharmacy/iprescription/getuserprescriptionlist")) {
            List<Map<String, Object>> newestFirst = new ArrayList<>(prescriptions);
            newestFirst.sort((a, b) -> String.valueOf(b.get("date")).compareTo(String.valueOf(a.get("date"))));
            send(exchange, 200, "application/json", json(page(newestFirst, p -> is(p, "user_id", q.get("user_id")), q)));
        } else if (route.equals("/api/mypharmacy/iprescription/getprescriptionbyid")) {
            Map<String, Object> prescription = find(prescriptions, "OprescriptionNum", q.get("oprescriptionnum"));
            boolean found = prescription != null && is(prescription, "CityId", q.get("cityid")) && is(prescription, "HospID", q.get("hospid"));
            send(exchange, 200, "application/json", json(found ? medicines.stream().filter(m -> is(m, "OprescriptionNum", q.get("oprescriptionnum"))).collect(Collectors.toList()) : List.of()));
        } else if (route.equals("/api/mypharmacy/iusemedicine/getusemedicinebyuserdate")) {
            send(exchange, 200, "application/json", json(medicinesOn(q.get("userid"), q.get("showdate"))));
        } else if (route.equals("/api/mypharmacy/iuser/getvercode")) {
            String mobile = q.getOrDefault("mobile", "");
            String code = mobile.matches("1\\d{10}") ? String.format("%04d", 1000 + random.nextInt(9000)) : "0";
            codes.put(mobile, code);
            System.out.printf("verification code for %s: %s%n", mobile, code);
            send(exchange, 200, "application/json", json(row("code", code)));
        } else if (route.startsWith("/api/mypharmacy/iuser/getuserbytel/")) {
            Map<String, Object> found = find(users, "mobile", q.get("tel"));
            send(exchange, found == null ? 404 : 200, "application/json", found == null ? "{\"message\":\"no user with that mobile\"}" : json(row("ID", found.get("ID"))));
        } else if (route.equals("/api/mypharmacy/ifamily/postfamily")) {
            if (find(users, "ID", q.get("fatherid")) == null || find(users, "ID", q.get("sonid")) == null) {
                send(exchange, 400, "application/json", "{\"message\":\"unknown user\"}");
                return;
            }
            synchronized (families) {
                families.add(row("fatherid", q.get("fatherid"), "sonid", q.get("sonid"), "relation", q.get("relation")));
                System.out.printf("family links: %s%n", json(families));
            }
            send(exchange, 200, "application/json", "{\"result\":\"ok\"}");
        } else if (route.startsWith("/myarticle/details/")) {
            Map<String, Object> article = find(articles, "id", path.substring(path.lastIndexOf('/') + 1));
            detail(exchange, article == null ? null : html(String.valueOf(article.get("title")), "<p>" + escape(article.get("summary")) + "</p>"
                    + (String.valueOf(article.get("cover_pic")).isEmpty() ? "" : "<img src=\"" + article.get("cover_pic") + "\">")));
        } else if (route.startsWith("/hpnote/details/")) {
            Map<String, Object> note = find(notes, "id", path.substring(path.lastIndexOf('/') + 1));
            detail(exchange, note == null ? null : html(String.valueOf(note.get("title")), "<p>" + escape(note.get("recorddate")) + " "
                    + escape(note.get("notetype")) + "</p><p>" + escape(note.get("textrecord")) + "</p>"));
        } else if (route.equals("/mymedicine/detailsbyname")) {
            String name = q.getOrDefault("name", "");
            List<Map<String, Object>> taken = courses.stream().filter(c -> is(c, "Medname", name)).collect(Collectors.toList());
            detail(exchange, taken.isEmpty() ? null : html(name, taken.stream().map(c -> "<p>" + escape(c.get("MedUser")) + "：每日 "
                    + escape(String.join(" ", (List<String>) c.get("times"))) + "，" + c.get("start") + " 至 " + c.get("end") + "</p>").collect(Collectors.joining())));
        } else if (files.containsKey(path)) {
            send(exchange, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".wav") ? "audio/wav" : "application/octet-stream", files.get(path));
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /** Saves a note the app posts: an existing id is changed, any other makes a new note. */
    static void saveNote(Map<String, String> form) {
        synchronized (notes) {
            Map<String, Object> note = find(notes, "id", form.get("id"));
            if (note == null) {
                note = row("id", notes.size() + 1, "appuserid", Integer.parseInt(form.getOrDefault("appuserid", "1")), "contacterid", 0);
                notes.add(note);
            }
            for (String key : List.of("title", "recorddate", "notetype", "textrecord", "textrecordpic", "voicerecord")) {
                note.put(key, form.getOrDefault(key, ""));
            }
            note.put("voicetime", number(form, "voicetime", 0));
        }
    }

    /** The courses of that user that cover that day, with the times of that day. */
    static List<Map<String, Object>> medicinesOn(String user, String day) {
        LocalDate date = LocalDate.parse(day);
        List<Map<String, Object>> taken = new ArrayList<>();
        for (Map<String, Object> course : courses) {
            if (is(course, "UserID", user) && !date.isBefore((LocalDate) course.get("start")) && !date.isAfter((LocalDate) course.get("end"))) {
                @SuppressWarnings("unchecked")
                List<String> times = (List<String>) course.get("times");
                Map<String, Object> row = row("MedUser", course.get("MedUser"), "Medname", course.get("Medname"), "RepeatTimes", times.size());
                for (int i = 0; i < times.size(); i++) {
                    row.put("Time" + (i + 1), date + "T" + times.get(i) + ":00");
                }
                taken.add(row);
            }
        }
        return taken;
    }

    static void detail(HttpExchange exchange, String page) throws IOException {
        send(exchange, page == null ? 404 : 200, "text/html", page == null ? html("未找到", "") : page);
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        seed();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
            }
        });
        server.start();
        System.out.printf("stand-in backend on http://localhost:%d/ (users' mobiles: %s)%n", port,
                Arrays.toString(users.stream().map(u -> u.get("mobile")).toArray()));
    }
}
