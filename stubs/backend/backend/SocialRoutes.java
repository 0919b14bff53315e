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
 * search and recommendations, official posts, admin notices, reminders, private messages.
 * Lists paged by "count" (page number from 1) answer 301 past the end; lists paged by an id
 * cursor ("pid", "fromid", "unid"; empty = first page) answer an empty page.
 */
public final class SocialRoutes {

    private static final Map<LocalBackend, SocialRoutes> ALL = new WeakHashMap<>();

    private final LocalBackend backend;
    private int nextId = 1;
    /** Posts, newest first: id, type, content, cover, url, img_urls, like_count, comment_count, visit_count, uid, official. */
    public final List<JSONObject> posts = new ArrayList<>();
    /** Likes, newest first: likeid, uid, pid. */
    public final List<JSONObject> likes = new ArrayList<>();
    /** Comments, newest first: id, uid, pid, content, ts. */
    public final List<JSONObject> comments = new ArrayList<>();
    /** Private messages, newest first: id, from, to, content, ts, read. */
    public final List<JSONObject> messages = new ArrayList<>();
    /** Admin notices, newest first: uid, read and the notice as the app reads it. */
    public final List<JSONObject> adminNotices = new ArrayList<>();
    /** Reminders, newest first: uid, read and the reminder as the app reads it. */
    public final List<JSONObject> reminders = new ArrayList<>();
    /** Users who may not like or write. */
    public final Set<String> banned = new HashSet<>();

    private SocialRoutes(LocalBackend backend) {
        this.backend = backend;
    }

    public static SocialRoutes of(LocalBackend backend) {
        return ALL.get(backend);
    }

    static void register(LocalBackend backend) {
        SocialRoutes s = new SocialRoutes(backend);
        ALL.put(backend, s);
        backend.route("GET", "social/sns/my/posts", req -> s.countPage(req, s.postsOf(req, req.user.uid), 100));
        backend.route("GET", "social/sns/users/(\\w+)/posts", req -> s.countPage(req, s.postsOf(req, req.path.group(1)), 100));
        backend.route("PUT", "social/sns/common/post/(\\w+)/(like|dislike)", s::like);
        backend.route("DELETE", "social/sns/posts/(\\w+)", s::deletePost);
        backend.route("GET", "social/sns/likes", s::likes);
        backend.route("GET", "social/sns/user/comments", req -> s.countPage(req, s.myComments(req), 110));
        backend.route("DELETE", "social/sns/comment/(\\w+)", s::deleteComment);
        backend.route("GET", "social/sns/post/search/recommend", req -> ok(s.cursorPage(req, "pid", s.postInfos(p -> true, req))));
        backend.route("GET", "social/sns/post/search/official", req -> ok(s.cursorPage(req, "pid", s.postInfos(p -> p.getBooleanValue("official"), req))));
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

    /** A post by the user, as the app's post lists read it. */
    public JSONObject addPost(LocalBackend.User author, String content) {
        JSONObject post = new JSONObject().fluentPut("id", "p" + nextId++).fluentPut("type", "article").fluentPut("content", content)
                .fluentPut("uid", author.uid).fluentPut("img_urls", new JSONArray()).fluentPut("like_count", 0)
                .fluentPut("comment_count", 0).fluentPut("visit_count", 0);
        posts.add(0, post);
        return post;
    }

    public JSONObject addComment(LocalBackend.User author, JSONObject post, String content) {
        JSONObject comment = new JSONObject().fluentPut("id", "c" + nextId++).fluentPut("uid", author.uid)
                .fluentPut("pid", post.getString("id")).fluentPut("content", content).fluentPut("ts", "2026-01-01 10:00");
        comments.add(0, comment);
        post.put("comment_count", post.getIntValue("comment_count") + 1);
        return comment;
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

    private JSONObject post(String id) {
        for (JSONObject post : posts) {
            if (post.getString("id").equals(id)) {
                return post;
            }
        }
        return null;
    }

    private JSONObject likeOf(String uid, String pid) {
        for (JSONObject like : likes) {
            if (like.getString("uid").equals(uid) && like.getString("pid").equals(pid)) {
                return like;
            }
        }
        return null;
    }

    /** The post as the viewer sees it (PostEntity). */
    private JSONObject view(JSONObject post, String viewer) {
        JSONObject out = new JSONObject(new java.util.LinkedHashMap<>(post));
        out.put("by", user(post.getString("uid")));
        out.put("isMine", post.getString("uid").equals(viewer));
        out.put("liked", likeOf(viewer, post.getString("id")) != null);
        return out;
    }

    private List<JSONObject> postsOf(LocalBackend.Req req, String uid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject post : posts) {
            if (post.getString("uid").equals(uid)) {
                out.add(view(post, req.user.uid));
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

    /** The items after the one whose id (or likeid) the cursor names. */
    private List<JSONObject> cursorPage(LocalBackend.Req req, String cursorName, List<JSONObject> all) {
        String cursor = req.q(cursorName);
        int from = 0;
        for (int i = 0; cursor != null && !cursor.isEmpty() && i < all.size(); i++) {
            if (cursor.equals(all.get(i).getString("id")) || cursor.equals(all.get(i).getString("likeid"))) {
                from = i + 1;
            }
        }
        return all.subList(Math.min(from, all.size()), Math.min(all.size(), from + req.qInt("limit", 10)));
    }

    private JSONObject like(LocalBackend.Req req) {
        JSONObject post = post(req.path.group(1));
        if (banned.contains(req.user.uid)) {
            return status(303, "banned", null);
        }
        if (post == null) {
            return status(301, "no such post", null);
        }
        JSONObject like = likeOf(req.user.uid, post.getString("id"));
        if ("like".equals(req.path.group(2)) && like == null) {
            likes.add(0, new JSONObject().fluentPut("likeid", "l" + nextId++).fluentPut("uid", req.user.uid).fluentPut("pid", post.getString("id")));
            post.put("like_count", post.getIntValue("like_count") + 1);
            if (!post.getString("uid").equals(req.user.uid)) {
                remind(backend.usersByUid.get(post.getString("uid")), req.user, "like",
                        new JSONObject().fluentPut("id", post.getString("id")).fluentPut("target_type", post.getString("type")), null);
            }
        } else if ("dislike".equals(req.path.group(2)) && like != null) {
            likes.remove(like);
            post.put("like_count", post.getIntValue("like_count") - 1);
        }
        return ok(null);
    }

    private JSONObject deletePost(LocalBackend.Req req) {
        JSONObject post = post(req.path.group(1));
        if (post == null) {
            return status(301, "already deleted", null);
        }
        if (!post.getString("uid").equals(req.user.uid)) {
            return status(302, "not the author", null);
        }
        posts.remove(post);
        likes.removeIf(like -> like.getString("pid").equals(post.getString("id")));
        return ok(new JSONObject().fluentPut("coin", -1).fluentPut("exp", -2));
    }

    private JSONObject likes(LocalBackend.Req req) {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject like : likes) {
            JSONObject post = post(like.getString("pid"));
            String type = req.q("type") == null ? "article" : req.q("type");
            if (like.getString("uid").equals(req.user.uid) && post != null && type.equals(post.getString("type"))) {
                all.add(view(post, req.user.uid).fluentPut("likeid", like.getString("likeid")));
            }
        }
        return ok(cursorPage(req, "fromid", all));
    }

    private List<JSONObject> myComments(LocalBackend.Req req) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject comment : comments) {
            JSONObject post = post(comment.getString("pid"));
            if (comment.getString("uid").equals(req.user.uid)) {
                out.add(new JSONObject().fluentPut("id", comment.getString("id")).fluentPut("content", comment.getString("content"))
                        .fluentPut("ts", comment.getString("ts")).fluentPut("post", new JSONObject().fluentPut("pid", comment.getString("pid"))
                                .fluentPut("type", post == null ? "article" : post.getString("type"))
                                .fluentPut("title", post == null ? "" : post.getString("content"))));
            }
        }
        return out;
    }

    private JSONObject deleteComment(LocalBackend.Req req) {
        for (JSONObject comment : comments) {
            if (comment.getString("id").equals(req.path.group(1)) && comment.getString("uid").equals(req.user.uid)) {
                comments.remove(comment);
                JSONObject post = post(comment.getString("pid"));
                if (post == null) {
                    return status(301, "post deleted", null);
                }
                post.put("comment_count", post.getIntValue("comment_count") - 1);
                return ok(new JSONObject().fluentPut("coin", 0).fluentPut("exp", -1));
            }
        }
        return status(302, "no such comment", null);
    }

    /** Search and list rows (PostInfo); a query's hits are marked with em tags when html_tag is 1. */
    private List<JSONObject> postInfos(Predicate<JSONObject> filter, LocalBackend.Req req) {
        List<JSONObject> out = new ArrayList<>();
        String query = req.q("query");
        for (JSONObject post : posts) {
            String text = post.getString("content");
            if (filter.test(post) && (query == null || text.contains(query))) {
                out.add(new JSONObject().fluentPut("id", post.getString("id")).fluentPut("type", post.getString("type"))
                        .fluentPut("name", mark(req, text)).fluentPut("img_url", post.getString("cover"))
                        .fluentPut("like_count", post.getIntValue("like_count")).fluentPut("cmt_count", post.getIntValue("comment_count")));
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
        if (banned.contains(req.user.uid)) {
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
