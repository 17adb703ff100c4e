// Stand-in replacement of the app's server, profile part: users' profiles, heads, registration, provinces and cities, kept in memory.
package com.sina.mask.server;

import static com.sina.mask.server.MaskServer.REJECTED;
import static com.sina.mask.server.MaskServer.envelope;
import static com.sina.mask.server.MaskServer.ok;
import static com.sina.mask.server.MaskServer.readAll;
import static com.sina.mask.server.MaskServer.toInt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers api/user/get_info, update_info, upload_head, register and api/other/get_province_city
 * for MaskServer, which has checked the session. A user's uid is its MaskServer number; the
 * nickname is the one MaskServer shows everywhere. Provinces and cities come from provinces.json.
 */
final class ProfileRoutes {
    private final MaskServer server;
    private final JSONArray provinces;
    private final Map<Integer, MaskServer.User> known = new HashMap<>();
    private final Map<Integer, Profile> profiles = new HashMap<>();

    private static final class Profile {
        int sex;
        String signature, birthday, head, provinceId, cityId;
    }

    ProfileRoutes(MaskServer server) {
        this.server = server;
        try (InputStream in = ProfileRoutes.class.getResourceAsStream("provinces.json")) {
            provinces = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8)).getJSONArray("provinces");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The URL of the user's head picture, or null before one is uploaded. */
    String head(MaskServer.User u) {
        return profile(u).head;
    }

    /** The reply for a profile path, or null for any other path. */
    JSONObject dispatch(String path, MaskServer.User u, Map<String, String> p, MaskServer.Part file) {
        known.put(u.no, u);
        switch (path) {
            case "/api/user/get_info": {
                String uid = p.get("uid");
                MaskServer.User who = uid == null || uid.isEmpty() ? u : known.get(toInt(uid, -1));
                return who == null ? envelope(REJECTED, "no such user", null) : ok(info(who));
            }
            case "/api/user/update_info":
                return update(u, p);
            case "/api/user/upload_head": {
                if (file == null || file.bytes.length == 0) {
                    return envelope(REJECTED, "img_content missing", null);
                }
                profile(u).head = server.storeImage(file);
                JSONObject d = new JSONObject();
                d.put("url", profile(u).head);
                return ok(d);
            }
            case "/api/user/register": {
                String error = nicknameError(p.get("nickname"));
                if (error == null && profile(u).head == null) {
                    error = "head missing";
                }
                if (error != null) {
                    return envelope(REJECTED, error, null);
                }
                u.nickName = p.get("nickname");
                JSONObject d = info(u);
                d.put("session_id", p.get("session_id"));
                return ok(d);
            }
            case "/api/other/get_province_city": {
                JSONObject d = new JSONObject();
                d.put("provinces", provinces);
                return ok(d);
            }
            default:
                return null;
        }
    }

    private JSONObject update(MaskServer.User u, Map<String, String> p) {
        Profile profile = profile(u);
        String error = null;
        if (p.containsKey("nickname")) {
            error = nicknameError(p.get("nickname"));
            if (error == null) {
                u.nickName = p.get("nickname");
            }
        } else if (p.containsKey("signature")) {
            String signature = p.get("signature");
            if (signature.length() > 20) {
                error = "signature over 20 characters";
            } else {
                profile.signature = signature;
            }
        } else if (p.containsKey("sex")) {
            int sex = toInt(p.get("sex"), -1);
            if (sex != 1 && sex != 2) {
                error = "sex must be 1 or 2";
            } else {
                profile.sex = sex;
            }
        } else if (p.containsKey("birthday")) {
            LocalDate date = date(p.get("birthday"));
            if (date == null || date.isAfter(LocalDate.now())) {
                error = "bad birthday";
            } else {
                profile.birthday = p.get("birthday");
            }
        } else if (p.containsKey("province_id")) {
            JSONObject province = find(provinces, p.get("province_id"));
            if (province == null || find(province.getJSONArray("cities"), p.get("city_id")) == null) {
                error = "no such province or city";
            } else {
                profile.provinceId = p.get("province_id");
                profile.cityId = p.get("city_id");
            }
        } else {
            error = "nothing to update";
        }
        return error != null ? envelope(REJECTED, error, null) : ok(info(u));
    }

    private JSONObject info(MaskServer.User u) {
        Profile profile = profile(u);
        JSONObject d = new JSONObject(true);
        d.put("uid", String.valueOf(u.no));
        d.put("nickname", u.nickName);
        d.put("signature", profile.signature);
        d.put("sex", profile.sex);
        d.put("birthday", profile.birthday);
        LocalDate date = date(profile.birthday);
        d.put("age", date == null ? null : String.valueOf(Period.between(date, LocalDate.now()).getYears()));
        d.put("effigy_img", profile.head);
        d.put("effigy_img_w168", profile.head);
        d.put("effigy_img_w64", profile.head);
        if (profile.provinceId != null) {
            JSONObject province = find(provinces, profile.provinceId);
            JSONObject location = new JSONObject(true);
            location.put("province_id", profile.provinceId);
            location.put("city_id", profile.cityId);
            location.put("province_name", province.getString("name"));
            location.put("city_name", find(province.getJSONArray("cities"), profile.cityId).getString("name"));
            d.put("location", location);
        }
        return d;
    }

    private Profile profile(MaskServer.User u) {
        Profile profile = profiles.get(u.no);
        if (profile == null) {
            profiles.put(u.no, profile = new Profile());
        }
        return profile;
    }

    private static String nicknameError(String nickname) {
        if (nickname == null || nickname.trim().isEmpty()) {
            return "nickname missing";
        }
        return nickname.length() > 7 ? "nickname over 7 characters" : null;
    }

    private static JSONObject find(JSONArray list, String id) {
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** "1990-5-7" (month and day with or without a leading zero), or null. */
    private static LocalDate date(String s) {
        try {
            String[] parts = s.split("-");
            return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
