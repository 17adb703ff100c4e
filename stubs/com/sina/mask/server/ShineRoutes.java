// Stand-in replacement of the app's server, shine part: shines, their comments, reports and categories, kept in memory.
package com.sina.mask.server;

import static com.sina.mask.server.MaskServer.REJECTED;
import static com.sina.mask.server.MaskServer.envelope;
import static com.sina.mask.server.MaskServer.ok;
import static com.sina.mask.server.MaskServer.toInt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Answers the api/shine/... calls of the shine screens for MaskServer, which has checked the
 * session and names the user (uid, nickname, head picture). Lists are newest first by page
 * (page from 1, pagesize); a shine's comments are in posting order.
 */
final class ShineRoutes {
    private final TreeMap<Integer, Shine> shines = new TreeMap<>();
    private final List<JSONObject> categories = new ArrayList<>();
    private final Map<String, Shine> posted = new HashMap<>();
    private final Map<String, TreeMap<Integer, String>> uploads = new HashMap<>();
    private final MaskServer server;
    private int nextShineId = 1, nextCommentId = 1;

    private static final class Shine {
        int id, uid, cateid, anonymous;
        String nickName, head, content, catename, lat, lng;
        long createTime;
        final List<String> images = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
        final Set<Integer> reporters = new HashSet<>();
    }

    private static final class Comment {
        int id, uid, toUid;
        String nickName, head, toName, content;
        long createTime;
    }

    /** The categories come from the data file's "shine_categories" ({id, name}). */
    ShineRoutes(MaskServer server, JSONArray seed) {
        this.server = server;
        for (Object o : seed) {
            categories.add((JSONObject) o);
        }
    }

    /** The reply for a shine path, or null for any other path; head is the user's head picture. */
    JSONObject dispatch(String path, MaskServer.User u, Map<String, String> p, MaskServer.Part file, String head) {
        int uid = u.no;
        switch (path) {
            case "/api/shine/upload_img": {
                // The pictures of one shine share its time; add takes them in index order.
                if (file == null || file.bytes.length == 0) {
                    return envelope(REJECTED, "img_content missing", null);
                }
                String key = uid + ":" + p.get("time");
                if (!uploads.containsKey(key)) {
                    uploads.put(key, new TreeMap<Integer, String>());
                }
                int index = toInt(p.get("index"), 1);
                String url = server.storeImage(file);
                uploads.get(key).put(index, url);
                JSONObject d = new JSONObject(true);
                d.put("index", index);
                d.put("url", url);
                return ok(d);
            }
            case "/api/shine/get_category_list":
                return ok(new JSONArray(new ArrayList<Object>(categories)));
            case "/api/shine/add":
                return add(p, uid, u.nickName, head, uploads.remove(uid + ":" + p.get("time")));
            case "/api/shine/get_list":
                return list(p, uid);
            case "/api/shine/get_detail":
                return detail(p, uid);
            case "/api/shine/add_comment":
                return addComment(p, uid, u.nickName, head);
            case "/api/shine/delete": {
                Shine s = shines.get(toInt(p.get("shid"), -1));
                if (s == null || s.uid != uid) {
                    return envelope(REJECTED, "no such shine of yours", null);
                }
                shines.remove(s.id);
                return ok(null);
            }
            case "/api/shine/report": {
                Shine s = shines.get(toInt(p.get("shid"), -1));
                if (s == null || s.uid == uid) {
                    return envelope(REJECTED, "no such shine of someone else", null);
                }
                s.reporters.add(uid);
                return ok(null);
            }
            default:
                return null;
        }
    }

    /** How many users have reported the shine, or -1 when there is none with this id. */
    int reports(int shid) {
        Shine s = shines.get(shid);
        return s == null ? -1 : s.reporters.size();
    }

    private JSONObject add(Map<String, String> p, int uid, String nickName, String head, TreeMap<Integer, String> pics) {
        String key = uid + ":" + p.get("time");
        Shine s = p.get("time") == null ? null : posted.get(key);
        if (s != null) {
            return ok(shine(s, uid));
        }
        if (pics == null || pics.isEmpty()) {
            return envelope(REJECTED, "no picture uploaded", null);
        }
        String catename = p.get("catename");
        int cateid = toInt(p.get("cateid"), 0);
        JSONObject category = null;
        for (JSONObject c : categories) {
            if (c.getIntValue("id") == cateid || cateid == 0 && c.getString("name").equals(catename)) {
                category = c;
            }
        }
        if (category == null) {
            if (catename == null || catename.trim().isEmpty()) {
                return envelope(REJECTED, "no category", null);
            }
            category = new JSONObject(true);
            category.put("id", categories.size() + 1);
            category.put("name", catename.trim());
            categories.add(category);
        }
        s = new Shine();
        s.id = nextShineId++;
        s.uid = uid;
        s.nickName = nickName;
        s.head = head;
        s.content = p.get("content");
        s.cateid = category.getIntValue("id");
        s.catename = category.getString("name");
        s.anonymous = toInt(p.get("anonymous"), 0);
        s.lat = p.get("lat");
        s.lng = p.get("lng");
        s.createTime = System.currentTimeMillis() / 1000;
        s.images.addAll(pics.values());
        shines.put(s.id, s);
        posted.put(key, s);
        return ok(shine(s, uid));
    }

    private JSONObject list(Map<String, String> p, int uid) {
        int cateid = toInt(p.get("cateid"), 0);
        List<Shine> all = new ArrayList<>();
        for (Shine s : shines.descendingMap().values()) {
            if (cateid == 0 || s.cateid == cateid) {
                all.add(s);
            }
        }
        int page = Math.max(toInt(p.get("page"), 1), 1), size = Math.max(toInt(p.get("pagesize"), 20), 1);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            data.add(shine(all.get(i), uid));
        }
        JSONObject d = new JSONObject(true);
        d.put("count", all.size());
        d.put("page", page);
        d.put("shinedata", data);
        return ok(d);
    }

    private JSONObject detail(Map<String, String> p, int uid) {
        Shine s = shines.get(toInt(p.get("shid"), -1));
        if (s == null) {
            return envelope(REJECTED, "no such shine", null);
        }
        int page = Math.max(toInt(p.get("page"), 1), 1), size = Math.max(toInt(p.get("pagesize"), 20), 1);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(s.comments.size(), page * size); i++) {
            data.add(comment(s.comments.get(i)));
        }
        JSONObject comments = new JSONObject(true);
        comments.put("count", s.comments.size());
        comments.put("page", page);
        comments.put("commentdata", data);
        JSONObject d = new JSONObject(true);
        d.put("shine", shine(s, uid));
        d.put("commentlist", comments);
        return ok(d);
    }

    /** A reply names the comment it answers (cid); its author is the one replied to. */
    private JSONObject addComment(Map<String, String> p, int uid, String nickName, String head) {
        Shine s = shines.get(toInt(p.get("shid"), -1));
        String content = p.get("content");
        if (s == null || content == null || content.trim().isEmpty()) {
            return envelope(REJECTED, "no such shine or no content", null);
        }
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.uid = uid;
        c.nickName = nickName;
        c.head = head;
        c.content = content;
        c.toUid = s.uid;
        c.createTime = System.currentTimeMillis() / 1000;
        String cid = p.get("cid");
        if (cid != null && !cid.isEmpty()) {
            for (Comment to : s.comments) {
                if (String.valueOf(to.id).equals(cid)) {
                    c.toUid = to.uid;
                    c.toName = to.nickName;
                }
            }
        }
        s.comments.add(c);
        return ok(comment(c));
    }

    private static JSONObject shine(Shine s, int viewer) {
        boolean anonymous = s.anonymous == 1;
        JSONObject m = new JSONObject(true);
        m.put("shid", s.id);
        m.put("uid", s.uid);
        m.put("nickName", anonymous ? null : s.nickName);
        m.put("effigy_img", anonymous ? null : s.head);
        m.put("effigy_img_thumbnail", anonymous ? null : s.head);
        m.put("content", s.content);
        m.put("cateid", s.cateid);
        m.put("catename", s.catename);
        m.put("anonymous", s.anonymous);
        m.put("latitude", s.lat);
        m.put("longitude", s.lng);
        m.put("create_time", s.createTime);
        m.put("comtimes", s.comments.size());
        m.put("shine_img", s.images);
        m.put("shine_img_thumbnail", s.images);
        m.put("isme", s.uid == viewer ? 1 : 0);
        return m;
    }

    /** type 2 is a comment on the shine, 1 a reply to a comment. */
    private static JSONObject comment(Comment c) {
        JSONObject m = new JSONObject(true);
        m.put("id", c.id);
        m.put("content", c.content);
        m.put("reviewer_name", c.nickName);
        m.put("effigy_img", c.head);
        m.put("effigy_img_thumbnail", c.head);
        m.put("commented_name", c.toName);
        m.put("type", c.toName == null ? 2 : 1);
        m.put("create_time", c.createTime);
        m.put("rwer_uid", c.uid);
        m.put("cmt_uid", c.toUid);
        return m;
    }
}
