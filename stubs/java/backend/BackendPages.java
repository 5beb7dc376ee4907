/*
 * Stand-in for the app's backend server, which can't be had here: the web pages the app shows in
 * WebViews (agreement, doctor toolkit, open-service form, report page) and the open-service submit.
 * Pages report their <title>; the app reads it through its own showSource bridge.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static backend.BackendServer.blank;
import static backend.BackendServer.obj;
import static backend.BackendServer.objects;

class BackendPages {
    static final String HTML = "text/html; charset=utf-8";
    /** The key the app passes to DesUtils.encrypt for the report parameter (ApiUrls.buildReportUrl). */
    static final String DES_KEY = "DES_KEY_PLACEHOLDER";
    private static final String[] TOOLS = {"药品说明书查询", "临床检验参考值", "医学计算器"};
    private final BackendServer s;

    BackendPages(BackendServer s) {
        this.s = s;
    }

    /** {content type, body} of a page, or null when there is no such page. */
    String[] page(String path, JSONObject in, String base) {
        switch (path) {
            case "/pages/law_clause":
                return html("用户协议", "<h3>用户协议</h3>"
                        + "<p>1. 本应用仅供注册医生查看其就诊患者的病历与报告，用于诊疗工作。</p>"
                        + "<p>2. 医生应妥善保管账号和密码，不得将患者信息用于诊疗以外的用途。</p>"
                        + "<p>3. 患者资料由医院信息系统提供，如有疑问请以医院原始记录为准。</p>"
                        + "<p>4. 注册即表示您已阅读并同意本协议。</p>");
            case "/pages/instruction":
                return html("使用说明", "<h3>使用说明</h3><p>登录后在“患者”页管理分组，在“全部患者”中关注患者并查看就诊记录与报告。</p>");
            case "/pages/push":
                return html("消息", "<h3>消息</h3><p>暂无新消息。</p>");
            case "/pages/share":
                return html("分享", "<h3>分享</h3><p>欢迎使用医生端。</p>");
            case "/pages/toolkit": {
                StringBuilder b = new StringBuilder("<h3>医生工具箱</h3><ul>");
                for (int i = 0; i < TOOLS.length; i++) {
                    b.append("<li><a href=\"").append(base).append("/pages/second?n=").append(i + 1).append("\">")
                            .append(TOOLS[i]).append("</a></li>");
                }
                return html("医生工具箱", b + "</ul>");
            }
            case "/pages/second": {
                int n;
                try {
                    n = Integer.parseInt(in.getString("n"));
                } catch (RuntimeException e) {
                    n = 0;
                }
                if (n < 1 || n > TOOLS.length) {
                    return null;
                }
                return html(TOOLS[n - 1], "<h3>" + TOOLS[n - 1] + "</h3><p>本工具正在建设中。</p><p><a href=\""
                        + base + "/pages/toolkit\">返回工具箱</a></p>");
            }
            case "/pages/open_service":
                return openServicePage(in);
            case "/pages/open_service/submit":
                return new String[]{"application/json; charset=utf-8", openService(in).toJSONString()};
            case "/pages/prescription_report":
            case "/pages/prescription_report_app":
                return reportPage(in.getString("parameter"));
            default:
                return null;
        }
    }

    private static String[] html(String title, String body) {
        return new String[]{HTML, "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:12px;color:#333}td{padding:3px 8px}"
                + ".list li{padding:10px;border-bottom:1px solid #ddd;list-style:none}</style></head><body>"
                + body + "</body></html>"};
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- open service ----

    /**
     * The form the app loads with &uid=&hospital_no=&partner=. Choosing a hospital shows a list and
     * tells the app (back_result "1") so its back key calls mui_list_hidden(); submitting calls the
     * submit route and hands its answer to jsObject.getMessage.
     */
    private String[] openServicePage(JSONObject in) {
        JSONObject d;
        try {
            d = s.doctor(in.getString("uid"));
        } catch (BackendServer.ApiException e) {
            return html("开通服务", "<h3>开通服务</h3><p>用户不存在，请重新登录。</p>");
        }
        String hospitalNo = in.getString("hospital_no");
        String hospitalName = s.hospitalName(hospitalNo);
        StringBuilder list = new StringBuilder();
        for (JSONObject h : s.list("hospitals")) {
            list.append("<li onclick=\"pick('").append(esc(h.getString("hospital_no"))).append("','")
                    .append(esc(h.getString("hospital_name"))).append("')\">").append(esc(h.getString("hospital_name"))).append("</li>");
        }
        StringBuilder options = new StringBuilder();
        for (Object p : s.state.getJSONArray("professions")) {
            options.append("<option").append(p.equals(d.getString("profession")) ? " selected" : "").append(">")
                    .append(esc((String) p)).append("</option>");
        }
        String body = "<h3>开通云病历服务</h3><form id=\"f\" onsubmit=\"return openService()\">"
                + "<input type=\"hidden\" name=\"uid\" value=\"" + esc(d.getString("uid")) + "\">"
                + "<input type=\"hidden\" name=\"hospital_no\" id=\"hno\" value=\"" + (hospitalName.isEmpty() ? "" : esc(hospitalNo)) + "\">"
                + "<p>执业医院：<span id=\"hname\">" + (hospitalName.isEmpty() ? "请选择" : esc(hospitalName)) + "</span> "
                + "<button type=\"button\" id=\"choose\" onclick=\"mui_list_show()\">选择医院</button></p>"
                + "<ul id=\"list\" class=\"list\" style=\"display:none\">" + list + "</ul>"
                + "<p>真实姓名：<input name=\"real_name\" id=\"real_name\" value=\"" + esc(d.getString("real_name")) + "\"></p>"
                + "<p>职称：<select name=\"profession\" id=\"profession\">" + options + "</select></p>"
                + "<p><button type=\"submit\" id=\"submit\">立即开通</button></p><p id=\"msg\"></p></form>"
                + "<script>"
                + "function send(o){if(window.jsObject)window.jsObject.getMessage(JSON.stringify(o));}"
                + "function mui_list_show(){document.getElementById('list').style.display='block';send({back_result:'1'});}"
                + "function mui_list_hidden(){document.getElementById('list').style.display='none';send({back_result:'0'});}"
                + "function pick(no,name){document.getElementById('hno').value=no;"
                + "document.getElementById('hname').innerHTML=name;mui_list_hidden();}"
                + "function openService(){var f=document.getElementById('f'),q=[];"
                + "for(var i=0;i<f.elements.length;i++){var e=f.elements[i];"
                + "if(e.name)q.push(e.name+'='+encodeURIComponent(e.value));}"
                + "var x=new XMLHttpRequest();x.open('GET','open_service/submit?'+q.join('&'));"
                + "x.onload=function(){var r=JSON.parse(x.responseText);"
                + "if(r.error_code=='0'){document.getElementById('msg').innerHTML='开通成功';send(r);}"
                + "else{document.getElementById('msg').innerHTML=r.error_msg;}};x.send();return false;}"
                + "</script>";
        return html("开通服务", body);
    }

    /**
     * Opens the service for uid at hospital_no: sets open_status "1", adds the hospital with a
     * doctor_id. Answers the object the page passes to jsObject.getMessage:
     * {back_result, error_code ("0" or "5"), error_msg, data{doctor_id, hospital_no, hospital_name, profession, real_name}}.
     */
    JSONObject openService(JSONObject in) {
        JSONObject d;
        try {
            d = s.doctor(in.getString("uid"));
        } catch (BackendServer.ApiException e) {
            return fail(e.getMessage());
        }
        String hospitalNo = in.getString("hospital_no");
        String hospitalName = s.hospitalName(hospitalNo);
        String realName = in.getString("real_name");
        String profession = in.getString("profession");
        if (hospitalName.isEmpty()) {
            return fail("请选择执业医院");
        } else if (blank(realName)) {
            return fail("请填写真实姓名");
        } else if (blank(profession)) {
            return fail("请选择职称");
        }
        JSONArray hospitals = d.getJSONArray("open_hospitals");
        JSONObject h = null;
        for (JSONObject o : objects(hospitals)) {
            if (o.getString("hospital_no").equals(hospitalNo)) {
                h = o;
            }
        }
        if (h == null) {
            h = obj("doctor_id", s.newId("D"), "hospital_no", hospitalNo, "hospital_name", hospitalName, "profession", profession);
            hospitals.add(h);
        }
        h.put("profession", profession);
        d.put("open_status", "1");
        d.put("real_name", realName.trim());
        d.put("profession", profession);
        if (blank(d.getString("hospital_name"))) {
            d.put("hospital_name", hospitalName);
        }
        return obj("back_result", "0", "error_code", "0", "error_msg", "开通成功", "data", obj("doctor_id", h.getString("doctor_id"),
                "hospital_no", hospitalNo, "hospital_name", hospitalName, "profession", profession, "real_name", realName.trim()));
    }

    private static JSONObject fail(String msg) {
        return obj("back_result", "0", "error_code", "5", "error_msg", msg, "data", null);
    }

    // ---- report page ----

    /** Decrypts the report parameter: Base64 (standard) of DES/ECB/PKCS5Padding, key = first 8 UTF-8 bytes of DES_KEY. */
    static String desDecrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(DES_KEY.getBytes(StandardCharsets.UTF_8), 8), "DES"));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64.replace(' ', '+'))), StandardCharsets.UTF_8);
    }

    private String[] reportPage(String parameter) {
        Map<String, String> q;
        try {
            q = BackendServer.parseQuery(desDecrypt(String.valueOf(parameter)));
        } catch (Exception e) {
            return html("报告", "<h3>报告</h3><p>参数错误，无法打开报告。</p>");
        }
        for (JSONObject p : s.list("patients")) {
            for (JSONObject v : objects(p.getJSONArray("visits"))) {
                for (JSONObject d : objects(v.getJSONArray("documents"))) {
                    if (d.getString("report_no").equals(q.get("reportNo"))
                            && (blank(q.get("visitId")) || v.getString("visit_id").equals(q.get("visitId")))) {
                        return report(p, v, d);
                    }
                }
            }
        }
        return html("报告", "<h3>报告</h3><p>未找到该报告。</p>");
    }

    private String[] report(JSONObject p, JSONObject v, JSONObject d) {
        StringBuilder b = new StringBuilder("<h3>").append(esc(v.getString("hospital_name"))).append("</h3><h4>")
                .append(esc(d.getString("report_name"))).append("</h4><table>");
        String[][] rows = {{"姓名", p.getString("name")}, {"性别", p.getIntValue("sex") == 1 ? "男" : p.getIntValue("sex") == 2 ? "女" : "未知"},
                {"年龄", v.getString("visit_age") + "岁"}, {"患者号", p.getString("patient_id")}, {"科室", v.getString("visit_dept")},
                {"医生", v.getString("doctor_name")}, {"就诊日期", date(v.getString("start_date_time"))}, {"诊断", v.getString("diagnosis")},
                {"报告日期", date(d.getString("report_date_time"))}, {"报告单号", d.getString("report_no")}};
        for (String[] r : rows) {
            b.append("<tr><td>").append(r[0]).append("</td><td>").append(esc(r[1])).append("</td></tr>");
        }
        b.append("</table>");
        JSONArray lines = d.getJSONArray("lines");
        if (lines == null || lines.isEmpty()) {
            b.append("<p>本报告无文字内容。</p>");
        } else {
            b.append("<ol>");
            for (Object line : lines) {
                b.append("<li>").append(esc(String.valueOf(line))).append("</li>");
            }
            b.append("</ol>");
        }
        return html(d.getString("report_name"), b.toString());
    }

    private static String date(String ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            return f.format(new Date(Long.parseLong(ms)));
        } catch (RuntimeException e) {
            return "";
        }
    }
}
