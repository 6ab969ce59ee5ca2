/* Stand-in helper for the vendor web service stand-in (VendorServer): writes JSON replies and
 * reads the flat JSON bodies that the K3 storage calls post. Plain JDK, no Android. */
package server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

final class Json {
	private Json() {
	}

	/** An ordered object from name, value, name, value... */
	static Map<String, Object> obj(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value) {
		// A NaN or infinite Double is written bare as NaN or Infinity, which standard JSON
		// rejects.
		if (value == null || value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first)
					out.append(',');
				first = false;
				write(out, String.valueOf(e.getKey()));
				out.append(':');
				write(out, e.getValue());
			}
			out.append('}');
		} else if (value instanceof Collection) {
			out.append('[');
			boolean first = true;
			for (Object item : (Collection<?>) value) {
				if (!first)
					out.append(',');
				first = false;
				write(out, item);
			}
			out.append(']');
		} else {
			out.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					out.append('\\').append(c);
				else if (c < 0x20)
					out.append(String.format("\\u%04x", (int) c));
				else
					out.append(c);
			}
			out.append('"');
		}
	}

	/**
	 * Reads a flat object ({"a": "x", "b": 1}); every value comes back as its text.
	 * Returns null when the text is not such an object.
	 */
	static Map<String, String> readFlat(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		int[] pos = { skip(text, 0) };
		if (pos[0] >= text.length() || text.charAt(pos[0]) != '{')
			return null;
		pos[0] = skip(text, pos[0] + 1);
		while (pos[0] < text.length() && text.charAt(pos[0]) != '}') {
			String key = readValue(text, pos);
			pos[0] = skip(text, pos[0]);
			if (key == null || pos[0] >= text.length() || text.charAt(pos[0]) != ':')
				return null;
			pos[0] = skip(text, pos[0] + 1);
			String value = readValue(text, pos);
			if (value == null)
				return null;
			map.put(key, value);
			pos[0] = skip(text, pos[0]);
			// A missing or trailing comma between members is accepted here, where standard JSON
			// rejects both.
			if (pos[0] < text.length() && text.charAt(pos[0]) == ',')
				pos[0] = skip(text, pos[0] + 1);
		}
		return pos[0] < text.length() ? map : null;
	}

	private static int skip(String text, int i) {
		while (i < text.length() && Character.isWhitespace(text.charAt(i)))
			i++;
		return i;
	}

	/** A quoted string (with escapes) or a bare token up to , } or space. */
	private static String readValue(String text, int[] pos) {
		int i = pos[0];
		StringBuilder out = new StringBuilder();
		if (i < text.length() && text.charAt(i) == '"') {
			for (i++; i < text.length() && text.charAt(i) != '"'; i++) {
				char c = text.charAt(i);
				if (c == '\\' && i + 1 < text.length()) {
					c = text.charAt(++i);
					if (c == 'u' && i + 4 < text.length()) {
						c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
						i += 4;
					} else if (c == 'n') {
						c = '\n';
					} else if (c == 't') {
						c = '\t';
					}
				}
				out.append(c);
			}
			if (i >= text.length())
				return null;
			pos[0] = i + 1;
			return out.toString();
		}
		while (i < text.length() && ",} \t\r\n".indexOf(text.charAt(i)) < 0)
			out.append(text.charAt(i++));
		pos[0] = i;
		return out.length() == 0 ? null : out.toString();
	}
}
