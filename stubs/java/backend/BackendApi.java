/*
 * Stand-in for the app's backend server, which can't be had here: the JSON endpoints under /api/.
 * Each returns the envelope's `data`; a refusal throws ApiException (code 5).
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static backend.BackendServer.PAGE_SIZE;
import static backend.BackendServer.blank;
import static backend.BackendServer.obj;
import static backend.BackendServer.objects;
import static backend.BackendServer.refuse;

class BackendApi {
    private static final String[] PROFILE = {"real_name", "sex", "hospital_name", "dept_name", "profession", "good_field", "head_icon"};
    private final BackendServer s;

    BackendApi(BackendServer s) {
        this.s = s;
    }

    Object call(String path, JSONObject in, Object body, String base) {
        switch (path) {
            case "/api/get_urls":
                return urls(in.getString("type"), base);
            case "/api/get_current_version": {
                JSONObject v = s.state.getJSONObject("version");
                String url = v.getString("url");
                return obj("version", v.getString("version"), "force_update", v.getIntValue("force_update"),
                        "update_msg", v.getString("update_msg"), "url", url.startsWith("/") ? base + url : url);
            }
            case "/api/send_identify_code":
                return sendIdentifyCode(in.getString("mobile"), in.getIntValue("type"));
            case "/api/user/login":
                return login(in);
            case "/api/user/register":
                return register(in);
            case "/api/user/reset_password": {
                JSONObject d = s.doctorByMobile(in.getString("mobile"));
                if (d == null) {
                    throw refuse("该手机号未注册");
                }
                setPassword(d, 2, in);
                return null;
            }
            case "/api/user/modify_password":
                setPassword(s.doctor(in.getString("uid")), 3, in);
                return null;
            case "/api/user/get_info": {
                JSONObject d = s.doctor(in.getString("uid"));
                JSONObject o = obj();
                for (String k : PROFILE) {
                    o.put(k, d.getString(k));
                }
                return o;
            }
            case "/api/user/edit":
                editUser(in);
                return null;
            case "/api/feedback":
                return feedback(in);
            case "/api/group/get_all":
                return groups(in.getString("uid"), null);
            case "/api/patient/get_all_group":
                return groups(in.getString("uid"), patientByPid(in.getString("pid")).getString("pid"));
            case "/api/group/get_group_details": {
                List<JSONObject> members = new ArrayList<>();
                for (Object pid : group(in.getString("groupid")).getJSONArray("members")) {
                    JSONObject p = patientByPid((String) pid);
                    members.add(obj("pid", p.getString("pid"), "name", p.getString("name"), "sex", p.getIntValue("sex"),
                            "age", p.getIntValue("age"), "last_visit", lastVisit(p)));
                }
                return page(members, in.getString("current_page"));
            }
            case "/api/group/edit":
                return editGroup(in);
            case "/api/group/resort":
                if (!(body instanceof JSONArray)) {
                    throw refuse("参数错误");
                }
                for (JSONObject o : objects((JSONArray) body)) {
                    group(o.getString("groupid")).put("group_order", o.getIntValue("group_order"));
                }
                return null;
            case "/api/group/remove": {
                JSONObject g = group(in.getString("groupid"));
                if (g.getIntValue("is_default") == 1) {
                    throw refuse("默认分组不能解散");
                }
                s.state.getJSONArray("groups").remove(g);
                return null;
            }
            case "/api/group/add_group_patient":
                return addGroupPatient(in);
            case "/api/group/remove_patients": {
                JSONArray members = group(in.getString("groupid")).getJSONArray("members");
                for (Object pid : strings(in.get("pids"))) {
                    members.remove(pid);
                }
                return null;
            }
            case "/api/patient/get_all":
                return patients(in);
            case "/api/patient/regroup": {
                String uid = in.getString("uid");
                String pid = patientByPid(in.getString("pid")).getString("pid");
                for (JSONObject op : objects(in.getJSONArray("operate_group"))) {
                    JSONArray members = ownGroup(uid, op.getString("groupid")).getJSONArray("members");
                    int type = op.getIntValue("operate_type");
                    if (type == 1 && !members.contains(pid)) {
                        members.add(pid);
                    } else if (type == 3) {
                        members.remove(pid);
                    } else if (type != 1) {
                        throw refuse("参数错误");
                    }
                }
                return null;
            }
            case "/api/patient/remove_all_attention": {
                String pid = patientByPid(in.getString("pid")).getString("pid");
                for (JSONObject g : groupsOf(in.getString("uid"))) {
                    g.getJSONArray("members").remove(pid);
                }
                return null;
            }
            case "/api/clinic_visit/get_patient_visits": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject visit : visits(patient(in), in.getString("doctor_id"))) {
                    JSONObject o = obj();
                    o.putAll(visit);
                    o.remove("documents");
                    o.put("icons", icons(visit));
                    out.add(o);
                }
                return page(out, in.getString("current_page"));
            }
            case "/api/doc/get_docs_by_visit":
                return docsByVisit(visit(in.getString("visit_id")));
            case "/api/doc/get_docs_by_report_type": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject d : docs(visit(in.getString("visit_id")))) {
                    if (d.getString("report_type").equals(in.getString("report_type"))) {
                        out.add(docOut(d));
                    }
                }
                return page(out, in.getString("current_page"));
            }
            case "/api/doc/get_patient_report_types":
                return reportTypes(patient(in), in.getString("doctor_id"));
            case "/api/doc/get_docs_by_report_class": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject visit : visits(patient(in), in.getString("doctor_id"))) {
                    for (JSONObject d : docs(visit)) {
                        if (d.getString("report_type").equals(in.getString("report_type"))
                                && d.getString("report_class").equals(in.getString("report_class"))) {
                            out.add(docOut(d));
                        }
                    }
                }
                return page(out, in.getString("current_page"));
            }
            default:
                throw refuse("接口不存在");
        }
    }

    /** get_image and doc/stream: image bytes, or null (404). */
    byte[] image(String path, JSONObject in) {
        if (path.equals("/api/doc/stream")) {
            for (JSONObject p : s.list("patients")) {
                for (JSONObject v : objects(p.getJSONArray("visits"))) {
                    for (JSONObject d : docs(v)) {
                        if (!blank(d.getString("doc_rowkey")) && d.getString("doc_rowkey").equals(in.getString("docrowkey"))) {
                            return s.file("doc.png");
                        }
                    }
                }
            }
            return null;
        }
        String name = String.valueOf(in.getString("image_name"));
        byte[] b = s.images.get(name);
        if (b == null && name.matches("[A-Za-z0-9_-]+\\.(png|jpg)")) {
            b = s.file(name);
        }
        return b;
    }

    // ---- urls, accounts ----

    private JSONObject urls(String type, String base) {
        if ("0".equals(type)) {
            String ad = base + "/files/ad.png";
            String video = s.state.containsKey("ad_video") ? s.state.getString("ad_video") : ad;
            return obj("ad_type", s.state.getIntValue("ad_type"), "android720", ad, "android1080", ad, "android", video,
                    "law_clause", base + "/pages/law_clause", "instruction", base + "/pages/instruction",
                    "push_url", base + "/pages/push", "share_page", base + "/pages/share",
                    "prescription_report", base + "/pages/prescription_report",
                    "prescription_report_app", base + "/pages/prescription_report_app");
        } else if ("6".equals(type)) {
            return obj("open_service", base + "/pages/open_service?app=2");
        } else if ("7".equals(type)) {
            return obj("doctor_toolkit", base + "/pages/toolkit");
        }
        throw refuse("参数错误");
    }

    private JSONObject sendIdentifyCode(String mobile, int type) {
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            throw refuse("手机号格式不正确");
        }
        JSONObject d = s.doctorByMobile(mobile);
        if (type == 1 && d != null) {
            throw refuse("该手机号已注册");
        } else if ((type == 2 || type == 3) && d == null) {
            throw refuse("该手机号未注册");
        } else if (type < 1 || type > 3) {
            throw refuse("参数错误");
        }
        s.sendCode(mobile, type);
        return obj("mobile", mobile);
    }

    private JSONObject login(JSONObject in) {
        JSONObject d = s.doctorByMobile(in.getString("mobile"));
        if (d == null) {
            throw refuse("该手机号未注册");
        }
        if (!d.getString("password").equalsIgnoreCase(String.valueOf(in.getString("password")))) {
            throw refuse("密码错误");
        }
        return obj("uid", d.getString("uid"), "head_icon", d.getString("head_icon"), "real_name", d.getString("real_name"),
                "certificate_status", d.getString("certificate_status"), "open_status", d.getString("open_status"),
                "mobile", d.getString("mobile"), "open_hospitals", d.getJSONArray("open_hospitals"));
    }

    private JSONObject register(JSONObject in) {
        String mobile = in.getString("mobile");
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            throw refuse("手机号格式不正确");
        }
        if (s.doctorByMobile(mobile) != null) {
            throw refuse("该手机号已注册");
        }
        if (blank(in.getString("password"))) {
            throw refuse("密码不能为空");
        }
        s.useCode(mobile, 1, in.getString("code"));
        JSONObject d = obj("uid", s.newId("U"), "mobile", mobile, "password", in.getString("password").toLowerCase());
        for (String k : PROFILE) {
            d.put(k, "");
        }
        d.put("certificate_status", "0");
        d.put("open_status", "0");
        d.put("open_hospitals", new JSONArray());
        s.state.getJSONArray("doctors").add(d);
        defaultGroup(d.getString("uid"));
        return obj("uid", d.getString("uid"), "head_icon", "", "certificate_status", "0", "open_status", "0", "mobile", mobile);
    }

    private void setPassword(JSONObject d, int type, JSONObject in) {
        if (blank(in.getString("password"))) {
            throw refuse("密码不能为空");
        }
        s.useCode(d.getString("mobile"), type, in.getString("code"));
        d.put("password", in.getString("password").toLowerCase());
    }

    private void editUser(JSONObject in) {
        JSONObject d = s.doctor(in.getString("uid"));
        boolean changed = false;
        for (String k : PROFILE) {
            String value = in.getString(k);
            if (value == null) {
                continue;
            }
            if (k.equals("head_icon")) {
                byte[] bytes;
                try {
                    bytes = Base64.getMimeDecoder().decode(value);
                } catch (IllegalArgumentException e) {
                    throw refuse("头像数据错误");
                }
                if (bytes.length == 0) {
                    throw refuse("头像数据错误");
                }
                value = "head_" + d.getString("uid") + "_" + s.newId("") + ((bytes[0] & 0xff) == 0xff ? ".jpg" : ".png");
                s.images.put(value, bytes);
            } else if (k.equals("sex") && !value.equals("1") && !value.equals("2")) {
                throw refuse("性别参数错误");
            } else if (k.equals("real_name") && blank(value)) {
                throw refuse("姓名不能为空");
            }
            d.put(k, value);
            changed = true;
        }
        if (!changed) {
            throw refuse("参数错误");
        }
    }

    private Object feedback(JSONObject in) {
        s.doctor(in.getString("uid"));
        JSONArray files = in.getJSONArray("files");
        if (blank(in.getString("content")) && (files == null || files.isEmpty())) {
            throw refuse("请填写意见反馈内容");
        }
        s.state.getJSONArray("feedback").add(obj("uid", in.getString("uid"), "device_plat", in.getString("device_plat"),
                "version", in.getString("version"), "content", in.getString("content"),
                "files", files == null ? new JSONArray() : files, "time", String.valueOf(System.currentTimeMillis())));
        return null;
    }

    // ---- groups ----

    private List<JSONObject> groupsOf(String uid) {
        s.doctor(uid);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject g : s.list("groups")) {
            if (g.getString("uid").equals(uid)) {
                l.add(g);
            }
        }
        l.sort(Comparator.comparingInt((JSONObject g) -> -g.getIntValue("is_default")).thenComparingInt(g -> g.getIntValue("group_order")));
        return l;
    }

    /** GroupDetail list, default first; member_flag tells whether pid is a member. */
    private List<JSONObject> groups(String uid, String pid) {
        defaultGroup(uid);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject g : groupsOf(uid)) {
            JSONArray members = g.getJSONArray("members");
            out.add(obj("groupid", g.getString("groupid"), "group_name", g.getString("group_name"),
                    "describe_txt", g.getString("describe_txt"), "patient_count", String.valueOf(members.size()),
                    "ui_color", g.getString("ui_color"), "is_default", g.getIntValue("is_default"),
                    "member_flag", pid != null && members.contains(pid) ? 1 : 0, "group_order", g.getIntValue("group_order")));
        }
        return out;
    }

    private JSONObject group(String groupid) {
        for (JSONObject g : s.list("groups")) {
            if (g.getString("groupid").equals(groupid)) {
                return g;
            }
        }
        throw refuse("分组不存在");
    }

    private JSONObject ownGroup(String uid, String groupid) {
        JSONObject g = blank(groupid) ? defaultGroup(uid) : group(groupid);
        if (!g.getString("uid").equals(uid)) {
            throw refuse("分组不存在");
        }
        return g;
    }

    private JSONObject defaultGroup(String uid) {
        for (JSONObject g : groupsOf(uid)) {
            if (g.getIntValue("is_default") == 1) {
                return g;
            }
        }
        JSONObject g = obj("groupid", s.newId("G"), "uid", uid, "group_name", "我的关注", "describe_txt", "",
                "ui_color", "color1", "is_default", 1, "group_order", 0, "members", new JSONArray());
        s.state.getJSONArray("groups").add(g);
        return g;
    }

    private String editGroup(JSONObject in) {
        String groupid = in.getString("groupid");
        JSONObject g = blank(groupid) ? null : group(groupid);
        String uid = g != null ? g.getString("uid") : in.getString("uid");
        List<JSONObject> own = groupsOf(uid);
        String name = in.getString("group_name");
        if (g == null || name != null) {
            name = name == null ? "" : name.trim();
            if (name.isEmpty()) {
                throw refuse("分组名称不能为空");
            } else if (name.length() > 20) {
                throw refuse("分组名称不能超过20个字");
            }
            for (JSONObject other : own) {
                if (other != g && other.getString("group_name").equals(name)) {
                    throw refuse("分组名称已存在");
                }
            }
        }
        if (g == null) {
            for (JSONObject other : own) { // the new group comes first after the default one
                if (other.getIntValue("is_default") == 0) {
                    other.put("group_order", other.getIntValue("group_order") + 1);
                }
            }
            g = obj("groupid", s.newId("G"), "uid", uid, "group_name", name, "describe_txt", "", "ui_color", "color1",
                    "is_default", 0, "group_order", 0, "members", new JSONArray());
            s.state.getJSONArray("groups").add(g);
        } else if (name != null) {
            g.put("group_name", name);
        }
        if (in.getString("describe_txt") != null) {
            g.put("describe_txt", in.getString("describe_txt"));
        }
        if (!blank(in.getString("ui_color"))) {
            g.put("ui_color", in.getString("ui_color"));
        }
        return g.getString("groupid");
    }

    private String addGroupPatient(JSONObject in) {
        String uid = in.getString("uid");
        s.doctor(uid);
        JSONObject p;
        if (!blank(in.getString("pid"))) {
            p = patientByPid(in.getString("pid"));
        } else {
            String patientId = in.getString("patient_id");
            if (blank(patientId)) {
                throw refuse("患者信息不完整");
            }
            p = findPatient(patientId, in.getString("hospital_no"));
            if (p == null) {
                p = obj("pid", s.newId("P"), "hosptal_no", String.valueOf(in.getString("hospital_no")), "patient_id", patientId,
                        "id_no", in.getString("id_no"), "medical_instruance_no", in.getString("medical_instruance_no"),
                        "name", in.getString("patient_name"), "birthday", in.getString("birthday"),
                        "sex", in.getIntValue("sex"), "age", age(in.getString("birthday")), "visits", new JSONArray());
                s.state.getJSONArray("patients").add(p);
            }
        }
        List<String> groupids = strings(in.get("groupids"));
        if (groupids.isEmpty()) {
            groupids.add("");
        }
        String pid = p.getString("pid");
        for (String gid : groupids) {
            JSONArray members = ownGroup(uid, gid).getJSONArray("members");
            if (!members.contains(pid)) {
                members.add(pid);
            }
        }
        return pid;
    }

    // ---- patients, visits, documents ----

    private JSONObject patients(JSONObject in) {
        String uid = in.getString("uid");
        JSONObject doctor = s.doctor(uid);
        Set<String> doctorIds = new LinkedHashSet<>();
        if (!blank(in.getString("doctor_id"))) {
            doctorIds.add(in.getString("doctor_id"));
        } else {
            for (JSONObject h : objects(doctor.getJSONArray("open_hospitals"))) {
                doctorIds.add(h.getString("doctor_id"));
            }
        }
        Set<Object> followed = new LinkedHashSet<>();
        for (JSONObject g : groupsOf(uid)) {
            followed.addAll(g.getJSONArray("members"));
        }
        JSONArray inGroup = blank(in.getString("groupid")) ? null : ownGroup(uid, in.getString("groupid")).getJSONArray("members");
        String keyword = in.getString("content");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : s.list("patients")) {
            String pid = p.getString("pid");
            boolean mine = followed.contains(pid);
            for (JSONObject v : objects(p.getJSONArray("visits"))) {
                mine |= doctorIds.contains(v.getString("doctor_id"));
            }
            if (!mine || !blank(keyword) && !p.getString("name").contains(keyword.trim()) && !p.getString("patient_id").contains(keyword.trim())) {
                continue;
            }
            boolean attention = inGroup != null ? inGroup.contains(pid) : followed.contains(pid);
            out.add(obj("pid", pid, "hosptal_no", p.getString("hosptal_no"), "patient_id", p.getString("patient_id"),
                    "id_no", p.getString("id_no"), "medical_instruance_no", p.getString("medical_instruance_no"),
                    "name", p.getString("name"), "birthday", p.getString("birthday"), "sex", p.getIntValue("sex"),
                    "age", p.getIntValue("age"), "attention_flag", attention ? 1 : 0, "last_visit", lastVisit(p)));
        }
        return page(out, in.getString("current_page"));
    }

    private JSONObject patientByPid(String pid) {
        for (JSONObject p : s.list("patients")) {
            if (p.getString("pid").equals(pid)) {
                return p;
            }
        }
        throw refuse("患者不存在");
    }

    private JSONObject findPatient(String patientId, String hospitalNo) {
        for (JSONObject p : s.list("patients")) {
            if (p.getString("patient_id").equals(patientId) && (blank(hospitalNo) || hospitalNo.equals(p.getString("hosptal_no")))) {
                return p;
            }
        }
        return null;
    }

    /** By pid, else by patient_id (and hospital_no when given). */
    private JSONObject patient(JSONObject in) {
        if (!blank(in.getString("pid"))) {
            return patientByPid(in.getString("pid"));
        }
        if (blank(in.getString("patient_id"))) {
            throw refuse("缺少患者参数");
        }
        JSONObject p = findPatient(in.getString("patient_id"), in.getString("hospital_no"));
        if (p == null) {
            throw refuse("患者不存在");
        }
        return p;
    }

    private static int age(String birthday) {
        try {
            return LocalDate.now().getYear() - LocalDate.parse(birthday).getYear();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The patient's visits, newest first, only with this doctor when doctorId is given. */
    private List<JSONObject> visits(JSONObject p, String doctorId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject v : objects(p.getJSONArray("visits"))) {
            if (blank(doctorId) || doctorId.equals(v.getString("doctor_id"))) {
                l.add(v);
            }
        }
        l.sort(Comparator.comparingLong((JSONObject v) -> -v.getLongValue("start_date_time")));
        return l;
    }

    private JSONObject lastVisit(JSONObject p) {
        List<JSONObject> l = visits(p, null);
        if (l.isEmpty()) {
            return obj("visit_record_id", "", "visit_type", "", "visit_type_name", "", "start_date_time", "0",
                    "visit_age", p.getIntValue("age"), "diagnosis", "");
        }
        JSONObject v = l.get(0);
        return obj("visit_record_id", v.getString("visit_record_id"), "visit_type", v.getString("visit_type"),
                "visit_type_name", v.getString("visit_type_name"), "start_date_time", v.getString("start_date_time"),
                "visit_age", v.getIntValue("visit_age"), "diagnosis", v.getString("diagnosis"));
    }

    JSONObject visit(String visitId) {
        for (JSONObject p : s.list("patients")) {
            for (JSONObject v : objects(p.getJSONArray("visits"))) {
                if (v.getString("visit_id").equals(visitId)) {
                    return v;
                }
            }
        }
        throw refuse("就诊记录不存在");
    }

    /** The visit's documents that have a report (exist_flag 1), newest first. */
    private static List<JSONObject> docs(JSONObject visit) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject d : objects(visit.getJSONArray("documents"))) {
            if ("1".equals(d.getString("exist_flag"))) {
                l.add(d);
            }
        }
        l.sort(Comparator.comparingLong((JSONObject d) -> -d.getLongValue("report_date_time")));
        return l;
    }

    private static JSONObject docOut(JSONObject d) {
        JSONObject o = obj();
        o.putAll(d);
        o.remove("lines");
        return o;
    }

    private String typeName(String type) {
        String name = s.state.getJSONObject("report_types").getString(type);
        return name == null ? "其他" : name;
    }

    /** Documents grouped by report type, types in numeric order. */
    private static Map<Integer, List<JSONObject>> byType(List<JSONObject> docs) {
        Map<Integer, List<JSONObject>> m = new TreeMap<>();
        for (JSONObject d : docs) {
            m.computeIfAbsent(d.getIntValue("report_type"), k -> new ArrayList<>()).add(d);
        }
        return m;
    }

    private List<JSONObject> icons(JSONObject visit) {
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<Integer, List<JSONObject>> e : byType(docs(visit)).entrySet()) {
            out.add(obj("report_type", String.valueOf(e.getKey()), "report_type_name", typeName(String.valueOf(e.getKey())),
                    "report_type_count", e.getValue().size()));
        }
        return out;
    }

    private JSONObject docsByVisit(JSONObject visit) {
        List<JSONObject> hava = new ArrayList<>();
        for (Map.Entry<Integer, List<JSONObject>> e : byType(docs(visit)).entrySet()) {
            List<JSONObject> docs = new ArrayList<>();
            for (JSONObject d : e.getValue()) {
                docs.add(docOut(d));
            }
            hava.add(obj("report_type", String.valueOf(e.getKey()), "report_type_name", typeName(String.valueOf(e.getKey())),
                    "doc_indexs", docs));
        }
        List<JSONObject> none = new ArrayList<>();
        for (JSONObject d : objects(visit.getJSONArray("documents"))) {
            if (!"1".equals(d.getString("exist_flag"))) {
                none.add(docOut(d));
            }
        }
        return obj("hava_reports", hava, "no_hava_reports", none);
    }

    private List<JSONObject> reportTypes(JSONObject p, String doctorId) {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject v : visits(p, doctorId)) {
            all.addAll(docs(v));
        }
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<Integer, List<JSONObject>> e : byType(all).entrySet()) {
            Map<String, Integer> classes = new TreeMap<>();
            for (JSONObject d : e.getValue()) {
                classes.merge(d.getString("report_class"), 1, Integer::sum);
            }
            List<JSONObject> cl = new ArrayList<>();
            for (Map.Entry<String, Integer> c : classes.entrySet()) {
                cl.add(obj("report_class", c.getKey(), "report_name", c.getKey(), "report_class_count", c.getValue()));
            }
            out.add(obj("report_type", String.valueOf(e.getKey()), "report_type_name", typeName(String.valueOf(e.getKey())),
                    "report_type_count", e.getValue().size(), "report_classes", cl));
        }
        return out;
    }

    // ---- paging, parameters ----

    /** Page of 20 from current_page (1 first): {content, page_count, current_page, total_count}. */
    private static JSONObject page(List<JSONObject> items, String currentPage) {
        int page;
        try {
            page = Math.max(1, Integer.parseInt(currentPage));
        } catch (RuntimeException e) {
            page = 1;
        }
        int from = Math.min(items.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(items.size(), from + PAGE_SIZE);
        return obj("content", new ArrayList<>(items.subList(from, to)), "page_count", (items.size() + PAGE_SIZE - 1) / PAGE_SIZE,
                "current_page", page, "total_count", items.size());
    }

    /** A JSON array of strings, or one string, as a list. */
    private static List<String> strings(Object value) {
        List<String> l = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (Object o : (JSONArray) value) {
                l.add(o == null ? "" : o.toString());
            }
        } else if (value != null) {
            l.add(value.toString());
        }
        return l;
    }
}
