// Stand-in for the fixed outside services the app calls: the image-resize service
// (ImageRecord.URL_MANICURE, http://thumbs.example/?size=WxH&mode=&bg=&q=&src=) and the Google
// Directions web service (maps.googleapis.com/maps/api/directions/json); also draws the seed images.
package com.dalmeria.stubs.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Images and routes computed from the request.
 */
final class OutsideServices {
	private static final double EARTH_RADIUS = 6371000;
	private static final double SPEED = 50 / 3.6;
	private static final Map<String, BufferedImage> IMAGES = new ConcurrentHashMap<String, BufferedImage>();

	private OutsideServices() {
	}

	/**
	 * A plain image for a seed name: the kind (leading letters) gives the size, the name the colour
	 * and the text, e.g. "cover3" 300x420, "page1-2" 600x840, "logo1" 200x200, "icon2" 48x48, "pin1" 40x40.
	 */
	static BufferedImage draw(String name) {
		BufferedImage image = IMAGES.get(name);
		if (image == null) {
			String kind = name.replaceAll("[^a-z].*", "");
			int[] size = kind.equals("cover") ? new int[] {300, 420} : kind.equals("page") ? new int[] {600, 840}
					: kind.equals("icon") ? new int[] {48, 48} : kind.equals("pin") ? new int[] {40, 40}
					: kind.equals("flag") ? new int[] {48, 32} : new int[] {200, 200};
			image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.getHSBColor((name.hashCode() * 0x9E3779B1 >>> 16) / 65536f, 0.55f, 0.9f));
			g.fillRect(0, 0, size[0], size[1]);
			g.setColor(Color.DARK_GRAY);
			g.drawRect(0, 0, size[0] - 1, size[1] - 1);
			String text = size[0] >= 150 ? kind + " " + name.substring(kind.length()) : name.substring(kind.length());
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, size[0] / 8)));
			g.drawString(text, (size[0] - g.getFontMetrics().stringWidth(text)) / 2, (size[1] + g.getFontMetrics().getAscent()) / 2);
			g.dispose();
			IMAGES.put(name, image);
		}
		return image;
	}

	/**
	 * Resizes src to size=WxH. Modes: "match" fills WxH exactly (scaled to cover, centre cropped);
	 * "wrap" fits inside and pads to WxH with bg (transparent without); "clip" or none fits inside
	 * and keeps the scaled size; with one side blank the other follows the aspect ratio. PNG, or
	 * JPEG (quality q) for a .jpg/.jpeg source outside wrap. Null when src cannot be read.
	 */
	static byte[] resize(Map<String, String> query) throws IOException {
		String src = query.get("src");
		URI uri = URI.create(src);
		BufferedImage source;
		try {
			source = ("localhost".equals(uri.getHost()) || "127.0.0.1".equals(uri.getHost())) && uri.getPath().matches("/img/.+\\.png")
					? draw(uri.getPath().substring(5, uri.getPath().length() - 4)) : ImageIO.read(new URL(src));
		} catch (IOException e) {
			source = null;
		}
		if (source == null)
			return null;
		String[] size = query.get("size").split("x", -1);
		int sw = source.getWidth(), sh = source.getHeight();
		int w = size[0].isEmpty() ? 0 : Integer.parseInt(size[0]), h = size.length < 2 || size[1].isEmpty() ? 0 : Integer.parseInt(size[1]);
		String mode = query.get("mode");
		if (w == 0 && h == 0) {
			w = sw;
			h = sh;
		} else if (w == 0) {
			w = Math.max(1, Math.round(sw * h / (float) sh));
		} else if (h == 0) {
			h = Math.max(1, Math.round(sh * w / (float) sw));
		} else if (!"match".equals(mode) && !"wrap".equals(mode)) {
			double scale = Math.min(w / (double) sw, h / (double) sh);
			w = Math.max(1, (int) Math.round(sw * scale));
			h = Math.max(1, (int) Math.round(sh * scale));
		}
		double scale = "match".equals(mode) ? Math.max(w / (double) sw, h / (double) sh) : Math.min(w / (double) sw, h / (double) sh);
		int dw = (int) Math.round(sw * scale), dh = (int) Math.round(sh * scale);
		boolean jpeg = src.matches("(?i).*\\.jpe?g") && !"wrap".equals(mode);
		BufferedImage result = new BufferedImage(w, h, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		if (query.get("bg") != null || jpeg) {
			g.setColor(query.get("bg") != null ? new Color(Integer.parseInt(query.get("bg"), 16)) : Color.WHITE);
			g.fillRect(0, 0, w, h);
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
		g.dispose();
		if (!jpeg)
			return png(result);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
		writer.setOutput(stream);
		ImageWriteParam param = writer.getDefaultWriteParam();
		if (query.get("q") != null) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Integer.parseInt(query.get("q")) / 100f);
		}
		writer.write(null, new IIOImage(result, null, null), param);
		writer.dispose();
		stream.close();
		return out.toByteArray();
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static String contentType(byte[] image) {
		return image != null && image.length > 1 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8 ? "image/jpeg" : "image/png";
	}

	/**
	 * A driving route along the straight line from origin to destination ("lat,lng"), in two steps
	 * of encoded polylines; distance by haversine, duration at 50 km/h. NOT_FOUND for a bad point.
	 */
	static JSONObject directions(Map<String, String> query) throws JSONException {
		// Only "lat,lng" text is read, so a place name or address gives NOT_FOUND, where the
		// Directions service would geocode it.
		double[] from = point(query.get("origin")), to = point(query.get("destination"));
		if (from == null || to == null)
			return new JSONObject().put("routes", new JSONArray()).put("status", "NOT_FOUND");
		double[] middle = {(from[0] + to[0]) / 2, (from[1] + to[1]) / 2};
		double distance = haversine(from, to);
		JSONArray steps = new JSONArray().put(step(from, middle)).put(step(middle, to));
		// The Directions service also gives each distance and duration a text next to value, but
		// only value is given here.
		JSONObject leg = new JSONObject().put("distance", new JSONObject().put("value", Math.round(distance)))
				.put("duration", new JSONObject().put("value", Math.round(distance / SPEED)))
				.put("start_location", location(from)).put("end_location", location(to)).put("steps", steps);
		// The service's route also carries overview_polyline, bounds and more, which are absent
		// here.
		return new JSONObject().put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg)))).put("status", "OK");
	}

	private static JSONObject step(double[] start, double[] end) throws JSONException {
		StringBuilder points = new StringBuilder();
		long lat = 0, lng = 0;
		for (int i = 0; i <= 4; i++) {
			long nextLat = Math.round((start[0] + (end[0] - start[0]) * i / 4) * 1e5), nextLng = Math.round((start[1] + (end[1] - start[1]) * i / 4) * 1e5);
			encode(nextLat - lat, points);
			encode(nextLng - lng, points);
			lat = nextLat;
			lng = nextLng;
		}
		// Steps lack the service's duration, html_instructions and travel_mode.
		return new JSONObject().put("start_location", location(start)).put("end_location", location(end))
				.put("distance", new JSONObject().put("value", Math.round(haversine(start, end))))
				.put("polyline", new JSONObject().put("points", points.toString()));
	}

	/** The encoded-polyline form of one delta: zig-zag sign, 5-bit chunks from the low end, +63. */
	private static void encode(long delta, StringBuilder out) {
		long value = delta < 0 ? ~(delta << 1) : delta << 1;
		while (value >= 0x20) {
			out.append((char) ((0x20 | (value & 0x1f)) + 63));
			value >>= 5;
		}
		out.append((char) (value + 63));
	}

	private static JSONObject location(double[] point) throws JSONException {
		return new JSONObject().put("lat", point[0]).put("lng", point[1]);
	}

	private static double[] point(String text) {
		try {
			String[] parts = text.split(",");
			double[] point = {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
			return parts.length == 2 && Math.abs(point[0]) <= 90 && Math.abs(point[1]) <= 180 ? point : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static double haversine(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
	}
}
