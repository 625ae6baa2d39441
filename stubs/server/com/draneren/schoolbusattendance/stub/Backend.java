// Stub: state and routes of the TMS backend and its SMS gateway:
// in-memory data seeded from stubs/seed.json, every reply computed from it.
//
// Test API (plain JDK types; the live object is StubServer.state(), a fresh one after each StubServer.start()):
//   users, vehicles, gates, services, students, terms  the seed as mutable maps; a student holds parents,
//       registrations, dues [{id, service, month, fee, paid, due_on}] and points {home, school, notify, notify2}
//   student(id)   one student, or null
//   attendance    records: id + the 20 attendance_log fields (seeded and posted)
//   sms           {number, message, user, time}          notices   {route, posted fields.., numbers for push_*}
//   parentLinks   {student_id, student_name, parent_email, batch}   locations {posted fields}
//   payments      {student, paid_ids, amount, total_paid, user, time}   uploads {student, name, bytes (count)}
//   requests      "http://host/path" or "https://host/path" of each request heard
//   down          routes that answer 503 (a test's failed request)
package com.draneren.schoolbusattendance.stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

public final class Backend {
    /** An uploaded file part of a multipart request. */
    public record Upload(String name, byte[] bytes) {}

    static final List<String> FIELDS = List.of("user_name", "student_name", "student_id", "type", "device_name",
            "device_id", "device_ip", "timestamp", "date", "location", "latitude", "longitude", "vehicle_gate", "time",
            "category", "service", "on_due", "institute", "text_user", "term");
    static final List<String> LIMIT_KEYS = List.of("on_due_1", "on_due_1_limit", "on_due_2", "on_due_2_limit",
            "on_due_3", "on_due_3_limit");
    static final Map<String, String> POINTS = Map.of("notify_location", "notify", "notify2_location", "notify2",
            "home_location", "home", "school_location", "school");

    public final List<Map<String, Object>> users, vehicles, gates, services, students, terms;
    public final List<Map<String, String>> attendance = new ArrayList<>(), sms = new ArrayList<>(),
            notices = new ArrayList<>(), parentLinks = new ArrayList<>(), locations = new ArrayList<>(),
            payments = new ArrayList<>(), uploads = new ArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Set<String> down = Collections.synchronizedSet(new HashSet<>());
    private final byte[] png;

    private Backend(Map<String, Object> seed, byte[] png) {
        this.png = png;
        resolve(seed);
        users = list(seed.get("users"));
        vehicles = list(seed.get("vehicles"));
        gates = list(seed.get("gates"));
        services = list(seed.get("services"));
        students = list(seed.get("students"));
        terms = list(seed.get("terms"));
        for (Map<String, Object> u : users) if (str(u, "token").isEmpty()) u.put("token", "token-" + str(u, "userName"));
        for (Map<String, Object> st : students) {
            for (String k : List.of("parents", "registrations", "dues")) st.putIfAbsent(k, new ArrayList<>());
            st.putIfAbsent("points", new LinkedHashMap<>());
        }
        for (Map<String, Object> a : list(seed.get("attendance"))) {
            Map<String, Object> st = student(str(a, "student_id"));
            Map<String, String> r = new LinkedHashMap<>();
            r.put("id", String.valueOf(attendance.size() + 1));
            for (String f : FIELDS) r.put(f, a.get(f) instanceof Map ? Json.write(a.get(f)) : str(a, f));
            if (r.get("timestamp").isEmpty()) r.put("timestamp", String.valueOf(LocalDate.parse(r.get("date"))
                    .atTime(LocalTime.parse(r.get("time"))).atZone(ZoneId.systemDefault()).toEpochSecond()));
            if (r.get("student_name").isEmpty()) r.put("student_name", str(st, "name"));
            if (r.get("institute").isEmpty()) r.put("institute", str(st, "institute"));
            if (r.get("term").isEmpty()) r.put("term", str(st, "term"));
            attendance.add(r);
        }
    }

    /** Reads the seed file and the placeholder PNG next to it; relative values are resolved against now. */
    static Backend load(Path seed) throws IOException {
        return new Backend(map(Json.parse(Files.readString(seed))),
                Files.readAllBytes(seed.resolveSibling("placeholder.png")));
    }

    /** due_on "D<n>", month "M<k>", date "T<k>" (or "M<k>-<dd>", day dd of month now + k). */
    private static void resolve(Object o) {
        if (o instanceof List<?> l) l.forEach(Backend::resolve);
        if (!(o instanceof Map<?, ?>)) return;
        for (Map.Entry<String, Object> e : map(o).entrySet()) {
            String v = e.getValue() instanceof String s ? s : null;
            Matcher m;
            if (v == null) resolve(e.getValue());
            else if (e.getKey().equals("due_on") && (m = Pattern.compile("D(-?\\d+)").matcher(v)).matches())
                e.setValue(String.valueOf(now() - Long.parseLong(m.group(1)) * 86400 - 3600));
            else if (e.getKey().equals("month") && (m = Pattern.compile("M(-?\\d+)").matcher(v)).matches())
                e.setValue(YearMonth.now().plusMonths(Long.parseLong(m.group(1))).toString());
            else if (e.getKey().equals("date") && (m = Pattern.compile("T(-?\\d+)").matcher(v)).matches())
                e.setValue(LocalDate.now().plusDays(Long.parseLong(m.group(1))).toString());
            else if (e.getKey().equals("date") && (m = Pattern.compile("M(-?\\d+)-(\\d+)").matcher(v)).matches())
                e.setValue(YearMonth.now().plusMonths(Long.parseLong(m.group(1))).atDay(Integer.parseInt(m.group(2))).toString());
        }
    }

    public synchronized Map<String, Object> student(String id) {
        return find(students, "student_id", id);
    }

    /** The reply of one route, or null for an unknown route. p holds trimmed, non-empty values only. */
    public synchronized Map<String, Object> call(String route, Map<String, String> p, Upload file, String token) {
        Map<String, Object> u = route.equals("login") ? null : user(token);
        return switch (route) {
            case "login" -> login(p);
            case "push_sms" -> pushSms(p, u);
            case "gatekeeper_payments" -> obj("status", "true", "attendance",
                    mine(u).stream().map(s -> pick(s, "student_id", "name", "image", "folder")).toList());
            case "student_details" -> studentDetails(p);
            case "get_student_vehicle_status" -> vehicleStatus(p, false);
            case "get_student_vehicle_status_g2" -> vehicleStatus(p, true);
            case "get_student_due_on_provider" -> dueOnProvider(p);
            case "attendance_update" -> attendanceUpdate(p);
            case "current_fleet" -> obj("status", "true", "vehicles", ofInstitute(vehicles, u).stream()
                    .map(v -> pick(v, concat(List.of("number", "serial", "guardian"), LIMIT_KEYS))).toList());
            case "gate_list" -> obj("status", "true", "data", ofInstitute(gates, u).stream()
                    .map(g -> pick(g, concat(concat(List.of("gate_id", "name"), LIMIT_KEYS), List.of("category", "public"))))
                    .toList());
            case "rfid_students" -> rfidStudents(u);
            case "service_payments" -> obj("status", "true", "services", (p.containsKey("gate")
                    ? services.stream().filter(s -> str(s, "gate_id").equals(p.get("gate"))).toList()
                    : ofInstitute(services, u)).stream().map(s -> pick(s, "service_id", "name", "fee")).toList());
            case "service_detail_payments" -> monthly(students, v(p, "service"), null);
            case "terms" -> obj("status", "true", "terms",
                    ofInstitute(terms, u).stream().map(t -> pick(t, "id", "name")).toList());
            case "term_details" -> obj("status", "true", "modules",
                    modules(v(p, "id")).stream().map(m -> pick(m, "id", "name")).toList());
            case "term_course_students" -> termCourseStudents(p);
            case "get_student_notification_locations" -> notificationLocations(p);
            case "update_student_notification_locations" -> updateNotificationLocation(p);
            case "studentNotifications" -> notice(route, p, false);
            case "update_student_mobile2" -> updateStudent(p, file);
            case "attendance_log" -> attendanceLog(p);
            case "push_in", "push_out", "access_denied" -> notice(route, p, true);
            case "insert_parent" -> insertParent(p);
            case "location" -> location(p);
            case "update_payments" -> updatePayments(p, u);
            case "finance_this_month" -> financeThisMonth(p, u);
            case "finance_twelve_month" -> monthly(mine(u), null,
                    LongStream.rangeClosed(-11, 0).mapToObj(k -> YearMonth.now().plusMonths(k).toString()).toList());
            case "register_student" -> registerStudent(p, u);
            default -> null;
        };
    }

    /** A static file (the placeholder PNG) for /tms2/Student_data/<image> or /tms2/student_id_py/<folder>/<id>.png, or null. */
    public synchronized byte[] file(String path) {
        Matcher photo = Pattern.compile("/tms2/Student_data/(.+)").matcher(path);
        Matcher card = Pattern.compile("/tms2/student_id_py/([^/]+)/([^/]+)\\.png").matcher(path);
        if (photo.matches()) return students.stream().anyMatch(s -> str(s, "image").equals(photo.group(1))) ? png : null;
        if (!card.matches()) return null;
        Map<String, Object> st = student(card.group(2));
        return st != null && str(st, "folder").equals(card.group(1)) ? png : null;
    }

    /** Everything, as JSON (GET /stub/state). */
    public synchronized String dump() {
        return Json.write(obj("users", users, "vehicles", vehicles, "gates", gates, "services", services,
                "students", students, "terms", terms, "attendance", attendance, "sms", sms, "notices", notices,
                "parent_links", parentLinks, "locations", locations, "payments", payments, "uploads", uploads));
    }

    private Map<String, Object> user(String token) {
        Map<String, Object> u = find(users, "token", token);
        if (u != null) return u;
        System.out.println("[stub] warning: unknown token '" + token + "', served as " + str(users.get(0), "email"));
        return users.get(0);
    }

    private Map<String, Object> login(Map<String, String> p) {
        Map<String, Object> u = users.stream().filter(x -> str(x, "email").trim().equalsIgnoreCase(v(p, "email"))
                && str(x, "password").trim().equals(v(p, "password")) && p.containsKey("email")).findFirst().orElse(null);
        return obj("status", u != null ? "authorized" : "unauthorized", "token", u != null ? str(u, "token") : "",
                "user", u != null ? pick(u, "userName", "name", "institute_code")
                        : obj("userName", "", "name", "", "institute_code", ""));
    }

    private Map<String, Object> pushSms(Map<String, String> p, Map<String, Object> u) {
        if (!v(p, "number").matches("\\+?[0-9 ]{7,15}")) return obj("status", "false", "msg2", "invalid number");
        sms.add(strs("number", p.get("number"), "message", v(p, "message"), "user", str(u, "userName"),
                "time", String.valueOf(now())));
        return obj("status", "true", "msg2", "sent");
    }

    private Map<String, Object> studentDetails(Map<String, String> p) {
        Map<String, Object> st = student(v(p, "id"));
        if (st == null) return obj("status", "false", "msg2", "student not found", "student", List.of(), "parents", List.of());
        return obj("status", "true", "student", List.of(pick(st, "student_id", "name", "image", "school")),
                "parents", list(st.get("parents")).stream().map(x -> pick(x, "phone", "email")).toList());
    }

    private Map<String, Object> vehicleStatus(Map<String, String> p, boolean g2) {
        Map<String, Object> none = obj("service_id", "", "name", "");
        Map<String, Object> st = student(v(p, "student"));
        if (st == null) return obj("term", "", "msg2", "student not found", "status", "false", "service", none, "due_on", "none");
        Map<String, Object> reg = list(st.get("registrations")).stream().filter(r -> str(r, "terminal").equals(v(p, "vehicle"))
                && (!g2 || str(r, "service").equals(v(p, "service")))).findFirst().orElse(null);
        if (reg == null)
            return obj("term", str(st, "term"), "msg2", "student not registered", "status", "false", "service", none, "due_on", "none");
        String sid = g2 ? v(p, "service") : str(reg, "service");
        String dueOn = unpaid(st).stream().map(d -> str(d, "due_on")).min(Comparator.comparingLong(Long::parseLong)).orElse("none");
        return obj("term", str(st, "term"), "msg2", "student registered", "status", "true",
                "service", obj("service_id", sid, "name", str(find(services, "service_id", sid), "name")), "due_on", dueOn);
    }

    private Map<String, Object> dueOnProvider(Map<String, String> p) {
        Map<String, Object> st = student(v(p, "student"));
        if (st == null) return obj("status", "false", "msg2", "student not found", "total_due", "0.00", "due_fees", List.of());
        List<Object> rows = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> d : unpaid(st)) {
            total = total.add(balance(d));
            rows.add(obj("id", str(d, "id"), "student", str(st, "student_id"), "month", str(d, "month"),
                    "fee", money(dec(str(d, "fee"))), "paid", money(dec(str(d, "paid"))), "amount", money(balance(d))));
        }
        return obj("status", "true", "total_due", money(total), "student", pick(st, "student_id", "name", "image",
                "school", "reg_no", "gender", "address", "bDay", "contact", "term"), "due_fees", rows);
    }

    private Map<String, Object> attendanceUpdate(Map<String, String> p) {
        String key = v(p, "type").equals("service") ? "service" : "vehicle_gate";
        return obj("status", "true", "attendance", attendance.stream()
                .filter(r -> r.get(key).equals(v(p, "terminal")) && r.get("date").startsWith(v(p, "month"))
                        && (!p.containsKey("date_") || r.get("date").equals(p.get("date_"))))
                .sorted(Comparator.comparingLong((Map<String, String> r) -> lng(r.get("timestamp"))).thenComparingLong(r -> lng(r.get("id"))))
                .map(Backend::attendanceRow).toList());
    }

    private static Map<String, Object> attendanceRow(Map<String, String> r) {
        Map<String, Object> loc;
        try {
            loc = map(Json.parse(r.get("location")));
        } catch (RuntimeException e) {
            loc = new LinkedHashMap<>();
        }
        Map<String, Object> row = pick(r, "id", "student_id", "student_name");
        row.put("_condition", r.get("type"));
        row.putAll(pick(r, "date", "time", "timestamp"));
        row.put("location", obj("latitude", or(str(loc, "latitude"), r.get("latitude"), "0"),
                "longitude", or(str(loc, "longitude"), r.get("longitude"), "0"),
                "altitude", or(str(loc, "altitude"), "0"), "address", str(loc, "address")));
        row.putAll(pick(r, "latitude", "longitude", "vehicle_gate", "category", "service", "on_due", "user_name", "institute", "term"));
        return row;
    }

    private Map<String, Object> rfidStudents(Map<String, Object> u) {
        Map<String, Object> rfids = new LinkedHashMap<>();
        for (Map<String, Object> st : mine(u))
            if (str(st, "rfid").length() == 10 && !str(st, "rfid").contains(",")) rfids.put(str(st, "student_id"), str(st, "rfid"));
        return obj("status", "true", "rfids", rfids);
    }

    /** service_detail_payments / finance_twelve_month: the four month maps over the dues of these students. */
    private Map<String, Object> monthly(List<Map<String, Object>> studs, String service, List<String> months) {
        List<Map<String, Object>> dues = new ArrayList<>();
        for (Map<String, Object> st : studs)
            for (Map<String, Object> d : list(st.get("dues")))
                if (service == null || str(d, "service").equals(service)) {
                    Map<String, Object> due = new LinkedHashMap<>(d);
                    due.put("student", str(st, "student_id"));
                    dues.add(due);
                }
        if (months == null) months = new ArrayList<>(dues.stream().map(d -> str(d, "month")).collect(Collectors.toCollection(TreeSet::new)));
        Map<String, Object> full = new LinkedHashMap<>(), paid = new LinkedHashMap<>(), fullSt = new LinkedHashMap<>(),
                paidSt = new LinkedHashMap<>();
        for (String m : months) {
            BigDecimal f = BigDecimal.ZERO, pd = BigDecimal.ZERO;
            Set<String> all = new HashSet<>(), owing = new HashSet<>();
            for (Map<String, Object> d : dues) {
                if (!str(d, "month").equals(m)) continue;
                f = f.add(dec(str(d, "fee")));
                pd = pd.add(dec(str(d, "paid")));
                all.add(str(d, "student"));
                if (balance(d).signum() > 0) owing.add(str(d, "student"));
            }
            full.put(m, money(f));
            paid.put(m, money(pd));
            fullSt.put(m, String.valueOf(all.size()));
            paidSt.put(m, String.valueOf(all.size() - owing.size()));
        }
        return obj("status", "true", "full_amount", full, "paid_amount", paid, "full_students", fullSt, "paid_students", paidSt);
    }

    private List<Map<String, Object>> modules(String termId) {
        Map<String, Object> t = find(terms, "id", termId);
        return t == null ? List.of() : list(t.get("modules"));
    }

    private Map<String, Object> termCourseStudents(Map<String, String> p) {
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> t : terms)
            for (Map<String, Object> m : list(t.get("modules")))
                if (str(m, "id").equals(v(p, "id"))) for (Object id : (List<?>) m.getOrDefault("students", List.of())) ids.add(String.valueOf(id));
        return obj("status", "true", "students", ids.stream().map(this::student).filter(s -> s != null)
                .map(s -> pick(s, "student_id", "name", "image")).toList());
    }

    private Map<String, Object> notificationLocations(Map<String, String> p) {
        Map<String, Object> st = student(v(p, "student"));
        Map<String, Object> points = st == null ? Map.of() : map(st.get("points"));
        Map<String, Object> r = obj("status", st == null ? "false" : "true");
        for (String k : List.of("notify", "notify2", "home", "school")) {
            Map<String, Object> pt = points.get(k) instanceof Map ? map(points.get(k)) : null;
            r.put(k + "_longi", pt == null ? "null" : str(pt, "longi"));
            r.put(k + "_lati", pt == null ? "null" : str(pt, "lati"));
            r.put(k + "_address", pt == null ? "null" : str(pt, "address"));
        }
        return r;
    }

    private Map<String, Object> updateNotificationLocation(Map<String, String> p) {
        Map<String, Object> st = student(v(p, "student"));
        String point = POINTS.get(v(p, "category"));
        if (st == null || point == null || !isNumber(v(p, "lat")) || !isNumber(v(p, "lon")))
            return obj("status", "false", "msg2", "Data updated failed");
        map(st.get("points")).put(point, obj("lati", p.get("lat"), "longi", p.get("lon"), "address", v(p, "address")));
        return obj("status", "true", "msg2", "Data updated successfully");
    }

    /** studentNotifications, push_in, push_out, access_denied: record the route and the posted fields. */
    private Map<String, Object> notice(String route, Map<String, String> p, boolean phones) {
        Map<String, Object> st = student(v(p, phones ? "student_id" : "student"));
        if (st == null) return obj("status", "false", "msg2", "student not found");
        Map<String, String> n = strs("route", route);
        n.putAll(p);
        if (phones) n.put("numbers", list(st.get("parents")).stream().map(x -> str(x, "phone")).collect(Collectors.joining(",")));
        notices.add(n);
        return obj("status", "true", "msg2", "recorded");
    }

    private Map<String, Object> updateStudent(Map<String, String> p, Upload file) {
        Map<String, Object> st = student(v(p, "student_id"));
        if (st == null) return obj("status", "false", "msg2", "Update failed , Please try again!");
        for (String k : List.of("name", "reg_no", "gender", "school", "address", "contact", "image"))
            if (p.containsKey(k)) st.put(k, p.get(k));
        if (p.containsKey("bDay")) st.put("bDay", birthday(p.get("bDay"), str(st, "bDay")));
        if (file != null) {
            String name = file.name().isEmpty() ? str(st, "student_id") + ".jpg" : file.name();
            st.put("image", name);
            uploads.add(strs("student", str(st, "student_id"), "name", name, "bytes", String.valueOf(file.bytes().length)));
        }
        return obj("status", "true", "msg2", "Student updated successfully");
    }

    private Map<String, Object> attendanceLog(Map<String, String> p) {
        if (student(v(p, "student_id")) == null) return obj("status", "false", "msg2", "student not found");
        if (!List.of("IN", "OUT").contains(v(p, "type"))) return obj("status", "false", "msg2", "type must be IN or OUT");
        Map<String, String> r = strs("id", String.valueOf(attendance.stream().mapToLong(a -> lng(a.get("id"))).max().orElse(0) + 1));
        for (String f : FIELDS) r.put(f, v(p, f));
        attendance.add(r);
        return obj("status", "true", "msg2", "saved", "id", r.get("id"));
    }

    private Map<String, Object> insertParent(Map<String, String> p) {
        if (student(v(p, "student_id")) == null) return obj("status", "false", "msg2", "student not found");
        Map<String, String> link = strs("student_id", v(p, "student_id"), "student_name", v(p, "student_name"),
                "parent_email", v(p, "parent_email"), "batch", v(p, "batch"));
        parentLinks.removeIf(l -> l.get("student_id").equals(link.get("student_id")) && l.get("parent_email").equals(link.get("parent_email")));
        parentLinks.add(link);
        return obj("status", "true", "msg2", "saved");
    }

    private Map<String, Object> location(Map<String, String> p) {
        if (!isNumber(v(p, "latitude")) || !isNumber(v(p, "longitude"))) return obj("status", "false", "msg2", "bad position");
        locations.add(new LinkedHashMap<>(p));
        return obj("status", "true", "msg2", "saved");
    }

    private Map<String, Object> updatePayments(Map<String, String> p, Map<String, Object> u) {
        Map<String, Object> st = student(v(p, "student"));
        List<String> ids = Arrays.stream(v(p, "due_ids").replaceAll("[\\[\\]\"]", "").split(",")).map(String::trim).toList();
        List<Map<String, Object>> hit = st == null ? List.of() : unpaid(st).stream().filter(d -> ids.contains(str(d, "id"))).toList();
        if (hit.isEmpty()) return obj("status", "false", "msg2", st == null ? "student not found" : "no unpaid due matched");
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> d : hit) {
            total = total.add(balance(d));
            d.put("paid", money(dec(str(d, "fee"))));
        }
        List<String> paidIds = hit.stream().map(d -> str(d, "id")).toList();
        payments.add(strs("student", str(st, "student_id"), "paid_ids", String.join(",", paidIds), "amount", v(p, "amount"),
                "total_paid", money(total), "user", or(v(p, "user_name"), str(u, "userName")), "time", String.valueOf(now())));
        BigDecimal left = unpaid(st).stream().map(Backend::balance).reduce(BigDecimal.ZERO, BigDecimal::add);
        return obj("status", "true", "msg2", hit.size() + " dues paid", "paid_ids", paidIds, "total_paid", money(total),
                "total_due", money(left));
    }

    private Map<String, Object> financeThisMonth(Map<String, String> p, Map<String, Object> u) {
        String month = or(v(p, "month"), YearMonth.now().toString());
        List<Object> rows = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> st : mine(u)) {
            BigDecimal due = list(st.get("dues")).stream().filter(d -> str(d, "month").equals(month))
                    .map(Backend::balance).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (due.signum() <= 0) continue;
            total = total.add(due);
            rows.add(obj("student_id", str(st, "student_id"), "name", str(st, "name"), "due", money(due)));
        }
        return obj("status", "true", "month", month, "total_due", money(total), "students", rows);
    }

    private Map<String, Object> registerStudent(Map<String, String> p, Map<String, Object> u) {
        if (!p.containsKey("name")) return obj("status", "false", "msg2", "name is required");
        String id = String.valueOf(students.stream().mapToLong(s -> lng(str(s, "student_id"))).max().orElse(1000) + 1);
        String institute = str(u, "institute_code");
        students.add(obj("student_id", id, "name", p.get("name"), "image", id + ".jpg", "school", v(p, "school"),
                "reg_no", v(p, "reg_no"), "gender", v(p, "gender"), "address", v(p, "address"),
                "bDay", birthday(v(p, "bDay"), "0"), "contact", v(p, "contact"), "term", "", "institute", institute,
                "folder", institute, "rfid", "", "parents", new ArrayList<>(), "registrations", new ArrayList<>(),
                "dues", new ArrayList<>(), "points", new LinkedHashMap<>()));
        return obj("status", "true", "msg2", "student registered", "student_id", id);
    }

    // ---- helpers ----

    /** The user's institute's students, by numeric id. */
    private List<Map<String, Object>> mine(Map<String, Object> u) {
        return ofInstitute(students, u).stream().sorted(Comparator.comparingLong(s -> lng(str(s, "student_id")))).toList();
    }

    private static List<Map<String, Object>> ofInstitute(List<Map<String, Object>> rows, Map<String, Object> u) {
        return rows.stream().filter(r -> str(r, "institute").equals(str(u, "institute_code"))).toList();
    }

    /** Dues with a balance, oldest month first. */
    private static List<Map<String, Object>> unpaid(Map<String, Object> st) {
        return list(st.get("dues")).stream().filter(d -> balance(d).signum() > 0)
                .sorted(Comparator.comparing((Map<String, Object> d) -> str(d, "month")).thenComparingLong(d -> lng(str(d, "due_on")))).toList();
    }

    private static BigDecimal balance(Map<String, Object> due) {
        return dec(str(due, "fee")).subtract(dec(str(due, "paid")));
    }

    /** "Y-M-D" as typed: epoch seconds of 12:00 UTC that day; digits as they are; anything else keeps old. */
    private static String birthday(String in, String old) {
        if (in.matches("-?\\d+")) return in;
        Matcher m = Pattern.compile("(\\d{1,4})-(\\d{1,2})-(\\d{1,2})").matcher(in);
        try {
            if (m.matches()) return String.valueOf(LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3))).atTime(12, 0).toEpochSecond(ZoneOffset.UTC));
        } catch (DateTimeException e) {
            // not a date: keep the old value
        }
        return old;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static boolean isNumber(String s) {
        try {
            return Double.isFinite(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static long lng(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static BigDecimal dec(String s) {
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    private static String money(BigDecimal d) {
        return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String or(String... values) {
        for (String s : values) if (s != null && !s.isEmpty()) return s;
        return "";
    }

    private static String v(Map<String, String> p, String k) {
        return p.getOrDefault(k, "");
    }

    static String str(Map<String, ?> m, String k) {
        Object o = m == null ? null : m.get(k);
        return o == null ? "" : o.toString();
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, String value) {
        return rows.stream().filter(r -> str(r, key).equals(value)).findFirst().orElse(null);
    }

    private static Map<String, Object> pick(Map<String, ?> m, String... keys) {
        return pick(m, List.of(keys));
    }

    private static Map<String, Object> pick(Map<String, ?> m, List<String> keys) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : keys) r.put(k, str(m, k));
        return r;
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> r = new ArrayList<>(a);
        r.addAll(b);
        return r;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> strs(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
    }
}
