package backend;

import static backend.LocalBackend.ok;
import static backend.LocalBackend.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

/**
 * The local backend's community paths around users: user pages and my posts, likes, my comments,
 * search and recommendations, official posts (the moderator's), admin notices, reminders, private
 * messages. Posts, likes and comments are PostRoutes' (which also likes and deletes them).
 * Lists paged by "count" (page number from 1) answer 301 past the end; lists paged by an id
 * cursor ("pid", "fromid", "unid"; empty = first page) answer an empty page.
 */
public final class SocialRoutes {

    private static final Map<LocalBackend, SocialRoutes> ALL = new WeakHashMap<>();

    private final LocalBackend backend;
    private final PostRoutes.State store;
    private int nextId = 1;
    /** Private messages, newest first: id, from, to, content, ts, read. */
    public final List<JSONObject> messages = new ArrayList<>();
    /** Admin notices, newest first: uid, read and the notice as the app reads it. */
    public final List<JSONObject> adminNotices = new ArrayList<>();
    /** Reminders, newest first: uid, read and the reminder as the app reads it. */
    public final List<JSONObject> reminders = new ArrayList<>();
    private SocialRoutes(LocalBackend backend) {
        this.backend = backend;
        this.store = PostRoutes.state(backend);
    }

    public static SocialRoutes of(LocalBackend backend) {
        return ALL.get(backend);
    }

    static void register(LocalBackend backend) {
        SocialRoutes s = new SocialRoutes(backend);
        ALL.put(backend, s);
        backend.route("GET", "social/sns/my/posts", req -> s.countPage(req, s.postsOf(req, req.user.uid), 100));
        backend.route("GET", "social/sns/users/(\\w+)/posts", req -> s.countPage(req, s.postsOf(req, req.path.group(1)), 100));
        backend.route("GET", "social/sns/likes", s::likes);
        backend.route("GET", "social/sns/user/comments", req -> s.countPage(req, s.myComments(req), 110));
        backend.route("GET", "social/sns/post/search/recommend", req -> ok(s.cursorPage(req, "pid", s.postInfos(p -> true, req))));
        backend.route("GET", "social/sns/post/search/official", req -> ok(s.cursorPage(req, "pid", s.postInfos(p -> p.by == s.store.moderator(), req))));
        backend.route("GET", "social/sns/search", s::search);
        backend.route("GET", "social/sns/(post|usr)/search", s::searchPage);
        backend.route("GET", "social/sns/common/admin/notify", req -> s.countPage(req, s.forUser(s.adminNotices, req.user.uid), 100));
        backend.route("PUT", "social/sns/notify/admin/(\\w+)", req -> s.markRead(s.adminNotices, req.user.uid));
        backend.route("GET", "social/sns/user/haveadminnotify", req -> s.hasUnread(s.adminNotices, req.user.uid)
                ? ok(null) : status(301, "no unread notice", null));
        backend.route("GET", "social/sns/common/user/reminds", req -> ok(s.cursorPage(req, "unid", s.forUser(s.reminders, req.user.uid))));
        backend.route("PUT", "social/sns/common/user/remind", req -> s.markRead(s.reminders, req.user.uid));
        backend.route("GET", "social/sns/common/messages/(\\w+)/v2", s::chat);
        backend.route("POST", "social/sns/common/message/(\\w+)/send", s::send);
        backend.route("GET", "social/sns/common/user/message", req -> s.countPage(req, s.conversations(req.user.uid), 100));
        backend.route("DELETE", "social/sns/common/user/(\\w+)/messages", req -> {
            s.messages.removeIf(m -> s.between(m, req.user.uid, req.path.group(1)));
            return ok(null);
        });
    }

    public JSONObject adminNotice(LocalBackend.User user, String text) {
        JSONObject notice = new JSONObject().fluentPut("id", "n" + nextId++).fluentPut("action", "admin")
                .fluentPut("sender", new JSONObject().fluentPut("id", "0").fluentPut("name", "管理员"))
                .fluentPut("content", new JSONObject().fluentPut("data", text));
        adminNotices.add(0, new JSONObject().fluentPut("uid", user.uid).fluentPut("read", false).fluentPut("item", notice));
        return notice;
    }

    /** A reminder to the user about a post (action "comment", "like", "warning" ...). */
    public JSONObject remind(LocalBackend.User user, LocalBackend.User sender, String action, JSONObject target, JSONObject content) {
        JSONObject reminder = new JSONObject().fluentPut("id", "r" + nextId++).fluentPut("action", action)
                .fluentPut("sender", user(sender.uid)).fluentPut("target", target).fluentPut("content", content);
        reminders.add(0, new JSONObject().fluentPut("uid", user.uid).fluentPut("read", false).fluentPut("item", reminder));
        return reminder;
    }

    public JSONObject message(LocalBackend.User from, LocalBackend.User to, String text) {
        JSONObject message = new JSONObject().fluentPut("id", "m" + nextId++).fluentPut("from", from.uid).fluentPut("to", to.uid)
                .fluentPut("content", text).fluentPut("ts", "2026-01-01 10:00").fluentPut("read", false);
        messages.add(0, message);
        return message;
    }

    private JSONObject user(String uid) {
        LocalBackend.User user = backend.usersByUid.get(uid);
        return new JSONObject().fluentPut("id", uid).fluentPut("uid", uid).fluentPut("name", user == null ? "" : user.nick)
                .fluentPut("img_url", user == null ? "" : user.portrait);
    }

    /** Posts not deleted, newest first. */
    private List<PostRoutes.Post> posts() {
        List<PostRoutes.Post> out = new ArrayList<>();
        for (PostRoutes.Post post : store.posts.values()) {
            if (!post.deleted) {
                out.add(0, post);
            }
        }
        return out;
    }

    private List<JSONObject> postsOf(LocalBackend.Req req, String uid) {
        List<JSONObject> out = new ArrayList<>();
        for (PostRoutes.Post post : posts()) {
            if (post.by.uid.equals(uid)) {
                out.add(PostRoutes.postJson(store, post, req.user));
            }
        }
        return out;
    }

    private JSONObject countPage(LocalBackend.Req req, List<JSONObject> all, int okStatus) {
        int limit = req.qInt("limit", 10);
        int from = (req.qInt("count", 1) - 1) * limit;
        if (from >= all.size()) {
            return status(301, "no more", new JSONArray());
        }
        return status(okStatus, "ok", all.subList(from, Math.min(all.size(), from + limit)));
    }

    /** The items after the one whose id the cursor names. */
    private List<JSONObject> cursorPage(LocalBackend.Req req, String cursorName, List<JSONObject> all) {
        String cursor = req.q(cursorName);
        int from = 0;
        for (int i = 0; cursor != null && !cursor.isEmpty() && i < all.size(); i++) {
            if (cursor.equals(all.get(i).getString("id"))) {
                from = i + 1;
            }
        }
        return all.subList(Math.min(from, all.size()), Math.min(all.size(), from + req.qInt("limit", 10)));
    }

    /** The posts or topics the user likes; a post's id is its like's id. */
    private JSONObject likes(LocalBackend.Req req) {
        List<JSONObject> all = new ArrayList<>();
        for (PostRoutes.Post post : posts()) {
            if (post.likes.contains(req.user.uid) && ("column".equals(req.q("type")) == "column".equals(post.type))) {
                all.add(PostRoutes.postJson(store, post, req.user).fluentPut("likeid", post.id));
            }
        }
        return ok(cursorPage(req, "fromid", all));
    }

    private List<JSONObject> myComments(LocalBackend.Req req) {
        List<JSONObject> out = new ArrayList<>();
        for (PostRoutes.Post post : posts()) {
            for (PostRoutes.Comment comment : post.comments) {
                if (comment.author == req.user && !comment.deleted) {
                    out.add(new JSONObject().fluentPut("id", comment.id).fluentPut("content", comment.content).fluentPut("ts", comment.ts)
                            .fluentPut("post", new JSONObject().fluentPut("pid", post.id).fluentPut("type", post.type).fluentPut("title", title(post))));
                }
            }
        }
        return out;
    }

    private static String title(PostRoutes.Post post) {
        return post.title == null ? post.content : post.title;
    }

    /** Search and list rows (PostInfo); a query's hits are marked with em tags when html_tag is 1. */
    private List<JSONObject> postInfos(Predicate<PostRoutes.Post> filter, LocalBackend.Req req) {
        List<JSONObject> out = new ArrayList<>();
        String query = req.q("query");
        for (PostRoutes.Post post : posts()) {
            JSONObject json = PostRoutes.postJson(store, post, req.user);
            if (filter.test(post) && (query == null || title(post).contains(query))) {
                out.add(new JSONObject().fluentPut("id", post.id).fluentPut("type", post.type).fluentPut("name", mark(req, title(post)))
                        .fluentPut("img_url", post.cover).fluentPut("like_count", json.getIntValue("like_count"))
                        .fluentPut("cmt_count", json.getIntValue("comment_count")));
            }
        }
        return out;
    }

    private List<JSONObject> userInfos(LocalBackend.Req req) {
        List<JSONObject> out = new ArrayList<>();
        for (LocalBackend.User user : backend.usersByUid.values()) {
            if (user.nick != null && user.nick.contains(req.q("query"))) {
                out.add(new JSONObject().fluentPut("id", user.uid).fluentPut("type", "user").fluentPut("name", mark(req, user.nick))
                        .fluentPut("img_url", user.portrait));
            }
        }
        return out;
    }

    private String mark(LocalBackend.Req req, String text) {
        int limit = req.qInt("strlimit", 0);
        String cut = limit > 0 && text.length() > limit ? text.substring(0, limit) : text;
        String query = req.q("query");
        return query == null || req.qInt("html_tag", 0) != 1 ? cut : cut.replace(query, "<em>" + query + "</em>");
    }

    /** The first rows of both kinds; the app shows "more" when count exceeds limit. */
    private JSONObject search(LocalBackend.Req req) {
        List<JSONObject> users = userInfos(req);
        List<JSONObject> found = postInfos(p -> true, req);
        return ok(new JSONObject().fluentPut("user", section(users, 3, null)).fluentPut("post", section(found, 3, null)));
    }

    private JSONObject section(List<JSONObject> all, int limit, String sid) {
        return new JSONObject().fluentPut("count", all.size()).fluentPut("limit", limit).fluentPut("sid", sid)
                .fluentPut("data", all.subList(0, Math.min(limit, all.size())));
    }

    private JSONObject searchPage(LocalBackend.Req req) {
        List<JSONObject> all = "usr".equals(req.path.group(1)) ? userInfos(req) : postInfos(p -> true, req);
        int limit = req.qInt("limit", 10);
        int from = Math.min(all.size(), (req.qInt("page", 1) - 1) * limit);
        return ok(section(all.subList(from, all.size()), limit, "s-" + req.q("query")));
    }

    private List<JSONObject> forUser(List<JSONObject> entries, String uid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject entry : entries) {
            if (entry.getString("uid").equals(uid)) {
                out.add(entry.getJSONObject("item").fluentPut("has_read", entry.getBooleanValue("read")));
            }
        }
        return out;
    }

    private boolean hasUnread(List<JSONObject> entries, String uid) {
        for (JSONObject entry : entries) {
            if (entry.getString("uid").equals(uid) && !entry.getBooleanValue("read")) {
                return true;
            }
        }
        return false;
    }

    private JSONObject markRead(List<JSONObject> entries, String uid) {
        for (JSONObject entry : entries) {
            if (entry.getString("uid").equals(uid)) {
                entry.put("read", true);
            }
        }
        return ok(null);
    }

    private boolean between(JSONObject message, String a, String b) {
        return message.getString("from").equals(a) && message.getString("to").equals(b)
                || message.getString("from").equals(b) && message.getString("to").equals(a);
    }

    /** The conversation with one user, newest first (ChatMessage). */
    private JSONObject chat(LocalBackend.Req req) {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject message : messages) {
            if (between(message, req.user.uid, req.path.group(1))) {
                if (message.getString("to").equals(req.user.uid)) {
                    message.put("read", true);
                }
                all.add(new JSONObject().fluentPut("id", message.getString("id")).fluentPut("ts", message.getString("ts"))
                        .fluentPut("sender", user(message.getString("from"))).fluentPut("content", new JSONObject().fluentPut("data", message.getString("content"))));
            }
        }
        return countPage(req, all, 100);
    }

    private JSONObject send(LocalBackend.Req req) {
        LocalBackend.User to = backend.usersByUid.get(req.path.group(1));
        if (req.user.extra.getBooleanValue("banned")) {
            return status(303, "banned", null);
        }
        if (to == null) {
            return status(301, "no such user", null);
        }
        message(req.user, to, req.body.getString("content"));
        return ok(null);
    }

    /** The last message of each conversation, newest first (NotifyMessage). */
    private List<JSONObject> conversations(String uid) {
        List<JSONObject> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JSONObject message : messages) {
            String other = message.getString("from").equals(uid) ? message.getString("to") : message.getString("from");
            if ((message.getString("from").equals(uid) || message.getString("to").equals(uid)) && seen.add(other)) {
                out.add(new JSONObject().fluentPut("id", message.getString("id")).fluentPut("ts", message.getString("ts"))
                        .fluentPut("has_read", message.getString("from").equals(uid) || message.getBooleanValue("read"))
                        .fluentPut("sender", user(message.getString("from"))).fluentPut("target", user(message.getString("to")))
                        .fluentPut("content", new JSONObject().fluentPut("data", message.getString("content"))));
            }
        }
        return out;
    }
}
