package com.daltevo.host;

// Stands in for Android's MediaStore provider (authority "media"), which Robolectric lacks. It
// scans one folder of media files into an in-memory SQLite database with MediaStore's tables and
// columns: audio, video and images (title, MIME type, size, dates; for audio the ID3v2 title,
// artist, album, composer, track, year, genre and length where the file has them, and the WAV
// length), albums and genres built from those, and playlists that the app inserts and deletes.
// As Android's scanner does, a track without an album tag gets its folder name as album, and
// missing names read "<unknown>". Album art is a cover/folder image beside the tracks.

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
	static final String UNKNOWN = "<unknown>";
	static final int AUDIO = 2, IMAGE = 1, VIDEO = 3;
	private static final String MIME =
			" mp3=audio/mpeg m4a=audio/mp4 aac=audio/aac ogg=audio/ogg oga=audio/ogg opus=audio/ogg flac=audio/flac"
			+ " wav=audio/x-wav wma=audio/x-ms-wma mid=audio/midi amr=audio/amr mp4=video/mp4 m4v=video/mp4"
			+ " 3gp=video/3gpp mkv=video/x-matroska webm=video/webm avi=video/avi mov=video/quicktime"
			+ " wmv=video/x-ms-wmv mpg=video/mpeg mpeg=video/mpeg ts=video/mp2ts jpg=image/jpeg"
			+ " jpeg=image/jpeg png=image/png gif=image/gif bmp=image/x-ms-bmp webp=image/webp ";

	private SQLiteDatabase db;
	private final Map<String, Long> artistIds = new HashMap<>(), albumIds = new HashMap<>(), genreIds = new HashMap<>();

	@Override
	public boolean onCreate() {
		// The database stays empty until scan runs, so every query finds nothing before then,
		// whereas Android's own scanner fills MediaStore without being asked.
		db = SQLiteDatabase.create(null);
		String media = "_data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT, media_type INTEGER,"
				+ " title TEXT, title_key TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
				+ " duration INTEGER, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER,"
				+ " album_key TEXT, composer TEXT, track INTEGER, year INTEGER, is_music INTEGER DEFAULT 0,"
				+ " is_podcast INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
				+ " is_notification INTEGER DEFAULT 0, bucket_id INTEGER, bucket_display_name TEXT,"
				+ " mini_thumb_magic INTEGER";
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, " + media + ")");
		db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type=2");
		db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type=1");
		db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type=3");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album_id INTEGER, album TEXT, album_key TEXT,"
				+ " artist TEXT, artist_id INTEGER, album_art TEXT, numsongs INTEGER, minyear INTEGER, maxyear INTEGER)");
		db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE genre_map (genre_id INTEGER, audio_id INTEGER)");
		db.execSQL("CREATE VIEW genre_members AS SELECT audio.*, audio._id AS audio_id, genre_id FROM audio"
				+ " JOIN genre_map ON genre_map.audio_id=audio._id");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT, date_added INTEGER,"
				+ " date_modified INTEGER)");
		db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER,"
				+ " play_order INTEGER)");
		db.execSQL("CREATE VIEW playlist_members AS SELECT m._id AS _id, m.playlist_id, m.audio_id, m.play_order,"
				+ " a._data, a.title, a.title_key, a.artist, a.artist_id, a.artist_key, a.album, a.album_id,"
				+ " a.album_key, a.duration, a.mime_type, a._size, a.track, a.year, a.composer"
				+ " FROM playlist_map m JOIN audio a ON a._id=m.audio_id");
		return true;
	}

	/** Fills the tables from the files under dir; returns the number of media files found. */
	public int scan(File dir) {
		int n = scanFolder(dir);
		db.execSQL("INSERT INTO albums (_id, album_id, album, album_key, artist, artist_id, numsongs, minyear, maxyear)"
				+ " SELECT album_id, album_id, album, album_key, MIN(artist), MIN(artist_id), COUNT(*), MIN(year),"
				+ " MAX(year) FROM audio GROUP BY album_id");
		for (long album : albumIds.values()) {
			File art = albumArt(album);
			if (art != null)
				db.execSQL("UPDATE albums SET album_art=? WHERE _id=?", new Object[] {art.getAbsolutePath(), album});
		}
		return n;
	}

	private int scanFolder(File dir) {
		File[] list = dir.listFiles();
		if (list == null)
			return 0;
		java.util.Arrays.sort(list);
		int n = 0;
		for (File f : list) {
			if (f.isDirectory())
				n += scanFolder(f);
			else if (f.getName().startsWith("."))
				continue;
			else if (addFile(f))
				n++;
		}
		return n;
	}

	private boolean addFile(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
		int i = dot < 0 ? -1 : MIME.indexOf(" " + ext + "=");
		if (i < 0)
			return false;
		String mime = MIME.substring(i + ext.length() + 2, MIME.indexOf(' ', i + 1));
		int type = mime.startsWith("audio") ? AUDIO : mime.startsWith("image") ? IMAGE : VIDEO;
		File folder = f.getParentFile();
		long modified = f.lastModified();
		ContentValues v = new ContentValues();
		v.put("_data", f.getAbsolutePath());
		v.put("_display_name", name);
		v.put("_size", f.length());
		v.put("mime_type", mime);
		v.put("media_type", type);
		// date_added takes the file's modification time, whereas Android records when the file
		// entered MediaStore.
		v.put("date_added", modified / 1000);
		v.put("date_modified", modified / 1000);
		v.put("bucket_id", folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
		v.put("bucket_display_name", folder.getName());
		v.put("title", dot > 0 ? name.substring(0, dot) : name);
		String genre = null;
		if (type == AUDIO) {
			v.put("is_music", 1);
			v.put("album", folder.getName());
			// Only MP3 ID3v2 tags and WAV headers are read: other audio formats keep the file-name
			// title and folder album and get no duration, and an MP3 without a TLEN frame has no
			// duration either, whereas Android's scanner reads these formats' tags and measures
			// the stream.
			if (ext.equals("mp3"))
				genre = readId3(f, v);
			else if (ext.equals("wav"))
				readWav(f, v);
			String artist = v.containsKey("artist") ? v.getAsString("artist") : UNKNOWN;
			String album = v.getAsString("album");
			v.put("artist", artist);
			v.put("artist_id", id(artistIds, artist));
			v.put("artist_key", MediaStore.Audio.keyFor(artist));
			v.put("album_id", id(albumIds, folder.getAbsolutePath() + "\n" + album));
			v.put("album_key", MediaStore.Audio.keyFor(album));
		} else if (type == IMAGE) {
			v.put("datetaken", modified);
		} else {
			v.put("artist", UNKNOWN);
			v.put("album", folder.getName());
			v.put("datetaken", modified);
		}
		v.put("title_key", MediaStore.Audio.keyFor(v.getAsString("title")));
		long id = db.insert("files", null, v);
		if (genre != null) {
			db.execSQL("INSERT OR IGNORE INTO genres (_id, name) VALUES (?, ?)", new Object[] {id(genreIds, genre), genre});
			db.execSQL("INSERT INTO genre_map (genre_id, audio_id) VALUES (?, ?)", new Object[] {id(genreIds, genre), id});
		}
		return true;
	}

	private static long id(Map<String, Long> ids, String key) {
		Long id = ids.get(key);
		if (id == null)
			ids.put(key, id = (long) ids.size() + 1);
		return id;
	}

	/** ID3v2.3/2.4 text frames; returns the genre or null. */
	private static String readId3(File f, ContentValues v) {
		String genre = null;
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			byte[] h = new byte[10];
			in.readFully(h);
			if (h[0] != 'I' || h[1] != 'D' || h[2] != '3' || h[3] < 3)
				return null;
			int size = syncsafe(h, 6), pos = 0;
			byte[] tag = new byte[size];
			in.readFully(tag);
			while (pos + 10 <= size && tag[pos] != 0) {
				String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
				int len = h[3] == 4 ? syncsafe(tag, pos + 4) : ((tag[pos + 4] & 0xff) << 24 | (tag[pos + 5] & 0xff) << 16
						| (tag[pos + 6] & 0xff) << 8 | (tag[pos + 7] & 0xff));
				if (len <= 0 || pos + 10 + len > size)
					break;
				if (id.charAt(0) == 'T') {
					String text = text(tag, pos + 10, len);
					String col = id.equals("TIT2") ? "title" : id.equals("TPE1") ? "artist" : id.equals("TALB") ? "album"
							: id.equals("TCOM") ? "composer" : null;
					if (col != null && !text.isEmpty())
						v.put(col, text);
					else if (id.equals("TCON") && !text.isEmpty())
						genre = text;
					else if (id.equals("TRCK") || id.equals("TYER") || id.equals("TDRC") || id.equals("TLEN"))
						putNumber(v, id.equals("TRCK") ? "track" : id.equals("TLEN") ? "duration" : "year", text);
				}
				pos += 10 + len;
			}
		} catch (IOException | RuntimeException e) {
			// a damaged tag leaves what was read
		}
		return genre;
	}

	private static int syncsafe(byte[] b, int o) {
		return (b[o] & 0x7f) << 21 | (b[o + 1] & 0x7f) << 14 | (b[o + 2] & 0x7f) << 7 | (b[o + 3] & 0x7f);
	}

	private static String text(byte[] b, int o, int len) {
		String cs = b[o] == 1 ? "UTF-16" : b[o] == 2 ? "UTF-16BE" : b[o] == 3 ? "UTF-8" : "ISO-8859-1";
		String s = new String(b, o + 1, len - 1, java.nio.charset.Charset.forName(cs));
		int end = s.indexOf('\0');
		return (end < 0 ? s : s.substring(0, end)).trim();
	}

	private static void putNumber(ContentValues v, String col, String text) {
		String digits = text.replaceAll("^(\\d+).*", "$1");
		if (digits.matches("\\d+"))
			v.put(col, Long.parseLong(digits));
	}

	/** Length in ms from a canonical RIFF/WAVE header (byte rate and data chunk size). */
	private static void readWav(File f, ContentValues v) {
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			byte[] h = new byte[44];
			r.readFully(h);
			if (!new String(h, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF"))
				return;
			long byteRate = le(h, 28), data = le(h, 40);
			if (byteRate > 0 && new String(h, 36, 4, StandardCharsets.ISO_8859_1).equals("data"))
				v.put("duration", data * 1000 / byteRate);
		} catch (IOException e) {
			// not a WAV header: length unknown
		}
	}

	private static long le(byte[] b, int o) {
		return (b[o] & 0xffL) | (b[o + 1] & 0xffL) << 8 | (b[o + 2] & 0xffL) << 16 | (b[o + 3] & 0xffL) << 24;
	}

	/** The table or view for a URI, and the row selection its path implies (null for none). */
	private String[] target(Uri uri) {
		List<String> p = uri.getPathSegments();
		// The first path segment, the volume, is ignored, so internal and external URIs reach the
		// same tables, unlike Android, which keeps the two volumes apart.
		String kind = p.size() > 2 ? p.get(1) + "/" + p.get(2) : "";
		String id = p.size() > 3 ? p.get(3) : null;
		boolean members = p.size() > 4 && p.get(4).equals("members");
		switch (kind) {
			case "audio/media": return new String[] {"audio", id == null ? null : "_id=" + Long.parseLong(id)};
			case "audio/albums": return new String[] {"albums", id == null ? null : "_id=" + Long.parseLong(id)};
			case "audio/genres":
				return members ? new String[] {"genre_members", "genre_id=" + Long.parseLong(id)}
						: new String[] {"genres", id == null ? null : "_id=" + Long.parseLong(id)};
			case "audio/playlists":
				return members ? new String[] {"playlist_members", "playlist_id=" + Long.parseLong(id)}
						: new String[] {"playlists", id == null ? null : "_id=" + Long.parseLong(id)};
			// Thumbnail URIs read the image or video rows themselves, unlike Android, whose
			// thumbnail tables have rows of their own that point at their media.
			case "images/media": case "images/thumbnails":
				String bucket = uri.getQueryParameter("bucketId");
				return new String[] {"images", id != null ? "_id=" + Long.parseLong(id)
						: bucket != null ? "bucket_id=" + Long.parseLong(bucket) : null};
			case "video/media": case "video/thumbnails":
				return new String[] {"video", id == null ? null : "_id=" + Long.parseLong(id)};
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String and(String a, String b) {
		return a == null ? b : b == null || b.isEmpty() ? a : a + " AND (" + b + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String[] t = target(uri);
		Cursor c = db.query(t[0], projection, and(t[1], selection), args, null, null, sortOrder,
				uri.getQueryParameter("limit"));
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] t = target(uri);
		ContentValues v = new ContentValues(values);
		if (t[0].equals("playlist_members") || t[0].equals("playlists") && t[1] != null) { // as Android, playlists/ID adds a member
			v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
			t[0] = "playlist_map";
		} else if (t[0].equals("playlists")) {
			v.put("date_added", System.currentTimeMillis() / 1000);
		} else {
			// Only playlists and their members can be inserted here; Android's MediaStore also
			// accepts new media rows.
			throw new UnsupportedOperationException("insert " + uri);
		}
		long id = db.insert(t[0], null, v);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String[] t = target(uri);
		String table = t[0].equals("playlist_members") ? "playlist_map" : t[0].equals("genre_members") ? "genre_map"
				: t[0].equals("audio") || t[0].equals("images") || t[0].equals("video") ? "files" : t[0];
		String where = and(t[1], selection);
		if (table.equals("files"))
			where = and("media_type=" + (t[0].equals("audio") ? AUDIO : t[0].equals("images") ? IMAGE : VIDEO), where);
		if (table.equals("playlists"))
			db.execSQL("DELETE FROM playlist_map WHERE playlist_id IN (SELECT _id FROM playlists"
					+ (where == null ? "" : " WHERE " + where) + ")", args == null ? new Object[0] : args);
		// Deleting a media row leaves its file on disk, whereas Android's MediaStore deletes the
		// file as well.
		int n = db.delete(table, where, args);
		if (table.equals("files")) // as Android, an album goes with its last track
			db.execSQL("DELETE FROM albums WHERE _id NOT IN (SELECT album_id FROM audio)");
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String[] t = target(uri);
		if (!t[0].equals("playlists"))
			throw new UnsupportedOperationException("update " + uri);
		int n = db.update("playlists", values, and(t[1], selection), args);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		List<String> p = uri.getPathSegments();
		if (p.size() == 4 && p.get(2).equals("albumart"))
			return albumArt(Long.parseLong(p.get(3))) == null ? null : "image/*";
		if (p.size() != 4 || !p.get(2).equals("media") && !p.get(2).equals("thumbnails"))
			return null;
		try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The image file beside an album's first track named cover.* or folder.*, or null. */
	private File albumArt(long albumId) {
		try (Cursor c = db.rawQuery("SELECT _data FROM audio WHERE album_id=? LIMIT 1", new String[] {Long.toString(albumId)})) {
			if (!c.moveToFirst())
				return null;
			File[] list = new File(c.getString(0)).getParentFile().listFiles();
			for (File f : list == null ? new File[0] : list) {
				String n = f.getName().toLowerCase(Locale.ROOT);
				if ((n.startsWith("cover.") || n.startsWith("folder.")) && (n.endsWith(".jpg") || n.endsWith(".png")))
					return f;
			}
		}
		return null;
	}

	/** Media rows open as their file (also for thumbnails); album art as the folder image. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> p = uri.getPathSegments();
		File f = null;
		if (p.size() == 4 && p.get(2).equals("albumart")) {
			f = albumArt(Long.parseLong(p.get(3)));
		} else if (p.size() == 4) {
			try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
				if (c.moveToFirst())
					f = new File(c.getString(0));
			}
		}
		if (f == null)
			throw new FileNotFoundException(uri.toString());
		// The file opens read-only whatever mode is asked for, whereas Android's MediaStore also
		// opens media files for writing.
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
