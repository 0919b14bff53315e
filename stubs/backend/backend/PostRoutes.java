package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * The local backend's post paths: posts (with images, polls, related articles), comments paged by
 * "cmtid", likes, visits, complaints, appeals, moderator operations, channels, photo uploads and
 * the daily share reward. A user whose extra "banned" is true gets 303 on likes and comments.
 */
public final class PostRoutes {

    public static class Post {
        public String id;
        public String type = "post";
        public String url;
        public String title;
        public String cover;
        public String content;
        public String mirrorContent;
        public String options = "";
        public String createAt = now();
        public String cid;
        public String cname;
        public int recommend;
        public int visits;
        public boolean deleted;
        public LocalBackend.User by;
        public final List<String> imgUrls = new ArrayList<>();
        public final Set<String> likes = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();
        public final List<String> related = new ArrayList<>();
        public Vote vote;
    }

    public static class Comment {
        public String id;
        public String content;
        public String ts = now();
        public LocalBackend.User author;
        public String replyName;
        public String replyUid;
        public String replyCmtId;
        public boolean deleted;
        public final List<String> imgUrls = new ArrayList<>();
    }

    public static class Vote {
        public String id;
        public String desc;
        public boolean available = true;
        public final Map<String, String> items = new LinkedHashMap<>();
        public final Map<String, Integer> counts = new LinkedHashMap<>();
        public final Set<String> voters = new LinkedHashSet<>();
    }

    /** A moderator's delete operation, which its author may appeal. */
    public static class Op {
        public String id;
        public String judge;
        public LocalBackend.User target;
        public LocalBackend.User moderator;
        public boolean appealed;
    }

    public static class State {
        public final Map<String, Post> posts = new LinkedHashMap<>();
        public final Map<String, Op> ops = new LinkedHashMap<>();
        public final JSONArray channels = new JSONArray();
        public final List<JSONObject> complaints = new ArrayList<>();
        public final Set<String> appealedPosts = new LinkedHashSet<>();
        public final Map<String, Comment> uploadsPending = new LinkedHashMap<>();
        public final Map<String, Post> postUploadsPending = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Set<String> sharedToday = new LinkedHashSet<>();
        private final LocalBackend backend;
        private LocalBackend.User moderator;
        private int nextId = 1;

        State(LocalBackend backend) {
            this.backend = backend;
        }

        /** The moderator who flags posts and answers appeals. */
        public LocalBackend.User moderator() {
            if (moderator == null) {
                moderator = backend.createUser("管理员");
            }
            return moderator;
        }

        public String newId() {
            return String.valueOf(nextId++);
        }

        public Post addPost(LocalBackend.User by, String content) {
            Post post = new Post();
            post.id = "post" + newId();
            post.by = by;
            post.content = content;
            posts.put(post.id, post);
            return post;
        }

        public Comment addComment(Post post, LocalBackend.User author, String content) {
            Comment comment = new Comment();
            comment.id = "cmt" + newId();
            comment.author = author;
            comment.content = content;
            post.comments.add(comment);
            return comment;
        }

        public Vote addVote(Post post, String desc, String... items) {
            post.vote = new Vote();
            post.vote.id = "v" + newId();
            post.vote.desc = desc;
            for (String item : items) {
                String itemId = "i" + newId();
                post.vote.items.put(itemId, item);
                post.vote.counts.put(itemId, 0);
            }
            post.options += " vote";
            return post.vote;
        }

        public Op addOp(LocalBackend.User target, String judge) {
            Op op = new Op();
            op.id = "op" + newId();
            op.target = target;
            op.judge = judge;
            op.moderator = moderator();
            ops.put(op.id, op);
            return op;
        }

        Comment findComment(String id) {
            for (Post post : posts.values()) {
                for (Comment comment : post.comments) {
                    if (comment.id.equals(id) && !comment.deleted) {
                        return comment;
                    }
                }
            }
            return null;
        }

        Post postOf(Comment comment) {
            for (Post post : posts.values()) {
                if (post.comments.contains(comment)) {
                    return post;
                }
            }
            return null;
        }
    }

    private static final Map<LocalBackend, State> STATES = new WeakHashMap<>();

    private PostRoutes() {
    }

    public static synchronized State state(LocalBackend backend) {
        return STATES.get(backend);
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject user(LocalBackend.User user) {
        JSONObject json = new JSONObject();
        json.put("uid", user.uid);
        json.put("name", user.nick);
        json.put("img_url", user.portrait);
        json.put("ouid", user.extra.getString("ouid"));
        return json;
    }

    public static JSONObject postJson(State state, Post post, LocalBackend.User viewer) {
        JSONObject json = new JSONObject();
        json.put("id", post.id);
        json.put("type", post.type);
        json.put("url", post.url);
        json.put("title", post.title);
        json.put("cover", post.cover);
        json.put("content", post.content);
        json.put("mirror_content", post.mirrorContent);
        json.put("options", post.options);
        json.put("create_at", post.createAt);
        json.put("isMine", viewer != null && viewer == post.by);
        json.put("liked", viewer != null && post.likes.contains(viewer.uid));
        json.put("like_count", post.likes.size());
        int count = 0;
        for (Comment comment : post.comments) {
            count += comment.deleted ? 0 : 1;
        }
        json.put("comment_count", count);
        json.put("visit_count", post.visits);
        json.put("recommend_value", post.recommend);
        json.put("img_urls", post.imgUrls);
        json.put("by", user(post.by));
        if (post.vote != null) {
            json.put("voteInfos", new JSONArray().fluentAdd(voteJson(post.vote, viewer)));
        }
        JSONArray related = new JSONArray();
        for (String id : post.related) {
            Post other = state.posts.get(id);
            if (other != null && !other.deleted) {
                related.add(new JSONObject().fluentPut("id", other.id).fluentPut("type", other.type)
                        .fluentPut("url", other.url).fluentPut("title", other.title).fluentPut("cover", other.cover));
            }
        }
        json.put("related", related);
        return json;
    }

    private static JSONObject voteJson(Vote vote, LocalBackend.User viewer) {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, String> item : vote.items.entrySet()) {
            items.add(new JSONObject().fluentPut("vote_item_id", item.getKey()).fluentPut("content", item.getValue())
                    .fluentPut("count", vote.counts.get(item.getKey())));
        }
        return new JSONObject().fluentPut("id", vote.id).fluentPut("desc", vote.desc).fluentPut("item_data", items)
                .fluentPut("available", vote.available && (viewer == null || !vote.voters.contains(viewer.uid)));
    }

    private static JSONObject commentJson(Comment comment, LocalBackend.User viewer) {
        JSONObject json = new JSONObject();
        json.put("id", comment.id);
        json.put("content", comment.content);
        json.put("ts", comment.ts);
        json.put("isMine", viewer == comment.author);
        json.put("islegal", true);
        json.put("img_urls", comment.imgUrls);
        json.put("author", user(comment.author));
        if (comment.replyName != null) {
            json.put("user", new JSONObject().fluentPut("name", comment.replyName).fluentPut("uid", comment.replyUid));
        }
        return json;
    }

    private static JSONObject award(int exp, int coin) {
        return new JSONObject().fluentPut("exp", exp).fluentPut("coin", coin);
    }

    private static boolean banned(LocalBackend.Req req) {
        return req.user.extra.getBooleanValue("banned");
    }

    /** One upload token per photo: the one-use address that takes the file. */
    private static JSONArray tokens(LocalBackend backend, State state, int count, Map<String, ?> pending, Object owner,
                                    List<String> urls) {
        JSONArray tokens = new JSONArray();
        for (int i = 0; i < count; i++) {
            String key = "img" + state.newId() + ".jpg";
            String token = backend.baseUrl() + "/upload/put/" + key;
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) pending;
            map.put(key, owner);
            urls.add(backend.baseUrl() + "/upload/file/" + key);
            tokens.add(new JSONObject().fluentPut("key", key).fluentPut("token", token));
        }
        return tokens;
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] filePart(byte[] raw) {
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        String boundary = body.substring(0, body.indexOf("\r\n"));
        for (String part : body.split(boundary)) {
            int start = part.indexOf("\r\n\r\n");
            if (part.contains("name=\"file\"") && start >= 0) {
                return part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return new byte[0];
    }

    static void register(final LocalBackend backend) {
        final State state = new State(backend);
        synchronized (PostRoutes.class) {
            STATES.put(backend, state);
        }
        state.channels.add(new JSONObject().fluentPut("id", "ch1").fluentPut("name", "养花心得").fluentPut("pseudo", false));
        state.channels.add(new JSONObject().fluentPut("id", "ch2").fluentPut("name", "植物求助").fluentPut("pseudo", false));

        backend.route("GET", "social/sns/post/(\\w+)/(visit|info)", req -> {
            Post post = state.posts.get(req.path.group(1));
            if (post == null || post.deleted) {
                return LocalBackend.status(301, "帖子已被删除", null);
            }
            if ("visit".equals(req.path.group(2))) {
                post.visits++;
            }
            return LocalBackend.status(110, "ok", postJson(state, post, req.user));
        });
        backend.route("GET", "social/sns/post/(\\w+)/comment", req -> {
            Post post = state.posts.get(req.path.group(1));
            if (post == null || post.deleted) {
                return LocalBackend.status(301, "帖子已被删除", new JSONArray());
            }
            String cursor = req.q("cmtid");
            boolean after = cursor == null || cursor.isEmpty();
            JSONArray page = new JSONArray();
            for (Comment comment : post.comments) {
                if (after && !comment.deleted && page.size() < req.qInt("limit", 10)) {
                    page.add(commentJson(comment, req.user));
                }
                after |= comment.id.equals(cursor);
            }
            return LocalBackend.status(110, "ok", page);
        });
        backend.route("PUT", "social/sns/common/post/(\\w+)/(like|dislike)", req -> {
            Post post = state.posts.get(req.path.group(1));
            if (post == null || post.deleted) {
                return LocalBackend.status(301, "帖子已被删除", null);
            }
            if (banned(req)) {
                return LocalBackend.status(303, "banned", null);
            }
            if ("like".equals(req.path.group(2))) {
                post.likes.add(req.user.uid);
            } else {
                post.likes.remove(req.user.uid);
            }
            return LocalBackend.ok(null);
        });
        backend.route("POST", "social/sns/common/(\\w+)/vote", req -> {
            for (Post post : state.posts.values()) {
                Vote vote = post.vote;
                if (vote == null || !vote.id.equals(req.path.group(1))) {
                    continue;
                }
                if (post.deleted) {
                    return LocalBackend.status(301, "帖子已被删除", null);
                }
                String item = req.body.getString("itemids");
                if (!vote.available || vote.voters.contains(req.user.uid) || !vote.items.containsKey(item)) {
                    return LocalBackend.status(303, "不能投票", null);
                }
                vote.voters.add(req.user.uid);
                vote.counts.put(item, vote.counts.get(item) + 1);
                return LocalBackend.status(110, "ok", voteJson(vote, req.user));
            }
            return LocalBackend.status(301, "帖子已被删除", null);
        });
        backend.route("POST", "social/sns/common/complaint", req -> {
            String objId = req.body.getString("obj_id");
            Post post = state.posts.get(objId);
            Comment comment = state.findComment(objId);
            if ((post == null || post.deleted) && comment == null) {
                return LocalBackend.status(301, "已被删除", null);
            }
            for (JSONObject old : state.complaints) {
                if (objId.equals(old.getString("obj_id")) && req.user.uid.equals(old.getString("by"))) {
                    return LocalBackend.status(304, "已举报", null);
                }
            }
            JSONObject complaint = new JSONObject(req.body);
            complaint.put("by", req.user.uid);
            state.complaints.add(complaint);
            return LocalBackend.ok(null);
        });
        backend.route("POST", "social/sns/common/post/appeal", req -> {
            JSONObject op = new JSONObject().fluentPut("op_name", state.moderator().nick).fluentPut("op_uid", state.moderator().uid);
            return state.appealedPosts.add(req.body.getString("postid")) ? LocalBackend.ok(op) : LocalBackend.status(302, "已申诉", op);
        });
        backend.route("GET", "social/sns/common/op/(\\w+)", req -> {
            Op op = state.ops.get(req.path.group(1));
            if (op == null) {
                return LocalBackend.status(301, "no such operation", null);
            }
            return LocalBackend.ok(new JSONObject().fluentPut("img_url", op.target.portrait).fluentPut("name", op.target.nick)
                    .fluentPut("ts", now()).fluentPut("judge", op.judge));
        });
        backend.route("POST", "social/sns/common/comment/appeal", req -> {
            Op op = state.ops.get(req.body.getString("op_id"));
            if (op == null) {
                return LocalBackend.status(301, "no such operation", null);
            }
            JSONObject info = new JSONObject().fluentPut("op_name", op.moderator.nick).fluentPut("op_uid", op.moderator.uid);
            boolean first = !op.appealed;
            op.appealed = true;
            return first ? LocalBackend.ok(info) : LocalBackend.status(302, "已申诉", info);
        });
        backend.route("DELETE", "social/sns/comment/(\\w+)", req -> {
            Comment comment = state.findComment(req.path.group(1));
            Post post = comment == null ? null : state.postOf(comment);
            if (post == null || post.deleted || comment.author != req.user) {
                return LocalBackend.status(301, "已被删除", null);
            }
            comment.deleted = true;
            return LocalBackend.ok(award(-2, -1));
        });
        backend.route("DELETE", "social/sns/posts/(\\w+)", req -> {
            Post post = state.posts.get(req.path.group(1));
            if (post == null || post.deleted || post.by != req.user) {
                return LocalBackend.status(301, "帖子已被删除", null);
            }
            post.deleted = true;
            return LocalBackend.ok(award(-5, -2));
        });
        backend.route("GET", "social/sns/channel/blist", req -> LocalBackend.ok(state.channels));
        backend.route("POST", "social/sns/posts", req -> {
            Post post = state.addPost(req.user, req.body.getString("content"));
            post.title = req.body.getString("title");
            post.cid = req.body.getString("cid");
            post.cname = req.body.getString("cname");
            JSONArray tokens = tokens(backend, state, req.body.getIntValue("img_count"), state.postUploadsPending, post, new ArrayList<>());
            return LocalBackend.ok(new JSONObject().fluentPut("postId", post.id).fluentPut("award", award(5, 2)).fluentPut("tokens", tokens));
        });
        backend.route("POST", "social/sns/post/(\\w+)/comment", req -> {
            Post post = state.posts.get(req.path.group(1));
            if (post == null || post.deleted) {
                return LocalBackend.status(301, "帖子已被删除", null);
            }
            if (banned(req)) {
                return LocalBackend.status(303, "您的账号已被封禁", "您的账号已被封禁,暂时无法评论");
            }
            Comment comment = state.addComment(post, req.user, req.body.getString("content"));
            comment.replyName = req.body.getString("cmtuname");
            comment.replyUid = req.body.getString("cmtuid");
            comment.replyCmtId = req.body.getString("cmtid");
            List<String> urls = new ArrayList<>();
            JSONArray tokens = tokens(backend, state, req.body.getIntValue("img_count"), state.uploadsPending, comment, urls);
            return LocalBackend.ok(new JSONObject().fluentPut("cmtid", comment.id).fluentPut("uname", req.user.nick)
                    .fluentPut("uid", req.user.uid).fluentPut("img_url", req.user.portrait).fluentPut("exp", 2).fluentPut("coin", 1)
                    .fluentPut("img_urls", urls).fluentPut("tokens", tokens));
        });
        backend.open("POST", "upload/put/([\\w.]+)", req -> {
            String key = req.path.group(1);
            Comment comment = state.uploadsPending.remove(key);
            Post post = state.postUploadsPending.remove(key);
            if (comment == null && post == null) {
                return LocalBackend.status(401, "bad token", null);
            }
            state.files.put(key, filePart(req.raw));
            String url = backend.baseUrl() + "/upload/file/" + key;
            (comment != null ? comment.imgUrls : post.imgUrls).add(url);
            return LocalBackend.ok(null);
        });
        backend.open("GET", "upload/file/([\\w.]+)", req -> state.files.get(req.path.group(1)));
        backend.open("GET", "articles/(\\w+)", req -> {
            Post post = state.posts.get(req.path.group(1));
            return post == null || post.deleted ? null : ("<html><body><h1>" + post.title + "</h1><p>" + post.content
                    + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        });
        backend.route("POST", "jeton/daily", req -> {
            boolean first = state.sharedToday.add(req.user.uid + "/" + req.body.getString("action"));
            return LocalBackend.ok(first ? award(3, 1) : award(0, 0));
        });
    }
}
