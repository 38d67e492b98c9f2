package stubsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Stub site: a small working replacement, on 127.0.0.1, for the web site's JSON API that the app
 * reads (the real site can't be had here). Its catalogue (series, editions, volumes, news,
 * members) is read from data.json beside this file; volume and news dates there are given relative
 * to today (months and days), so the planning always has rows. Members' collections, shopping
 * lists, sessions, comments and notes are kept in memory. Every answer is computed from those.
 * Every request is a POST; answers are UTF-8, gzip-compressed for gzip=2.
 * GET /couvertures/NAME.png draws a small cover, for the image worker.
 */
public class StubSite {

	public static final int PORT = 8765;
	private static final int PAGE = 10;

	private final HttpServer mServer;
	private final List<JSONObject> mSeries = new ArrayList<>();
	private final Map<Integer, JSONObject> mVolumes = new HashMap<>();
	private final Map<Integer, JSONObject> mVolumeSerie = new HashMap<>();
	private final Map<Integer, JSONObject> mVolumeEdition = new HashMap<>();
	private final List<JSONObject> mNews = new ArrayList<>();
	private final List<Member> mMembers = new ArrayList<>();
	private final Map<String, Member> mSessions = new HashMap<>();
	private final Map<String, JSONArray> mComments = new HashMap<>();
	private final Map<String, Integer> mNotes = new HashMap<>();

	static class Member {
		int id;
		String pseudo, password, email, code;
		Set<Integer> collection = new LinkedHashSet<>();
		Set<Integer> shopping = new LinkedHashSet<>();
	}

	static class Refused extends Exception {
		Refused(String message) {
			super(message);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stub site on http://127.0.0.1:" + PORT);
	}

	public static StubSite start() throws IOException, JSONException {
		return new StubSite(new File("stubs/site/data.json"));
	}

	public StubSite(File data) throws IOException, JSONException {
		load(new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)));
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void load(JSONObject data) throws JSONException {
		long now = System.currentTimeMillis() / 1000;
		JSONArray series = data.getJSONArray("series");
		for (int i = 0; i < series.length(); i++) {
			JSONObject serie = series.getJSONObject(i);
			mSeries.add(serie);
			mComments.put("serie" + serie.getInt("id"), stamp(serie.optJSONArray("avis"), now));
			JSONArray editions = serie.getJSONArray("editions");
			for (int j = 0; j < editions.length(); j++) {
				JSONArray volumes = editions.getJSONObject(j).getJSONArray("volumes");
				for (int k = 0; k < volumes.length(); k++) {
					JSONObject volume = volumes.getJSONObject(k);
					volume.put("date", releaseDate(volume.getInt("mois"), volume.getInt("jour")));
					mVolumes.put(volume.getInt("id"), volume);
					mVolumeSerie.put(volume.getInt("id"), serie);
					mVolumeEdition.put(volume.getInt("id"), editions.getJSONObject(j));
				}
			}
		}
		JSONArray news = data.getJSONArray("news");
		for (int i = 0; i < news.length(); i++) {
			JSONObject item = news.getJSONObject(i);
			item.put("id", i + 1);
			item.put("date", now - item.getInt("jours") * 86400L - i * 60);
			mNews.add(item);
			mComments.put("news" + (i + 1), stamp(item.optJSONArray("commentaires"), now));
		}
		JSONArray members = data.getJSONArray("membres");
		for (int i = 0; i < members.length(); i++) {
			JSONObject m = members.getJSONObject(i);
			Member member = new Member();
			member.id = m.getInt("id");
			member.pseudo = m.getString("pseudo");
			member.password = m.getString("password");
			member.email = m.getString("email");
			member.code = m.getString("code");
			for (int j = 0; j < m.getJSONArray("collection").length(); j++) member.collection.add(m.getJSONArray("collection").getInt(j));
			for (int j = 0; j < m.getJSONArray("shopping").length(); j++) member.shopping.add(m.getJSONArray("shopping").getInt(j));
			mMembers.add(member);
		}
	}

	/** Comments of the data file, their age in days turned into a time. */
	private static JSONArray stamp(JSONArray comments, long now) throws JSONException {
		JSONArray result = new JSONArray();
		for (int i = 0; comments != null && i < comments.length(); i++) {
			JSONObject c = comments.getJSONObject(i);
			result.put(new JSONObject().put("pseudo", c.getString("pseudo")).put("commentaire", c.getString("commentaire"))
					.put("heure", now - c.getInt("jours") * 86400L - 3600 * (i + 1)));
		}
		return result;
	}

	/** The day of the month that lies the given number of months from this one, in seconds. */
	private static long releaseDate(int months, int day) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.add(Calendar.MONTH, months);
		cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return cal.getTimeInMillis() / 1000;
	}

	// ------------------------------------------------------------------ requests

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		parseParams(exchange.getRequestURI().getRawQuery(), p, "UTF-8");
		byte[] body;
		int status = 200;
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/couvertures/")) {
				sendBytes(exchange, 200, "image/png", cover(path));
				return;
			}
			if (!exchange.getRequestMethod().equals("POST")) throw new Refused("POST attendu");
			// The app's Apache client encodes its form bodies in ISO-8859-1 unless it names a charset
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "ISO-8859-1";
			parseParams(new String(readAll(exchange), StandardCharsets.ISO_8859_1), p, charset);
			String answer = answer(path, p);
			body = answer.getBytes(StandardCharsets.UTF_8);
			if ("2".equals(p.get("gzip"))) body = gzip(body);
		} catch (Refused e) {
			status = 403;
			body = e.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 400;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		sendBytes(exchange, status, "application/json; charset=utf-8", body);
	}

	private String answer(String path, Map<String, String> p) throws Exception {
		switch (path) {
		case "/app/news.php":
			return p.containsKey("id") ? comments("news" + p.get("id")).toString() : news(p);
		case "/app/planning.php":
			return planning(p.get("univers"), Integer.parseInt(p.get("mois")), Integer.parseInt(p.get("annee"))).toString();
		case "/app/bdd.php":
			return bdd(p.get("univers"), p.get("lettre")).toString();
		case "/app/serie.php":
			return serie(serieById(Integer.parseInt(p.get("id"))), optionalMember(p)).toString();
		case "/app/volume.php":
			return volume(Integer.parseInt(p.get("id")), optionalMember(p)).toString();
		case "/app/isbn.php":
			for (JSONObject volume : mVolumes.values()) {
				if (volume.getString("ean").equals(p.get("ean"))) return volume(volume.getInt("id"), optionalMember(p)).toString();
			}
			return "";
		case "/app/recherche.php":
			return search(p.get("texte"), optionalMember(p)).toString();
		case "/app/collection.php":
			return collection(member(p), p);
		case "/app/commentaire_news.php":
			return addComment("news" + p.get("news_id"), memberById(p.get("user_id")), p.get("commentaire")).toString();
		case "/app/avis.php":
			Member member = member(p);
			String key = p.get("type") + p.get("id");
			mNotes.put(key + "/" + member.id, Integer.parseInt(p.get("note")));
			return addComment(key, member, p.get("commentaire")).toString();
		case "/app/connexion.php":
			return login(p);
		case "/app/inscription.php":
			return signUp(p);
		default:
			throw new Refused("Page inconnue : " + path);
		}
	}

	private String news(Map<String, String> p) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject news : mNews) {
			if (news.getString("univers").equals(p.get("univers"))) list.add(newsItem(news));
		}
		list.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
		int start = p.containsKey("start") ? Integer.parseInt(p.get("start")) : 0;
		JSONArray page = new JSONArray();
		if (start == 0) {
			for (int i = 1; i <= PAGE && i < list.size(); i++) page.put(list.get(i));
			return new JSONArray().put(list.isEmpty() ? new JSONObject() : list.get(0)).put(page).toString();
		}
		for (int i = start; i < start + PAGE && i < list.size(); i++) page.put(list.get(i));
		return new JSONArray().put(page).toString();
	}

	private JSONObject newsItem(JSONObject news) throws JSONException {
		JSONArray all = comments("news" + news.getInt("id"));
		JSONArray first = new JSONArray();
		for (int i = 0; i < all.length() && i < 20; i++) first.put(all.get(i));
		return new JSONObject().put("id", news.getInt("id")).put("titre", news.getString("titre"))
				.put("entete", news.getString("entete")).put("html", news.getString("html")).put("date", news.getLong("date"))
				.put("auteur", news.getString("auteur")).put("categorie", news.getString("categorie"))
				.put("nb_commentaires", all.length()).put("commentaires", first);
	}

	private JSONArray planning(String univers, int month, int year) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		Calendar cal = Calendar.getInstance();
		for (JSONObject volume : mVolumes.values()) {
			JSONObject serie = mVolumeSerie.get(volume.getInt("id"));
			cal.setTimeInMillis(volume.getLong("date") * 1000);
			if (serie.getString("univers").equals(univers) && cal.get(Calendar.MONTH) + 1 == month && cal.get(Calendar.YEAR) == year) {
				list.add(planningVolume(volume));
			}
		}
		list.sort((a, b) -> Long.compare(a.optLong("date"), b.optLong("date")));
		return new JSONArray(list);
	}

	private JSONObject planningVolume(JSONObject volume) throws JSONException {
		JSONObject serie = mVolumeSerie.get(volume.getInt("id"));
		return new JSONObject().put("id_volume", volume.getInt("id")).put("titre", "#" + volume.getString("volume"))
				.put("editeur", mVolumeEdition.get(volume.getInt("id")).getString("editeur")).put("type", serie.getString("type"))
				.put("image", image("v", volume.getInt("id"), serie)).put("date", volume.getLong("date"))
				.put("titre_serie", serie.getString("titre")).put("adulte", serie.getInt("adulte")).put("univers", serie.getString("univers"));
	}

	private JSONArray bdd(String univers, String letter) throws JSONException {
		JSONArray result = new JSONArray();
		for (JSONObject serie : mSeries) {
			char first = Character.toUpperCase(stripAccents(serie.getString("titre")).charAt(0));
			boolean matches = letter.equals("0") ? !(first >= 'A' && first <= 'Z') : letter.equalsIgnoreCase(String.valueOf(first));
			if (serie.getString("univers").equals(univers) && matches) {
				result.put(new JSONArray().put(serie.getInt("id")).put(serie.getString("titre")).put(serie.getString("type"))
						.put(serie.getInt("note")).put(image("s", serie.getInt("id"), serie)).put(serie.getInt("adulte")));
			}
		}
		return result;
	}

	private JSONObject serie(JSONObject serie, Member member) throws JSONException {
		JSONObject result = new JSONObject().put("id_serie", serie.getInt("id")).put("titre", serie.getString("titre"))
				.put("type", serie.getString("type")).put("image", image("s", serie.getInt("id"), serie)).put("infos", serie.getString("infos"))
				.put("note", serie.getInt("note")).put("note_staff", serie.getInt("note_staff")).put("adulte", serie.getInt("adulte"))
				.put("univers", serie.getString("univers")).put("details", "<p>Auteur : " + serie.getString("auteur") + "</p>");
		JSONArray genres = new JSONArray();
		for (int i = 0; i < serie.getJSONArray("genres").length(); i++) genres.put(new JSONObject().put("nom", serie.getJSONArray("genres").getString(i)));
		result.put("genres", genres);
		JSONArray editions = new JSONArray();
		JSONArray source = serie.getJSONArray("editions");
		for (int i = 0; i < source.length(); i++) {
			JSONArray volumes = new JSONArray();
			JSONArray sourceVolumes = source.getJSONObject(i).getJSONArray("volumes");
			for (int j = 0; j < sourceVolumes.length(); j++) {
				JSONObject v = sourceVolumes.getJSONObject(j);
				JSONObject volume = new JSONObject().put("id", v.getInt("id")).put("image", image("v", v.getInt("id"), serie))
						.put("volume", v.getString("volume")).put("date", v.getLong("date"));
				if (member != null) {
					volume.put("user_collec", member.collection.contains(v.getInt("id")) ? 1 : 0)
							.put("user_shopping", member.shopping.contains(v.getInt("id")) ? 1 : 0);
				}
				volumes.put(volume);
			}
			editions.put(new JSONObject().put("nom", editionName(source.getJSONObject(i)))
					.put("pays", source.getJSONObject(i).getString("pays")).put("volumes", volumes));
		}
		result.put("nb_editions", source.length()).put("editions", editions);
		addMemberFields(result, "serie" + serie.getInt("id"), member);
		return result;
	}

	/** An edition named as the site names it: publisher, name, then the year of its first volume. */
	private static String editionName(JSONObject edition) throws JSONException {
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis(edition.getJSONArray("volumes").getJSONObject(0).getLong("date") * 1000);
		return edition.getString("editeur") + " - " + edition.getString("nom") + " - " + first.get(Calendar.YEAR);
	}

	private JSONObject volume(int id, Member member) throws JSONException, Refused {
		JSONObject volume = mVolumes.get(id);
		if (volume == null) throw new Refused("Volume inconnu");
		JSONObject serie = mVolumeSerie.get(id);
		JSONObject result = planningVolume(volume).put("id_serie", serie.getInt("id")).put("note", serie.getInt("note"))
				.put("note_staff", serie.getInt("note_staff")).put("ean", volume.getString("ean"))
				.put("prix", volume.getString("prix")).put("nb_pages", volume.getString("nb_pages"))
				.put("html", "<p>" + serie.getString("titre") + " tome " + volume.getString("volume") + ", "
						+ volume.getString("nb_pages") + " pages.</p>");
		if (member != null) {
			result.put("user_collection", member.collection.contains(id) ? 1 : 0).put("user_shopping", member.shopping.contains(id) ? 1 : 0);
		}
		addMemberFields(result, "volume" + id, member);
		return result;
	}

	private void addMemberFields(JSONObject result, String key, Member member) throws JSONException {
		result.put("avis", comments(key));
		if (member != null && mNotes.containsKey(key + "/" + member.id)) {
			result.put("note_user", mNotes.get(key + "/" + member.id));
		}
	}

	private JSONArray search(String text, Member member) throws JSONException {
		JSONArray result = new JSONArray();
		String needle = stripAccents(text == null ? "" : text).toLowerCase().trim();
		if (needle.isEmpty()) return result;
		for (JSONObject serie : mSeries) {
			String haystack = serie.getString("titre") + " " + serie.getString("auteur") + " " + serie.getJSONArray("genres").join(" ");
			if (stripAccents(haystack).toLowerCase().contains(needle)) result.put(serie(serie, member));
		}
		return result;
	}

	private String collection(Member member, Map<String, String> p) throws Exception {
		String type = p.get("type");
		String action = p.get("action");
		Set<Integer> list = "shopping".equals(type) ? member.shopping : member.collection;
		if (action != null) {
			List<Integer> ids = new ArrayList<>();
			if (action.startsWith("multi_")) {
				for (String id : p.get("volumes").split(";")) if (!id.isEmpty()) ids.add(Integer.parseInt(id.trim()));
			} else {
				ids.add(Integer.parseInt(p.get("id_volume")));
			}
			for (int id : ids) {
				if (!mVolumes.containsKey(id)) throw new Refused("Volume inconnu : " + id);
				if (action.endsWith("add")) {
					list.add(id);
					if (list == member.collection) member.shopping.remove(id);
				} else {
					list.remove(id);
				}
			}
			return new JSONObject().put("resultat", "ok").put("volumes", ids.size()).toString();
		}
		String univers = p.get("univers");
		long now = System.currentTimeMillis() / 1000;
		JSONArray result = new JSONArray();
		switch (type) {
		case "collection":
			for (JSONObject serie : mSeries) {
				if (!serie.getString("univers").equals(univers)) continue;
				JSONArray editions = new JSONArray();
				for (int i = 0; i < serie.getJSONArray("editions").length(); i++) {
					JSONObject edition = serie.getJSONArray("editions").getJSONObject(i);
					JSONArray volumes = new JSONArray();
					for (JSONObject v : volumesOf(edition)) {
						if (member.collection.contains(v.getInt("id"))) {
							volumes.put(new JSONObject().put("id_volume", v.getInt("id")).put("volume", v.getString("volume")).put("date", v.getLong("date")));
						}
					}
					if (volumes.length() > 0) {
						editions.put(new JSONObject().put("titre_edition", editionName(edition)).put("pays", edition.getString("pays"))
								.put("id_edition", edition.getInt("id")).put("volumes", volumes));
					}
				}
				if (editions.length() > 0) {
					JSONObject item = new JSONObject().put("titre_serie", serie.getString("titre")).put("id_serie", serie.getInt("id"))
							.put("type", serie.getString("type")).put("note", serie.getInt("note")).put("adulte", serie.getInt("adulte"))
							.put("editions", editions);
					addMemberFields(item, "serie" + serie.getInt("id"), member);
					result.put(item);
				}
			}
			break;
		case "shopping":
			for (int id : member.shopping) {
				JSONObject v = mVolumes.get(id);
				JSONObject serie = mVolumeSerie.get(id);
				if (serie.getString("univers").equals(univers)) {
					result.put(new JSONObject().put("id_volume", id).put("nom", serie.getString("titre") + " #" + v.getString("volume"))
							.put("date_sortie", v.getLong("date")).put("prix", v.getString("prix")).put("adulte", serie.getInt("adulte")));
				}
			}
			break;
		case "manquants":
			for (JSONObject serie : mSeries) {
				if (!serie.getString("univers").equals(univers)) continue;
				for (int i = 0; i < serie.getJSONArray("editions").length(); i++) {
					JSONObject edition = serie.getJSONArray("editions").getJSONObject(i);
					List<JSONObject> volumes = volumesOf(edition);
					boolean owned = false;
					for (JSONObject v : volumes) owned |= member.collection.contains(v.getInt("id"));
					JSONArray missing = new JSONArray();
					for (JSONObject v : volumes) {
						if (owned && !member.collection.contains(v.getInt("id")) && v.getLong("date") <= now) {
							missing.put(new JSONObject().put("id_volume", v.getInt("id")).put("volume", v.getString("volume"))
									.put("date_sortie", v.getLong("date")).put("prix", v.getString("prix")).put("adulte", serie.getInt("adulte")));
						}
					}
					if (missing.length() > 0) {
						result.put(new JSONObject().put("id_edition", edition.getInt("id"))
								.put("edition", serie.getString("titre") + " - " + edition.getString("nom")).put("volumes", missing));
					}
				}
			}
			break;
		case "planning":
			List<JSONObject> coming = new ArrayList<>();
			for (JSONObject serie : mSeries) {
				boolean followed = false;
				for (JSONObject v : volumesOf(serie)) followed |= member.collection.contains(v.getInt("id"));
				if (!followed || !serie.getString("univers").equals(univers)) continue;
				for (JSONObject v : volumesOf(serie)) {
					if (v.getLong("date") > now) {
						coming.add(new JSONObject().put("id_volume", v.getInt("id")).put("titre", serie.getString("titre") + " #" + v.getString("volume"))
								.put("editeur", mVolumeEdition.get(v.getInt("id")).getString("editeur")).put("date_sortie", v.getLong("date")));
					}
				}
			}
			coming.sort((a, b) -> Long.compare(a.optLong("date_sortie"), b.optLong("date_sortie")));
			result = new JSONArray(coming);
			break;
		default:
			throw new Refused("Type inconnu : " + type);
		}
		return result.toString();
	}

	/**
	 * The app fetches a cover only when the image name is empty, from hosts written in its code. Only
	 * adult covers are left to fetch, so that the app's adult cover setting shows its placeholder.
	 */
	private static String image(String prefix, int id, JSONObject serie) throws JSONException {
		return serie.getInt("adulte") == 1 ? "" : prefix + id;
	}

	private List<JSONObject> volumesOf(JSONObject serieOrEdition) throws JSONException {
		List<JSONObject> result = new ArrayList<>();
		JSONArray editions = serieOrEdition.optJSONArray("editions");
		if (editions == null) editions = new JSONArray().put(serieOrEdition);
		for (int i = 0; i < editions.length(); i++) {
			JSONArray volumes = editions.getJSONObject(i).getJSONArray("volumes");
			for (int j = 0; j < volumes.length(); j++) result.add(volumes.getJSONObject(j));
		}
		return result;
	}

	private JSONArray comments(String key) {
		JSONArray list = mComments.get(key);
		if (list == null) mComments.put(key, list = new JSONArray());
		return list;
	}

	private JSONArray addComment(String key, Member member, String text) throws JSONException, Refused {
		if (text == null || text.trim().isEmpty()) throw new Refused("Commentaire vide");
		JSONArray list = comments(key);
		JSONArray updated = new JSONArray().put(new JSONObject().put("pseudo", member.pseudo).put("commentaire", text)
				.put("heure", System.currentTimeMillis() / 1000));
		for (int i = 0; i < list.length(); i++) updated.put(list.get(i));
		mComments.put(key, updated);
		return updated;
	}

	// ------------------------------------------------------------------ members

	private String login(Map<String, String> p) throws JSONException {
		for (Member member : mMembers) {
			boolean byCode = p.containsKey("code") && !member.code.isEmpty() && member.code.equals(p.get("code"));
			boolean byPassword = member.pseudo.equalsIgnoreCase(p.getOrDefault("pseudo", "")) && member.password.equals(p.get("password"));
			if (byCode || byPassword) return session(member);
		}
		return new JSONObject().put("erreur", p.containsKey("code") ? "Carte de membre inconnue" : "Pseudo ou mot de passe incorrect").toString();
	}

	private String signUp(Map<String, String> p) throws JSONException {
		String pseudo = p.getOrDefault("pseudo", "").trim();
		if (pseudo.isEmpty() || p.getOrDefault("password", "").isEmpty() || !p.getOrDefault("email", "").contains("@")) {
			return new JSONObject().put("erreur", "Pseudo, e-mail et mot de passe sont obligatoires").toString();
		}
		for (Member member : mMembers) {
			if (member.pseudo.equalsIgnoreCase(pseudo)) return new JSONObject().put("erreur", "Ce pseudo est déjà pris").toString();
		}
		Member member = new Member();
		member.id = mMembers.size() + 1;
		member.pseudo = pseudo;
		member.password = p.get("password");
		member.email = p.get("email");
		member.code = "";
		mMembers.add(member);
		return session(member);
	}

	private String session(Member member) throws JSONException {
		String session = UUID.randomUUID().toString();
		mSessions.put(session, member);
		return new JSONObject().put("id_user", String.valueOf(member.id)).put("pseudo", member.pseudo).put("id_session", session).toString();
	}

	/** The member of a live session; anything else is refused. */
	private Member member(Map<String, String> p) throws Refused {
		Member member = mSessions.get(p.getOrDefault("id_session", ""));
		if (member == null || !String.valueOf(member.id).equals(p.get("user_id"))) throw new Refused("Session invalide");
		return member;
	}

	private Member optionalMember(Map<String, String> p) {
		try {
			return member(p);
		} catch (Refused e) {
			return null;
		}
	}

	private Member memberById(String id) throws Refused {
		for (Member member : mMembers) if (String.valueOf(member.id).equals(id)) return member;
		throw new Refused("Membre inconnu");
	}

	private JSONObject serieById(int id) throws JSONException, Refused {
		for (JSONObject serie : mSeries) if (serie.getInt("id") == id) return serie;
		throw new Refused("Série inconnue");
	}

	// ------------------------------------------------------------------ helpers

	private static byte[] cover(String path) throws IOException {
		BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		Color color = new Color(path.hashCode() & 0x7F7F7F);
		for (int x = 0; x < 60; x++) for (int y = 0; y < 80; y++) image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String stripAccents(String text) {
		return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	private static void parseParams(String query, Map<String, String> params, String charset) throws IOException {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
		}
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = exchange.getRequestBody().read(buffer)) > 0) out.write(buffer, 0, len);
		return out.toByteArray();
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(out);
		zip.write(data);
		zip.close();
		return out.toByteArray();
	}

	private static void sendBytes(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
