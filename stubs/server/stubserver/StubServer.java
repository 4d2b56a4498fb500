// Stand-in for the fitness club's REST backend (the real one can't be had), written for this project.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * An in-memory HTTP server on 127.0.0.1 for every API path the app calls, plus image upload and
 * download, the gym video and the food database file. Run: {@code java
 * stubs/server/stubserver/StubServer.java [port] [seed.json]} from the repository root.
 *
 * <p>Success is {@code {"result":{"data":...}}}; failure is only the HTTP status. Parameters come
 * from the query string and/or a form-encoded body (GET or POST); times are epoch seconds; the
 * session is the {@code SID} cookie set by login, register and SMS verify. Spans of the
 * get-by-range calls are days. Card types: 0 period pass, 1 private-lesson count, 2 private stored
 * value (cents; a lesson costs the coach's price), 3 group-lesson count, 4 group stored value (cents;
 * the lesson's price), 5 period pass that includes group lessons. A period pass's remain is its
 * days left.
 */
public class StubServer {

  private static final byte[] KEY = "jhjkEverydayKey1".getBytes(UTF_8);
  private static final byte[] IV = "jhjkEverydayIv01".getBytes(UTF_8);
  private static final ZoneId ZONE = ZoneId.systemDefault();
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Set<String> URL_KEYS = Set.of("img", "logo", "head", "chead", "video");
  private static final long DAY = 86400;

  private final HttpServer http;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private final String base;
  private final Path seedFile;
  private final Map<String, Route> routes = new HashMap<>();
  private List<M> gyms, rooms, coaches, users, cards, lessons, groupLessons, notices, locations,
      schedules, products, plans;
  private final List<M> bookings = new ArrayList<>(), signs = new ArrayList<>(),
      steps = new ArrayList<>(), waters = new ArrayList<>(), workouts = new ArrayList<>(),
      diets = new ArrayList<>(), health = new ArrayList<>(), tries = new ArrayList<>(),
      suggestions = new ArrayList<>();
  private final Map<String, Integer> sessions = new HashMap<>();
  private final Map<String, M> sms = new HashMap<>(), uploads = new HashMap<>();
  private final Map<String, byte[]> images = new HashMap<>(), seedImages = new HashMap<>();
  private final List<M> pushIds = new ArrayList<>();
  private final byte[] video;
  private int roomVersion, coachVersion, foodDbVersion, lastId = 1000;
  private String foodDbPath;

  public static void main(String[] args) {
    String seed = args.length > 1 ? args[1] : "stubs/server/seed.json";
    StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, seed);
    System.out.println("StubServer listening on " + s.baseUrl() + " (seed " + seed + ")");
  }

  /** Loads the seed and starts listening on 127.0.0.1:port (0 = any free port). */
  public static StubServer start(int port, String seedPath) {
    try {
      Path seed = Path.of(seedPath == null ? "stubs/server/seed.json" : seedPath);
      HttpServer http = HttpServer.create(
          new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
      StubServer s = new StubServer(http, (M) Json.parse(Files.readString(seed)), seed);
      http.start();
      return s;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public String baseUrl() {
    return base;
  }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
  }

  /** The last SMS code sent to the phone, or null. */
  public synchronized String lastSmsCode(String phone) {
    M c = sms.get(phone);
    return c == null ? null : c.s("code");
  }

  /** The stored records of one list ("steps", "waters", "users", ...) as JSON, for tests. */
  public synchronized String records(String list) {
    try {
      return new String(json(StubServer.class.getDeclaredField(list).get(this)), UTF_8);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(list, e);
    }
  }

  private StubServer(HttpServer http, M seed, Path seedFile) {
    this.http = http;
    this.seedFile = seedFile;
    base = "http://127.0.0.1:" + http.getAddress().getPort();
    video = HexFormat.of().parseHex("000000186674797069736f6d0000020069736f6d6d7034310000000866726565"); // ftyp + free
    load(seed);
    routes();
    http.setExecutor(pool);
    http.createContext("/", this::handle);
  }

  // ---------------------------------------------------------------- seed

  private void load(M seed) {
    long now = now();
    roomVersion = seed.i("roomVersion");
    coachVersion = seed.i("coachVersion");
    if (seed.get("foodDb") instanceof M db) {
      foodDbPath = db.s("path");
      foodDbVersion = db.i("version");
    }
    collectImages(seed);
    gyms = seed.l("gyms");
    for (M g : gyms) {
      g.w("open_time", at(0, (String) g.remove("open"))).w("close_time", at(0, (String) g.remove("close")));
    }
    rooms = seed.l("rooms");
    coaches = seed.l("coaches");
    users = seed.l("users");
    users.forEach(StubServer::userDefaults);
    cards = seed.l("cards");
    for (M k : cards) {
      long start = at(k.n("start_day"), "00:00"), end = at(k.n("end_day"), "23:59");
      k.w("start_time", start).w("end_time", end).w("timestamp", start).w("last_modify", start);
      k.putIfAbsent("is_canceled", 0L);
      k.remove("start_day");
      k.remove("end_day");
    }
    lessons = seed.l("lessons");
    for (M l : lessons) {
      long st = at(day(l), l.s("time")), en = st + l.n("minutes") * 60, rec = en + 600;
      List<M> photos = new ArrayList<>();
      for (Object p : l.l("photos")) photos.add(new M().w("lid", l.n("id")).w("img", p));
      l.w("start_time", st).w("end_time", en).w("record_time", rec)
          .w("confirm_time", l.b("confirmed") ? rec + 3600 : 0L).w("photos", photos);
      book(booking(l.n("uid"), l.n("cid"), l.n("gid"), st, en, 0, l.n("card"), 1).w("lid", l.n("id")));
      for (String k : List.of("day", "week_day", "time", "minutes", "confirmed", "card")) l.remove(k);
    }
    for (M b : seed.<M>l("bookings")) {
      long st = at(day(b), b.s("time"));
      book(booking(b.n("uid"), b.n("cid"), b.n("gid"), st, st + b.n("minutes") * 60, 0, b.n("card"), 0));
    }
    groupLessons = seed.l("groupLessons");
    for (M g : groupLessons) {
      long st = g.get("in_minutes") != null ? (now / 60 + g.n("in_minutes")) * 60 : at(g.n("day"), g.s("time"));
      g.w("start_time", st).w("end_time", st + g.n("minutes") * 60);
      g.putIfAbsent("is_add_lesson", 0L);
      for (Object uid : g.l("stus")) {
        book(booking(((Number) uid).longValue(), g.n("cid"), g.n("gid"), st, st + g.n("minutes") * 60, g.n("id"), 0, 0));
      }
      for (String k : List.of("day", "time", "minutes", "in_minutes", "stus")) g.remove(k);
    }
    notices = seed.l("notices");
    for (M n : notices) {
      n.w("timestamp", Math.min(now, at(n.n("day"), "09:00")));
      n.remove("day");
      n.putIfAbsent("img", null);
      n.putIfAbsent("detail", "");
    }
    locations = seed.l("locations");
    schedules = seed.l("schedules");
    for (M c : schedules) {
      c.w("start_time", at(0, (String) c.remove("start"))).w("end_time", at(0, (String) c.remove("end")));
    }
    products = seed.l("products");
    for (M p : products) p.w("timestamp", now + p.n("day") * DAY).w("clicks", 0L).remove("day");
    plans = seed.l("plans");
    for (M p : plans) p.w("timestamp", weekStart());
    for (M s : seed.<M>l("signs")) {
      for (Object d : s.l("days")) {
        signs.add(new M().w("uid", s.n("uid")).w("gid", s.n("gid"))
            .w("time", Math.min(now, at(((Number) d).longValue(), "07:30"))));
      }
    }
    for (M s : seed.<M>l("steps")) {
      steps.add(new M().w("id", id()).w("uid", s.n("uid")).w("start_time", at(0, "00:00"))
          .w("seconds", s.n("seconds")).w("count", s.n("count")));
    }
  }

  /** Every seed string "images/<name>" is served as a small generated PNG. */
  private void collectImages(Object v) {
    if (v instanceof Map<?, ?> m) m.values().forEach(this::collectImages);
    else if (v instanceof Collection<?> c) c.forEach(this::collectImages);
    else if (v instanceof String s && s.startsWith("images/")) {
      String key = s.substring(7);
      BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
      int rgb = 0x303030 | (key.hashCode() & 0xbfbfbf);
      for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        ImageIO.write(img, "png", out);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      seedImages.put(key, out.toByteArray());
    }
  }

  // ---------------------------------------------------------------- routes

  private void on(String path, Route r) {
    routes.put(path, r);
  }

  private void routes() {
    // accounts and SMS
    on("/users/login", r -> {
      M u = find(users, "phone", r.s("name"));
      if (u == null) throw new Fail(403);
      checkPassword(u, r.s("password"));
      r.login(u.i("id"));
      return userOut(u);
    });
    on("/users/register", r -> {
      String phone = r.s("name"), pw = decrypt(r.s("password"));
      if (!phone.matches("1\\d{10}")) throw new Fail(403);
      if (find(users, "phone", phone) != null) throw new Fail(409);
      if (pw.isEmpty()) throw new Fail(400);
      M u = userDefaults(new M().w("id", (long) id()).w("phone", phone).w("password", pw));
      users.add(u);
      r.login(u.i("id"));
      return new M().w("uid", u.n("id"));
    });
    on("/users/logout", r -> {
      sessions.remove(r.sid());
      r.ex.getResponseHeaders().add("Set-Cookie", "SID=; Path=/; Max-Age=0");
      return new M();
    });
    on("/users/PasswordReset", r -> {
      M u = r.user();
      String pw = decrypt(r.s("new"));
      if (pw.isEmpty()) throw new Fail(400);
      if (now() - u.n("_verifiedAt") > 900) throw new Fail(409);
      u.w("password", pw).w("_verifiedAt", 0L).w("_fails", 0L).w("_lockedUntil", 0L);
      return new M();
    });
    on("/users/passwordModify", r -> {
      M u = r.user();
      String pw = decrypt(r.s("new"));
      if (pw.isEmpty()) throw new Fail(400);
      checkPassword(u, r.s("old"));
      u.put("password", pw);
      return new M();
    });
    on("/userProfiles/view", r -> {
      M u = r.user();
      if (u.n("role") != 1) throw new Fail(403);
      return userOut(u);
    });
    on("/userProfiles/update", r -> {
      M u = r.user();
      M changes = new M();
      for (String k : List.of("nickname", "target_addition", "id_card")) {
        if (r.p(k) != null) changes.put(k.equals("target_addition") ? "target_Addition" : k, r.p(k));
      }
      for (String k : List.of("birthday", "height", "occupation", "target")) {
        if (r.p(k) != null) changes.put(k, r.n(k));
      }
      String male = r.p("ismale");
      if (male != null) {
        if (!male.matches("0|1|true|false")) throw new Fail(400);
        changes.put("ismale", male.equals("1") || male.equals("true"));
      }
      u.putAll(changes);
      return userOut(u);
    });
    on("/shortmsgs/authcode", r -> {
      String phone = r.s("phone");
      if (find(users, "phone", phone) == null) throw new Fail(409);
      M c = sms.computeIfAbsent(phone, k -> new M());
      String today = LocalDate.now(ZONE).toString();
      if (!today.equals(c.s("day"))) c.w("day", today).w("sent", 0L);
      if (c.n("sent") >= 10) throw new Fail(410);
      String code = String.format("%04d", RANDOM.nextInt(10000));
      c.w("sent", c.n("sent") + 1).w("code", code).w("at", now()).w("tries", 0L).w("used", false);
      System.out.println("SMS code for " + phone + ": " + code);
      return new M();
    });
    on("/shortmsgs/verify", r -> {
      String phone = r.s("phone"), code = r.s("authCode");
      M c = sms.get(phone), u = find(users, "phone", phone);
      if (c == null || u == null || c.b("used") || now() - c.n("at") > 600 || c.n("tries") >= 5) {
        throw new Fail(410);
      }
      if (!code.equals(c.s("code"))) {
        c.put("tries", c.n("tries") + 1);
        throw new Fail(409);
      }
      c.put("used", true);
      u.w("is_verified", true).w("_verifiedAt", now());
      r.login(u.i("id"));
      return new M().w("uid", u.n("id"));
    });
    on("/imgs/applyUpload", r -> {
      M up = new M().w("uid", (long) r.uid()).w("type", r.n("type")).w("token", hex(16));
      if (up.n("type") == 4) {
        up.w("tid", r.n("tid")).w("timestamp", r.n("timestamp"));
        if (up.n("tid") < 1 || up.n("tid") > 4) throw new Fail(400);
      } else if (up.n("type") != 1) {
        throw new Fail(400);
      }
      String key = hex(8) + ".jpg";
      uploads.put(key, up);
      return new M().w("key", key).w("token", up.s("token"))
          .w("uploadBase", base + "/upload").w("imageBase", base + "/images/");
    });

    // gyms, rooms, coaches
    on("/gyms/view", r -> gym(r, 409));
    on("/gyms/listMineByGroup", r -> {
      List<M> mine = gymsOf(r.n("group_id"), r.uid(), true);
      if (mine.isEmpty()) throw new Fail(409);
      return mine;
    });
    on("/gyms/listOtherByGroup", r -> {
      List<M> other = gymsOf(r.n("group_id"), r.uid(), false);
      int from = (int) Math.min(other.size(), Math.max(1, r.n("start", 1)) - 1);
      return other.subList(from, (int) Math.min(other.size(), from + Math.max(0, r.n("span", 20))));
    });
    on("/gymRooms/getVersion", r -> new M().w("version", roomVersion).w("gid", gym(r, 409).n("id")));
    on("/gymRooms/get", r -> where(rooms, "gid", gym(r, 409).n("id")));
    on("/coaches/getVersion", r -> new M().w("version", coachVersion).w("gid", gym(r, 409).n("id")));
    on("/coaches/get", r -> where(coaches, "gid", gym(r, 400).n("id")));
    on("/coaches/my", r -> {
      M c = find(coaches, "id", r.user().n("coach"));
      if (c == null || c.n("gid") != gym(r, 400).n("id")) throw new Fail(409);
      return c;
    });
    on("/coaches/listStar", r -> {
      List<M> cids = new ArrayList<>();
      for (M c : where(coaches, "gid", gym(r, 400).n("id"))) {
        if (c.b("star")) cids.add(new M().w("cid", c.n("id")));
      }
      return new M().w("version", coachVersion).w("cids", cids);
    });

    // private coach bookings
    on("/coachTimes/reserveWithCard", this::reserveCoach);
    on("/coachTimes/getNearestCoach", r -> {
      M u = r.user();
      long uid = u.n("id"), gid = gym(r, 400).n("id"), s = r.n("start_time"), e = r.n("end_time");
      M next = null;
      for (M b : bookings) {
        if (b.n("uid") == uid && b.n("gid") == gid && b.n("item") == 0 && in(b, s, e)
            && b.n("end_time") > now() && (next == null || b.n("start_time") < next.n("start_time"))) {
          next = b;
        }
      }
      if (next == null) {
        M mine = find(coaches, "id", u.n("coach"));
        throw new Fail(mine != null && mine.n("gid") == gid ? 409 : 403);
      }
      M coach = find(coaches, "id", next.n("cid"));
      return new M().w("coach", coach).w("lessons", coachTimes(coach.n("id"), s, e, uid, false));
    });
    on("/coachTimes/newGet", r -> {
      long uid = r.uid();
      M coach = find(coaches, "id", r.n("cid"));
      if (coach == null) throw new Fail(400);
      return coachTimes(coach.n("id"), r.n("start_time"), r.n("end_time"), uid, true);
    });
    on("/coachTimes/newUnreserve", r -> {
      M b = find(bookings, "id", r.n("id"));
      if (b == null || b.n("uid") != r.uid()) throw new Fail(409);
      cancel(b, 406, 403);
      return b.n("id");
    });
    on("/coachTimes/getCoachPricesWithTime", r -> {
      long uid = r.uid(), gid = gym(r, 400).n("id"), at = r.n("end_time");
      M coach = find(coaches, "id", r.n("cid"));
      if (coach == null || coach.n("gid") != gid) throw new Fail(400);
      List<M> mine = cardsOf(uid, gid), usable = new ArrayList<>();
      if (mine.isEmpty()) throw new Fail(409);
      boolean expiredUnused = false;
      for (M k : mine) {
        long cost = k.n("type") == 1 ? 1 : k.n("type") == 2 ? coach.n("price") : -1;
        if (cost < 0) continue;
        if (usable(k, at) && remain(k) >= cost) usable.add(cardOut(k).w("cost", cost));
        else if (k.n("is_canceled") == 0 && k.n("end_time") <= now() && k.n("total") > k.n("learnt")) {
          expiredUnused = true;
        }
      }
      if (usable.isEmpty() && expiredUnused) throw new Fail(414);
      return usable;
    });
    on("/memberCards/getAll", r -> {
      List<M> out = new ArrayList<>();
      for (M k : cardsOf(r.uid(), gym(r, 400).n("id"))) out.add(cardOut(k));
      if (out.isEmpty()) throw new Fail(409);
      return out;
    });

    // lesson records, group lessons, trials
    on("/lessons/get", r -> {
      long uid = r.uid(), gid = gym(r, 400).n("id"), from = r.n("start", 0), span = r.n("span", 30);
      if (r.n("uid", uid) != uid) throw new Fail(400);
      long total = 0, learnt = 0, remain = 0, money = 0;
      for (M k : cardsOf(uid, gid)) {
        if (!usable(k, now())) continue;
        if (k.n("type") == 1) {
          total += k.n("total");
          learnt += k.n("learnt");
          remain += remain(k);
        } else if (k.n("type") == 2) {
          money += remain(k);
        }
      }
      List<M> records = new ArrayList<>();
      for (M l : lessons) if (l.n("uid") == uid && l.n("gid") == gid && l.n("id") >= from) records.add(l);
      records.sort(Comparator.comparingLong(l -> l.n("id")));
      return new M().w("total", total).w("learnt", learnt).w("remain", remain).w("remain_money", money)
          .w("records", records.subList(0, (int) Math.max(0, Math.min(span, records.size()))));
    });
    on("/groupLessons/getGroupLessons", r -> {
      long uid = r.uid(), gid = gym(r, 400).n("id"), s = r.n("start"), e = r.n("end");
      List<M> out = new ArrayList<>();
      for (M g : groupLessons) if (g.n("gid") == gid && in(g, s, e)) out.add(groupOut(g, uid));
      out.sort(Comparator.comparingLong(g -> g.n("start_time")));
      return out;
    });
    on("/groupLessons/reserveGroupLesson", this::reserveGroup);
    on("/groupLessons/unreserveGroupLesson", r -> {
      long uid = r.uid();
      gym(r, 400);
      M b = find(bookings, "id", r.n("ctid"));
      if (b == null || b.n("uid") != uid || b.n("item") != r.n("item_id")) throw new Fail(400);
      cancel(b, 411, 410);
      return new M().w("item_id", b.n("item"));
    });
    on("/tryRequests/add", r -> {
      long uid = r.uid(), gid = gym(r, 400).n("id"), cid = r.n("cid", 0), now = now();
      M coach = find(coaches, "id", cid);
      if (cid != 0 && (coach == null || coach.n("gid") != gid)) throw new Fail(403);
      for (M t : tries) if (t.n("uid") == uid && now - t.n("timestamp") < 180 * DAY) throw new Fail(409);
      M t = new M().w("id", id()).w("uid", uid).w("gid", gid).w("cid", cid).w("timestamp", now).w("try_timestamp", 0L);
      tries.add(t);
      return t;
    });
    on("/tryRequests/get", r -> {
      long uid = r.uid(), gid = gym(r, 400).n("id");
      M last = null;
      for (M t : tries) if (t.n("uid") == uid && t.n("gid") == gid) last = t;
      if (last == null) throw new Fail(409);
      return last;
    });

    // notices, timetable, shop, suggestions
    on("/notices/get", r -> {
      List<M> out = where(notices, "gid", gym(r, 400).n("id"));
      out.sort(Comparator.comparingLong((M n) -> n.n("timestamp")).reversed());
      return out;
    });
    on("/schedules/get", r -> where(schedules, "gid", gym(r, 409).n("id")));
    on("/schedules/listLocation", r -> where(locations, "gid", gym(r, 409).n("id")));
    on("/products/get", r -> {
      r.uid();
      return products;
    });
    on("/products/click", r -> {
      gym(r, 400);
      M p = find(products, "id", r.n("pid"));
      if (p == null) throw new Fail(400);
      p.put("clicks", p.n("clicks") + 1);
      return new M().w("id", p.n("id")).w("clicks", p.n("clicks"));
    });
    on("/suggestions/add", r -> {
      long uid = r.uid(), gid = gym(r, 400).n("id");
      String content = r.s("content");
      if (content.length() > 500 || r.n("send_uid", uid) != uid) throw new Fail(400);
      M s = new M().w("id", id()).w("uid", uid).w("gid", gid).w("content", content).w("timestamp", now());
      suggestions.add(s);
      return new M().w("id", s.n("id"));
    });

    // body measurements
    on("/healthRecords/add", r -> {
      long uid = r.uid(), ts = r.n("timestamp");
      String mac = r.s("dev_mac");
      List<Object> items = jsonList(r.s("items"));
      for (M h : health) if (h.n("uid") == uid && h.n("timestamp") == ts) throw new Fail(409);
      health.add(new M().w("uid", uid).w("dev_mac", mac).w("timestamp", ts).w("items", items));
      return new M().w("timestamp", ts);
    });
    on("/healthRecords/get", r -> {
      long me = r.uid(), uid = r.n("uid", me);
      if (find(users, "id", uid) == null) throw new Fail(409);
      if (uid != me) throw new Fail(403);
      return new M().w("records", range(health, uid, "timestamp", r.n("start", 0), r.n("span", 0)));
    });
    on("/healthRecords/delete", r -> {
      long uid = r.uid(), ts = r.n("timestamp");
      if (r.n("uid", uid) != uid) throw new Fail(400);
      if (!health.removeIf(h -> h.n("uid") == uid && h.n("timestamp") == ts)) throw new Fail(409);
      return new M().w("timestamp", ts);
    });

    // steps and signs
    on("/steps/record", r -> {
      long uid = r.uid(), start = r.n("start_time"), count = r.n("count"), seconds = r.n("seconds", 0);
      if (count < 0 || seconds < 0) throw new Fail(400);
      M s = null;
      for (M x : steps) if (x.n("uid") == uid && x.n("start_time") == start) s = x;
      if (s == null) steps.add(s = new M().w("id", id()).w("uid", uid).w("start_time", start));
      s.w("seconds", seconds).w("count", count);
      return new M().w("id", s.n("id"));
    });
    on("/steps/get", r -> {
      long uid = r.uid();
      if (r.n("uid", uid) != uid) throw new Fail(403);
      return range(steps, uid, "start_time", 0, 0);
    });
    on("/steps/tops", r -> {
      long gid = gym(r, 400).n("id"), today = at(0, "00:00");
      Map<Long, Long> counts = new HashMap<>();
      for (M s : steps) {
        if (s.n("start_time") >= today && !cardsOf(s.n("uid"), gid).isEmpty()) {
          counts.merge(s.n("uid"), s.n("count"), Long::sum);
        }
      }
      return ranking(counts, "name");
    });
    on("/signs/getWeekCount", r -> weekSigns(gym(r, 400).n("id")).getOrDefault((long) r.uid(), 0L));
    on("/signs/tops", r -> {
      Map<Long, Long> counts = weekSigns(gym(r, 400).n("id"));
      return new M().w("users", ranking(counts, "nickname")).w("my", counts.getOrDefault((long) r.uid(), 0L));
    });

    // diet records
    on("/dietRecords/add", r -> {
      long uid = ownUid(r);
      M d = diet(uid, r.n("tid"), r.n("timestamp"), true);
      for (Object o : jsonList(r.s("items"))) {
        if (!(o instanceof M item) || item.get("fid") == null || item.get("count") == null) throw new Fail(400);
        M old = find(d.l("items"), "fid", item.n("fid"));
        if (old == null) d.<M>l("items").add(old = new M().w("fid", item.n("fid")));
        old.put("count", item.n("count"));
      }
      return new M().w("id", d.n("id"));
    });
    on("/dietRecords/get", r -> new M().w("records",
        range(diets, ownUid(r), "timestamp", r.n("start_time", 0), r.n("span", 0))));
    on("/dietRecords/itemdelete", r -> {
      M d = diet(r.uid(), r.n("tid"), r.n("timestamp"), false);
      long fid = r.n("fid");
      if (!d.<M>l("items").removeIf(i -> i.n("fid") == fid)) throw new Fail(409);
      return new M().w("id", d.n("id"));
    });
    on("/dietRecords/photodelete", r -> {
      M d = diet(r.uid(), r.n("tid"), r.n("timestamp"), false);
      String img = r.s("img"), rel = img.startsWith(base + "/") ? img.substring(base.length() + 1) : img;
      if (!d.<M>l("photos").removeIf(p -> p.s("img").equals(rel))) throw new Fail(409);
      images.remove(rel.substring(rel.lastIndexOf('/') + 1));
      return new M().w("id", d.n("id"));
    });

    // workouts, plans, water
    on("/workoutRecords/add", r -> {
      long uid = ownUid(r), ts = r.n("timestamp");
      List<M> added = new ArrayList<>();
      for (Object o : jsonList(r.s("workouts"))) {
        if (!(o instanceof M w) || w.get("tid") == null || w.get("count") == null) throw new Fail(400);
        added.add(new M().w("id", (long) id()).w("tid", w.n("tid")).w("count", w.s("count")));
      }
      M rec = null;
      for (M w : workouts) if (w.n("uid") == uid && w.n("timestamp") == ts) rec = w;
      if (rec == null) workouts.add(rec = new M().w("uid", uid).w("timestamp", ts).w("workouts", new ArrayList<M>()));
      rec.<M>l("workouts").addAll(added);
      return new M().w("workouts", added);
    });
    on("/workoutRecords/get", r -> new M().w("records",
        range(workouts, ownUid(r), "timestamp", r.n("start", 0), r.n("span", 0))));
    on("/workoutRecords/update", r -> {
      M item = workoutItem(r.uid(), r.n("id"));
      item.put("count", r.s("count"));
      return item;
    });
    on("/workoutRecords/delete", r -> {
      long uid = r.uid();
      M item = workoutItem(uid, r.n("id"));
      for (M w : workouts) if (w.n("uid") == uid) w.l("workouts").remove(item);
      workouts.removeIf(w -> w.l("workouts").isEmpty());
      return new M().w("id", item.n("id"));
    });
    on("/workoutPlans/get", r -> {
      long uid = r.uid(), gid = gym(r, 409).n("id");
      if (r.n("uid", uid) != uid) throw new Fail(403);
      List<M> out = new ArrayList<>();
      for (M p : plans) if (p.n("uid") == uid && p.n("gid") == gid) out.add(p);
      return out;
    });
    on("/waters/update", r -> {
      long value = r.n("value");
      if (value < 0) throw new Fail(400);
      M w = new M().w("uid", (long) r.uid()).w("value", value).w("timestamp", now());
      waters.add(w);
      return w;
    });
    on("/waters/get", r -> {
      long uid = r.uid(), start = r.n("start_time", 0);
      return range(waters, uid, "timestamp", start > 100_000_000_000L ? start / 1000 : start, 0);
    });

    // push ids and the food database
    on("/remotePushes/uploadInfo", r -> {
      int uid = r.uid();
      String cid = r.s("cid");
      if (r.n("type") != 1002) throw new Fail(403);
      pushIds.add(new M().w("uid", (long) uid).w("cid", cid));
      return new M().w("uid", (long) uid).w("cid", cid);
    });
    on("/foodsportDbs/getNewDb", r -> {
      long version = r.n("version");
      if (foodDb() == null || foodDbVersion <= version) throw new Fail(409);
      return new M().w("version", foodDbVersion).w("url", base + "/files/foodSportDb");
    });
  }

  // ---------------------------------------------------------------- bookings

  private Object reserveCoach(Req r) {
    long uid = r.uid(), gid = gym(r, 400).n("id"), st = r.n("start_time"), en = r.n("end_time");
    long cardId = r.n("member_card_id"), now = now();
    if (r.n("uid", uid) != uid || en <= st) throw new Fail(400);
    M coach = find(coaches, "id", r.n("cid"));
    if (coach == null || coach.n("gid") != gid) throw new Fail(413);
    long cid = coach.n("id");
    for (M b : bookings) { // the same request arriving again
      if (b.n("uid") == uid && b.n("cid") == cid && b.n("item") == 0 && b.n("start_time") == st && b.n("end_time") == en) {
        return flat(b);
      }
    }
    if (st < now + 2 * 3600) throw new Fail(403);
    if (st > now + 72 * 3600) throw new Fail(411);
    for (M b : bookings) if (b.n("cid") == cid && b.n("item") == 0 && overlaps(b, st, en)) throw new Fail(412);
    for (M g : groupLessons) if (g.n("cid") == cid && overlaps(g, st, en)) throw new Fail(412);
    if (tooMany(uid, st, en, false)) throw new Fail(406);
    M card = find(cards, "id", cardId);
    if (card == null || card.n("uid") != uid || card.n("gid") != gid) throw new Fail(400);
    long cost = card.n("type") == 1 ? 1 : card.n("type") == 2 ? coach.n("price") : -1;
    if (cost < 0 || !usable(card, en) || remain(card) < cost) throw new Fail(402);
    card.w("learnt", card.n("learnt") + cost).w("last_modify", now);
    return flat(book(booking(uid, cid, gid, st, en, 0, card.n("id"), cost)));
  }

  private Object reserveGroup(Req r) {
    long uid = r.uid(), gid = gym(r, 400).n("id");
    M g = find(groupLessons, "id", r.n("item_id"));
    if (g == null || g.n("gid") != gid) throw new Fail(400);
    long st = g.n("start_time"), en = g.n("end_time");
    List<M> booked = groupBookings(g);
    for (M b : booked) if (b.n("uid") == uid) return new M().w("item_id", g.n("id")).w("ctid", b.n("id"));
    if (g.n("is_add_lesson") > 0) throw new Fail(411);
    if (st < now() + 2 * 3600) throw new Fail(410);
    if (booked.size() >= g.n("max_book")) throw new Fail(409);
    if (tooMany(uid, st, en, true)) throw new Fail(408);
    M pay = null;
    long cost = 0;
    for (long type : new long[]{5, 3, 4}) { // a pass first, then a count card, then stored value
      for (M k : cardsOf(uid, gid)) {
        long c = type == 5 ? 0 : type == 3 ? 1 : g.n("price");
        if (pay == null && k.n("type") == type && usable(k, en) && remain(k) >= c) {
          pay = k;
          cost = c;
        }
      }
    }
    if (pay == null) throw new Fail(402);
    pay.w("learnt", pay.n("learnt") + cost).w("last_modify", now());
    M b = book(booking(uid, g.n("cid"), gid, st, en, g.n("id"), pay.n("id"), cost));
    return new M().w("item_id", g.n("id")).w("ctid", b.n("id"));
  }

  /** Cancels a booking, refunding its card: a recorded lesson gives addedCode, under 2 h lateCode. */
  private void cancel(M b, int addedCode, int lateCode) {
    M g = find(groupLessons, "id", b.n("item"));
    if (b.n("lid") > 0 || (g != null && g.n("is_add_lesson") > 0)) throw new Fail(addedCode);
    if (b.n("start_time") < now() + 2 * 3600) throw new Fail(lateCode);
    M card = find(cards, "id", b.n("card"));
    if (card != null) card.w("learnt", card.n("learnt") - b.n("charge")).w("last_modify", now());
    bookings.remove(b);
  }

  /** One private booking a day; a group one must not clash; at most 4 of the kind within 7 days. */
  private boolean tooMany(long uid, long st, long en, boolean group) {
    int near = 0;
    LocalDate day = date(st);
    for (M b : bookings) {
      if (b.n("uid") != uid) continue;
      boolean isGroup = b.n("item") > 0;
      if (group ? overlaps(b, st, en) : !isGroup && date(b.n("start_time")).equals(day)) return true;
      if (isGroup == group && Math.abs(b.n("start_time") - st) < 7 * DAY) near++;
    }
    return near >= 4;
  }

  /** A booking: item is the group lesson id (0: private); card and charge are what it paid with. */
  private static M booking(long uid, long cid, long gid, long st, long en, long item, long card, long charge) {
    return new M().w("id", 0L).w("uid", uid).w("cid", cid).w("gid", gid).w("start_time", st)
        .w("end_time", en).w("item", item).w("card", card).w("charge", charge).w("lid", 0L);
  }

  private M book(M b) {
    bookings.add(b.w("id", (long) id()));
    return b;
  }

  /** A coach's times in [s, e): private bookings, and each group lesson once (as mine if I booked it). */
  private List<M> coachTimes(long cid, long s, long e, long me, boolean wrapped) {
    List<M> times = new ArrayList<>();
    for (M b : bookings) if (b.n("cid") == cid && in(b, s, e) && (b.n("item") == 0 || b.n("uid") == me)) times.add(b);
    for (M g : groupLessons) {
      if (g.n("cid") == cid && in(g, s, e) && groupBookings(g).stream().noneMatch(b -> b.n("uid") == me)) {
        times.add(booking(0, cid, g.n("gid"), g.n("start_time"), g.n("end_time"), g.n("id"), 0, 0));
      }
    }
    times.sort(Comparator.comparingLong(b -> b.n("start_time")));
    List<M> out = new ArrayList<>();
    for (M b : times) out.add(wrapped ? wrapped(b, me) : flat(b));
    return out;
  }

  private M flat(M b) {
    return new M().w("id", b.n("id")).w("uid", b.n("uid")).w("cid", b.n("cid")).w("gid", b.n("gid"))
        .w("booktype", b.n("item") > 0 ? 2L : 1L).w("start_time", b.n("start_time"))
        .w("end_time", b.n("end_time")).w("member_card_id", b.n("card"));
  }

  private M wrapped(M b, long me) {
    M g = find(groupLessons, "id", b.n("item")), u = find(users, "id", b.n("uid")), card = find(cards, "id", b.n("card"));
    M book = flat(b).w("ltid", g == null ? 0L : g.n("ltid"))
        .w("lesson_type_online_name", g == null ? "私教课" : g.s("lesson_type_online_name"))
        .w("lid", b.n("lid")).w("name", u == null ? "" : u.s("nickname"))
        .w("member_card_name", card == null ? "" : card.s("name")).w("target", u == null ? 0L : u.n("target"))
        .w("is_book_for_group", g == null ? 0L : 1L).w("is_add_group_lesson", g == null ? 0L : g.n("is_add_lesson"))
        .w("schedule_item_id", b.n("item"));
    M out = new M().w("book", book);
    if (b.n("lid") > 0) out.w("record", find(lessons, "id", b.n("lid")));
    if (g != null) out.w("group_lesson", groupOut(g, me));
    return out;
  }

  private List<M> groupBookings(M g) {
    List<M> out = new ArrayList<>();
    for (M b : bookings) if (b.n("item") == g.n("id")) out.add(b);
    return out;
  }

  private M groupOut(M g, long me) {
    M coach = find(coaches, "id", g.n("cid")), mine = null;
    List<M> stus = new ArrayList<>();
    for (M b : groupBookings(g)) {
      M u = find(users, "id", b.n("uid"));
      if (u != null) stus.add(new M().w("uid", u.n("id")).w("nickname", u.s("nickname")).w("img", u.s("img")));
      if (b.n("uid") == me) mine = b;
    }
    return new M(g).w("coach_name", coach == null ? "" : coach.s("name")).w("chead", coach == null ? "" : coach.s("head"))
        .w("is_booked", mine == null ? 0L : 1L).w("ctid", mine == null ? 0L : mine.n("id"))
        .w("stu_count", (long) stus.size()).w("stus", stus);
  }

  // ---------------------------------------------------------------- helpers over the records

  private M userOut(M u) {
    long id = u.n("id"), last = 0;
    for (M s : signs) if (s.n("uid") == id) last = Math.max(last, s.n("time"));
    boolean valid = false;
    for (M k : cards) valid |= k.n("uid") == id && usable(k, now());
    M out = new M().w("id", id).w("uid", id);
    for (String k : List.of("phone", "is_verified", "nickname", "ismale", "height", "birthday",
        "occupation", "target", "target_Addition", "img", "id_card", "role")) {
      out.put(k, u.get(k));
    }
    return out.w("is_valid", valid).w("last_arrive", last);
  }

  private static M userDefaults(M u) {
    for (Object[] d : new Object[][]{{"is_verified", false}, {"nickname", ""}, {"ismale", false},
        {"height", 0L}, {"birthday", 0L}, {"occupation", 0L}, {"target", 0L},
        {"target_Addition", ""}, {"img", ""}, {"id_card", ""}, {"role", 1L}, {"coach", 0L}}) {
      u.putIfAbsent((String) d[0], d[1]);
    }
    return u;
  }

  private void checkPassword(M u, String encrypted) {
    long now = now();
    if (u.n("_lockedUntil") > now) throw new Fail(410);
    if (decrypt(encrypted).equals(u.s("password"))) {
      u.put("_fails", 0L);
      return;
    }
    u.put("_fails", u.n("_fails") + 1);
    if (u.n("_fails") >= 5) { // five wrong in a row lock the account for 10 minutes
      u.w("_fails", 0L).w("_lockedUntil", now + 600);
      throw new Fail(410);
    }
    throw new Fail(403);
  }

  private M gym(Req r, int missing) {
    r.uid();
    M g = find(gyms, "id", r.n("gid"));
    if (g == null) throw new Fail(missing);
    return g;
  }

  private List<M> gymsOf(long group, long uid, boolean mine) {
    List<M> out = new ArrayList<>();
    for (M g : gyms) if (g.n("group_id") == group && cardsOf(uid, g.n("id")).isEmpty() != mine) out.add(g);
    return out;
  }

  private List<M> cardsOf(long uid, long gid) {
    List<M> out = new ArrayList<>();
    for (M k : cards) if (k.n("uid") == uid && k.n("gid") == gid) out.add(k);
    return out;
  }

  private static boolean usable(M k, long at) {
    boolean pass = k.n("type") == 0 || k.n("type") == 5;
    return k.n("is_canceled") == 0 && k.n("end_time") > at && (pass || k.n("total") > k.n("learnt"));
  }

  private static long remain(M k) {
    if (k.n("type") == 0 || k.n("type") == 5) return Math.max(0, (k.n("end_time") - now() + DAY - 1) / DAY);
    return k.n("total") - k.n("learnt");
  }

  private M cardOut(M k) {
    M out = new M(k).w("remain", remain(k)).w("cost", 0L);
    if (k.n("type") == 0 || k.n("type") == 5) {
      long total = (k.n("end_time") - k.n("start_time") + DAY - 1) / DAY;
      out.w("total", total).w("learnt", total - remain(k));
    }
    return out;
  }

  private Map<Long, Long> weekSigns(long gid) {
    Map<Long, Long> counts = new HashMap<>();
    for (M s : signs) if (s.n("gid") == gid && s.n("time") >= weekStart()) counts.merge(s.n("uid"), 1L, Long::sum);
    return counts;
  }

  /** Users ordered by count, most first: {uid, order, <nameKey>, count, img}. */
  private List<M> ranking(Map<Long, Long> counts, String nameKey) {
    List<M> out = new ArrayList<>();
    counts.entrySet().stream().sorted(Map.Entry.<Long, Long>comparingByValue().reversed()
        .thenComparing(Map.Entry.comparingByKey())).forEach(e -> {
      M u = find(users, "id", e.getKey());
      out.add(new M().w("uid", e.getKey()).w("order", out.size() + 1L).w(nameKey, u == null ? "" : u.s("nickname"))
          .w("count", e.getValue()).w("img", u == null ? "" : u.s("img")));
    });
    return out;
  }

  /** The user's records whose time key lies in [start, start + span days) (span <= 0: no end). */
  private static List<M> range(List<M> list, long uid, String key, long start, long span) {
    List<M> out = new ArrayList<>();
    for (M m : list) {
      if (m.n("uid") == uid && m.n(key) >= start && (span <= 0 || m.n(key) < start + span * DAY)) out.add(m);
    }
    out.sort(Comparator.comparingLong(m -> m.n(key)));
    return out;
  }

  /** The uid parameter, when sent, must be the session's user. */
  private static long ownUid(Req r) {
    long uid = r.uid();
    if (r.n("uid", uid) != uid) throw new Fail(403);
    return uid;
  }

  private M diet(long uid, long tid, long ts, boolean create) {
    if (tid < 1 || tid > 4) throw new Fail(400);
    for (M d : diets) if (d.n("uid") == uid && d.n("tid") == tid && d.n("timestamp") == ts) return d;
    if (!create) throw new Fail(409);
    M d = new M().w("id", (long) id()).w("uid", uid).w("tid", tid).w("timestamp", ts)
        .w("items", new ArrayList<M>()).w("photos", new ArrayList<M>());
    diets.add(d);
    return d;
  }

  private M workoutItem(long uid, long id) {
    for (M w : workouts) if (w.n("uid") == uid) for (M i : w.<M>l("workouts")) if (i.n("id") == id) return i;
    throw new Fail(409);
  }

  // ---------------------------------------------------------------- files, images, uploads

  private byte[] image(String key) {
    byte[] b = images.containsKey(key) ? images.get(key) : seedImages.get(key);
    if (b == null || b.length == 0) throw new Fail(404);
    return b;
  }

  private Path foodDb() {
    if (foodDbPath == null || foodDbPath.isEmpty()) return null;
    Path root = seedFile.toAbsolutePath().normalize();
    for (int i = 0; i < 3 && root.getParent() != null; i++) root = root.getParent(); // <root>/stubs/server/seed.json
    for (Path p : List.of(Path.of(foodDbPath), root.resolve(foodDbPath))) if (Files.isRegularFile(p)) return p;
    return null;
  }

  /** The food database as the Base64 text of its AES cipher, as AesCipher.decryptEncoded reads it. */
  private byte[] foodDbEncrypted() throws Exception {
    Path p = foodDb();
    if (p == null) throw new Fail(404);
    return Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, Files.readAllBytes(p)));
  }

  /** The storage upload: multipart parts key, token and file. */
  private M upload(HttpExchange ex, byte[] body) {
    if (!ex.getRequestMethod().equals("POST")) throw new Fail(405);
    Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
    String key = parts.containsKey("key") ? new String(parts.get("key"), UTF_8).trim() : "";
    String token = parts.containsKey("token") ? new String(parts.get("token"), UTF_8).trim() : "";
    M up = uploads.get(key);
    if (up == null || !parts.containsKey("file")) throw new Fail(400);
    if (!up.s("token").equals(token)) throw new Fail(401);
    uploads.remove(key);
    images.put(key, parts.get("file"));
    if (up.n("type") == 1) {
      M u = find(users, "id", up.n("uid"));
      if (u != null) u.put("img", "images/" + key);
    } else {
      diet(up.n("uid"), up.n("tid"), up.n("timestamp"), true).<M>l("photos").add(new M().w("img", "images/" + key));
    }
    return new M().w("key", key);
  }

  private static Map<String, byte[]> multipart(String type, byte[] body) {
    int at = type == null ? -1 : type.indexOf("boundary=");
    if (at < 0 || !type.startsWith("multipart/form-data")) throw new Fail(400);
    String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
    byte[] delim = ("--" + boundary).getBytes(ISO_8859_1), blank = "\r\n\r\n".getBytes(ISO_8859_1);
    Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
    Map<String, byte[]> parts = new HashMap<>();
    for (int pos = indexOf(body, delim, 0), next; pos >= 0; pos = next) {
      int headEnd = indexOf(body, blank, pos);
      next = indexOf(body, delim, pos + delim.length);
      if (headEnd < 0 || next < 0 || headEnd > next) break;
      Matcher m = name.matcher(new String(body, pos, headEnd - pos, ISO_8859_1));
      if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)));
    }
    return parts;
  }

  private static int indexOf(byte[] a, byte[] b, int from) {
    outer:
    for (int i = from; i <= a.length - b.length; i++) {
      for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
      return i;
    }
    return -1;
  }

  // ---------------------------------------------------------------- HTTP

  private void handle(HttpExchange ex) throws IOException {
    int code = 200;
    byte[] out;
    String type = "application/json; charset=utf-8";
    try {
      String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
      byte[] body = ex.getRequestBody().readAllBytes();
      if (!method.equals("GET") && !method.equals("POST")) throw new Fail(405);
      synchronized (this) {
        if (path.startsWith("/images/")) {
          out = image(path.substring(8));
          type = out[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
        } else if (path.equals("/files/gym.mp4")) {
          out = video;
          type = "video/mp4";
        } else if (path.equals("/files/foodSportDb")) {
          out = foodDbEncrypted();
          type = "text/plain";
        } else if (path.equals("/upload")) {
          out = json(upload(ex, body));
        } else {
          Route route = routes.get(path);
          if (route == null) throw new Fail(404);
          out = json(new M().w("result", new M().w("data", route.run(new Req(ex, body)))));
        }
      }
    } catch (Fail f) {
      code = f.code;
      out = ("{\"status\":" + code + "}").getBytes(UTF_8);
    } catch (Exception e) {
      e.printStackTrace();
      code = 500;
      out = "{\"status\":500}".getBytes(UTF_8);
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }

  private interface Route {
    Object run(Req r) throws Exception;
  }

  private static final class Fail extends RuntimeException {
    final int code;

    Fail(int code) {
      super("HTTP " + code, null, false, false);
      this.code = code;
    }
  }

  /** One API request: its parameters (query string and form body) and its session. */
  private final class Req {
    final HttpExchange ex;
    final Map<String, String> params = new HashMap<>();

    Req(HttpExchange ex, byte[] body) {
      this.ex = ex;
      form(ex.getRequestURI().getRawQuery());
      String type = ex.getRequestHeaders().getFirst("Content-Type");
      if (type == null || type.startsWith("application/x-www-form-urlencoded")) form(new String(body, UTF_8));
    }

    private void form(String query) {
      if (query == null) return;
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        if (pair.isEmpty()) continue;
        params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
      }
    }

    String p(String k) {
      return params.get(k);
    }

    String s(String k) {
      String v = params.get(k);
      if (v == null || v.isEmpty()) throw new Fail(400);
      return v;
    }

    long n(String k) {
      try {
        return Long.parseLong(s(k).trim());
      } catch (NumberFormatException e) {
        throw new Fail(400);
      }
    }

    long n(String k, long otherwise) {
      return params.get(k) == null || params.get(k).isEmpty() ? otherwise : n(k);
    }

    String sid() {
      List<String> cookies = ex.getRequestHeaders().get("Cookie");
      if (cookies != null) {
        for (String line : cookies) {
          for (String c : line.split(";")) if (c.trim().startsWith("SID=")) return c.trim().substring(4);
        }
      }
      return "";
    }

    int uid() {
      Integer uid = sessions.get(sid());
      if (uid == null || find(users, "id", uid) == null) throw new Fail(401);
      return uid;
    }

    M user() {
      return find(users, "id", uid());
    }

    void login(int uid) {
      String sid = hex(16);
      sessions.put(sid, uid);
      ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/; HttpOnly");
    }
  }

  // ---------------------------------------------------------------- small utilities

  private int id() {
    return ++lastId;
  }

  /** Wall-clock seconds (not System.currentTimeMillis, which Robolectric rewrites to its own clock). */
  private static long now() {
    return Instant.now().getEpochSecond();
  }

  /** Epoch seconds of "HH:mm" local time, days from today. */
  private static long at(long days, String time) {
    return LocalDate.now(ZONE).plusDays(days).atTime(LocalTime.parse(time)).atZone(ZONE).toEpochSecond();
  }

  /** Days from today of a seed entry: its "day", or its "week_day" counted from this week's Sunday. */
  private static long day(M m) {
    return m.get("week_day") == null ? m.n("day") : m.n("week_day") - LocalDate.now(ZONE).getDayOfWeek().getValue() % 7;
  }

  private static LocalDate date(long t) {
    return Instant.ofEpochSecond(t).atZone(ZONE).toLocalDate();
  }

  /** Sunday 00:00 of this week, as the app's weeks start on Sunday. */
  private static long weekStart() {
    LocalDate d = LocalDate.now(ZONE);
    return d.minusDays(d.getDayOfWeek().getValue() % 7).atStartOfDay(ZONE).toEpochSecond();
  }

  private static boolean in(M m, long s, long e) {
    return m.n("start_time") >= s && m.n("start_time") < e;
  }

  private static boolean overlaps(M m, long s, long e) {
    return m.n("start_time") < e && s < m.n("end_time");
  }

  private static M find(List<M> list, String key, long value) {
    for (M m : list) if (m.n(key) == value) return m;
    return null;
  }

  private static M find(List<M> list, String key, String value) {
    for (M m : list) if (m.s(key).equals(value)) return m;
    return null;
  }

  private static List<M> where(List<M> list, String key, long value) {
    List<M> out = new ArrayList<>();
    for (M m : list) if (m.n(key) == value) out.add(m);
    return out;
  }

  private static String hex(int bytes) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    return HexFormat.of().formatHex(b);
  }

  private static byte[] aes(int mode, byte[] input) throws Exception {
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
    return c.doFinal(input);
  }

  /** A password field: the Base64 text of its AES cipher (AesCipher.encryptString). */
  private static String decrypt(String encoded) {
    try {
      return new String(aes(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(encoded)), UTF_8);
    } catch (Exception e) {
      throw new Fail(400);
    }
  }

  private static List<Object> jsonList(String text) {
    try {
      if (Json.parse(text) instanceof List<?> l) return new ArrayList<>(l);
    } catch (RuntimeException ignored) {
      // falls through to 400
    }
    throw new Fail(400);
  }

  private byte[] json(Object v) {
    StringBuilder b = new StringBuilder();
    write(b, v, "");
    return b.toString().getBytes(UTF_8);
  }

  /** Writes JSON; keys starting with "_" are internal, and relative image/video paths get the base URL. */
  private void write(StringBuilder b, Object v, String key) {
    if (v instanceof Map<?, ?> m) {
      b.append('{');
      String sep = "";
      for (Map.Entry<?, ?> e : m.entrySet()) {
        String k = String.valueOf(e.getKey());
        if (k.startsWith("_")) continue;
        b.append(sep);
        quote(b, k);
        b.append(':');
        write(b, e.getValue(), k);
        sep = ",";
      }
      b.append('}');
    } else if (v instanceof Collection<?> c) {
      b.append('[');
      String sep = "";
      for (Object o : c) {
        b.append(sep);
        write(b, o, key);
        sep = ",";
      }
      b.append(']');
    } else if (v == null || v instanceof Number || v instanceof Boolean) {
      b.append(v);
    } else {
      String s = v.toString();
      quote(b, URL_KEYS.contains(key) && !s.isEmpty() && !s.contains("://") ? base + "/" + s : s);
    }
  }

  private static void quote(StringBuilder b, String s) {
    b.append('"');
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\') b.append('\\').append(c);
      else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
      else b.append(c);
    }
    b.append('"');
  }

  /** A JSON object with typed getters; numbers are Long, objects M, arrays List. */
  private static final class M extends LinkedHashMap<String, Object> {
    M() {
    }

    M(Map<String, Object> m) {
      super(m);
    }

    M w(String k, Object v) {
      put(k, v);
      return this;
    }

    long n(String k) {
      Object v = get(k);
      if (v instanceof Number x) return x.longValue();
      if (v instanceof Boolean x) return x ? 1 : 0;
      return v == null || v.toString().isEmpty() ? 0 : Long.parseLong(v.toString().trim());
    }

    int i(String k) {
      return (int) n(k);
    }

    String s(String k) {
      Object v = get(k);
      return v == null ? "" : v.toString();
    }

    boolean b(String k) {
      return get(k) instanceof Boolean x ? x : n(k) != 0;
    }

    @SuppressWarnings("unchecked")
    <T> List<T> l(String k) {
      Object v = get(k);
      return v instanceof List ? (List<T>) v : new ArrayList<>();
    }
  }

  /** A small JSON reader. */
  private static final class Json {
    private final String s;
    private int i;

    private Json(String s) {
      this.s = s;
    }

    static Object parse(String text) {
      Json j = new Json(text);
      Object v = j.value();
      j.space();
      if (j.i != text.length()) throw new IllegalArgumentException("JSON: trailing text at " + j.i);
      return v;
    }

    private void space() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private Object value() {
      space();
      char c = s.charAt(i);
      if (c == '{' || c == '[') {
        boolean object = c == '{';
        M m = new M();
        List<Object> l = new ArrayList<>();
        i++;
        space();
        if (s.charAt(i) == (object ? '}' : ']')) {
          i++;
        } else {
          do {
            if (object) {
              String k = (String) value();
              space();
              if (s.charAt(i++) != ':') throw new IllegalArgumentException("JSON: ':' expected at " + i);
              m.put(k, value());
            } else {
              l.add(value());
            }
            space();
          } while (s.charAt(i++) == ',');
          if (s.charAt(i - 1) != (object ? '}' : ']')) throw new IllegalArgumentException("JSON: bad " + c + " at " + i);
        }
        return object ? m : l;
      }
      if (c == '"') {
        StringBuilder b = new StringBuilder();
        for (i++; s.charAt(i) != '"'; i++) {
          char ch = s.charAt(i);
          if (ch == '\\') {
            ch = s.charAt(++i);
            switch (ch) {
              case 'n' -> b.append('\n');
              case 't' -> b.append('\t');
              case 'r' -> b.append('\r');
              case 'b' -> b.append('\b');
              case 'f' -> b.append('\f');
              case 'u' -> {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
              }
              default -> b.append(ch);
            }
          } else {
            b.append(ch);
          }
        }
        i++;
        return b.toString();
      }
      for (String word : new String[]{"true", "false", "null"}) {
        if (s.startsWith(word, i)) {
          i += word.length();
          return word.equals("null") ? null : Boolean.valueOf(word.equals("true"));
        }
      }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      String num = s.substring(start, i);
      if (num.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + i);
      return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : Double.valueOf(num);
    }
  }
}
